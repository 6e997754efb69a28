/*
 * Binds a user snippet. It shows the primary region and the published tour count when they exist,
 * fills the title and teaser, and reports users as never rated. onLinesMeasured gives the teaser
 * one line less when both the region and stats lines are visible.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

class UserSnippetViewHolder(contentView: ConstraintLayout) : OoiSnippetView2(contentView) {

    private val regionView: TextView? = contentView.findViewById(R.id.text_region)
    private val statsView: TextView? = contentView.findViewById(R.id.text_stats)
    private val titleView2: TextView? = contentView.findViewById(R.id.snippet_title)
    private val teaserView: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(userSnippet: UserSnippet) {
        super.handle(userSnippet)

        // Hidden when either the region or its title is missing.
        if ((userSnippet.primaryRegion != null
                && userSnippet.primaryRegion.title != null)
        ) {
            regionView?.visibility = View.VISIBLE
            regionView?.text = userSnippet.primaryRegion.title
        } else {
            regionView?.visibility = View.GONE
        }

        if ((userSnippet.stats != null
                && userSnippet.stats.publishedToursCount > 0)
        ) {
            statsView?.visibility = View.VISIBLE
            statsView?.text = TextBuilder.plural(context, R.plurals.tour_quantity, userSnippet.stats.publishedToursCount).build()
        } else {
            statsView?.visibility = View.GONE
        }

        titleView2?.text = userSnippet.title

        // Skipped in layouts that have no teaser view.
        teaserView?.let { showText(it, userSnippet.teaserText) }
    }

    override fun isRated(snippet: OoiSnippet): Boolean {
        return false
    }

    override fun onLinesMeasured(lines: Int) {
        // Example: 4 measured lines with both region and stats visible leave 3 for the teaser; if
        // either is hidden the teaser gets all 4.
        val teaserLines = if (statsView?.visibility == View.VISIBLE && regionView?.visibility == View.VISIBLE) lines - 1 else lines
        teaserView?.maxLines = teaserLines
    }

}
