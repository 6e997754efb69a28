package com.zendelix.showcase.community.paywall

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage

/**
 * The pages of the paywall carousel: a page for each panel (with the panel's video when its first
 * image has one), then the comparison of the memberships as the last page.
 */
class PaywallCarouselAdapter(private val context: Context) : PagerAdapter() {

    private var panels: List<KnowledgePage> = emptyList()
    /**
     * Only the pages that are made and not yet destroyed, by position.
     */
    private val pages = mutableMapOf<Int, PaywallPanelBase>()
    /**
     * Heights are kept by position, so a page made later still gets the height set before it
     * existed.
     */
    private val pageHeights = mutableMapOf<Int, Int>()
    /**
     * -1 until a page is selected, so no page counts as on screen.
     */
    private var selectedPage = -1

    fun setPanels(panels: List<KnowledgePage>?) {
        this.panels = panels ?: emptyList()
        notifyDataSetChanged()
    }

    /** Tells each made page whether it is the one on screen. */
    fun setSelectedPage(position: Int) {
        selectedPage = position
        pages.forEach { (index, page) -> page.onVisibilityChanged(index == position) }
    }

    /** The height of the sheet over the page's bottom. */
    fun setPageHeight(position: Int, height: Int) {
        pageHeights[position] = height
        pages[position]?.bottomPlaceholderHeight = height
    }

    override fun getCount(): Int {
        // One more than the panels, because the comparison page comes last; with no panels it is
        // the only page.
        return panels.size + 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Past the panels getOrNull gives null, which makes the comparison page.
        val panel = panels.getOrNull(position)
        val page: PaywallPanelBase = when {
            panel == null -> PaywallComparePanel(context, null)
            panel.images?.firstOrNull()?.videoInfo != null -> PaywallVideoPanel(context, null)
            else -> PaywallPanelView(context, null)
        }
        panel?.let { page.bind(it) }
        pageHeights[position]?.let { page.bottomPlaceholderHeight = it }

        container.addView(page)
        pages[position] = page
        // A page made at the selected position learns at once that it is on screen.
        page.onVisibilityChanged(position == selectedPage)

        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        pages.remove(position)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view === item
    }
}
