package com.zendelix.showcase.modules

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View

/**
 * A transparent view over a web page that notes the user's touches: once the user touched the
 * page, the next page it opens is a page of its own ([PageListener.syncPageFinished]). It lets
 * every touch through to the page.
 */
@SuppressLint("ViewConstructor")
class WebViewOverlay(private val listener: PageListener, context: Context) : View(context) {

    /** The web page's client that is told about the user's touches. */
    interface PageListener {
        fun syncPageFinished()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the start of a gesture notifies, so one touch gives one call, not one per move.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            listener.syncPageFinished()
        }
        // false leaves the event unconsumed so it reaches the page below.
        return false
    }
}
