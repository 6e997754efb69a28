/*
 * Shows a full-screen paywall for one feature, filling a Pro section, a Pro+ section or both from
 * a PaywallConfig. onCreateView inflates the layout, sizes or hides the decoration image, wires
 * the buttons and hides both sections. It then reveals sections and logs analytics from the
 * feature type; for PRO_AND_PRO_PLUS it waits for a loaded User, and ProUserObserver finishes the
 * work. Benefit rows are built in code as a checkmark icon plus text and appended to the nullable
 * container fields, which stay null until onCreateView has run.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.AnalyticsTracker.AnalyticsEvent
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.skyline.misc.ScreenUtils
import com.zendelix.showcase.R

/**
 * Paywall dialog that lists the Pro and Pro+ benefits of a feature
 */
open class PaywallDialogFragment(private val config: PaywallConfig) : BaseDialogFragment() {
    /**
     * View references captured in onCreateView so the populate methods and ProUserObserver can
     * reach them later; each stays null if its id is absent from the layout.
     */
    private var proSection: ViewGroup? = null
    private var proPlusSection: ViewGroup? = null
    private var proBenefits: ViewGroup? = null
    private var proPlusBenefits: ViewGroup? = null
    private var proButton: StandardButton? = null
    private var proPlusButton: StandardButton? = null

    /**
     * The style has to be set here, before the dialog is created, or it won't take effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // No frame, transparent fullscreen theme
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AnalyticsTracker.trackScreen(null, this)
        val view = inflater.inflate(R.layout.fragment_feature_paywall, container, false)
        // A tap anywhere on the root view outside a child that consumes it closes the dialog, as
        // the close button does.
        view.setOnClickListener { dismiss() }
        val decoration: ImageView? = view.findViewById(R.id.image)
        decoration?.setImageDrawable(ContextCompat.getDrawable(requireContext(), config.code))
        // The image is shown in portrait, and in landscape only while in split screen.
        if (!LayoutHelper.isLandscape(requireContext()) || LayoutHelper.isSplitScreen(requireActivity())) {
            //show decoration image on top
            decoration?.visibility = View.VISIBLE
            decoration?.let {
                // If the image already has its final size, set the height now; otherwise wait for
                // the first layout, because width is still 0 before it.
                if (ViewCompat.isLaidOut(decoration) && !decoration.isLayoutRequested) {
                    val layoutParams = decoration.layoutParams
                    // Height is half the width, e.g. a 600 px wide image gets 300 px.
                    layoutParams.height = decoration.width / 2
                    decoration.layoutParams = layoutParams
                } else {
                    decoration.addOnLayoutChangeListener(ImageHeightListener())
                }
            }
        } else {
            //hide decoration image in landscape
            decoration?.visibility = View.GONE
            // Without the image, the top padding is removed so the content starts at the top.
            view?.setPadding(view.paddingLeft, 0, view.paddingRight, view.paddingBottom)
        }
        val proTitle = view.findViewById<TextView>(R.id.pro_title)
        // A null title resource keeps whatever text the layout already has.
        config.titleRes?.let { titleRes ->
            proTitle?.text = getString(titleRes)
        }
        val proPlusTitle = view.findViewById<TextView>(R.id.pro_plus_title)
        config.proPlusTitleRes?.let { titleRes ->
            proPlusTitle?.text = getString(titleRes)
        }
        // Benefits placeholders
        proBenefits = view.findViewById(R.id.pro_benefits)
        proPlusBenefits = view.findViewById(R.id.pro_plus_benefits)

        proButton = view.findViewById(R.id.pro_action_button)
        // Both buttons open the community screen; the Pro+ button passes true as the extra
        // argument.
        proButton?.setOnClickListener {
            NavigationActions.showCommunityWithoutTag(this)
        }
        proPlusButton = view.findViewById(R.id.pro_plus_action_button)
        proPlusButton?.setOnClickListener {
            NavigationActions.showCommunityWithoutTag(this, true)
        }

        view.findViewById<Button>(R.id.close)
            .setOnClickListener {
                dismiss()
            }

        proSection = view.findViewById(R.id.pro_section)
        // Both sections start hidden, so for PRO_AND_PRO_PLUS nothing is shown until the user has
        // loaded.
        proSection?.visibility = View.GONE

        proPlusSection = view.findViewById(R.id.pro_plus_section)
        proPlusSection?.visibility = View.GONE

        when (config.featureType) {
            FeatureType.PRO_ONLY -> {
                // Only the first analytics event is needed in this branch, but an empty list
                // throws here.
                AnalyticsTracker.track(config.analytics[0]) //Pro

                proSection?.visibility = View.VISIBLE
                proPlusSection?.visibility = View.GONE

                populateProBenefits()
            }

            FeatureType.PRO_AND_PRO_PLUS -> {
                // The sections are decided in ProUserObserver once the user is available.
                FragmentLauncher.loadUser(this, ProUserObserver())
            }

            FeatureType.PRO_PLUS_ONLY -> {
                AnalyticsTracker.track(config.analytics[0]) //Pro+

                proSection?.visibility = View.GONE
                proPlusSection?.visibility = View.VISIBLE

                populateProPlusBenefits()
            }
        }

        return view
    }

    /**
     * Populate proBenefits in Pro section
     */
    private fun populateProBenefits() {
        val parent = proBenefits ?: return
        // Each call appends rows without clearing the container, and a null list adds nothing.
        config.benefitsRes?.forEach { parent.addView(createBenefitView(getString(it))) }
    }

    /**
     * Populate proPlusBenefits in Pro+ section
     */
    private fun populateProPlusBenefits() {
        val parent = proPlusBenefits ?: return
        // Same append behaviour as populateProBenefits, for the Pro+ container.
        config.proPlusBenefitsRes?.forEach {
            parent.addView(createBenefitView(getString(it)))
        }
    }

    /**
     * Creates a view for a single benefit with a checkmark icon and text
     */
    private fun createBenefitView(benefitText: String, bold: Boolean = true): LinearLayout {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL

        val icon: ImageView = createCheckmarkIcon()
        layout.addView(icon)

        val benefitTextView: TextView = createBenefitText(benefitText)
        layout.addView(benefitTextView)

        // bold only controls the 6 dp bottom spacing; every caller uses the default, so all rows
        // get it.
        if (bold) {
            layout.setPadding(0, 0, 0, ScreenUtils.dp(6.0, requireContext()))
        }

        return layout
    }

    /**
     * Creates an ImageView used as a checkmark icon for a benefit item
     */
    private fun createCheckmarkIcon(): ImageView {
        val imageView = ImageView(requireContext())
        // The icon is a fixed 24 dp square, converted to pixels for the current screen.
        val size: Int = ScreenUtils.dp(24.0, requireContext())

        imageView.setImageResource(R.drawable.ic_checkmark_24dp)
        imageView.setBackgroundResource(R.drawable.ic_circle_groub_b)

        val params = LinearLayout.LayoutParams(size, size)
        imageView.layoutParams = params

        return imageView
    }

    /**
     * Creates a TextView used to display the benefit text for a benefit item
     */
    private fun createBenefitText(text: String): TextView {
        val textView = TextView(requireContext())
        textView.text = text
        // The size is in sp, so it scales with the user's font setting.
        textView.textSize = 16f

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textView.layoutParams = params

        // 12 dp of left padding separates the text from the checkmark icon.
        val padding = ScreenUtils.dp(12.0, requireContext())

        textView.setPadding(padding, 0, 0, 0)

        return textView
    }

    /**
     * Sets the decoration image height to half its width once it has been laid out
     */
    private class ImageHeightListener : View.OnLayoutChangeListener {
        /**
         * Sets the height once, from the width measured in the first layout pass.
         */
        override fun onLayoutChange(
            view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Removed first, because assigning layoutParams triggers another layout that would
            // call this listener again.
            view.removeOnLayoutChangeListener(this)
            val layoutParams = view.layoutParams
            layoutParams.height = view.width / 2
            view.layoutParams = layoutParams
        }
    }

    /**
     * Update Paywall view for Pro user
     */
    private inner class ProUserObserver : (User?) -> Unit {
        /**
         * Lets the observer be passed wherever a (User?) -> Unit callback is expected.
         */
        override fun invoke(user: User?) {
            onUserLoaded(user)
        }

        /**
         * This method determines which pro levels the feature should be shown for
         */
        fun onUserLoaded(user: User?) {
            // A null user or membership counts as false, so the combined Pro and Pro+ view is
            // shown.
            val isProPlusUser: Boolean = user?.membership?.isProUser() == true
            if (isProPlusUser) {
                AnalyticsTracker.track(config.analytics[0]) //Pro+

                proSection?.visibility = View.GONE
                proPlusSection?.visibility = View.VISIBLE
                populateProPlusBenefits()
            } else {
                // The combined view uses the second analytics event, so PRO_AND_PRO_PLUS configs
                // need at least two events.
                AnalyticsTracker.track(config.analytics[1]) //Pro and Pro+

                proSection?.visibility = View.VISIBLE
                proPlusSection?.visibility = View.VISIBLE

                // The Pro+ list is filled before the Pro list; each goes into its own container,
                // so the order doesn't change the layout.
                populateProPlusBenefits()
                populateProBenefits()
            }
        }
    }

    /**
     * @param featureType which subscriptions have this feature
     * @param code decorative image
     * @param titleRes title text over pro [benefitsRes]
     * @param benefitsRes pro list of benefit string resources
     * @param proPlusTitleRes title text over pro plus [proPlusBenefitsRes]
     * @param proPlusBenefitsRes Pro+ list of benefit string resources
     * @param analytics events to log
     **/
    class PaywallConfig(
        val featureType: FeatureType,
        @param:DrawableRes val code: Int,
        @param:StringRes val titleRes: Int? = null, val benefitsRes: List<Int>? = null,
        @param:StringRes val proPlusTitleRes: Int? = null, val proPlusBenefitsRes: List<Int>? = null,
        val analytics: List<AnalyticsEvent>
    )

    /**
     * Selects the branch in onCreateView: a single section right away, or a choice made after the
     * user loads for PRO_AND_PRO_PLUS.
     */
    enum class FeatureType { PRO_ONLY, PRO_AND_PRO_PLUS, PRO_PLUS_ONLY }
}
