/*
 * Shows a full-screen transparent dialog that animates a present icon across the screen and opens
 * a language-specific web page when the icon is tapped. Each fresh creation adds one to a counter
 * in shared preferences, and a tap sets that counter to maxShownCount. The animation plays in
 * sequence: slide in, shake, slide out. When it ends the dialog dismisses itself, and
 * onDestroyView cancels it.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

class ChristmasPresentDialog : BaseDialogFragment() {

    private var presentAnimator: AnimatorSet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        // On restore after a configuration change the counter is not incremented, so a rotation
        // does not count as another showing.
        if (savedInstanceState != null) {
            return
        }

        incrementShownCount(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binder = ViewBinder.inflate(
            R.layout.fragment_christmas_present_dialog,
            inflater,
            container
        )
        // The animation starts only if the image view is found in the layout.
        binder.findView<ImageView>(R.id.image_christmas_present)
            ?.also(::startAnimation)

        return binder.root
    }

    private fun startAnimation(view: ImageView) {
        val screenWidth = resources.displayMetrics.widthPixels

        val animatorSet = AnimatorSet()
        // The set is kept in a field so onDestroyView can stop it.
        presentAnimator = animatorSet

        // A tap records the maximum count, stops the animation, closes the dialog and opens the
        // page.
        view.setOnClickListener { v ->
            setShownCountToMax(requireContext())
            animatorSet.cancel()
            dismiss()
            startActivity(IntentFactory.createUrlIntent(activity, buildChristmasUrl()))
        }
        view.visibility = View.VISIBLE

        val iconSize = DisplayUtils.dpToPx(requireContext(), 64f).toFloat()
        // For example, a 1080 px wide screen and a 64 dp icon at density 3 (192 px) give 540 - 96
        // = 444 px, which centres the icon.
        val middleLeft = (screenWidth / 2).toFloat() - iconSize / 2
        val animSlideFromLeft =
            ObjectAnimator.ofFloat(view, "translationX", -iconSize, middleLeft).apply {
                duration = 800
            }
        val animHeadShakeIn = ObjectAnimator.ofFloat(view, "rotation", 0f, -30f).apply {
            duration = 150
        }
        // With repeatCount 8 and REVERSE there are 9 passes of 200 ms, 1800 ms in total; an odd
        // number of passes ends at 30 degrees, where animHeadShakeOut starts. The whole sequence
        // lasts 800 + 150 + 1800 + 150 + 800 = 3700 ms.
        val animHeadShake =
            ObjectAnimator.ofFloat(view, "rotation", -30f, 30f).apply {
                duration = 200
                repeatCount = 8
                repeatMode = ValueAnimator.REVERSE
            }
        val animHeadShakeOut = ObjectAnimator.ofFloat(view, "rotation", 30f, 0f).apply {
            duration = 150
        }
        // The end point of screenWidth + iconSize moves the icon fully past the right edge.
        val animSlideToRight =
            ObjectAnimator.ofFloat(view, "translationX", middleLeft, screenWidth + iconSize)
                .apply {
                    duration = 800
                }

        animatorSet.playSequentially(
            animSlideFromLeft,
            animHeadShakeIn,
            animHeadShake,
            animHeadShakeOut,
            animSlideToRight
        )
        animatorSet.start()

        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Dismissing after the state is saved would throw, so the automatic dismissal is
                // skipped in that case.
                if (!isStateSaved && !isDetached) {
                    dismiss()
                }
            }
        })
    }

    override fun onDestroyView() {
        // Listeners are removed before cancel, because cancel reports the animation as ended, and
        // the listener would call dismiss while the view is being destroyed.
        presentAnimator?.removeAllListeners()
        presentAnimator?.cancel()
        presentAnimator = null
        super.onDestroyView()
    }

    private fun buildChristmasUrl(): String {
        val oax = OAX(requireContext())

        // The language code taken from the configured locale becomes the first path segment of the
        // page URL.
        val language: String = BaseApi.getLanguageFromLocale(oax.configuration.locale)

        return UriBuilder()
            .scheme("https")
            .authority("www.mountain-portal.example")
            .appendPath(language)
            .appendPath("christmas.html")
            .build()
            .toString()
    }

    companion object {
        private const val prefs_name = "christmas_preferences"
        private const val prefs_present_shown_counter = "present_shown_counter"

        private const val maxShownCount = 10

        @JvmStatic
        fun newInstance(): ChristmasPresentDialog {
            return ChristmasPresentDialog()
        }

        // The present is currently never offered.
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun shouldShowPresent(context: Context): Boolean {
            return false
        }

        private fun getShownCount(context: Context): Int {
            return context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE).getInt(
                prefs_present_shown_counter,
                0
            )
        }

        private fun incrementShownCount(context: Context) {
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
            // The value is read, incremented and written back; apply saves it asynchronously.
            prefs.edit().putInt(prefs_present_shown_counter, getShownCount(context) + 1)
                .apply()
        }

        private fun setShownCountToMax(context: Context) {
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
            // A tap overwrites the counter with maxShownCount (10), whatever its current value.
            prefs.edit().putInt(prefs_present_shown_counter, maxShownCount).apply()
        }
    }
}
