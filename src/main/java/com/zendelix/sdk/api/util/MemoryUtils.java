/*
 * Reads device figures at each call, with no caching: internal storage from StatFs on the data
 * directory, RAM from a fresh ActivityManager.MemoryInfo, and battery from the sticky battery
 * broadcast. Byte counts are formatted by Formatter.formatFileSize in the context's locale.
 */
package com.zendelix.sdk.api.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

/**
 * The device's storage, memory and battery, as the sync logs them. Sizes are formatted for
 * display (e.g. "1.2 GB").
 */
public final class MemoryUtils {

    private MemoryUtils() {
    }

    public static String getTotalInternalMemorySize(Context context) {
        final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        // Both factors are long, so the product stays exact on large volumes: 1,000,000 blocks of
        // 4,096 bytes is 4,096,000,000 bytes, beyond int range.
        return Formatter.formatFileSize(context, stat.getBlockCountLong() * stat.getBlockSizeLong());
    }

    public static String getAvailableInternalMemorySize(Context context) {
        final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        return Formatter.formatFileSize(context, stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
    }

    public static String getTotalRAMSize(Context context) {
        return Formatter.formatFileSize(context, memoryInfo(context).totalMem);
    }

    public static String getAvailableRAMSize(Context context) {
        return Formatter.formatFileSize(context, memoryInfo(context).availMem);
    }

    /** The free memory below which the system counts memory as low. */
    public static String getRAMThreshold(Context context) {
        return Formatter.formatFileSize(context, memoryInfo(context).threshold);
    }

    public static boolean isRAMLow(Context context) {
        return memoryInfo(context).lowMemory;
    }

    /** @return the battery level in percent, or -1 when unknown */
    public static int batteryInfo(Context context) {
        // A null receiver registers nothing and only returns the last sticky battery intent, which
        // is null if none was sent.
        final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (battery == null) {
            return -1;
        }

        final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Integer division truncates, so level 45 of scale 50 gives 90 and level 1 of scale 3
        // gives 33; a missing extra or a zero scale gives -1.
        return level >= 0 && scale > 0 ? level * 100 / scale : -1;
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        // Each call takes a new snapshot, so figures read by separate calls may come from
        // different moments.
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();

        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);

        return info;
    }
}
