package com.zendelix.showcase.framework

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * A text watcher that hands a field's text on once typing pauses: each change waits [delayMillis]
 * and replaces the one still waiting. [flush] hands a waiting change on at once (e.g. before a
 * save), [pause] drops it (e.g. while the field is filled from the data).
 */
abstract class TextChangeListener @JvmOverloads constructor(private val delayMillis: Long = DEFAULT_DELAY_MILLIS) :
    TextWatcher {

    /**
     * Bound to the main looper, so the delayed delivery runs on the UI thread whatever thread
     * builds the listener.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Editable? = null
    private val deliver = Runnable { flush() }

    /** Gets the field's whole text once typing paused. */
    abstract fun onTextChanged(editable: Editable)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // This is the field's live Editable, so the delivery sees the text as it is then, not as
        // it was at this edit.
        pending = s
        // Removing before posting keeps at most one delivery waiting. With the default 500 ms,
        // edits at 0, 300 and 700 ms deliver once, at 1200 ms.
        handler.removeCallbacks(deliver)
        handler.postDelayed(deliver, delayMillis)
    }

    /** Hands a waiting change on now. */
    fun flush() {
        handler.removeCallbacks(deliver)
        val editable = pending ?: return
        // Cleared before the callback, so a flush from within onTextChanged does not hand the same
        // text on twice.
        pending = null
        onTextChanged(editable)
    }

    /** Drops a waiting change. */
    fun pause() {
        handler.removeCallbacks(deliver)
        pending = null
    }

    companion object {
        const val DEFAULT_DELAY_MILLIS = 500L
    }
}

/** A [TextChangeListener] that hands the text to [onChanged]. */
fun TextChangeListener(onChanged: (Editable) -> Unit): TextChangeListener = object : TextChangeListener() {
    override fun onTextChanged(editable: Editable) = onChanged(editable)
}
