package com.zendelix.sdk.utils;

import android.content.Context;
import android.os.StatFs;

/**
 * The device's storage state.
 */
public final class MemoryHelper {

    /** Android's own bound: storage is low below 10 % free, at most 500 MB. */
    private static final int LOW_STORAGE_PERCENT = 10;
    private static final long LOW_STORAGE_MAX_BYTES = 500L * 1024 * 1024;

    private MemoryHelper() {
    }

    /**
     * @return whether the app's internal storage (where downloads and synced content go) has less
     * free space than Android counts as low: 10 % of the storage, at most 500 MB
     */
    public static boolean isLowStorage(Context context) {
        // Measures the volume that holds getFilesDir().
        StatFs stats = new StatFs(context.getFilesDir().getAbsolutePath());
        // Multiplying before dividing keeps precision in long arithmetic. On 64 GiB the threshold
        // is the 500 MiB cap; on 4 GiB it is 409.6 MiB.
        long threshold = Math.min(stats.getTotalBytes() * LOW_STORAGE_PERCENT / 100, LOW_STORAGE_MAX_BYTES);
        return stats.getAvailableBytes() < threshold;
    }
}
