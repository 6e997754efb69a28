/*
 * Loads a content object's shareable form and writes its share image either to a JPEG file in the
 * app cache or to a new entry in the device's image media store. Both the share and the save path
 * go through loadImage, which builds the image request, runs a store step on the image stream and
 * posts the resulting ShareState to shareState. Any exception in the store step, or a null result,
 * is posted as ERROR. onCleared cancels the SDK's pending requests.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.ShareOoiDialog
import java.io.File
import java.io.InputStream

/**
 * Loads a content object for sharing and prepares its share images.
 */
class OoiViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * file is set only by the cache-file path and target only on success; an ERROR state carries
     * neither, so the screen must check type first.
     */
    class ShareState(val type: ShareStateType, val file: File? = null, val target: ShareOoiDialog.ShareTarget? = null) {
        enum class ShareStateType { SUCCESS, ERROR }
    }

    private val oax = OAX(application)

    private val mutableShareState = MutableLiveData<ShareState>()
    val shareState: LiveData<ShareState> = mutableShareState

    /** The object prepared for sharing; null when it could not be loaded. */
    fun loadOoi(id: String): LiveData<ShareableObject?> {
        val shareable = MutableLiveData<ShareableObject?>()
        oax.communityX().shareableObject(id).async { shareable.value = it }
        return shareable
    }

    /**
     * Saves the share image into a file to hand to the target.
     */
    fun shareImage(context: Context, ooiId: String, imageId: String?, width: Int, target: ShareOoiDialog.ShareTarget) {
        loadImage(ooiId, imageId, width) { stream ->
            val file = File(File(context.cacheDir, "share").apply { mkdirs() }, "$ooiId-${imageId ?: "ooi"}.jpg")
            file.outputStream().use { stream.copyTo(it) }
            ShareState(ShareState.ShareStateType.SUCCESS, file, target)
        }
    }

    /**
     * Saves the share image into the user's photos.
     */
    fun savePhoto(context: Context, ooiId: String, imageId: String?, width: Int, target: ShareOoiDialog.ShareTarget) {
        loadImage(ooiId, imageId, width) { stream ->
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "$ooiId.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            val resolver = context.contentResolver
            // insert can answer null, and openOutputStream can too; either case yields ERROR
            // without copying anything, while a thrown exception reaches the catch in loadImage.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            val out = uri?.let { resolver.openOutputStream(it) }
            if (out == null) {
                ShareState(ShareState.ShareStateType.ERROR)
            } else {
                out.use { stream.copyTo(it) }
                ShareState(ShareState.ShareStateType.SUCCESS, null, target)
            }
        }
    }

    /**
     * store returns its state instead of setting it, so loadImage alone posts to shareState, once
     * per call.
     */
    private fun loadImage(ooiId: String, imageId: String?, width: Int, store: (InputStream) -> ShareState) {
        // The same width is given as both bounds of maintainAspect.
        val image = SocialShareImage.builder(ooiId).imageId(imageId).maintainAspect(width, width).build()

        // A null state reaching the async callback is posted as ERROR as well, so every call ends
        // in exactly one shareState update.
        oax.util().after(oax.socialShareImage().loadImage(image)) { stream ->
            try {
                // use closes the image stream whether store finishes or throws.
                stream.use { store(it) }
            } catch (e: Exception) {
                ShareState(ShareState.ShareStateType.ERROR)
            }
        }.async { state ->
            mutableShareState.value = state ?: ShareState(ShareState.ShareStateType.ERROR)
        }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
