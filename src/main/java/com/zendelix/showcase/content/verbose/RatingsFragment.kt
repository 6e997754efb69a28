/*
 * Shows a rating summary for one related object (average, review count and a five-to-one star
 * breakdown) above an embedded CommentsFragment that lists at most two reviews. newInstance packs
 * the inputs into arguments, onCreate unpacks them, and onCreateView adds the child fragment once,
 * fills the summary views and wires the buttons. The child reports back through the listener
 * callbacks: onCommentsLoaded reveals the further-reviews button when more than two reviews exist,
 * and the other callbacks hand off to NavigationActions. Both the rating layout and the
 * further-reviews button lead to the full review list through openReviews.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.zendelix.text.TextBuilder
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.EditCommentFragment
import com.zendelix.showcase.modules.OoiCommentsAndTasksFragment
import com.zendelix.showcase.R
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * Implements the two CommentsFragment listener interfaces so it can receive clicks and load
 * results from the embedded comments list.
 */
class RatingsFragment : BaseFragment(), CommentsFragment.CommentsListener, CommentsFragment.CommentsActionListener {

    // Data
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Rating and count fall back to 0 when absent, and a value of 0 or less in either hides the
     * whole rating layout.
     */
    private var rating: Double = 0.0
    private var ratingCount: Int = 0
    private lateinit var ratingDetails: RatingDetails
    /**
     * The initial true is always overwritten in onCreate, where a missing key reads as false.
     */
    private var showCreateButton: Boolean = true

    /**
     * These view references stay null until onCreateView assigns them, which is why every use goes
     * through a safe call.
     */
    private var ratingText: TextView? = null
    private var ratingView: RatingView? = null
    private var ratingCountText: TextView? = null
    private var fiveStarView: PercentageView? = null
    private var fourStarView: PercentageView? = null
    private var threeStarView: PercentageView? = null
    private var twoStarView: PercentageView? = null
    private var oneStarView: PercentageView? = null
    private var showFurtherReviewsButton: Button? = null
    private var createReviewButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always supplies arguments, so this only fails when the fragment is created
        // some other way.
        val arguments = this.arguments
            ?: throw IllegalArgumentException("Must not be started without arguments")

        // relatedOoi and ratingDetails are mandatory, so a missing one crashes in onCreate instead
        // of later in onCreateView.
        relatedOoi = BundleUtils.getRelatedOoi(arguments, "relatedOoi")
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")

        rating = arguments.getDouble("rating", 0.0)
        ratingCount = arguments.getInt("rating_count", 0)
        ratingDetails = BundleUtils.getRatingDetails(arguments, "rating_details")
            ?: throw IllegalArgumentException("Must not be started without ratingDetails argument")
        showCreateButton = arguments.getBoolean("show_create_button")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binder = ViewBinder.inflate(R.layout.fragment_ratings_preview, inflater, container)

        // Push the comments fragment
        if (FragmentUtils.isAttached(this) && childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG) == null) {
            // Show only last two reviews
            val emptyViewConfiguration = EmptyViewConfiguration.builder()
                .text(requireContext().getString(com.zendelix.showcase.R.string.comments_firstReviewText))
                .setShowAd(false)
                .build()

            // Requests the reviews of this object sorted by creation time, and the builder below
            // caps the list at two entries.
            val relatedQuery = RelatedQuery.builder()
                .id(relatedOoi.id)
                .type(RelatedQuery.Type.REVIEWS)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()

            // Note: there is no explicit request for the review count,
            // let's use the dynamic loading callback for that...
            val commentsFragment = CommentsFragment.builder()
                .query(relatedQuery)
                .emptyViewConfiguration(emptyViewConfiguration)
                .showInput(false)
                .showFilters(false)
                .limit(2)
                .showCreateButton(showCreateButton)
                .build()

            // commit() runs asynchronously, so the child fragment joins the container after this
            // method returns.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.comments_fragment_container,
                    commentsFragment,
                    COMMENTS_FRAGMENT_TAG
                )
                .commit()
        }

        val ratingLayout = binder.findView<ViewGroup>(R.id.rating_layout)
        ratingText = binder.findView(R.id.text_rating)
        ratingView = binder.findView(R.id.rating_view)
        ratingCountText = binder.findView(R.id.text_rating_count)

        fiveStarView = binder.findView(R.id.percentage_view_five_star)
        fourStarView = binder.findView(R.id.percentage_view_four_star)
        threeStarView = binder.findView(R.id.percentage_view_three_star)
        twoStarView = binder.findView(R.id.percentage_view_two_star)
        oneStarView = binder.findView(R.id.percentage_view_one_star)

        // This guard also keeps a zero count from reaching the percentage divisions below.
        if (rating <= 0 || ratingCount <= 0) {
            ratingLayout.isGone = true
        } else {
            ratingLayout.isVisible = true
            ratingLayout.setOnClickListener {
                openReviews(it)
            }

            // "#.#" keeps at most one decimal and drops a trailing zero: 4.36 shows as "4.4" and
            // 4.0 as "4".
            val df = DecimalFormat("#.#")
            ratingText?.text = df.format(rating)
            ratingView?.rating = rating
            ratingCountText?.text = TextBuilder.from(requireContext())
                .append(ratingCount.toString())
                .build()

            // Each bar is its star count's share of ratingCount, rounded on its own: 7 of 12 gives
            // 58.33, shown as 58. Because of this rounding the five bars need not total 100, and
            // three bars at 1 of 3 each show 33.
            fiveStarView?.setPercentage((ratingDetails.fiveStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            fourStarView?.setPercentage((ratingDetails.fourStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            threeStarView?.setPercentage((ratingDetails.threeStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            twoStarView?.setPercentage((ratingDetails.twoStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            oneStarView?.setPercentage((ratingDetails.oneStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
        }

        showFurtherReviewsButton = binder.findView(R.id.button_show_further_reviews)
        // Starts hidden, and onCommentsLoaded shows it once the loaded total is above the two-item
        // limit.
        showFurtherReviewsButton?.isGone = true
        showFurtherReviewsButton?.setOnClickListener {
            openReviews(it)
        }

        createReviewButton = binder.findView(R.id.button_create_review)
        // Only visibility depends on the flag, and the click listener is attached either way.
        if (!showCreateButton) {
            createReviewButton?.isGone = true
        }
        createReviewButton?.setOnClickListener {
            // requireLogin reports whether the user is logged in. A logged-in user opens the
            // review editor for a new review of relatedOoi, because no existing comment is passed.
            // Anyone else is sent to the community screen.
            FragmentLauncher.requireLogin(this) { loggedIn ->
                if (loggedIn) {
                    navigationDelegate.navigateTo(
                        EditCommentFragment.create(
                            null,
                            EditCommentFragment.CommentType.REVIEW,
                            relatedOoi
                        ),
                        null
                    )
                } else {
                    NavigationActions.showCommunity(this)
                }
            }
        }

        return binder.root
    }

    ///////////////////////////////////////////////////////////////////////////
    // Open all reviews
    ///////////////////////////////////////////////////////////////////////////

    private fun openReviews(view: View) {
        // Opens the full review module for the same object and passes the create-button flag on.
        navigationDelegate.navigateTo(
            OoiCommentsAndTasksFragment.newInstance(
                OoiCommentsAndTasksFragment.ModuleType.REVIEWS,
                relatedOoi,
                showCreateButton
            ),
            null
        )
    }

    ///////////////////////////////////////////////////////////////////////////
    // CommentsListener
    ///////////////////////////////////////////////////////////////////////////

    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        // Shared elements from the child list are handed over for the screen transition.
        NavigationActions.showAuthor(this, author, item.id, commentsFragment.getSharedElements(item))
    }

    override fun onImageClicked(commentsFragment: CommentsFragment, item: OoiDetailed, position: Int) {
        NavigationActions.showImageGallery(this, item, position, commentsFragment.getSharedElements(item))
    }

    override fun onCommentOrTaskClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.showCommentOrTask(this, item)
    }

    override fun onAnswerClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.answerComment(this, item)
    }

    override fun onShowAnswersOrComments(fragment: CommentsFragment, item: OoiDetailed) {
        // Passes showCreateButton on so the answers screen keeps the same create-button setting.
        NavigationActions.showAnswersOrComments(this, item, showCreateButton)
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, result: PagedResult<OoiDetailed>?) {
        if (showFurtherReviewsButton != null) {
            // A null result or response counts as 0, which keeps the button hidden. It appears
            // only for totals above 2, the limit given to the child fragment.
            val totalCount = result?.response?.totalCount ?: 0
            showFurtherReviewsButton?.isGone = totalCount <= 2
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    fun refreshComments() {
        // Skips the reload once the fragment is detached or its state is saved. A missing or
        // differently typed child turns the cast into null, so nothing happens.
        if (!isDetached && !isStateSaved) {
            (childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG) as? CommentsFragment)?.reload()
        }
    }

    companion object Factory {

        /**
         * Used both to add the child fragment and to find it again in onCreateView and
         * refreshComments.
         */
        private const val COMMENTS_FRAGMENT_TAG = "comments_fragment"

        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            rating: Double,
            ratingCount: Int,
            ratingDetails: RatingDetails,
            showCreateButton: Boolean
        ) =
            RatingsFragment().apply {
                // These keys must match the ones onCreate reads.
                arguments = Bundle().apply {
                    BundleUtils.put(this, "relatedOoi", relatedOoi)
                    putDouble("rating", rating)
                    putInt("rating_count", ratingCount)
                    putBoolean("show_create_button", showCreateButton)
                    BundleUtils.put(this, "rating_details", ratingDetails)
                }
            }
    }
}
