package com.zendelix.showcase.framework

import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * Huawei (and Honor) devices stop background apps unless the user allows them in the maker's
 * settings; the track recorder shows a help page for that first.
 */
object HuaweiUtils {

    /**
     * The context is not used; the answer depends only on Build.MANUFACTURER.
     */
    @JvmStatic
    fun isHuaweiDevice(@Suppress("UNUSED_PARAMETER") context: Context): Boolean {
        // Locale.ENGLISH keeps the lowercasing the same in every user locale. A null manufacturer
        // gives false.
        return when (Build.MANUFACTURER?.lowercase(Locale.ENGLISH)) {
            "huawei", "honor" -> true
            else -> false
        }
    }
}
