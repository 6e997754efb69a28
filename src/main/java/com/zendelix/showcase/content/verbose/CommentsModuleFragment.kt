/*
 * Shows one comment above its list of answers as a module screen, with a button for answering the
 * comment. onCreateView adds two child CommentsFragment instances under fixed tags: one loads the
 * comment itself by ooiId and the other loads its answers. CommentsListener callbacks arrive with
 * the sending child, and onCommentsLoaded uses that child's tag to pick what to update. When the
 * comment arrives, the answer button gets its label, visibility and click action. When the answer
 * list grows after its first load, the screen scrolls to the bottom. Clicks inside either child go
 * to NavigationActions.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

class CommentsModuleFragment : ModuleFragment(), CommentsFragment.CommentsListener, CommentsFragment.CommentsActionListener {

    companion object {
        private const val TAG_COMMENT_FRAGMENT = "comment_fragment"
        private const val TAG_COMMENTS_FRAGMENT = "comments_fragment"
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_COMMENTS_SHOW_CREATE_BUTTON = "show_create_button"

        @JvmStatic
        fun newInstance(title: String?, ooiId: String, showCreateButton: Boolean): CommentsModuleFragment {
            val arguments = Bundle()
            if (title != null) {
                arguments.putString("module_title", title)
            } else {
                arguments.putInt("module_title_id", R.string.details)
            }
            arguments.putBoolean(ARG_COMMENTS_SHOW_CREATE_BUTTON, showCreateButton)
            arguments.putString(ARG_OOI_ID, ooiId)
            val fragment = CommentsModuleFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    private lateinit var ooiId: String
    private var showCreateButton: Boolean = true

    private var scrollContainer: NestedScrollView? = null
    private var answerButton: Button? = null
    private var commentsCount: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireNotNull(null) always throws, so a missing ooi_id argument fails here with an
        // IllegalArgumentException carrying the message below.
        ooiId = arguments?.getString(ARG_OOI_ID) ?: requireNotNull(null) {
            "Must not be started without ooiId argument"
        }
        // Bundle.getBoolean yields false when the key is absent, so the true default applies only
        // when there are no arguments at all.
        showCreateButton = arguments?.getBoolean(ARG_COMMENTS_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_comment_answers_module, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar) as Toolbar?)

        // Children are added only once, while attached. After recreation the restored children are
        // found by tag and kept, so their loaded state is not thrown away.
        if (FragmentUtils.isAttached(this)) {
            if (childFragmentManager.findFragmentByTag(TAG_COMMENT_FRAGMENT) == null) {
                val commentFragment = CommentsFragment.builder()
                        .ooiIds(listOf(ooiId))
                        .swipeToRefresh(false)
                        .showLoadingState(false)
                        .nestedScrolling(false)
                        .build()
                // The empty view applies only to the answers list, so an unanswered comment shows
                // the no-comments notice below it.
                val emptyConfiguration = EmptyViewConfiguration.builder()
                        .setImageRes(R.drawable.comments_empty)
                        .setText(getString(R.string.notice_no_comments))
                        .build()
                val answerFragment = CommentsFragment.builder()
                        .answersOf(ooiId, 2500)
                        .emptyViewConfiguration(emptyConfiguration)
                        .swipeToRefresh(false)
                        .styledEmptyView(false)
                        .showLoadingState(false)
                        .nestedScrolling(false)
                        .build()
                childFragmentManager.beginTransaction()
                        .replace(R.id.comment_fragment_container, commentFragment, TAG_COMMENT_FRAGMENT)
                        .replace(R.id.comments_fragment_container, answerFragment, TAG_COMMENTS_FRAGMENT)
                        .commitAllowingStateLoss()
            }
        }
        scrollContainer = viewBinder.findView(R.id.scroll_container) as NestedScrollView?
        answerButton = viewBinder.findView(R.id.button_create_answer) as Button?
        answerButton?.visibility = View.GONE
        onViewAttached(viewBinder.getRoot())
        return viewBinder.getRoot()
    }

    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        NavigationActions.showAuthor(this, author, item.id, commentsFragment.getSharedElements(item))
    }

    override fun onImageClicked(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int) {
        NavigationActions.showImageGallery(this, item, index, commentsFragment.getSharedElements(item))
    }

    override fun onCommentOrTaskClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.showCommentOrTask(this, item)
    }

    override fun onAnswerClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.answerComment(this, item)
    }

    override fun onShowAnswersOrComments(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.showAnswersOrComments(this, item, showCreateButton)
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, result: PagedResult<OoiDetailed>?) {
        // The tags given in onCreateView are the only way to tell the two children apart, since
        // both call this same method.
        if (fragment.tag == TAG_COMMENT_FRAGMENT) {
            val pagedResult = result ?: return

            // Nothing changes unless the first loaded item is a Comment; an empty or null item
            // list or another type leaves the button hidden.
            val comment = pagedResult.getItems()?.firstOrNull() as? Comment ?: return

            // Set right title
            answerButton?.setText(
                    if (comment.hasLabel(Label.QUESTION))
                        R.string.answerOn
                    else
                        R.string.commentOn)

            // Even with a loaded comment, the button appears only when showCreateButton is set.
            answerButton?.visibility = if (showCreateButton) View.VISIBLE else View.GONE
            // The listener captures the comment from this load and is replaced on every later
            // load.
            answerButton?.setOnClickListener { onAnswerButtonClicked(comment, it) }
        } else if (fragment.tag == TAG_COMMENTS_FRAGMENT) {
            // Comments list
            val pagedResult = result ?: return

            // A null item list leaves the stored count unchanged, so the next comparison still
            // uses the last known size.
            val newCount = pagedResult.getItems()?.size ?: return
            val oldCount = commentsCount
            commentsCount = newCount

            // The first load only records the count. Later loads scroll only if the list grew: 3
            // then 4 answers scrolls, while 4 then 4 or 4 then 2 does not.
            if (oldCount == null) {
                return
            } else if (oldCount < newCount) {
                // 130 is View.FOCUS_DOWN
                scrollContainer?.fullScroll(130)
            }
        }
    }

    private fun onAnswerButtonClicked(comment: Comment, view: View) {
        // The callback gets the login result: a logged-in user goes to answering this comment,
        // otherwise the community screen is shown.
        FragmentLauncher.requireLogin(this) { isLoggedIn ->
            if (isLoggedIn) {
                NavigationActions.answerComment(this@CommentsModuleFragment,
                        comment)
            } else {
                NavigationActions.showCommunity(this@CommentsModuleFragment)
            }
        }
    }

}
