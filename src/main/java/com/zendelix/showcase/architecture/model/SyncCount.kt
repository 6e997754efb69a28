package com.zendelix.showcase.architecture.model

/**
 * How many of the user's objects the device holds that the server does not have yet.
 */
class SyncCount(private val count: Int) {

    /**
     * The count as given; nothing here keeps it non-negative.
     */
    fun countOf(): Int {
        return count
    }
}
