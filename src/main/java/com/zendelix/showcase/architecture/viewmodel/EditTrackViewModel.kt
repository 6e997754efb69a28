package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder
import com.zendelix.showcase.framework.geo.setSyncAllowed
import com.zendelix.showcase.viewmodel.OoiEditViewModel

/**
 * Edits one of the user's recorded tracks in the tracks repository, and the signed-in user's
 * settings that the track's edit page shows (auto-publishing of tracks).
 */
class EditTrackViewModel(application: Application) : OoiEditViewModel<Track, Track.Builder>(application) {

    /**
     * The holder is shared by every screen, so the user stored through it reaches all of them.
     */
    private val userHolder = CurrentUserHolder.getInstance(application)
    /**
     * Null while nothing is waiting to be stored.
     */
    private var changedUser: User? = null

    /** The signed-in user, null while nobody is signed in. */
    val user: LiveData<User?>
        get() = userHolder

    override fun loadRequest(id: String): BaseRequest<Track> = repositoryManager.getTracks().loadTrack(id)

    /**
     * A new track starts empty; the arguments are not read.
     */
    override fun createOoi(initialArgs: Bundle?): Track = Track.builder().build()

    override fun newBuilder(ooi: Track): Track.Builder = ooi.newBuilder()

    /** A track saved here is done: from now on it is sent with the sync. */
    override fun saveRequest(ooi: Track): BaseRequest<Track> =
        repositoryManager.getTracks().saveTrack(ooi.newBuilder().setSyncAllowed(true).build())

    override fun deleteRequest(ooi: Track): BaseRequest<Boolean> = repositoryManager.getTracks().deleteByIds(listOf(ooi.id))

    /** Holds the changed user until [commitChanges]. */
    fun updateUser(user: User) {
        changedUser = user
    }

    /** Stores the changed user (and has it synced). */
    fun commitChanges() {
        // Without a change since the last commit, nothing is stored.
        val user = changedUser ?: return
        // Cleared before storing, so a second commit stores the same user only if it was handed in
        // again.
        changedUser = null
        userHolder.updateUser(user)
    }

    /** Takes the path and metrics of the stored track, as the crop screen left them; other changes stay. */
    fun takeCroppedPath() {
        // Nothing to take before the track has loaded.
        val id = detailed.value?.id ?: return
        // Only path and metrics come from the stored copy. When the track is no longer stored, the
        // edit stays as it is.
        repositoryManager.getTracks().loadTrack(id).async { stored -> stored?.let { cropped -> update { path(cropped.path).metrics(cropped.metrics) } } }
    }

    /** Puts the track's path back as it was before it was cropped. */
    fun undoCrop() {
        // A path without an original is left as it is. The original's crop is cleared, so the
        // restored path is not cropped again.
        update { track ->
            track.path?.original?.let { original -> path(original.newBuilder().crop(null, null, null).build()) }
        }
    }
}
