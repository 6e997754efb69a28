package com.zendelix.sdk.utils.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Gives Glide a bitmap made on the device (drawn, or loaded by the app), on Glide's loading thread
 * or on an executor of its own.
 */
public abstract class BitmapFetcher implements DataFetcher<Bitmap> {

    /**
     * Used only in the failure message.
     */
    private final String description;
    private final Executor executor;

    /**
     * @param description what is loaded, for the failure message
     * @param executor    where the bitmap is made, or null for Glide's loading thread. A loader
     *                    that itself waits for Glide loads needs one: it would otherwise hold one
     *                    of Glide's few loading threads while its own load waits for one.
     */
    protected BitmapFetcher(String description, Executor executor) {
        this.description = description;
        this.executor = executor;
    }

    /** @return the bitmap, or null when there is none */
    protected abstract Bitmap loadBitmap();

    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super Bitmap> callback) {
        // With an executor, loadData returns at once and the callback is called later from the
        // executor's thread.
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deliver(callback);
                }
            });
        } else {
            deliver(callback);
        }
    }

    private void deliver(DataCallback<? super Bitmap> callback) {
        // Runs on whichever thread deliver runs on: the executor's, or Glide's loading thread.
        Bitmap bitmap = loadBitmap();

        if (bitmap != null) {
            callback.onDataReady(bitmap);
        } else {
            // A null bitmap is reported to Glide as a failed load, not as data.
            callback.onLoadFailed(new IOException("Loading " + description + " failed"));
        }
    }

    @Override
    public void cleanup() {
        // the bitmap belongs to Glide once delivered
    }

    @Override
    public void cancel() {
        // made in one go, nothing to stop
    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // The bitmap is made on the device, not fetched over the network.
        return DataSource.LOCAL;
    }
}
