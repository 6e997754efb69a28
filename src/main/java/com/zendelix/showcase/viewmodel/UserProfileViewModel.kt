package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder

/**
 * The signed-in user's profile as the edit screen changes it: read from the SDK's user profile
 * as the device keeps it; each change is held here at once and stored back through the
 * application's [CurrentUserHolder] (which asks for the sync that sends it).
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val repositoryManager = RepositoryManager.instance(application)

    private val mutableUser = MutableLiveData<User?>()

    /** The profile as changed so far; null when nobody is signed in. */
    val user: LiveData<User?> = mutableUser

    private var request: BaseRequest<User>? = null

    init {
        // The profile is read as soon as the view model is made.
        reload()
    }

    /** Reads the stored profile again; changes are stored as they are made, so none is lost. */
    fun reload() {
        // An earlier read still running is cancelled, so its answer cannot replace a newer one.
        request?.cancel()

        val next = repositoryManager.userProfile.load()
        request = next
        // Only the latest read's answer is applied.
        next.async { user ->
            if (request === next) {
                request = null
                mutableUser.value = user
            }
        }
    }

    /** Changes the profile through its builder (the block gets the profile as it is) and stores it. */
    fun update(block: User.Builder.(User) -> Unit) {
        // Without a loaded profile nothing changes and nothing is stored.
        val current = mutableUser.value ?: return
        val builder = current.newBuilder()
        builder.block(current)
        val changed = builder.build()
        // Shown at once, before it is stored.
        mutableUser.value = changed
        CurrentUserHolder.getInstance(getApplication()).updateUser(changed)
    }

    /**
     * Stores a new image of the file at this URI for the profile; [onFinished] gets it (not added
     * to the profile yet; null when there is no profile or it could not be stored).
     */
    fun uploadImage(uri: String, onFinished: (Image?) -> Unit) {
        // Without a profile onFinished gets null at once and nothing is stored.
        val current = mutableUser.value ?: return onFinished(null)
        val extras = Bundle().apply {
            putString("image_uri", uri)
            putString("parent_id", current.id)
        }
        val images = repositoryManager.images
        // The image sync is asked for after every answer, also when the image could not be stored.
        images.saveItem(images.newItem(extras)).async { stored ->
            onFinished(stored)
            repositoryManager.requestSync(Repository.Type.IMAGES)
        }
    }

    /** Adds the image; it takes the place of the image that had its role (profile or background). */
    fun addImage(image: Image) {
        // E.g. a new profile image replaces the old profile image and any image with its id, then
        // goes last.
        update { user -> images(user.images.filter { it.id != image.id && !sameRole(it, image) } + image) }
    }

    /** Puts the changed image in place of the one with its id. */
    fun updateImage(image: Image) {
        update { user -> images(user.images.map { if (it.id == image.id) image else it }) }
    }

    fun removeImage(image: Image) {
        update { user -> images(user.images.filter { it.id != image.id }) }
    }

    override fun onCleared() {
        request?.cancel()
    }

    /**
     * Roles match only when both images are profile images or both background images; other
     * relations do not count.
     */
    private fun sameRole(image: Image, other: Image): Boolean =
        listOf(ImageSnippet.Relation.IS_PROFILE, ImageSnippet.Relation.IS_BACKGROUND)
            .any { image.hasRelation(it) && other.hasRelation(it) }
}
