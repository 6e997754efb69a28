package com.zendelix.showcase

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Logs what the app's background services do. While logging is on, the lines also go to a file in
 * the app's files folder.
 */
object AppLogger {

    private const val TAG = "AppLogger"

    private var logFile: File? = null

    @JvmStatic
    fun init(context: Context) {
        // Until this runs, logFile is null and lines reach only logcat, even while file logging is
        // on.
        logFile = File(context.filesDir, "app.log")
    }

    @JvmStatic
    fun info(message: String) = write(Log.INFO, message)

    @JvmStatic
    fun debug(message: String) = write(Log.DEBUG, message)

    @JvmStatic
    fun log(message: String) = write(Log.INFO, message)

    private fun write(priority: Int, message: String) {
        Log.println(priority, TAG, message)

        if (AppConfig.isLogEnabled()) {
            // Each line is prefixed with the time in epoch milliseconds.
            logFile?.appendText("${System.currentTimeMillis()} $message\n")
        }
    }
}
