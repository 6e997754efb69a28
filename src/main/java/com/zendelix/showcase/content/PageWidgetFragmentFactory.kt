/*
 * Turns an ordered list of page widget items into fragments and queues them in one container on a
 * single fragment transaction. For each item it also adds a divider fragment and, at every third
 * position, an ad fragment. Fragment choice is a visitor: each item dispatches to the matching
 * handler, which builds and stores one fragment. Items whose tag is already in the fragment
 * manager are skipped. The transaction is returned without being committed, so committing it is
 * left to the caller.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager

import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDatalistItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetGalleryItem
import com.zendelix.sdk.objects.project.PageWidgetImageItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetItemAction
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.objects.project.PageWidgetTextItem
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.widget.ButtonWidgetFragment
import com.zendelix.showcase.content.widget.DividerWidgetFragment
import com.zendelix.showcase.content.widget.StaticMapWidgetFragment
import com.zendelix.showcase.content.widget.TeaserWidgetFragment
import com.zendelix.showcase.framework.AdFragmentFactory
import com.zendelix.showcase.framework.AdManager
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.FragmentFactoryHolder

import com.zendelix.showcase.R

/**
 * A static helper class to build fragments based on [PageWidgetItem]s
 */
object PageWidgetFragmentFactory {

    /**
     * A fresh visitor is used per item, so no fragment carries over between calls; the result is
     * null whenever the handler that ran assigned nothing.
     */
    private fun createFragment(item: PageWidgetItem, projectPageType: ProjectPage.Type?): BaseFragment? {
        val visitor = PageWidgetFragmentVisitor(projectPageType)
        item.apply(visitor)
        return visitor.fragment
    }

    // region public helper methods

    @JvmStatic
    fun addPageWidgets(context: Context, items: List<PageWidgetItem>, fragmentManager: FragmentManager, containerId: Int, fragmentTagPrefix: String?): FragmentTransaction {
        // With a null page type, every CHALLENGES_PAGE and DISCOVER_PAGE check fails, so data
        // lists keep bookmark menus and ads use the EXTERNAL origin; a new transaction is always
        // begun, and ads are always on.
        return addWidgetFragments(context, items, null, fragmentManager, null, containerId, fragmentTagPrefix, true)
    }

    /**
     * Uses the layout's id as the container, so the layout needs a real view id; a caller's open
     * transaction can be passed in to batch several pages before one commit.
     */
    @JvmStatic
    fun addPageWidgets(context: Context, items: List<PageWidgetItem>, projectPageType: ProjectPage.Type, fragmentManager: FragmentManager, transaction: FragmentTransaction?, linearLayout: LinearLayout, fragmentTagPrefix: String, addAds: Boolean = true): FragmentTransaction {
        return addWidgetFragments(
            context,
            items,
            projectPageType,
            fragmentManager,
            transaction,
            linearLayout.id,
            fragmentTagPrefix,
            addAds
        )
    }

    // endregion public helper methods

    private fun addWidgetFragments(context: Context, pageWidgetItems: List<PageWidgetItem>, projectPageType: ProjectPage.Type?, fragmentManager: FragmentManager, pageTransaction: FragmentTransaction?, containerId: Int, fragmentTagPrefix: String?, addAds: Boolean): FragmentTransaction {
        // Reuse the caller's transaction when given, otherwise start one here; either way it is
        // only filled, never committed.
        var transaction = pageTransaction
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction()
        }

        // Counts ads actually added, starting at 1, and is passed to the ad factory so each ad on
        // the page gets its own running number.
        var adIndex = 1
        val itemCount = pageWidgetItems.size
        for (i in 0 until itemCount) {
            val item = pageWidgetItems[i]
            // Example: prefix "page" gives "page_0", "page_1"; a null prefix gives "0", "1". The
            // tag follows the list position, so reordering items changes which tag an item gets.
            val fragmentTag = (fragmentTagPrefix ?: "") + (if (fragmentTagPrefix == null) i else "_$i")
            // An item whose tag already exists is skipped completely, including its divider and
            // ad, so running this again for the same page does not add those three again.
            if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
                val fragment = createFragment(item, projectPageType)

                // Add a divider above each item, except directly below a Text item
                if (i == 0 || pageWidgetItems[i - 1].type != PageWidgetItem.Type.TEXT) {
                    // Dividers are added without a tag, so the tag lookup above never finds them;
                    // they are only kept from doubling because their item is skipped.
                    val dividerFragment = FragmentFactoryHolder.create(
                        DividerConfig.builder()
                            .setInsetPx(64)
                            .setShowTop(false)
                            .setStartOffsetPx(16)
                            .setGravity(Gravity.NO_GRAVITY)
                            .build(context)
                    )
                    transaction!!.add(containerId, dividerFragment as Fragment)
                }

                // A null fragment still leaves its divider and possible ad in place.
                if (fragment != null) {
                    // Add the fragment to the given fragment transaction.
                    transaction!!.add(containerId, fragment, fragmentTag)
                }

                // Based on position, not on fragments added: ads follow i = 2, 5, 8, that is the
                // 3rd, 6th and 9th items, even if one of those produced no fragment.
                if (addAds && (i + 1) % 3 == 0) {
                    // Only discover pages report the DISCOVER origin; every other type, and a null
                    // type, report EXTERNAL.
                    val adOrigin: AdManager.AdOrigin =
                        if (projectPageType == ProjectPage.Type.DISCOVER_PAGE) {
                            AdManager.AdOrigin.DISCOVER
                        } else {
                            AdManager.AdOrigin.EXTERNAL
                        }

                    val adFragment = AdFragmentFactory.create(adOrigin, adIndex)
                    transaction!!.add(containerId, adFragment as Fragment)

                    adIndex++
                }
            }
        }
        // Cannot be null here, since it was assigned at the top when missing.
        return transaction!!
    }

    /**
     * Creates the correct fragments depending on which subclass of [PageWidgetItem] was handed to it.
     *
     * Depending on the project page type we might want to configure the list fragment differently,
     * that's why we hand it to the visitor here.
     */
    private class PageWidgetFragmentVisitor(private val projectPageType: ProjectPage.Type?) : PageWidgetItemAction {
        /**
         * Written by whichever handler runs; stays null until then, and stays null if that handler
         * returns early.
         */
        var fragment: BaseFragment? = null
            private set

        /**
         * The single image is wrapped into a list so the slider fragment can show it.
         */
        override fun handle(imageItem: PageWidgetImageItem) {
            fragment = ImageSliderFragment.newInstance(
                true,
                imageItem.title,
                imageItem.htmlText,
                CollectionUtils.wrap(imageItem.image),
                5,
                imageItem.isCollapsible
            )
        }

        /**
         * Text items reuse the slider fragment with no images, so only title, HTML text and the
         * collapsible flag reach it.
         */
        override fun handle(textItem: PageWidgetTextItem) {
            fragment = ImageSliderFragment.newInstance(
                true,
                textItem.title,
                textItem.htmlText,
                null,
                textItem.isCollapsible
            )
        }

        /**
         * Maps the appearance and item count to a list mode, flags and scroll direction. Example:
         * a list with exactly one id gets mode 9, large header padding, no buttons and horizontal
         * scrolling, whatever its appearance.
         */
        override fun handle(datalistItem: PageWidgetDatalistItem) {
            var layout = 5
            var useLargeItems = false
            var singleItem = false
            var showImages = false
            var showButtons = false
            var orientation = LinearLayoutManager.HORIZONTAL

            // A single id overrides the appearance entirely; the when below is not reached.
            if (datalistItem.dataIds.size == 1) {
                layout = 9
                singleItem = true
            } else {
                // Appearances not listed keep the defaults, mode 5 and horizontal, but turn
                // buttons on.
                when (datalistItem.appearance) {
                    PageWidgetDatalistItem.Appearance.TILE_SLIDER,
                    PageWidgetDatalistItem.Appearance.TILE_SNIPPET -> {
                        showButtons = true
                        layout = 3
                    }
                    PageWidgetDatalistItem.Appearance.LIST_SNIPPET -> {
                        // On ChallengesPages don't reserve space for the menu button, they won't get one
                        if (projectPageType == ProjectPage.Type.CHALLENGES_PAGE) {
                            layout = 1
                        } else {
                            layout = 10
                            showButtons = true
                            useLargeItems = true
                        }
                        orientation = LinearLayoutManager.VERTICAL
                    }
                    PageWidgetDatalistItem.Appearance.SNIPPET_SLIDER_LARGE -> {
                        layout = 6
                        showButtons = true
                    }
                    PageWidgetDatalistItem.Appearance.SINGLE_SLIDER,
                    PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET -> {
                        layout = 7
                        showImages = true
                    }
                    PageWidgetDatalistItem.Appearance.FLAT_SNIPPET -> {
                        layout = 8
                        showImages = true
                    }
                    else -> {
                        showButtons = true
                    }
                }
            }
            // On ChallengesPages don't allow bookmarks.
            val menuIds: IntArray =
                if (projectPageType == ProjectPage.Type.CHALLENGES_PAGE) {
                    intArrayOf()
                } else {
                    intArrayOf(R.menu.bookmark_menu)
                }

            // Compact is the inverse of useLargeItems, so only LIST_SNIPPET lists outside
            // challenge pages get non-compact items; the HTML text becomes the subtitle.
            fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setTitle(datalistItem.title)
                .setSubtitle(datalistItem.htmlText)
                .setShowButton(showButtons)
                .setUseLargeHeaderPadding(singleItem)
                .setArgumentsFactory(
                    SnippetListFragment.addAdView()
                        .setMode(layout)
                        .setCompact(!useLargeItems)
                        .setShowImages(showImages)
                        .setShowRatings(false)
                        .setActionMenus(*menuIds)
                        .setIds(CollectionUtils.asIdList(datalistItem.dataIds))
                        .setOrientation(orientation)
                )
                .build()
        }

        /**
         * This handler and the three after it hand the whole item to the widget fragment's own
         * factory, without looking at the page type.
         */
        override fun handle(pageWidgetTeaserItem: PageWidgetTeaserItem) {
            fragment = TeaserWidgetFragment.create(pageWidgetTeaserItem)
        }

        override fun handle(pageWidgetMapItem: PageWidgetMapItem) {
            fragment = StaticMapWidgetFragment.newInstance(pageWidgetMapItem)
        }

        override fun handle(pageWidgetDividerItem: PageWidgetDividerItem) {
            fragment = DividerWidgetFragment.newInstance(pageWidgetDividerItem)
        }

        override fun handle(pageWidgetButtonItem: PageWidgetButtonItem) {
            fragment = ButtonWidgetFragment.newInstance(pageWidgetButtonItem)
        }

        override fun handle(pageWidgetGalleryItem: PageWidgetGalleryItem) {
            // With no appearance, no fragment is set, so the loop adds only the divider and
            // possibly an ad for this item.
            val appearance = pageWidgetGalleryItem.appearance ?: return

            var layout = 0
            var showImages = false
            // SINGLE_SLIDER and TEASER_LARGE map to the same mode 7 with images; only SQUARE_GRID
            // turns images off.
            when (appearance) {
                PageWidgetGalleryItem.Appearance.GALLERY_SINGLE_SLIDER ->
                    {layout = 7; showImages = true}
                PageWidgetGalleryItem.Appearance.GALLERY_SQUARE_GRID ->
                    {layout = 3; showImages = false}
                PageWidgetGalleryItem.Appearance.GALLERY_SLIDER_MEDIUM ->
                    {layout = 6; showImages = true}
                PageWidgetGalleryItem.Appearance.GALLERY_TEASER_LARGE ->
                    {layout = 7; showImages = true}
            }
            val orientation = LinearLayoutManager.HORIZONTAL

            // Gallery lists always scroll horizontally, with no button, no subtitle, no titles, no
            // action menus and no item snapping.
            fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setTitle(pageWidgetGalleryItem.title)
                .setShowButton(false)
                .setArgumentsFactory(
                    SnippetListFragment.addAdView()
                        .setMode(layout)
                        .setShowImages(showImages)
                        .setShowRatings(false)
                        .setIds(CollectionUtils.asIdList(pageWidgetGalleryItem.dataIds))
                        .setShowTitles(false)
                        .setItemSnappingEnabled(false)
                        .setOrientation(orientation)
                )
                .build()
        }
    }
}
