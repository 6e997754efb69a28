package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Ends a fade of a view: a view faded out is taken out of the layout (GONE) once the animation is
 * over, a view faded in stays VISIBLE.
 */
class ProfileAnimationListener(private val visible: Boolean, private val view: View) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // GONE rather than INVISIBLE, so a faded-out view frees its layout space; this also runs
        // when the animation is cancelled.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
