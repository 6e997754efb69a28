/*
 * Builds and runs an edit screen for comments on a related object, covering reviews, questions,
 * answers, image comments and posts. The companion's factories pack everything into the fragment
 * arguments, and onCreate reads them back and rejects a missing or invalid related object or type.
 * onCreateView shows or hides the rating, question, text and experienced-at controls by type, and
 * user edits flow into the view model through update calls. When a bound comment or a looked-up
 * assessment turns out to need another type or comment, the screen replaces itself with a freshly
 * created fragment through the navigation delegate.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.AppReviewRequestDialog
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerDialog
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.architecture.viewmodel.CommentEditViewModel
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

/**
 * Edits one Comment through the base fragment's view model and also receives the dates picked in
 * the date dialog it opens.
 */
public class EditCommentFragment : BaseGastronomyFragment<Comment, Comment.Builder>(),
    DatePickerDialog.DatePickerListener {

    /**
     * All factories end in create, so every fragment gets the same argument keys that onCreate and
     * the later callbacks read.
     */
    public companion object Factory {

        /**
         * Starts a new, unsaved comment with no ooi_id, no assessment and no related answer data,
         * so the stored assessment argument is 0.0.
         */
        @JvmStatic
        public fun newInstance(type: CommentType, relatedOoi: RelatedOoi): EditCommentFragment = create(null, type, relatedOoi, null, null, null)

        /**
         * Used for editing comments.
         *
         * Answers are not recognized by their labels and are
         * opened as [CommentType.REVIEW].
         *
         * @param comment Comment to edit.
         * @return New fragment which edits the provided comment.
         */
        @JvmStatic
        public fun fromSnippet(comment: CommentSnippet): EditCommentFragment {
            // QUESTION is tested before POST, so a snippet carrying both labels opens as a
            // question; any other label set, answers included, falls back to REVIEW.
            var type: CommentType = when {
                comment.labels.contains(Label.QUESTION) -> CommentType.QUESTION
                comment.labels.contains(Label.POST) -> CommentType.POST
                else -> CommentType.REVIEW
            }
            // Only reviews keep the snippet's rating; for other types create would store 0.0
            // anyway.
            var assessment: Double? = null
            if (type == CommentType.REVIEW) {
                assessment = comment.assessment
            }
            return create(comment.id, type, comment.`for`, assessment, null, null)
        }

        @JvmStatic
        public fun create(
            ooiId: String? = null,
            type: CommentType,
            relatedOoi: RelatedOoi,
            assessment: Double? = null,
            label: Label? = null,
            relatedText: String? = null
        ): EditCommentFragment {
            // An existing id combined with IMAGES is refused with IllegalArgumentException, while
            // a new image comment with a null id is allowed.
            if (type == CommentType.IMAGES && ooiId != null) {
                throw IllegalArgumentException("Images (image-comments) can not be edited")
            }
            val f = EditCommentFragment()

            val args = Bundle()
            args.putSerializable("type", type)
            // ooi_id is left absent for new comments; bindOoi fills it in later and
            // handleAssessment compares against it.
            ooiId?.let { args.putString("ooi_id", it) }
            args.putInt("module_title_id", getTitleResId(type))
            BundleUtils.put(args, "relatedOoi", relatedOoi)
            // Example: a REVIEW with assessment 4.5 stores 4.5, while a QUESTION with 4.5 or a
            // REVIEW with null stores 0.0; onCreateView and onAssessmentChanged read this as the
            // starting star count.
            args.putDouble("assessment", if (type == CommentType.REVIEW && assessment != null) assessment else 0.0)
            args.putSerializable("related_comment_label", label)
            args.putString("related_comment_text", relatedText)

            // A second bundle repeats the related object, the type's label and the assessment;
            // onCreate only checks that its relatedOoi is present and valid.
            val initialArgs = Bundle()
            BundleUtils.put(initialArgs, "relatedOoi", relatedOoi)
            // IMAGES has no label, so the key is simply not written for image comments.
            getLabelFor(type)?.let { initialArgs.putSerializable("label", it) }
            initialArgs.putDouble("assessment", if (type == CommentType.REVIEW && assessment != null) assessment else 0.0)

            args.putBundle("initial_args", initialArgs)
            f.arguments = args

            return f
        }

        @StringRes
        private fun getTitleResId(type: CommentType): Int {
            // Maps each type to the screen title stored under module_title_id.
            when (type) {
                CommentType.REVIEW -> return R.string.contribution_review
                CommentType.QUESTION -> return R.string.contribution_question
                CommentType.ANSWER -> return R.string.answerOn
                CommentType.IMAGES -> return R.string.contribution_photo
                CommentType.POST -> return R.string.socialGroup_post
            }
        }

        /**
         * Gives the label a new comment of this type carries; image comments get none.
         */
        private fun getLabelFor(type: CommentType): Label? {
            return when (type) {
                CommentType.REVIEW -> Label.REVIEW
                CommentType.QUESTION -> Label.QUESTION
                CommentType.ANSWER -> Label.ANSWER
                CommentType.IMAGES -> null
                CommentType.POST -> Label.POST
            }
        }

    }

    private lateinit var relatedOoi: RelatedOoi
    private lateinit var type: CommentType

    // If type == ANSWER this contains additional info about the target comment
    private var relatedCommentLabel: Label? = null
    private var relatedCommentText: String? = null

    private lateinit var dateFormatter: DateFormatter

    private var ratingView: RatingView? = null
    private var commentEditText: EditText? = null
    private var experiencedAtButton: SelectionButton? = null
    private lateinit var assessmentViewModel: OoiAssessmentViewModel

    public enum class CommentType {
        REVIEW, QUESTION, ANSWER, IMAGES, POST
    }

    /**
     * Arguments are read in a fixed order: relatedOoi and type must exist and relatedOoi must be
     * valid, otherwise requireNotNull or require throws IllegalArgumentException before any view
     * is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.relatedOoi = requireNotNull(arguments?.let {
            BundleUtils.getRelatedOoi(it, "relatedOoi")
        }) { "Must not be started without relatedOoi argument" }
        require(this.relatedOoi.isValid) { "Must not be started with invalid relatedOoi argument" }
        this.type = requireNotNull(arguments?.getSerializable("type") as? CommentType) {
            "Must not be started without type argument"
        }

        // Both values are optional and stay null unless the caller passed them to create.
        this.relatedCommentLabel = arguments?.getSerializable("related_comment_label") as? Label
        this.relatedCommentText = arguments?.getString("related_comment_text")

        checkInitialArgs()

        // Scoped to this fragment and only observed for reviews, in onActivityCreated.
        assessmentViewModel = ViewModelProvider(this)[OoiAssessmentViewModel::class.java]

        // The formatter needs a context, so it is created here and later used by bindOoi and
        // onDateSelected.
        this.dateFormatter = OoiFormatter.create(requireContext()).dateFormatter
    }

    /**
     * Throws if the initial_args bundle or its relatedOoi is missing, or if that relatedOoi is not
     * valid.
     */
    private fun checkInitialArgs() {
        val initialArgs = arguments?.getBundle("initial_args")

        requireNotNull(initialArgs?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }) {
            "Must not be started without relatedOoi initialArgs argument"
        }.also {
            require(it.isValid) {
                "Invalid InitialArgs provided"
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.layout_edit_comment

    override fun isRecentlyViewedTracked(): Boolean = false

    override fun getResetMessageRes(): Int = R.string.alert_discard_comment

    override fun getDeleteMessageRes(): Int = R.string.alert_delete_text

    override fun onSearchClosed(): Boolean = false
    override fun onAddClicked(): Boolean = false
    override fun openGeometryEditor() = Unit

    /**
     * Supplies the view model the base class exposes as viewModel; the update calls in this
     * fragment modify its Comment.Builder.
     */
    override fun createViewModel(): OoiEditViewModel<Comment, Comment.Builder> {
        return ViewModelProvider(this)[CommentEditViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class inflates the layout; the binder then looks up the controls inside it.
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))

        val rightButton = rightButton
        // The right toolbar button is hidden on this screen whenever the base class provides one.
        if (rightButton != null) {
            rightButton.visibility = View.GONE
        }

        val ratingLayout: View? = binder.findView(R.id.rating_layout)
        this.ratingView = binder.findView(R.id.rating_view)
        // Only reviews show the rating; the starting value comes from the assessment argument, and
        // each star change is written to the view model.
        if (type == CommentType.REVIEW) {
            ratingLayout?.visibility = View.VISIBLE
            val assessment = arguments?.getDouble("assessment", 0.0) ?: 0.0
            ratingView?.updateStars(assessment, false)

            ratingView?.setOnRatingChangedListener { assessment1: Double ->
                updateAssessment(assessment1)
            }
        } else {
            ratingLayout?.visibility = View.GONE
        }

        val relatedCommentText: String? = arguments?.getString("related_comment_text")
        val questionText: TextView? = binder.findView(R.id.question_text)
        // The quoted text is shown only for an answer whose related object is a comment and whose
        // related text is not blank.
        if (type == CommentType.ANSWER && !relatedCommentText.isNullOrBlank() && relatedOoi.type == OoiType.COMMENT) {
            questionText?.visibility = View.VISIBLE
            questionText?.text = relatedCommentText
        } else {
            questionText?.visibility = View.GONE
        }

        val commentHeader: TextView? = binder.findView(R.id.header_edit_text_comment)
        this.commentEditText = binder.findView(R.id.edit_text_comment)

        // Image comments have no text field at all, so no text watcher is registered for them.
        if (type == CommentType.IMAGES) {
            commentHeader?.visibility = View.GONE
            commentEditText?.visibility = View.GONE
        } else {
            commentHeader?.visibility = View.VISIBLE
            commentHeader?.setText(when (type) {
                CommentType.REVIEW -> R.string.comment_optional
                CommentType.QUESTION -> R.string.question_edit_header
                // An answer to a question gets answer wording; an answer to anything else is
                // labelled as a plain comment.
                CommentType.ANSWER -> if (relatedCommentLabel == Label.QUESTION) {
                    R.string.answer_edit_header
                } else {
                    R.string.comment
                }
                CommentType.POST -> R.string.socialgroups_Comment_field
                else -> 0
            })
            commentEditText?.setHint(when (type) {
                CommentType.REVIEW -> R.string.comment_hint
                CommentType.QUESTION -> R.string.question_text_required
                CommentType.ANSWER -> if (relatedCommentLabel == Label.QUESTION) {
                    R.string.answer_text_required
                } else {
                    R.string.comment_text_required
                }
                CommentType.POST -> R.string.socialgroups_post_hint_text
                else -> 0
            })
            commentEditText?.visibility = View.VISIBLE
            // Every text change replaces the draft's texts with a new Texts holding only the long
            // text.
            registerTextWatcher(commentEditText, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update {
                        texts(Texts.builder().longText(editable.toString()).build())
                    }
                }
            })
        }

        this.experiencedAtButton = binder.findView(R.id.btn_experienced_at)
        val experiencedAtLayout = binder.findView<ViewGroup>(R.id.new_comment_details_layout)

        // The experienced-at date button appears only for reviews of a tour; every other case
        // hides its layout.
        if (type == CommentType.REVIEW) {
            if (relatedOoi.type == OoiType.TOUR) {
                experiencedAtLayout.visibility = View.VISIBLE
                experiencedAtButton?.setStartImage(R.drawable.ic_date_range_24dp)
                experiencedAtButton?.setOnClickListener { button: View -> onNavigationClicked(button) }
            } else {
                experiencedAtLayout.visibility = View.GONE
            }
        } else {
            experiencedAtLayout.visibility = View.GONE
        }

        setBottomTranslation(false)

        return binder.root
    }

    /**
     * Writes the chosen star rating into the draft comment held by the view model.
     */
    private fun updateAssessment(assessment: Double) {
        viewModel.update {
            this.assessment(assessment)
        }
    }

    /**
     * Opens the date picker with the current time passed for both values; the picked date comes
     * back through onDateSelected.
     */
    private fun onNavigationClicked(view: View) {
        showDialog(
            DatePickerDialog.newInstance(
                System.currentTimeMillis(),
                System.currentTimeMillis()
            ), DatePickerDialog::class.java.name
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only reviews watch the user's existing assessment for the related object, since it may
        // belong to a comment other than the one being edited.
        if (type == CommentType.REVIEW) {
            assessmentViewModel.assessmentFor(relatedOoi.id)
                .observe(getLifecycleOwner()) { assessment: OoiAssessmentViewModel.Assessment ->
                    this.onAssessmentChanged(assessment)
                }
        }
    }

    private fun onAssessmentChanged(assessment: OoiAssessmentViewModel.Assessment) {
        // Stops here when handleAssessment has already navigated to another fragment.
        if (!handleAssessment(assessment)) return

        // Example: a rating of null with an assessment argument of 4.0 shows four stars, while a
        // rating of 2.5 wins over the argument.
        val startRating = arguments?.getDouble("assessment", 0.0) ?: 0.0
        ratingView?.updateStars(assessment.rating ?: startRating, false)
    }

    override fun onSaveClosed() {
        // Elvis binds tighter than >=, so a missing draft or assessment counts as 0.0; an
        // assessment of 4.0 shows the review request, 2.5 does not.
        var showRating = viewModel.detailed.value?.assessment ?: 0.0 >= 3.0
        // The dialog needs the parent fragment manager, so it is only shown while the fragment is
        // attached.
        if (showRating && FragmentUtils.isAttached(this)) {
            AppReviewRequestDialog.newInstance().show(parentFragmentManager, "javaClass")
        }
        super.onSaveClosed()
    }

    override fun bindOoi(comment: Comment?) {
        comment?.let {
            // Remember the comment ID so an assessment for this comment does not trigger a reload
            arguments?.let { args ->
                if (!args.containsKey("ooi_id")) {
                    args.putString("ooi_id", comment.id)
                }
            }

            // A question loaded into a non-question screen causes a redirect, after which nothing
            // else is bound.
            if (!redirectIfQuestion(it)) return

            val experiencedAtText = comment.experiencedAt
                ?.let {
                    // The date is shown numerically with its year, and a comment without a date
                    // clears the button's subtext.
                    dateFormatter.format(it).format(
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                    )
                }
            if (experiencedAtText != null) {
                experiencedAtButton?.setSubText(experiencedAtText)
            } else {
                experiencedAtButton?.setSubText(null)
            }

            // Stars and text are taken from the loaded comment, replacing the start values set in
            // onCreateView.
            ratingView?.updateStars(comment.assessment, false)

            TextViewUtils.setTextIfPresent(commentEditText, comment.texts?.long)
        }
    }

    /**
     * Converts the picked milliseconds to an ISO 8601 string through the formatter and stores it
     * as the draft's experienced-at value.
     */
    override fun onDateSelected(dialog: DatePickerDialog, date: Long) {
        viewModel.update {
            experiencedAt(dateFormatter.format(date).toIso8601())
        }
    }

    /**
     * Returns false after replacing this screen with a review editor when the assessment names a
     * comment id that differs from ooi_id, including when ooi_id is still absent for a new review;
     * returns true when the ids match or the assessment has no id.
     */
    private fun handleAssessment(assessment: OoiAssessmentViewModel.Assessment): Boolean {
        assessment.ooiId?.let { ooiId ->
            if (ooiId != arguments?.getString("ooi_id")) {
                // Assessment was found -> reload
                prepareForNavigation()
                // The clone edits the found comment as a REVIEW, starting from its rating or 0.0
                // when the rating is null.
                val clone = create(
                    ooiId,
                    CommentType.REVIEW,
                    relatedOoi,
                    assessment.rating ?: 0.0,
                    null,
                    null
                )
                navigationDelegate.navigateTo(clone, null)
                return false
            }
        }
        return true
    }

    /**
     * Returns true when the comment is not a question or is already shown as one; otherwise
     * reopens the same ooi_id as a QUESTION without assessment and returns false.
     */
    private fun redirectIfQuestion(comment: Comment): Boolean {
        if (!comment.labels.contains(Label.QUESTION)) return true
        if (type != CommentType.QUESTION) {
            // Comment was found -> reload as question
            prepareForNavigation()
            val clone =
                create(
                    arguments?.getString("ooi_id"),
                    CommentType.QUESTION,
                    relatedOoi,
                    null,
                    null,
                    null
                )
            navigationDelegate.navigateTo(clone, null)
            return false
        }
        return true
    }

}
