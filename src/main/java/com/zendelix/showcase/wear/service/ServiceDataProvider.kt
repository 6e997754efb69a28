package com.zendelix.showcase.wear.service

import android.content.Context

/**
 * Data of the phone that a watch reads under its model id; [notifyChanged] tells the watch link
 * to send it again.
 */
abstract class ServiceDataProvider(val modelId: String) {

    /** The watch link, told when the data changed. */
    var changeListener: ((ServiceDataProvider) -> Unit)? = null

    /** The data as sent to the watch, null when it cannot be encoded. */
    protected abstract fun encodeSettings(context: Context): ByteArray?

    fun notifyChanged() {
        changeListener?.invoke(this)
    }
}
