package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * Turns a stored track into a new tour (a route) through the tours repository.
 */
class ConvertTrackToRouteViewModel(application: Application) : AndroidViewModel(application) {

    enum class Status { BUSY, DONE }

    /** The conversion's state; when done, the new tour, or null when the track could not be converted. */
    class Result(val status: Status, val tour: Tour? = null)

    private val state = MutableLiveData<Result?>()
    val conversionState: LiveData<Result?> = state

    fun convert(trackId: String) {
        val request = RepositoryManager.instance(getApplication()).getTours().importTrack(trackId)
        // A track that cannot be imported gives no request; it is reported as done without a tour,
        // with no busy state first.
        if (request == null) {
            state.value = Result(Status.DONE)
            return
        }
        // Busy is set before the request runs, so the screen shows progress until the tour or null
        // comes.
        state.value = Result(Status.BUSY)
        request.async { tour -> state.value = Result(Status.DONE, tour) }
    }
}
