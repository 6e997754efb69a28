package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

/**
 * Avalanche reports loaded by id from the server through the SDK.
 */
class AvalancheReportViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val reports = MutableLiveData<List<AvalancheReport>?>()

    private var ids: List<String>? = null

    /**
     * The reports of the ids, in their order, loaded on the first call for the ids; ids that are
     * not an avalanche report's are left out. The list is null when none can be loaded.
     */
    fun reportsFor(ids: List<String>): LiveData<List<AvalancheReport>?> {
        // Lists are compared by content, so the same ids in a new list do not load again.
        if (this.ids != ids) {
            // Copied, so a later change to the caller's list does not change what was requested.
            this.ids = ArrayList(ids)
            load()
        }
        return reports
    }

    /** Loads the reports of the last ids; the answer replaces the value. */
    fun load() {
        val requested = ids ?: return
        oax.util().iterativeResults(requested.map { oax.contents().loadOoi(it) }).async { loaded ->
            if (requested == ids) {
                val found = loaded?.filterIsInstance<AvalancheReport>()
                // No report found for a non-empty request gives null rather than an empty list.
                reports.value = if (found.isNullOrEmpty() && requested.isNotEmpty()) null else found
            }
        }
    }

    /** Loads the reports again (pull to refresh). */
    fun reload() {
        load()
    }

    override fun onCleared() {
        oax.cancel()
    }
}
