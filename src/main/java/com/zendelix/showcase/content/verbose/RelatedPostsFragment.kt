/*
 * Embeds the newest posts of a related item, capped at two, with buttons to open the full list and
 * to write a new post. onCreate reads the related item and a create-button flag from the
 * arguments. onCreateView adds a child CommentsFragment once and wires both buttons. The comments
 * listener methods implemented here forward clicks to NavigationActions, and onCommentsLoaded
 * decides whether the show-more button appears. refreshPosts lets a holder reload the child list
 * later.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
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
import com.zendelix.showcase.modules.EditCommentFragment
import com.zendelix.showcase.modules.OoiCommentsAndTasksFragment
import com.zendelix.showcase.R

/**
 * Displays the latest posts of a related OOI plus a button to show further
 * entries and a button to create a new post.
 */
class RelatedPostsFragment : BaseFragment(),
        CommentsFragment.CommentsListener,
        CommentsFragment.CommentsActionListener {

    private lateinit var relatedOoi: RelatedOoi

    /**
     * Passed on to the full list and answer screens, so they show or hide post creation the same
     * way.
     */
    private var showCreateButton = true
    private var showMoreButton: Button? = null
    private var createPostButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing related item end in IllegalArgumentException, so
        // newInstance is the way to create this fragment.
        this.relatedOoi = arguments?.let {
            BundleUtils.getRelatedOoi(it, ARG_RELATED_OOI)
        } ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")

        // Defaults to true only when there are no arguments at all; with arguments but no flag,
        // getBoolean gives false.
        this.showCreateButton = arguments?.getBoolean(ARG_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val layout = ViewBinder.inflate(
                R.layout.fragments_post,
                inflater,
                container
        )

        // The tag lookup keeps the child from being added twice: after recreation the child
        // manager restores the existing list, so a new one is only added the first time.
        if (FragmentUtils.isAttached(this) && childFragmentManager.findFragmentByTag(TAG_POSTS_FRAGMENT) == null) {
            val emptyConfig = EmptyViewConfiguration
                    .builder()
                    .text(requireContext().getString(com.zendelix.showcase.R.string.socialgroups_first_post_text))
                    .setShowAd(false)
                    .build()
            val items = CommentsFragment.builder()

            // Asks for the comments of the related item sorted by creation time; with limit(2)
            // below, only the first two results are loaded.
            val relatedQuery = RelatedQuery.builder()
                    .id(relatedOoi.id)
                    .type(RelatedQuery.Type.COMMENTS)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build()
            val fragment = items
                    .query(relatedQuery)
                    .emptyViewConfiguration(emptyConfig)
                    .showInput(false)
                    .showFilters(false)
                    .limit(2)
                    .build()

            childFragmentManager
                    .beginTransaction()
                    .add(R.id.comments_fragment_container, fragment, TAG_POSTS_FRAGMENT)
                    .commit()
        }

        // Hidden until onCommentsLoaded knows whether there are more than the two posts shown.
        showMoreButton = (layout.findView(R.id.button_show_further_posts) as Button?)
                ?.apply {
                    visibility = View.GONE
                    setOnClickListener {
                        onShowMoreClicked(it)
                    }
                }

        createPostButton = (layout.findView(R.id.button_create_post) as Button?)?.apply {
            if (!showCreateButton) {
                visibility = View.GONE
            }
        }

        createPostButton?.setOnClickListener {
            onCreatePostClicked(it)
        }

        return layout.root
    }

    private fun onShowMoreClicked(view: View) {
        // Opens the full comments module for the same related item and passes the create-button
        // flag on.
        navigationDelegate.navigateTo(
                OoiCommentsAndTasksFragment.newInstance(
                        OoiCommentsAndTasksFragment.ModuleType.COMMENTS,
                        relatedOoi,
                        showCreateButton
                ),
                null
        )
    }

    private fun onCreatePostClicked(view: View) {
        // Writing a post needs a login; if the login fails, the community screen is shown instead
        // of the editor.
        FragmentLauncher.requireLogin(this) { success ->
            if (success) {
                navigationDelegate.navigateTo(
                        EditCommentFragment.create(
                                null,
                                EditCommentFragment.CommentType.POST,
                                relatedOoi
                        ),
                        null
                )
            } else {
                NavigationActions.showCommunity(
                        this
                )
            }
        }
    }

    override fun onAuthorClicked(fragment: CommentsFragment, item: OoiDetailed, author: Author) {
        NavigationActions.showAuthor(
                this,
                author,
                item.id,
                fragment.getSharedElements(item)
        )
    }

    override fun onImageClicked(fragment: CommentsFragment, item: OoiDetailed, position: Int) {
        NavigationActions.showImageGallery(
                this,
                item,
                position,
                fragment.getSharedElements(item)
        )
    }

    override fun onCommentOrTaskClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.showCommentOrTask(this, item)
    }

    override fun onAnswerClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.answerComment(this, item)
    }

    override fun onShowAnswersOrComments(fragment: CommentsFragment, item: OoiDetailed) {
        // The create-button flag is passed through, so answers follow the same rule as this list.
        NavigationActions.showAnswersOrComments(
                this,
                item,
                showCreateButton
        )
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, result: PagedResult<OoiDetailed>?) {
        showMoreButton?.run {
            // A null result or response counts as 0 and hides the button. A totalCount of 5 shows
            // it, while 2 hides it because both posts already fit the limit of 2.
            val totalCount = result?.response?.totalCount ?: 0
            visibility = if (totalCount > 2) View.VISIBLE else View.GONE
        }
    }

    fun refreshPosts() {
        // Does nothing while detached, and also does nothing when no child has the tag or the
        // child is not a CommentsFragment.
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        val fragment = childFragmentManager.findFragmentByTag(TAG_POSTS_FRAGMENT)

        if (fragment is CommentsFragment) {
            fragment.reload()
        }
    }

    companion object {
        private const val ARG_RELATED_OOI = "relatedOoi"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"

        private const val TAG_POSTS_FRAGMENT = "posts_fragment"

        @JvmStatic
        fun newInstance(
                relatedOoi: RelatedOoi,
                showCreateButton: Boolean
        ): RelatedPostsFragment =
                RelatedPostsFragment().apply {
                    arguments = Bundle().apply {
                        // The related item goes in through BundleUtils so that onCreate can read
                        // it back with BundleUtils.getRelatedOoi under the same key.
                        BundleUtils.put(this, ARG_RELATED_OOI, relatedOoi)
                        putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
                    }
                }
    }
}
