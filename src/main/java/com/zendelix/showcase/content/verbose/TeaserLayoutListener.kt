package com.zendelix.showcase.content.verbose

import android.view.View
import android.widget.ImageView
import androidx.core.view.updateLayoutParams
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet

/**
 * Sizes a knowledge page's teaser image (half as high as wide) once its first layout gives it a
 * width, then loads it through [TeaserImageLoader] and stops listening.
 */
class TeaserLayoutListener(
    private val snippet: KnowledgePageSnippet,
    private val fragment: KnowledgePageFragment,
    private val imageView: ImageView
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Before the first layout the width is 0 and the height would be 0 too, so the listener
        // stays on.
        if (imageView.width == 0) {
            return
        }
        // Removed first, so the height change below, which lays the view out again, does not run
        // this again.
        imageView.removeOnLayoutChangeListener(this)
        // E.g. 1080 px wide gives 540 px high; integer division rounds down.
        imageView.updateLayoutParams { height = imageView.width / 2 }
        // Posted, so the load starts outside this layout callback.
        imageView.post(TeaserImageLoader(imageView, snippet, fragment, imageView))
    }
}
