/*
 * Shows a preview of at most one question about a related content object, plus buttons for listing
 * all questions and asking a new one. onCreate reads the related object and the create-button flag
 * from the arguments that Factory.create writes, so it must run before onCreateView, which uses
 * both. onCreateView adds a child CommentsFragment, tagged "comments_fragment", that loads one
 * question. As that child's listener, this fragment shows the further-questions button from the
 * loaded total and hands item clicks to NavigationActions. refreshComments finds the child again
 * by its tag to reload it.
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
 * Show the first question or prompt to start asking questions. The user must be logged in to
 * create a question, otherwise the community options are shown.
 * There is a "See further questions" button for opening a list of all questions.
 * There is a "New question" button for creating a question.
 */
class QuestionsAndAnswersPreviewFragment : BaseFragment(), CommentsFragment.CommentsListener,
    CommentsFragment.CommentsActionListener {

    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var relatedOoi: RelatedOoi

    /**
     * Also passed on to the full question list and to the answers screen, so they inherit whether
     * creating is allowed.
     */
    private var showCreateButton: Boolean = true

    /**
     * Kept as a field because onCommentsLoaded changes its visibility after loading; null until
     * onCreateView runs.
     */
    private var showFurtherQuestionsButton: Button? = null
    private var createQuestionButton: Button? = null

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws IllegalArgumentException with this message when arguments are missing or hold no
        // related object.
        relatedOoi = requireNotNull(arguments?.let { BundleUtils.getRelatedOoi(it, ARGUMENT_RELATED_OOI) }) {
            "Must not be started without relatedOoi argument"
        }
        // The true fallback applies only when arguments are null; Bundle.getBoolean returns false
        // for a missing key in an existing bundle.
        showCreateButton = arguments?.getBoolean(ARGUMENT_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder =
            ViewBinder.inflate(R.layout.fragment_questions_and_answers_preview, inflater, container)

        if (FragmentUtils.isAttached(this)) {
            // Looking up the tag first stops a second child from being added when the view is
            // recreated, since the child fragment manager keeps the earlier one.
            val existingFragment = childFragmentManager.findFragmentByTag("comments_fragment")
            if (existingFragment == null) {
                // The empty view shows the first-question prompt and has no button text.
                val emptyViewConfiguration = EmptyViewConfiguration.builder()
                    .text(
                        requireContext().getString(com.zendelix.showcase.R.string.contribution_firstQuestion_text)
                    )
                    .setButtonText(null)
                    .build()

                // With limit 1, no paging and sorting by creation date, the child loads a single
                // question, which makes it a preview rather than a list.
                val fragment: CommentsFragment = CommentsFragment.builder()
                    .query(
                        RelatedQuery.builder()
                            .id(relatedOoi.id)
                            .type(RelatedQuery.Type.QUESTIONS)
                            .sortBy(RelatedQuery.SortBy.CREATED_AT)
                            .build()
                    )
                    .emptyViewConfiguration(emptyViewConfiguration)
                    .swipeToRefresh(false)
                    .pagingEnabled(false)
                    .limit(1)
                    .build()

                childFragmentManager
                    .beginTransaction()
                    .add(
                        R.id.comments_fragment_container,
                        fragment,
                        "comments_fragment"
                    )
                    .commit()
            }
        }

        showFurtherQuestionsButton = viewBinder.findView(R.id.button_show_further_questions)
        // Hidden until onCommentsLoaded learns there is more than one question.
        showFurtherQuestionsButton?.visibility = View.GONE
        showFurtherQuestionsButton?.setOnClickListener { this.openQuestions(it) }

        createQuestionButton = viewBinder.findView(R.id.button_create_question)
        // Only hidden when false; otherwise the layout's own visibility applies.
        if (!showCreateButton) createQuestionButton?.visibility = View.GONE
        createQuestionButton?.setOnClickListener { this.createQuestion(it) }

        return viewBinder.root
    }

    private fun openQuestions(button: View) {
        val fragment = OoiCommentsAndTasksFragment.newInstance(
            OoiCommentsAndTasksFragment.ModuleType.QUESTIONS,
            relatedOoi,
            showCreateButton
        )

        // Opens the full question list for the same object and passes the create-button flag
        // along.
        navigationDelegate.navigateTo(fragment, null)
    }

    private fun createQuestion(button: View) {
        // The callback decides: a logged-in user gets a new, empty question editor (null first
        // argument); anyone else is sent to the community screen.
        FragmentLauncher.requireLogin(this) { isLoggedIn ->
            if (isLoggedIn) {
                val fragment = EditCommentFragment.Factory.create(
                    null,
                    EditCommentFragment.CommentType.QUESTION,
                    relatedOoi
                )

                navigationDelegate.navigateTo(fragment, null)
            } else {
                NavigationActions.showCommunity(this)
            }
        }
    }

    override fun onAuthorClicked(fragment: CommentsFragment, oooDetailed: OoiDetailed, author: Author) {
        // Shared elements from the tapped item are passed along so the author screen can animate
        // from it.
        val showCase = fragment.getSharedElements(oooDetailed)
        NavigationActions.showAuthor(this, author, oooDetailed.id, showCase)
    }

    override fun onImageClicked(fragment: CommentsFragment, oooDetailed: OoiDetailed, index: Int) {
        // Same shared-element handoff as for authors, plus the tapped image index for the gallery.
        val showCase = fragment.getSharedElements(oooDetailed)
        NavigationActions.showImageGallery(this, oooDetailed, index, showCase)
    }

    override fun onCommentOrTaskClicked(fragment: CommentsFragment, oooDetailed: OoiDetailed) {
        NavigationActions.showCommentOrTask(this, oooDetailed)
    }

    override fun onAnswerClicked(fragment: CommentsFragment, oooDetailed: OoiDetailed) {
        NavigationActions.answerComment(this, oooDetailed)
    }

    override fun onShowAnswersOrComments(fragment: CommentsFragment, oooDetailed: OoiDetailed) {
        NavigationActions.showAnswersOrComments(this, oooDetailed, showCreateButton)
    }

    override fun onCommentsLoaded(
        fragment: CommentsFragment,
        pagedResult: PagedResult<OoiDetailed>?
    ) {
        showFurtherQuestionsButton?.let { button ->
            val pager = pagedResult?.response

            // A null result or null pager counts as 0. A total of 1 hides the button, since the
            // preview already shows that question; a total of 3 shows it.
            button.visibility =
                if ((pager?.totalCount ?: 0) > 1) View.VISIBLE else View.GONE
        }
    }

    /**
     * Refresh the preview of questions and answers.
     */
    fun refreshComments() {
        // Skipped when detached or after state is saved. If the child was never added, the safe
        // cast yields null and nothing reloads.
        if (!isDetached && !isStateSaved) {
            val commentsFragment = childFragmentManager.findFragmentByTag("comments_fragment") as? CommentsFragment
            commentsFragment?.reload()
        }
    }

    companion object Factory {

        private const val ARGUMENT_RELATED_OOI = "relatedOoi"
        private const val ARGUMENT_SHOW_CREATE_BUTTON = "show_create_button"

        /**
         * Create a fragment for previewing questions and answers from the given Ooi.
         *
         * @param relatedOoi the Ooi containing the questions
         * @param showCreateButton show the create button
         * @return a fragment
         */
        @JvmStatic
        fun create(
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean
        ): QuestionsAndAnswersPreviewFragment {
            // The related object and the flag travel in the arguments bundle, which onCreate reads
            // back under the same keys.
            val bundle = Bundle()
            BundleUtils.put(bundle, ARGUMENT_RELATED_OOI, relatedOoi)
            bundle.putBoolean(ARGUMENT_SHOW_CREATE_BUTTON, showCreateButton)

            val fragment = QuestionsAndAnswersPreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
