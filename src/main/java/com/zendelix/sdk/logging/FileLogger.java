/*
 * Writes log lines to a file under the app's files directory, opening it in append mode for each
 * message and closing it right after. The synchronized write keeps lines from concurrent callers
 * on this instance from interleaving.
 */
package com.zendelix.sdk.logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each message as one line ("time priority/tag: message") to {@code files/logs/oasdk.log}.
 */
public class FileLogger extends Logger {

    /**
     * Indexed by Android priority constants: VERBOSE 2 maps to 'V' up to ASSERT 7 to 'A'; indexes
     * 0 and 1 give '?'.
     */
    private static final String PRIORITIES = "??VDIWEA";

    private final File file;

    public FileLogger(Context context) {
        this.file = new File(new File(context.getFilesDir(), "logs"), "oasdk.log");
    }

    @Override
    protected synchronized void write(int priority, String tag, String message) {
        final File directory = file.getParentFile();

        // If the directory can't be created, the message is dropped without notice.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            return;
        }

        final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        final char level = priority >= 0 && priority < PRIORITIES.length() ? PRIORITIES.charAt(priority) : '?';

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
