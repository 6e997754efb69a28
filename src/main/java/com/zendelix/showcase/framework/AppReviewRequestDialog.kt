/*
 * Shows a full-screen request to rate the app or send feedback, and dismisses itself in onCreate
 * when the request shouldn't appear. AppReviewRequestSettings, built in onCreate and used by every
 * click handler and onDismiss, carries the request state: rating or feedback marks it handled, and
 * each dismissal is recorded. onCreateView wires the buttons, hides the feedback button when no
 * feedback URL resource exists, and sizes the header image before ReviewHeaderLoader loads it.
 */
package com.zendelix.showcase.framework

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import com.zendelix.framework.settings.AppReviewRequestSettings
import com.zendelix.sdk.OAGlide
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

/**
 * Must be created with newInstance or the no-arg constructor; the settings field is set in
 * onCreate, so click handlers and onDismiss rely on onCreate having run.
 */
class AppReviewRequestDialog : BaseDialogFragment() {
    private var rootView: View? = null
    private var rateButton: StandardButton? = null
    private var feedbackButton: StandardButton? = null
    private var notNowButton: StandardButton? = null
    private lateinit var appReviewRequestSettings: AppReviewRequestSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        appReviewRequestSettings = AppReviewRequestSettings(context)

        // Three gates in turn: the resource flag, the settings saying a request is due, and
        // createViewRangerTokenIntent returning null; any failing gate suppresses the dialog.
        var shouldShowRequest =
            resources.getBoolean(com.zendelix.showcase.R.bool.app_store_review_requests__enabled)
        if (shouldShowRequest && !appReviewRequestSettings.isRequestDue()) {
            shouldShowRequest = false
        }
        if (shouldShowRequest && IntentFactory.createViewRangerTokenIntent(context) != null) {
            shouldShowRequest = false
        }
        if (!shouldShowRequest) {
            // showsDialog is cleared before dismiss so the fragment doesn't go on to show a dialog
            // window for a request that was rejected.
            showsDialog = false
            dismiss()
            return
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_app_review_request, container, false).apply {
            setOnClickListener(this@AppReviewRequestDialog::onRootClicked)
        }

        // In landscape outside split screen the top padding is dropped, and the header image below
        // is hidden, to save vertical space.
        if (LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity())) {
            rootView?.setPadding(
                rootView?.paddingLeft ?: 0,
                0,
                rootView?.paddingRight ?: 0,
                rootView?.paddingBottom ?: 0
            )
        }

        rootView?.findViewById<View>(R.id.app_review_request_close)?.setOnClickListener(this::onCloseClicked)

        val imageView = rootView?.findViewById<ImageView>(R.id.app_review_request_image)
        if (LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity())) {
            imageView?.visibility = View.GONE
        } else if (imageView != null) {
            // Before the image has a width, sizing waits for the first layout; the listener
            // removes itself, so it runs once.
            if (!ViewCompat.isLaidOut(imageView) || imageView.isLayoutRequested) {
                imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        // The header image is half as high as it is wide
                        val layoutParams = view.layoutParams
                        // For example a 600 px wide image gets a height of 300 px.
                        layoutParams.height = view.width / 2
                        view.layoutParams = layoutParams
                        // Loading waits for the next pre-draw, after the new height has been laid
                        // out.
                        OneShotPreDrawListener.add(
                            view,
                            ReviewHeaderLoader(
                                view,
                                this@AppReviewRequestDialog,
                                imageView
                            )
                        )
                    }
                })
            } else {
                val layoutParams = imageView.layoutParams
                layoutParams.height = imageView.width / 2
                imageView.layoutParams = layoutParams
                OneShotPreDrawListener.add(
                    imageView,
                    ReviewHeaderLoader(
                        imageView,
                        this@AppReviewRequestDialog,
                        imageView
                    )
                )
            }
        }

        rateButton = rootView?.findViewById(R.id.app_review_request_rate_button)
        rateButton?.setOnClickListener(this::onRateClicked)

        feedbackButton = rootView?.findViewById(R.id.app_review_request_feedback_button)
        val feedbackUrlId = ResourceUtils.getResourceId(
            requireContext(),
            "app_store_review_requests__feedback_url",
            "string"
        )

        // The code treats an id of 0 as no such string; a missing or blank URL hides the feedback
        // button.
        val feedbackUrl = if (feedbackUrlId != 0) getString(feedbackUrlId) else null
        if (feedbackUrl.isNullOrBlank()) {
            feedbackButton?.visibility = View.GONE
        } else {
            feedbackButton?.visibility = View.VISIBLE
            feedbackButton?.setOnClickListener { view ->
                this@AppReviewRequestDialog.onFeedbackClicked(feedbackUrl, view)
            }
        }

        notNowButton = rootView?.findViewById(R.id.app_review_request_not_now_button)
        notNowButton?.setOnClickListener(this::onNotNowClicked)

        return rootView
    }

    private fun onRootClicked(view: View) {
        dismiss()
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onRateClicked(view: View) {
        // Marked handled before the store is launched, so the mark is kept even if starting the
        // activity fails.
        appReviewRequestSettings.markHandled()

        startActivity(IntentFactory.createRateAppIntent(requireContext()))

        dismiss()
    }

    private fun onFeedbackClicked(feedbackUrl: String?, view: View) {
        // Here the URL activity starts first and the request is marked handled only afterwards.
        startActivity(IntentFactory.createUrlIntent(requireContext(), feedbackUrl))

        appReviewRequestSettings.markHandled()

        dismiss()
    }

    private fun onNotNowClicked(view: View) {
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every dismissal, including after rate or feedback, so those paths record both
        // handled and dismissed.
        appReviewRequestSettings.recordDismissed()

        super.onDismiss(dialog)
    }

    /**
     * Run once from a OneShotPreDrawListener; the load is bound to the dialog fragment through
     * OAGlide.with(dialog).
     */
    internal class ReviewHeaderLoader(
        val v: View,
        val dialog: AppReviewRequestDialog,
        val imageView: ImageView
    ) : Runnable {

        override fun run() {
            OAGlide.with(dialog)
                .load(R.drawable.review_request_header)
                .into(imageView)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = AppReviewRequestDialog()
    }

}
