/*
 * Reads the current process name from Application on Android P and later, and otherwise finds it
 * by matching this process's pid in the running app processes; both checks then compare the name's
 * suffix.
 */
package com.zendelix.showcase.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Tells which of the app's processes the code runs in, by the process name suffix the manifest
 * gives it (":lost", ":sync").
 */
public class ProcessUtils {

    private ProcessUtils() {
    }

    public static boolean isLostProcess(Context context) {
        String name = getProcessName(context);
        // A name that could not be found counts as not being the lost process.
        return name != null && name.endsWith(":lost");
    }

    public static boolean isSyncProcess(Context context) {
        String name = getProcessName(context);
        return name != null && name.endsWith(":sync");
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The list can be null, in which case the name stays unknown.
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        // Null when no entry matches this pid, so both checks answer false.
        return null;
    }
}
