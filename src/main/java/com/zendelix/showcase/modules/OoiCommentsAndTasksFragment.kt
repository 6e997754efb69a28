/*
 * Hosts the list of reviews, questions, tasks, comments or posts attached to one related object,
 * and adds the controls for creating new entries around it. The list itself is a CommentsFragment
 * child, built from a RelatedQuery. onCreate reads and checks the arguments written by the
 * companion factories, and onCreateView builds the layout and the child list. onActivityCreated
 * then observes the current user and, for reviews, the assessment; these reveal the floating
 * button and the rating bar. Clicks inside the child list return through the
 * CommentsActionListener methods and are passed on to NavigationActions.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SpeedDialFragment
import com.zendelix.showcase.framework.SpeedDialFragment.SpeedDialItemReceiver
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.toRelatedOoi
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.EditCommentFragment.CommentType
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * Displays the reviews, questions, tasks, comments or posts related to an ooi.
 */
class OoiCommentsAndTasksFragment : ModuleFragment(), CommentsFragment.CommentsActionListener, TransitionNames.SharedElementProvider {

    /**
     * Selects the query type, toolbar title and empty state. POSTS reuses the COMMENTS query type
     * but has its own title and empty state.
     */
    enum class ModuleType {
        REVIEWS,
        QUESTIONS,
        TASKS,
        COMMENTS,
        POSTS
    }

    private lateinit var relatedOoi: RelatedOoi
    private lateinit var type: ModuleType
    /**
     * Null until the user observer fires, and again whenever it emits null. A null user sends
     * create taps to the community screen instead of an editor.
     */
    private var user: User? = null
    /**
     * Starts GONE and is shown once a user value arrives. It therefore stays hidden when
     * showCreateButton is false, because nothing is observed in that case.
     */
    private var fabButton: View? = null

    private lateinit var viewModel: CurrentUserProvider
    /**
     * Bound only for REVIEWS with showCreateButton true and null otherwise, which also leaves
     * getSharedElements empty.
     */
    private var ratingView: RatingView? = null
    /**
     * Null until the assessment observer fires, so rating taps before that are ignored by
     * onRatingChanged.
     */
    private var assessment: OoiAssessmentViewModel.Assessment? = null
    private lateinit var ooiAssessmentViewModel: OoiAssessmentViewModel
    private var broadcastReceiver: SpeedDialItemReceiver? = null
    /**
     * Copied from the "show_create_button" argument. When false, it hides the rating bar, skips
     * all observers, and is passed on to the child list and to the answers screen.
     */
    private var showCreateButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handles the id picked in the speed dial that the TASKS button opens. new_task and
        // new_inspection both open TaskEditFragment and differ only in the boolean second
        // argument; any other id is ignored. It receives only while registered between onStart and
        // onStop.
        broadcastReceiver = object : SpeedDialItemReceiver() {
            override fun onItemSelected(id: Int) = when (id) {
                R.id.new_task ->
                    navigationDelegate.navigateTo(
                        TaskEditFragment.newInstance(null, false, relatedOoi),
                        null
                    )
                R.id.new_inspection ->
                    navigationDelegate.navigateTo(
                        TaskEditFragment.newInstance(null, true, relatedOoi),
                        null
                    )
                else -> {
                }
            }
        }

        viewModel = CurrentUserProvider

        ooiAssessmentViewModel = ViewModelProvider(this).get(OoiAssessmentViewModel::class.java)

        // relatedOoi must be both present and valid; otherwise the fragment fails at once with
        // IllegalArgumentException instead of querying with a bad id.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        require(relatedOoi.isValid) {
            "Must not be started with invalid relatedOoi argument"
        }

        val serializable = arguments?.getSerializable("type")
        // The elvis operator binds to the else branch, so a missing value, or one that is not a
        // ModuleType, throws.
        type = if (serializable is ModuleType) serializable else null
            ?: throw IllegalArgumentException("Must not be started without type argument")

        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_ooi_comments_and_tasks_module, inflater, container)

        val toolbar: Toolbar? = binder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        fabButton = binder.findView<View>(R.id.fab_add)?.apply {
            visibility = View.GONE
            setOnClickListener(this@OoiCommentsAndTasksFragment::onFabClicked)
        }

        val ratingLayout = binder.findView<View?>(R.id.rating_layout)
        // The rating bar appears only for reviews that may be created. Its layout is shown at
        // once, but the stars stay INVISIBLE until onAssessmentChanged supplies a value.
        if (type == ModuleType.REVIEWS && showCreateButton) {
            ratingLayout?.visibility = View.VISIBLE
            ratingView = binder.findView<RatingView?>(R.id.rating_view)?.apply {
                visibility = View.INVISIBLE
                setOnRatingChangedListener(::onRatingChanged)
            }
        } else {
            ratingLayout?.visibility = View.GONE
        }

        // After a configuration change the fragment manager restores the child itself. A new
        // CommentsFragment is therefore added only when the container is empty; adding it every
        // time would stack a second list.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && FragmentUtils.isAttached(this)) {
            val emptyViewConfiguration = createEmptyState(requireContext(), type)

            val query = buildRelatedQuery(type)
            val fragment = CommentsFragment.builder()
                .query(query)
                .emptyViewConfiguration(emptyViewConfiguration)
                .showCreateButton(showCreateButton)
                .build()
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }

        onViewAttached(binder.findView(R.id.fragment_container))
        return binder.root
    }

    /**
     * Routes a button tap by type. Questions and reviews open an empty editor (null id), tasks
     * open the speed dial menu, and comments and posts do nothing. Without a user, every type goes
     * to the community screen.
     */
    private fun onFabClicked(view: View) {
        if (user != null) {
            when (type) {
                ModuleType.QUESTIONS -> navigationDelegate.navigateTo(
                    EditCommentFragment.create(
                        null,
                        CommentType.QUESTION,
                        relatedOoi
                    ),
                    getSharedElements()
                )

                ModuleType.REVIEWS -> navigationDelegate.navigateTo(
                    EditCommentFragment.create(
                        null,
                        CommentType.REVIEW,
                        relatedOoi
                    ),
                    getSharedElements()
                )

                ModuleType.TASKS ->
                    navigationDelegate.navigateTo(
                        SpeedDialFragment.newInstance(
                            true,
                            R.menu.new_task_menu,
                            null,
                            R.drawable.ic_clear_24dp,
                            null,
                            null,
                            null
                        )
                    )

                else -> {
                }
            }
        } else {
            NavigationActions.showCommunity(this)
        }
    }

    /**
     * Turns a star tap into a review editor prefilled with the tapped rating and the assessment's
     * ooiId. It then clears the stars to 0.0 so the bar does not keep the tapped value, whether or
     * not navigation happened.
     */
    private fun onRatingChanged(rating: Double) {
        val assessment = assessment ?: return

        if (user != null) {
            navigationDelegate.navigateTo(
                EditCommentFragment.create(
                    assessment.ooiId,
                    CommentType.REVIEW,
                    relatedOoi,
                    rating
                ),
                getSharedElements()
            )
        } else {
            NavigationActions.showCommunity(this)
        }

        ratingView?.updateStars(0.0, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without create permission, neither the user nor the assessment is observed, so the
        // button stays GONE and the stars stay INVISIBLE.
        if (!showCreateButton) {
            return
        }

        // Both observers are tied to viewLifecycleOwner, so they stop with the view and are not
        // duplicated when the view is recreated.
        viewModel.forFragment(this).observe(viewLifecycleOwner, ::onUserChanged)
        if (type == ModuleType.REVIEWS) {
            ooiAssessmentViewModel.assessmentFor(relatedOoi.id)
                .observe(viewLifecycleOwner, ::onAssessmentChanged)
        }
    }

    private fun onUserChanged(user: User?) {
        this.user = user
        // Any emission, including a null user, shows the button; onFabClicked handles the null
        // case.
        fabButton?.visibility = View.VISIBLE
    }

    private fun onAssessmentChanged(assessment: OoiAssessmentViewModel.Assessment?) {
        this.assessment = assessment
        ratingView?.updateStars(assessment?.rating ?: 0.0, false)
        ratingView?.visibility = View.VISIBLE
        // Once an assessment carries an ooiId the button is hidden, leaving the rating bar as the
        // route to the review editor. For example, rating 4.0 with ooiId set shows four stars and
        // no button, while a null assessment shows zero stars and keeps the button.
        if (assessment?.ooiId != null) {
            fabButton?.visibility = View.GONE
        }
    }

    /**
     * Always queries by relatedOoi.id, sorted by creation time; only the type varies, with POSTS
     * mapped to COMMENTS.
     */
    private fun buildRelatedQuery(type: ModuleType): RelatedQuery {
        val builder = RelatedQuery.builder()
            .id(relatedOoi.id)
            .type(
                when (type) {
                    ModuleType.REVIEWS -> RelatedQuery.Type.REVIEWS
                    ModuleType.QUESTIONS -> RelatedQuery.Type.QUESTIONS
                    ModuleType.TASKS -> RelatedQuery.Type.TASKS
                    ModuleType.COMMENTS -> RelatedQuery.Type.COMMENTS
                    ModuleType.POSTS -> RelatedQuery.Type.COMMENTS
                }
            )
            .sortBy(RelatedQuery.SortBy.CREATED_AT)
        return builder.build()
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered only while the fragment is started, so speed dial selections
        // that arrive while it is stopped are not handled. onStop unregisters the same instance
        // before calling super.
        broadcastReceiver?.let {
            LocalBroadcastManager
                .getInstance(requireContext())
                .registerReceiver(it, SpeedDialItemReceiver.createFilter())
        }
    }

    override fun onStop() {
        broadcastReceiver?.let {
            LocalBroadcastManager
                .getInstance(requireContext())
                .unregisterReceiver(it)
        }
        super.onStop()
    }

    /**
     * When clicking an author's name, delegate to [NavigationActions.showAuthor].
     */
    override fun onAuthorClicked(
        fragment: CommentsFragment,
        item: OoiDetailed,
        author: Author
    ) {
        NavigationActions.showAuthor(
            this, author, item.id,
            fragment.getSharedElements(item)
        )
    }

    /**
     * The child's shared elements for the clicked item are passed along with the navigation, and
     * index is passed through unchanged.
     */
    override fun onImageClicked(fragment: CommentsFragment, item: OoiDetailed, index: Int) {
        NavigationActions.showImageGallery(
            this, item, index,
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
        // showCreateButton is forwarded to the answers screen as well, together with the item.
        NavigationActions.showAnswersOrComments(this, item, showCreateButton)
    }

    /**
     * extras are ignored. The result holds at most one pair: the rating bar's parent with its
     * transition name. It is empty when ratingView is null or its parent is not a View.
     */
    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        val results = mutableListOf<Pair<View, String>>()

        ratingView?.parent
            ?.let { it as? View }
            ?.let {
                results += Pair.create(it, ViewCompat.getTransitionName(it))
            }

        return results
    }

    companion object {

        /**
         * Derives showCreateButton from the snippet's premium user-access flag. When meta or
         * premium is absent it defaults to true, so creation stays allowed.
         */
        @JvmStatic
        fun newInstanceFromSnippet(type: ModuleType, ooiSnippet: OoiSnippet): OoiCommentsAndTasksFragment {
            val userAccess = ooiSnippet.meta?.premium?.isUserAccess ?: true
            return newInstance(type, ooiSnippet.toRelatedOoi(), userAccess)
        }

        /** [newInstanceFromSnippet] for callers that name it newInstance (e.g. with the detailed object). */
        @JvmStatic
        fun newInstance(type: ModuleType, ooiSnippet: OoiSnippet): OoiCommentsAndTasksFragment =
            newInstanceFromSnippet(type, ooiSnippet)

        /**
         * Writes every argument that onCreate requires, plus a title resource id under
         * "module_title_id". That id is computed here from the type, so it always matches the
         * module type.
         */
        @JvmStatic
        fun newInstance(type: ModuleType, relatedOoi: RelatedOoi, showCreateButton: Boolean): OoiCommentsAndTasksFragment {
            val args = Bundle().apply {
                putSerializable("type", type)
                putInt("module_title_id", getTitleResId(type))
                BundleUtils.put(this, "relatedOoi", relatedOoi)
                putBoolean("show_create_button", showCreateButton)
            }
            return OoiCommentsAndTasksFragment().apply {
                arguments = args
            }
        }

        private fun getTitleResId(type: ModuleType) = when (type) {
            ModuleType.REVIEWS -> NavigationR.string.contribution_reviews
            ModuleType.QUESTIONS -> NavigationR.string.contribution_questions
            ModuleType.TASKS -> NavigationR.string.tasks_and_inspections
            ModuleType.COMMENTS -> NavigationR.string.comments
            ModuleType.POSTS -> NavigationR.string.groups_posts_title
        }

        /**
         * Reviews, questions and posts get an image, a text and a hint, while tasks and comments
         * get only an image and a text. The context is used only to resolve the strings.
         */
        fun createEmptyState(context: Context, type: ModuleType): EmptyViewConfiguration {
            return when (type) {
                ModuleType.REVIEWS -> EmptyViewConfiguration.builder()
                    .setImageRes(R.drawable.comments_empty)
                    .setText(context.getString(NavigationR.string.comments_firstReviewTitle))
                    .setHint(context.getString(NavigationR.string.comments_firstReviewText))
                    .build()

                ModuleType.QUESTIONS -> EmptyViewConfiguration.builder()
                    .setImageRes(R.drawable.comments_empty)
                    .setText(context.getString(NavigationR.string.contribution_firstQuestion_title))
                    .setHint(context.getString(NavigationR.string.contribution_firstQuestion_text))
                    .build()

                ModuleType.TASKS -> EmptyViewConfiguration.builder()
                    .setImageRes(R.drawable.tasks_empty)
                    .setText(context.getString(NavigationR.string.task_no_content))
                    .build()

                ModuleType.COMMENTS -> EmptyViewConfiguration.builder()
                    .setImageRes(R.drawable.comments_empty)
                    .setText(context.getString(NavigationR.string.comment_create))
                    .build()

                ModuleType.POSTS -> EmptyViewConfiguration.builder()
                    .setImageRes(R.drawable.ic_comment_200)
                    .setText(context.getString(NavigationR.string.socialgroups_first_post_title))
                    .setHint(context.getString(NavigationR.string.socialgroups_first_post_text))
                    .build()
            }
        }
    }
}
