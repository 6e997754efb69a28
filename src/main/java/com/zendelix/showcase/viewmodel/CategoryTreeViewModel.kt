/*
 * Serves the category browser in two modes that share reload: a list of categories picked by
 * (type, id) pairs, or a single tree for a picker's kind. loadCategories clears treeKind and
 * getCategoryTree sets it, which selects the mode for later reload calls. Each answer is checked
 * against the latest request and dropped when a newer one has replaced it. onCleared cancels the
 * SDK's pending work.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Categories of the category browser, taken from the server's category trees through the SDK.
 */
class CategoryTreeViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val categories = MutableLiveData<List<CategoryTree>?>()

    private var ooiTypeCategoryIds: List<Pair<OoiType, String>> = emptyList()

    private var tree: MutableLiveData<CategoryTree?>? = null

    private var treeKind: Enum<*>? = null

    private var treePruned = false

    /**
     * The categories of the (type, category id) pairs, in their order, each with its
     * sub-categories; only categories that have content. Ids that are in no tree are left out;
     * the list is null when no tree can be loaded.
     */
    fun loadCategories(ooiTypeCategoryIds: List<Pair<OoiType, String>>): LiveData<List<CategoryTree>?> {
        // Copied so that later changes to the caller's list neither alter this request nor the
        // staleness check in reload.
        this.ooiTypeCategoryIds = ArrayList(ooiTypeCategoryIds)
        treeKind = null
        reload()
        return categories
    }

    /**
     * The category tree of a category picker's tree kind (`CategoryPickerType.CategoryTreeKind`,
     * known by its name): the routing tree of tours for ROUTING_TOUR_TREE and FAVORED_SPORTS, else
     * the category tree of the type that the name starts with (POI_TREE: POI); pruned to the
     * categories that have content. Null when it cannot be loaded.
     */
    fun getCategoryTree(kind: Enum<*>, pruned: Boolean): LiveData<CategoryTree?> {
        // Every call makes a new LiveData and remembers it in tree; an answer only reaches the
        // LiveData that is still current.
        treeKind = kind
        treePruned = pruned
        val result = MutableLiveData<CategoryTree?>()
        tree = result
        reload()
        return result
    }

    /** Loads the last categories (or category tree) again; the answer replaces the value. */
    fun reload() {
        treeKind?.let { kind ->
            val result = tree
            // For example, "POI_TREE" loses its suffix to "POI" for OoiType.valueOf. A name that
            // matches no OoiType after that makes valueOf throw IllegalArgumentException.
            val request = when (kind.name) {
                "ROUTING_TOUR_TREE", "FAVORED_SPORTS" -> oax.routing().loadTree(OoiType.TOUR)
                else -> oax.category().loadTree(OoiType.valueOf(kind.name.removeSuffix("_TREE")), treePruned)
            }
            // The identity check drops answers meant for a LiveData that a later getCategoryTree
            // has replaced.
            request.async { if (tree === result) result?.value = it }
            // Returns early so that tree mode never also reloads the category list.
            return
        }
        // Captured to compare with the current pairs when the answer arrives; the comparison uses
        // list equality, so a reload of equal pairs still delivers.
        val requested = ooiTypeCategoryIds
        oax.util().block(Block<List<CategoryTree>?> {
            // Caches each type's tree, so pairs of the same type load it only once per reload; a
            // failed load is cached as null too.
            val trees = HashMap<OoiType, CategoryTree?>()
            val found = requested.mapNotNull { pair ->
                val type = pair.first ?: return@mapNotNull null
                val tree = trees.getOrPut(type) { oax.category().loadTree(type, true).sync() }
                tree?.findCategory(pair.second)
            }
            // Found ids give a list. If no id is found but one tree loaded, the result is an empty
            // list. If no tree loaded, it is null. An empty request also gives null, since all is
            // true on no values.
            if (found.isEmpty() && trees.values.all { it == null }) null else found
        }).async { result ->
            if (requested == ooiTypeCategoryIds) {
                categories.value = result
            }
        }
    }

    override fun onCleared() {
        // Cancels the SDK's pending requests, so no answer arrives after the view model is gone.
        oax.cancel()
    }
}
