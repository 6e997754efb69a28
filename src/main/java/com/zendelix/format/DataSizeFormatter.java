package com.zendelix.format;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats data sizes as Android does, e.g. "12 MB".
 */
public final class DataSizeFormatter {

    private final Context context;

    DataSizeFormatter(Context context) {
        this.context = context;
    }

    public String format(Number bytes) {
        // Truncates to a long first, so any fraction of a byte is dropped.
        return Formatter.formatShortFileSize(context, bytes.longValue());
    }
}
