package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * The object an edit screen changes: loaded from the user's repository (or made new), changed
 * through its builder, saved back to the repository (the next sync sends it) or deleted there. A
 * subclass names the repository calls of its content type.
 *
 * @param T the content type, e.g. Poi
 * @param V its builder
 */
abstract class OoiEditViewModel<T : OoiDetailed, V : OoiDetailedBuilder<V, T>>(application: Application) :
    AndroidViewModel(application) {

    /** What the screen is to do next. Each event is handed on once, then the value goes back to null. */
    enum class NavigationEvent { CLOSE_SAVED, CLOSE_DELETED, PREVIEW, EDIT_GEOMETRY, CUSTOM_ACTION }

    protected val repositoryManager: RepositoryManager = RepositoryManager.instance(application)

    private val mutableDetailed = MutableLiveData<T?>()
    private val mutableNavigationEvents = MutableLiveData<NavigationEvent?>()

    /** The object as changed so far; null when it could not be loaded. */
    val detailed: LiveData<T?> = mutableDetailed
    /**
     * Each event is followed at once by null, so observers must ignore null.
     */
    val navigationEvents: LiveData<NavigationEvent?> = mutableNavigationEvents

    /** Whether the object is not stored yet (no id was given to [load], or [isNew] says so of the id). */
    var isNewOoi = false
        private set

    private var id: String? = null
    protected var arguments: Bundle? = null
    private var loaded = false
    private var loading = false
    /** The object as loaded or last saved, to tell changes. */
    private var original: T? = null

    /** @return a request for the stored object, null when there is none */
    protected abstract fun loadRequest(id: String): BaseRequest<T>

    /** @return whether the object with this id, handed to the screen, is not stored yet */
    protected open fun isNew(id: String): Boolean = false

    /** @return a new object, from the screen's {@code initial_args} (may be null) */
    protected abstract fun createOoi(initialArgs: Bundle?): T

    protected abstract fun newBuilder(ooi: T): V

    /** @return a request that stores the object, answering the stored one */
    protected abstract fun saveRequest(ooi: T): BaseRequest<T>

    /** @return a request that deletes the stored object */
    protected abstract fun deleteRequest(ooi: T): BaseRequest<Boolean>

    /**
     * Loads the object with this id, or makes a new one when the id is null. Runs once: a screen
     * made again keeps the changes held here.
     */
    fun load(id: String?, arguments: Bundle?) {
        // Only the first call counts, even when a later one brings another id; reload is the way
        // to load again.
        if (loaded) return
        loaded = true
        this.id = id
        this.arguments = arguments
        reload()
    }

    /** Loads the object again; changes not saved are lost. */
    fun reload() {
        val id = id
        // A null id always makes the object new; isNew is only asked about an actual id.
        isNewOoi = id == null || isNew(id)
        if (id == null) {
            // Without an initial_args bundle, createOoi gets null.
            val ooi = createOoi(arguments?.getBundle("initial_args"))
            original = ooi
            mutableDetailed.value = ooi
            return
        }
        loading = true
        // An answer of null sets both the object and the original to null; hasChanges then answers
        // false.
        loadRequest(id).async { ooi ->
            loading = false
            original = ooi
            mutableDetailed.value = ooi
        }
    }

    fun isLoading(): Boolean = loading

    /** Whether the object differs from the one loaded or last saved. */
    fun hasChanges(): Boolean {
        val current = mutableDetailed.value ?: return false
        // Compared as JSON trees, so two objects with the same values count as equal; a present
        // object with no original counts as changed.
        return json(current) != json(original ?: return true)
    }

    /** Changes the object through its builder; the block gets the object as it is. */
    fun update(block: V.(T) -> Unit) {
        val current = mutableDetailed.value ?: return
        val builder = newBuilder(current)
        builder.block(current)
        // The built object replaces the value, so observers hear of every update.
        mutableDetailed.value = builder.build()
    }

    /** [update] with the builder and the object as the block's two parameters. */
    fun updateOoi(block: (V, T) -> Unit) {
        update { ooi -> block(this, ooi) }
    }

    /**
     * Hands the event to the screen. Closing as saved saves the object first (when it changed or
     * is new), closing as deleted follows [deleteOoi].
     */
    fun sendNavigationEvent(event: NavigationEvent) {
        val current = mutableDetailed.value
        // A stored object without changes is not saved again; the event is sent at once.
        if (event == NavigationEvent.CLOSE_SAVED && current != null && (isNewOoi || hasChanges())) {
            loading = true
            saveRequest(current).async { saved ->
                loading = false
                // A failed save sends no event, so the screen stays open with its changes.
                if (saved != null) {
                    // The stored object's id is kept, so a reload or delete of an object that was
                    // new now goes to the stored one.
                    id = saved.id
                    isNewOoi = false
                    original = saved
                    mutableDetailed.value = saved
                    emit(event)
                }
            }
        } else {
            emit(event)
        }
    }

    /** Deletes the stored object (a new one is only dropped), then closes. */
    fun deleteOoi() {
        val current = mutableDetailed.value
        // A new object was never stored, so closing needs no request; this also holds when nothing
        // was loaded.
        if (current == null || isNewOoi) {
            emit(NavigationEvent.CLOSE_DELETED)
            return
        }
        deleteRequest(current).async { deleted ->
            if (deleted == true) {
                emit(NavigationEvent.CLOSE_DELETED)
            }
        }
    }

    /**
     * Makes a new image of the file at this URI, for this object; [onFinished] gets it (it is not
     * added yet; null when there is no object).
     */
    fun addImageFromUri(uri: String, onFinished: (Image?) -> Unit) {
        // With no object, the callback gets null and nothing else happens.
        val current = mutableDetailed.value ?: return onFinished(null)
        val extras = Bundle().apply {
            putString("image_uri", uri)
            putString("parent_id", current.id)
        }
        onFinished(repositoryManager.getImages().newItem(extras))
    }

    /** Makes a new image of the file at this URI, changed through [block], and adds it. */
    fun uploadImage(uri: String, block: (Image.Builder) -> Unit) {
        addImageFromUri(uri) { image -> if (image != null) addImage(image.newBuilder().also(block).build()) }
    }

    fun addImage(image: Image) {
        // An image with the same id is replaced, and the new one goes last; when the object
        // already has a primary image, the added one loses that role.
        update { ooi -> images(ooi.images.filter { it.id != image.id } + withoutOtherPrimary(ooi, image)) }
    }

    /** Puts the changed image in place of the one with its id; a primary image becomes the only one. */
    fun saveImage(image: Image) {
        // The images keep their order unless the changed image is primary; it then moves to the
        // front.
        update { ooi ->
            images(ooi.images.map { if (it.id == image.id) image else it }.let { list ->
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    // the primary image goes first, the others lose that role
                    listOf(image) + list.filter { it.id != image.id }.map { withoutPrimary(it) }
                } else list
            })
        }
    }

    fun removeImage(image: Image) {
        update { ooi -> images(ooi.images.filter { it.id != image.id }) }
    }

    private fun emit(event: NavigationEvent) {
        mutableNavigationEvents.value = event
        // Setting null right after the event means an observer that becomes active later, e.g. on
        // a screen made again, gets null and not the old event.
        mutableNavigationEvents.value = null
    }

    private fun withoutOtherPrimary(ooi: T, image: Image): Image =
        if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY) && ooi.images.any { it.hasRelation(ImageSnippet.Relation.IS_PRIMARY) })
            withoutPrimary(image) else image

    private fun withoutPrimary(image: Image): Image {
        // An image without the role is handed back as it is, without the JSON round trip.
        if (!image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) return image
        val json = json(image)
        // putArray replaces the "relations" field with an empty array, which then gets every other
        // relation by name; the image is read back from this JSON, so its other fields stay as
        // they were.
        val relations = json.putArray("relations")
        image.relations.filter { it != ImageSnippet.Relation.IS_PRIMARY }.forEach { relations.add(it.name) }
        return ObjectMappers.getSharedMapper().convertValue(json, Image::class.java)
    }

    private fun json(value: Any): ObjectNode = ObjectMappers.getSharedMapper().valueToTree(value)
}
