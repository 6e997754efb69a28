/*
 * Builds a two-row set of circular shortcut buttons on the personal page from an inflated layout,
 * and turns each tap into a MyPageAction for the listener given through setListener. Setup runs
 * once from the constructor. Items are shown or hidden by resource flags or, for images, by an
 * asynchronous count. Every button then gets one shared width, and the first row moves its
 * trailing items to the second row when they would not fit across the screen. bind does nothing,
 * so nothing here is refreshed after construction.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.framework.geo.childViews

import com.zendelix.showcase.R

import kotlin.math.floor

class MyPageCircularButtonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), MyPageQuickFactsBindable {
    
    /**
     * Null until setListener is called; taps before then are dropped by the safe calls in the open
     * methods.
     */
    private var listener: MyPageListener? = null
    
    /**
     * Both rows come from the inflated layout; setupViews moves children from the first row into
     * the second to fit the screen width.
     */
    private var firstRow: LinearLayout? = null
    private var secondRow: LinearLayout? = null
    
    init {
        setupViews(context)
    }
    
    private fun setupViews(context: Context) {
        inflate(context, R.layout.view_my_page_circular_buttons, this)
        
        firstRow = findViewById(R.id.circular_buttons_first_row)
        secondRow = findViewById(R.id.circular_buttons_second_row)
        
        findViewById<View>(R.id.circular_buttons_first_item).setOnClickListener { openBaskets() }
        
        val challengesItem: View = findViewById(R.id.circular_buttons_fourth_item)
        // GONE hides the item and also removes it from the visible count used to split the rows
        // below.
        challengesItem.visibility = if (challengesItem.resources.getBoolean(com.zendelix.showcase.R.bool.challenges__enabled)) View.VISIBLE else View.GONE
        challengesItem.setOnClickListener { openChallenges() }
        
        val socialGroupsItem: View = findViewById(R.id.circular_buttons_fifth_item)
        // Needs both the community flag and the social groups flag to be true.
        socialGroupsItem.visibility = if (socialGroupsItem.resources.getBoolean(com.zendelix.showcase.R.bool.community__enabled) && socialGroupsItem.resources.getBoolean(com.zendelix.showcase.R.bool.social_groups__enabled)) View.VISIBLE else View.GONE
        socialGroupsItem.setOnClickListener { openSocialGroups() }
        
        val imagesItem: View = findViewById(R.id.circular_buttons_second_item)
        val imagesRepository = RepositoryManager.instance(imagesItem.context).getImages()
        // Visibility and the click handler are set only when the count arrives, in
        // updateImagesCount; until then the item keeps its layout visibility.
        imagesRepository.getCountRequest().async { updateImagesCount(imagesItem, it) }
        
        val contributionsItem: View = findViewById(R.id.circular_buttons_third_item)
        contributionsItem.visibility = View.VISIBLE
        contributionsItem.setOnClickListener { openContributions() }
        
        // re-arrange and split into two rows
        
        val availableWidth = resources.displayMetrics.widthPixels - 2 * resources.getDimension(R.dimen.circular_buttons_margin)
        // availableWidth is the screen width less the margin on both sides. All buttons take the
        // largest minimumWidth among the first row's children, so the widest one sets the shared
        // width. The dimension fallback applies only when the row or its child list is null.
        val maxMinimumButtonWidth =
            firstRow?.childViews?.map { it.minimumWidth }?.maxOf { it.toFloat() } ?: resources.getDimension(R.dimen.circular_buttons_min_width)
        val minimumButtonWidth = maxMinimumButtonWidth.toInt()
        
        // Every child, shown or hidden, gets the same width, so all slots in a row are equal.
        firstRow?.childViews?.forEach { it.layoutParams = it.layoutParams.apply { width = minimumButtonWidth } }
        
        // How many buttons fit side by side, rounded down: for example, 1032 px available over 200
        // px buttons gives floor(5.16) = 5.
        val maximumRowItemCount = floor(availableWidth.toDouble() / minimumButtonWidth)
        
        // Only visible children count toward the limit, but the last child moves whether it is
        // visible or not. Inserting at index 0 keeps the moved items in their original order. For
        // example, five visible items with a limit of 3 move the last two down. The images item
        // counts here only if its count has already arrived.
        while ((firstRow?.childViews?.filter { it.visibility == VISIBLE }?.size
                ?: 0) > maximumRowItemCount) {
            val view = (firstRow?.childViews?.last())
            firstRow?.removeView(view)
            secondRow?.addView(view, 0)
        }
        
        // A second row holding a single child takes one more from the first row, as long as the
        // first keeps at least two, so no button sits alone. These sizes include hidden children.
        if (secondRow?.childViews?.size == 1 && (firstRow?.childViews?.size
                ?: 0) > 2) {
            val view = firstRow?.childViews?.last()
            firstRow?.removeView(view)
            secondRow?.addView(view, 0)
        }
    }
    
    private fun openBaskets() {
        listener?.onMyPageAction(MyPageAction.OPEN_BASKETS)
    }
    
    private fun openChallenges() {
        listener?.onMyPageAction(MyPageAction.OPEN_CHALLENGES)
    }
    
    private fun openSocialGroups() {
        listener?.onMyPageAction(MyPageAction.OPEN_SOCIAL_GROUPS)
    }
    
    /**
     * A null or zero count hides the images item; the click handler is attached only when at least
     * one image exists.
     */
    private fun updateImagesCount(button: View, count: Int?) {
        if (count != null && count > 0) {
            button.visibility = View.VISIBLE
            button.setOnClickListener { openImages() }
        } else {
            button.visibility = View.GONE
        }
    }
    
    private fun openImages() {
        listener?.onMyPageAction(MyPageAction.OPEN_IMAGES)
    }
    
    private fun openContributions() {
        listener?.onMyPageAction(MyPageAction.SCROLL_TO_CONTRIBUTIONS)
    }
    
    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }
    
    /**
     * Nothing is bound here; the buttons' state comes only from setupViews.
     */
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        me: User?,
        syncStatus: SyncStatus,
    ) {
    }
}
