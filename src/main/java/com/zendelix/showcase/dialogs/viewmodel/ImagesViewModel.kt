package com.zendelix.showcase.dialogs.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The images that the community added to a content object: those of the comments on it (reviews,
 * questions, posts and image comments), newest first; null while the server cannot be reached.
 */
class ImagesViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val images = MutableLiveData<List<Image>?>()

    private var relatedId: String? = null

    /** The images of the object with the id, loaded on the first call for it. */
    fun getImages(relatedId: String): LiveData<List<Image>?> {
        // A new id reloads; the same id returns the current LiveData without loading again.
        if (this.relatedId != relatedId) {
            this.relatedId = relatedId
            reload()
        }
        return images
    }

    /** Loads the images again. */
    fun reload() {
        // Nothing loads before getImages has set an id.
        val relatedId = relatedId ?: return
        val query = RelatedQuery.builder()
            .id(relatedId)
            .type(RelatedQuery.Type.COMMENTS)
            .sortBy(RelatedQuery.SortBy.CREATED_AT)
            .build()
        // Only the first PAGE_SIZE (50) comments are read, so images of older comments are left
        // out.
        oax.contents().related(query, 0, PAGE_SIZE).async { page ->
            val ids = page?.results?.map { it.id }
            when {
                // Null tells observers the page could not be loaded, apart from an empty list for
                // no comments.
                ids == null -> images.value = null
                ids.isEmpty() -> images.value = emptyList()
                else -> {
                    // Slots by index keep the page's order whatever order the loads finish in; a
                    // failed load stays null and is dropped.
                    val loaded = arrayOfNulls<OoiDetailed>(ids.size)
                    var answered = 0
                    ids.forEachIndexed { index, id ->
                        oax.contents().loadOoi(id).async { comment ->
                            loaded[index] = comment
                            answered++
                            if (answered == ids.size) {
                                images.value = loaded.filterNotNull().flatMap { it.images.orEmpty() }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCleared() {
        // Cancels the requests made through oax when the model is cleared.
        oax.cancel()
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
