/*
 * Chooses the options menu resource for an OOI detail screen and then adjusts each inflated menu
 * item's visibility, icon and title to the item's current state. getMenuResId picks a menu by OOI
 * type and, for tours and tracks, by ownership. bindMenuItem is applied to one item at a time. Its
 * state comes from the repositories behind RepositoryManager and from DownloadManager, read fresh
 * on every call. The object itself keeps no state.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.view.MenuItem
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.architecture.livedata.DownloadManager
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

object OoiMenuHelper {

    @JvmStatic
    fun getMenuResId(context: Context, detailed: OoiDetailed): Int {
        // Page-like, region, challenge and social group types yield 0 rather than a menu resource
        // id.
        return when (detailed.type) {
            // Ownership selects the menu variant, so a tour that isOwnedContent rejects gets
            // ooi_verbose_menu_tour_not_owned.
            OoiType.TOUR -> if (RepositoryManager.instance(context).utils().isOwnedContent(detailed)) {
                R.menu.ooi_verbose_menu_tour
            } else {
                R.menu.ooi_verbose_menu_tour_not_owned
            }
            OoiType.TRACK -> if (RepositoryManager.instance(context).utils().isOwnedContent(detailed)) {
                R.menu.ooi_verbose_menu_track
            } else {
                R.menu.ooi_verbose_menu_track_not_owned
            }
            OoiType.LANDING_PAGE,
            OoiType.CUSTOM_PAGE,
            OoiType.REGION,
            OoiType.KNOWLEDGE_PAGE,
            OoiType.CHALLENGE,
            OoiType.SOCIAL_GROUP -> 0
            // Baskets get the list menu, and every type not named above falls through to the
            // default menu.
            OoiType.BASKET -> R.menu.ooi_verbose_menu_list_default
            else -> R.menu.ooi_verbose_menu_default
        }
    }

    @JvmStatic
    fun bindMenuItem(context: Context, item: MenuItem, detailed: OoiDetailed) {
        val repositoryManager = RepositoryManager.instance(context)
        // Visible only when an action is mapped to this item id and reports itself available; an
        // unmapped id gives null, which the == true comparison turns into hidden.
        item.isVisible = VerboseDetailAction.forMenuItemId(item.itemId)?.isAvailable(context, detailed) == true
        // Hidden items are also disabled, yet the icon and title switching below still runs for
        // them.
        item.isEnabled = item.isVisible

        // Item ids not matched here keep the icon and title from the menu resource.
        when (item.itemId) {
            R.id.ooi_menu_add_to_my_map -> {
                if (repositoryManager.baskets.isContainedIn(BasketsRepository.BasketId.MY_MAP.getLocalId(), detailed.id)) {
                    item.setIcon(R.drawable.ic_added_to_my_map)
                } else {
                    item.setIcon(R.drawable.ic_add_to_my_map)
                }
            }
            R.id.ooi_menu_following -> {
                // A detail that is not a Basket is passed as null.
                if (repositoryManager.starredBaskets.isStarred(detailed as? Basket)) {
                    item.setIcon(R.drawable.ic_star_32dp)
                    item.setTitle(com.zendelix.showcase.R.string.unfollow)
                } else {
                    item.setIcon(R.drawable.ic_star_outline_32dp)
                    item.setTitle(com.zendelix.showcase.R.string.follow)
                }
            }
            R.id.ooi_menu_download -> {
                val downloadManager = DownloadManager

                if (downloadManager.isDownloaded(context, detailed.id)) {
                    item.setIcon(R.drawable.ic_checkmark)
                    item.setTitle(com.zendelix.showcase.R.string.button_title_downloaded)
                } else {
                    item.setIcon(R.drawable.ic_download_24dp)
                    item.setTitle(com.zendelix.showcase.R.string.download)
                }
            }
            R.id.ooi_menu_bookmark -> {
                // Counts as bookmarked when the id is in either the recently viewed basket or the
                // my map basket.
                if (repositoryManager.baskets.isContainedInAny(detailed.id, BasketsRepository.BasketId.RECENTLY_VIEWED.localId, BasketsRepository.BasketId.MY_MAP.localId)) {
                    item.setIcon(R.drawable.ic_bookmarked)
                    item.setTitle(com.zendelix.showcase.R.string.button_title_bookmarked)
                } else {
                    item.setIcon(R.drawable.ic_bookmark)
                    item.setTitle(com.zendelix.showcase.R.string.button_title_bookmark)
                }
            }
        }
    }
}
