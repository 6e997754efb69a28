/*
 * Shows a small table of profile facts, one row each: home region, outdoor qualifications and
 * website. Every bind first hides the whole table, then shows it again as soon as any row has
 * content, so the table is visible only when at least one row is. The region and website can act
 * as links that report an action to the profile listener. The listener receives only the action,
 * not the text, and taps before setListener do nothing.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.UserProfileSection
import com.zendelix.showcase.R

class UserProfileInfoView(context: Context, attrs: AttributeSet?) : TableLayout(context, attrs),
    UserProfileSection {

    private var listener: ProfileActionListener? = null
    private lateinit var tableRowOne: TableRow
    private lateinit var tableRowTwo: TableRow
    private lateinit var tableRowThree: TableRow
    private lateinit var textHomebaseRegion: TextView
    private lateinit var textOutdoorQualifications: TextView
    private lateinit var textWebsite: TextView

    init {
        init(context)
    }

    private fun init(context: Context) {
        TableLayout.inflate(context, R.layout.user_profile_info_view, this)
        tableRowOne = findViewById(R.id.table_row_one)
        tableRowTwo = findViewById(R.id.table_row_two)
        tableRowThree = findViewById(R.id.table_row_three)
        textHomebaseRegion = findViewById(R.id.text_homebase_region)
        textOutdoorQualifications = findViewById(R.id.text_outdoor_qualifications)
        textWebsite = findViewById(R.id.text_website)

        // Hidden by default outside the layout editor until bind decides what to show.
        if (isInEditMode.not()) {
            visibility = GONE
        }
    }

    override fun setListener(listener: ProfileActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        // Each row that has content below sets this back to visible, so the order of the three
        // checks does not matter.
        visibility = View.GONE // Only show if there is at least one entry

        val homebaseRegion = user?.primaryRegion?.title
        // A blank string counts as missing, so a region title made only of spaces hides the row.
        if (homebaseRegion.isNullOrBlank()) {
            tableRowOne.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowOne.visibility = View.VISIBLE
            textHomebaseRegion.text = homebaseRegion
            // The region is colored as a link and made tappable only when the travel guide flag is
            // on. Otherwise it stays plain text.
            if (context.resources.getBoolean(com.zendelix.showcase.R.bool.travel_guide__enabled)) {
                textHomebaseRegion.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.zendelix.showcase.R.color.customer_colors__link
                    )
                )
                textHomebaseRegion.setOnClickListener { this.openHomebaseRegion(it) }
            }
        }

        val outdoorQualifications = user?.outdoorQualifications
        if (outdoorQualifications.isNullOrEmpty()) {
            tableRowTwo.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowTwo.visibility = View.VISIBLE
            // Titles are joined with the default ", " separator. For example, "A" and "B" become
            // "A, B".
            textOutdoorQualifications.text = outdoorQualifications.joinToString(transform = { it.title })
        }

        val homepage = user?.contact?.homepage
        // Uses the same blank rule as the region. When this row is shown, the website is always
        // colored and tappable as a link.
        if (homepage.isNullOrBlank()) {
            tableRowThree.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowThree.visibility = View.VISIBLE
            textWebsite.text = homepage
            textWebsite.setTextColor(
                ContextCompat.getColor(
                    context,
                    com.zendelix.showcase.R.color.customer_colors__link
                )
            )
            textWebsite.setOnClickListener { this.openHomepage(it) }
        }
    }

    private fun openHomebaseRegion(view: View) {
        listener?.onAction(ProfileAction.OPEN_HOMEBASE_REGION)
    }

    private fun openHomepage(view: View) {
        listener?.onAction(ProfileAction.OPEN_HOMEPAGE)
    }
}
