/*
 * Caches response bytes by URL in two tiers: an LruCache bounded by total payload bytes, backed by
 * one file per URL under the app cache directory, named by the SHA-1 hex digest of the URL. A
 * lookup checks memory first and loads a file into memory on a hit. A store writes memory first,
 * then disk, so a disk failure still leaves the memory copy. Each file holds the storing time as
 * an eight-byte long followed by the raw bytes. Reads and writes lock on the instance, and one
 * shared instance serves a given cache directory.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.util.LruCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache of API responses keyed by URL: a small in-memory LRU in front of one file per URL in the
 * app's cache directory. Each entry keeps the time it was stored.
 */
public final class ApiCache {

    /**
     * Budget of 2 MiB, counted in payload bytes because sizeOf returns the data length rather than
     * an entry count.
     */
    private static final int MEMORY_SIZE = 2 * 1024 * 1024;

    private static ApiCache instance;

    private final File directory;
    private final LruCache<String, Entry> memory = new LruCache<String, Entry>(MEMORY_SIZE) {
        @Override
        protected int sizeOf(String key, Entry value) {
            return value.data.length;
        }
    };

    private ApiCache(File directory) {
        this.directory = directory;
    }

    public static synchronized ApiCache instance(Context context) {
        File directory = new File(context.getCacheDir(), "oasdk-api");

        // A context whose cache directory differs replaces the shared instance, dropping the old
        // one's in-memory entries; the files stay on disk.
        if (instance == null || !instance.directory.equals(directory)) {
            instance = new ApiCache(directory);
        }

        return instance;
    }

    /** @return the entry stored for the URL, or null */
    synchronized Entry get(String url) {
        Entry entry = memory.get(url);

        if (entry != null) {
            return entry;
        }

        File file = file(url);

        if (!file.isFile()) {
            return null;
        }

        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            long storedAt = in.readLong();
            // The payload is everything after the eight-byte timestamp; a file shorter than eight
            // bytes fails in readLong and yields null.
            byte[] data = new byte[(int) (file.length() - 8)];
            in.readFully(data);

            entry = new Entry(data, storedAt);
            memory.put(url, entry);

            return entry;
        } catch (IOException e) {
            return null;
        }
    }

    synchronized void put(String url, byte[] data) {
        Entry entry = new Entry(data, System.currentTimeMillis());
        memory.put(url, entry);

        // When the directory can't be created, the entry lives only in memory.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return;
        }

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(url)))) {
            out.writeLong(entry.storedAt);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Removes every entry, in memory and on disk. */
    public synchronized void evictAll() {
        memory.evictAll();

        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private File file(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();

            // Two hex digits per byte give a 40-character file name for any URL, whatever
            // characters it holds.
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }

            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Entry {

        final byte[] data;
        final long storedAt;

        Entry(byte[] data, long storedAt) {
            this.data = data;
            this.storedAt = storedAt;
        }

        long ageSeconds() {
            return (System.currentTimeMillis() - storedAt) / 1000L;
        }
    }
}
