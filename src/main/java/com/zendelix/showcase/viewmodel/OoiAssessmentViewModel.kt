package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Comment

/**
 * The signed-in user's own rating of a content object: the review in the user's comments that is
 * about it. It is loaded again whenever a comment is stored or deleted.
 */
class OoiAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    /** The id of the user's review (null when there is none) and its rating (null without a review). */
    class Assessment(val ooiId: String?, val rating: Double?)

    /**
     * One LiveData per object id, so every observer of an id shares one value and a broadcast
     * reloads each id once.
     */
    private val assessments = mutableMapOf<String, MutableLiveData<Assessment>>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filters match any comment id, so any stored, changed or deleted comment reloads
            // every assessment asked for so far.
            assessments.forEach { (ooiId, data) -> load(ooiId, data) }
        }
    }

    init {
        val manager = LocalBroadcastManager.getInstance(application)
        // Registered here for the model's whole life and unregistered in onCleared.
        manager.registerReceiver(receiver, Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, Repository.Broadcast.ANY_ID))
        manager.registerReceiver(receiver, Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, Repository.Broadcast.ANY_ID))
        manager.registerReceiver(receiver, Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, Repository.Broadcast.ANY_ID))
    }

    /** The assessment of the object, kept up to date. */
    fun assessmentFor(ooiId: String): LiveData<Assessment> =
        assessments.getOrPut(ooiId) { MutableLiveData<Assessment>().also { load(ooiId, it) } }

    private fun load(ooiId: String, data: MutableLiveData<Assessment>) {
        RepositoryManager.instance(getApplication()).getComments().loadReviewFor(ooiId).async { review: Comment? ->
            data.value = Assessment(review?.id, review?.assessment)
        }
    }

    override fun onCleared() {
        // The LocalBroadcastManager keeps a registered receiver, and with it this view model,
        // until it is unregistered.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
    }
}
