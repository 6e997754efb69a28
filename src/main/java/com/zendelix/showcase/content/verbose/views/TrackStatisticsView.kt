/*
 * Shows a statistics panel for a Track: an elevation profile, highest and lowest altitude,
 * creation date and time, distances, section shares, durations and speeds. The view inflates its
 * layout and looks up every child view once when constructed, then hides itself. bind stores the
 * OoiFormatter and hands this view to the detailed object's apply, which calls back one of the
 * handle overloads. Only handle(Track) fills the panel and makes it visible, so any other object
 * type leaves it hidden. bind must run before a Track is handled, because handle(Track) does
 * nothing without a stored formatter.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.text.LocaleProvider
import com.zendelix.format.DateFormatter
import com.zendelix.format.DistanceFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView
import com.zendelix.showcase.R

/**
 * Detailed module that handles [Track] objects,
 * and provides some rich statistics.
 *
 */
class TrackStatisticsView(context: Context, attrs: AttributeSet)
    : ConstraintLayout(context, attrs),
        OoiDetailedAction,
        OoiDetailedView {

    /**
     * Keeps the listener and also passes it to the elevation profile view. That view is assigned
     * in the init block, so this method can be called at any point after construction.
     */
    override fun setListener(listener: ActionListener) {
        verboseActionListener = listener
        elevationProfileView.setVerboseActionListener(listener)
    }

    /**
     * Attach the correct [OoiDetailedAction] callback to [OoiDetailed] [detailed].
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // Stored before apply, because the handle(Track) call that apply may trigger reads this
        // field and returns early while it is null.
        this.formatter = formatter
        // apply picks the handle overload that matches the object's type. For a Track this fills
        // the panel; for every other type the matching overload is empty.
        detailed.apply(this)
    }

    /**
     * Each lateinit view reference below is assigned once in initViews, which the init block
     * calls. They are therefore never read unset after construction.
     */
    private lateinit var elevationProfileView: ElevationProfileView

    private lateinit var createdOnHeadline: TextView
    private lateinit var dateTextView: TextView
    private lateinit var dateLayout: ViewGroup
    private lateinit var timeTextView: TextView
    private lateinit var timeLayout: ViewGroup

    private lateinit var highestPointTextView: TextView
    private lateinit var lowestPointTextView: TextView

    private lateinit var totalDistanceTextView: TextView
    private lateinit var trackDistanceTextView: TextView
    private lateinit var trackDistanceLayout: ViewGroup

    private lateinit var sectionUphillLayout: ViewGroup
    private lateinit var sectionDownhillLayout: ViewGroup
    private lateinit var sectionFlatLayout: ViewGroup

    private lateinit var sectionUphillTextView: TextView
    private lateinit var sectionDownhillTextView: TextView
    private lateinit var sectionFlatTextView: TextView

    private lateinit var averageSpeedLayout: ViewGroup
    private lateinit var maximumSpeedLayout: ViewGroup
    private lateinit var averageSpeedUphillLayout: ViewGroup
    private lateinit var averageSpeedDownhillLayout: ViewGroup
    private lateinit var averageSpeedFlatLayout: ViewGroup

    private lateinit var averageSpeedTextView: TextView
    private lateinit var maximumSpeedTextView: TextView
    private lateinit var averageSpeedUphillTextView: TextView
    private lateinit var averageSpeedDownhillTextView: TextView
    private lateinit var averageSpeedFlatTextView: TextView

    private lateinit var timesTextView: TextView
    private lateinit var movingTimeLayout: ViewGroup
    private lateinit var trackingTimeLayout: ViewGroup
    private lateinit var upHillTimeLayout: ViewGroup
    private lateinit var downHillTimeLayout: ViewGroup
    private lateinit var flatTimeLayout: ViewGroup
    private lateinit var movingTimeTextView: TextView
    private lateinit var trackingTimeTextView: TextView
    private lateinit var upHillTimeTextView: TextView
    private lateinit var downHillTimeTextView: TextView
    private lateinit var flatTimeTextView: TextView

    /**
     * Written only by setListener. Apart from being forwarded to the elevation profile, it is not
     * read anywhere in this class.
     */
    private var verboseActionListener: ActionListener? = null

    /**
     * Null until bind runs, and handle(Track) returns early while it is still null.
     */
    private var formatter: OoiFormatter? = null

    /**
     * The child views must exist before the findViewById lookups. That is why the layout is
     * inflated into this ConstraintLayout first.
     */
    private fun initViews(context: Context) {
        View.inflate(context, R.layout.ooi_detailed_module_track_statistics, this)

        elevationProfileView = findViewById(R.id.track_statistics_elevation_profile)
        // Gives the elevation profile a transparent background, so the panel's own background
        // shows through.
        elevationProfileView.setBackgroundColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_transparent))

        createdOnHeadline = findViewById(R.id.created_at_headline)
        dateTextView = findViewById(R.id.track_statistics_date)
        dateLayout = findViewById(R.id.date_layout)
        timeTextView = findViewById(R.id.track_statistics_time)
        timeLayout = findViewById(R.id.time_layout)

        sectionUphillLayout = findViewById(R.id.section_uphill_layout)
        sectionDownhillLayout = findViewById(R.id.section_downhill_layout)
        sectionFlatLayout = findViewById(R.id.section_flat_layout)

        highestPointTextView = findViewById(R.id.track_statistics_highest_point)
        totalDistanceTextView = findViewById(R.id.total_distance)
        trackDistanceTextView = findViewById(R.id.track_distance)
        trackDistanceLayout = findViewById(R.id.layout_track_distance)
        lowestPointTextView = findViewById(R.id.track_statistics_lowest_point)
        sectionUphillTextView = findViewById(R.id.track_statistics_section_uphill)
        sectionDownhillTextView = findViewById(R.id.track_statistics_section_downhill)
        sectionFlatTextView = findViewById(R.id.track_statistics_section_flat)

        averageSpeedLayout = findViewById(R.id.track_average_speed_layout)
        maximumSpeedLayout = findViewById(R.id.track_maximum_speed_layout)
        averageSpeedUphillLayout = findViewById(R.id.average_speed_uphill_layout)
        averageSpeedDownhillLayout = findViewById(R.id.average_speed_downhill_layout)
        averageSpeedFlatLayout = findViewById(R.id.average_speed_flat_layout)

        averageSpeedTextView = findViewById(R.id.track_statistics_average_speed)
        maximumSpeedTextView = findViewById(R.id.track_statistics_maximum_speed)
        averageSpeedUphillTextView = findViewById(R.id.track_statistics_average_speed_uphill)
        averageSpeedDownhillTextView = findViewById(R.id.track_statistics_average_speed_downhill)
        averageSpeedFlatTextView = findViewById(R.id.track_statistics_average_speed_flat)

        timesTextView = findViewById(R.id.times)
        movingTimeLayout = findViewById(R.id.moving_time_layout)
        trackingTimeLayout = findViewById(R.id.track_tracking_time_layout)
        upHillTimeLayout = findViewById(R.id.uphill_time_layout)
        downHillTimeLayout = findViewById(R.id.downhill_time_layout)
        flatTimeLayout = findViewById(R.id.flat_time_layout)
        movingTimeTextView = findViewById(R.id.track_moving_time)
        trackingTimeTextView = findViewById(R.id.track_tracking_time)
        upHillTimeTextView = findViewById(R.id.track_time_upHill)
        downHillTimeTextView = findViewById(R.id.track_time_downHill)
        flatTimeTextView = findViewById(R.id.track_time_flat)

        // Initially we need to hide us
        visibility = GONE
    }

    /**
     * Runs during construction, so the layout is inflated and all view references are set before
     * setListener or bind can be called.
     */
    init {
        initViews(context)
    }

    /**
     * Each statistic follows one pattern: format the value if it is present (and positive where
     * checked), otherwise hide its row. Hidden rows are never made visible again here;
     * trackDistanceLayout is the only row this method sets VISIBLE.
     */
    override fun handle(track: Track) {
        // Without a formatter no text can be built, so the panel stays GONE from initViews.
        val formatter = formatter ?: return

        // This is the only place the panel is shown, so it becomes visible only for a Track
        // handled after bind.
        visibility = VISIBLE

        // The profile gets the whole track and builds its own data from it, separate from the text
        // fields below.
        elevationProfileView.setData(track)
        val dash = context.getString(com.zendelix.showcase.R.string.text_dash)

        // When metrics or elevation is null, both altitude fields show the dash string instead of
        // hiding their rows.
        val elevation = track.metrics?.elevation
        highestPointTextView.text = elevation?.let { formatter.altitudeFormatter.format(it.maxAltitude) } ?: dash
        lowestPointTextView.text = elevation?.let { formatter.altitudeFormatter.format(it.minAltitude) } ?: dash

        // The formatted result is asked for two strings, a date and a time. Without a creation
        // timestamp, the headline and both rows are hidden together so no empty heading is left.
        track.meta?.timestamp?.createdAt?.let {
            val dateTimeStrings = formatter.dateFormatter.format(it)
            // The creation time is shown with DateUtils flag combinations. These flags select the
            // numeric date with year.
            dateTextView.text = dateTimeStrings.format(DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
            // These flags select the time of day.
            timeTextView.text = dateTimeStrings.format(DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_TIME)
        } ?: run {
            // Reached only when metrics, timestamp or createdAt is null.
            dateLayout.visibility = GONE
            timeLayout.visibility = GONE
            createdOnHeadline.visibility = GONE
        }

        // Distances

        (track.metrics?.distance?.total ?: track.metrics?.length)?.let { total ->
            totalDistanceTextView.text = formatter.distanceFormatter.format(total.toDouble())
            // The track-distance row is shown only when a track distance exists. Otherwise its
            // visibility is not changed.
            track.metrics?.distance?.track?.let {
                trackDistanceLayout.visibility = VISIBLE
                trackDistanceTextView.text = formatter.distanceFormatter.format(it)
            }

            // Section distances, as percentage of the total distance

            track.metrics?.distance?.upHill?.takeIf { it > 0 }?.let {
                // Share of the total, capped at 100. For example, upHill 2500 with total 10000
                // gives 2500 / 10000 * 100 = 25.0. A zero total makes the division infinite, and
                // the cap turns that into 100.
                sectionUphillTextView.text = formatter.percentFormatter.format((it / total.toDouble() * 100.0).coerceAtMost(100.0))
            } ?: run { sectionUphillLayout.visibility = GONE }

            // Same calculation as uphill. A null or non-positive downhill distance hides the row.
            track.metrics?.distance?.downHill?.takeIf { it > 0 }?.let {
                sectionDownhillTextView.text = formatter.percentFormatter.format((it / total.toDouble() * 100.0).coerceAtMost(100.0))
            } ?: run { sectionDownhillLayout.visibility = GONE }

            // Same calculation again for flat distance. Each of the three percentages is worked
            // out on its own, so they need not add up to 100.
            track.metrics?.distance?.flat?.takeIf { it > 0 }?.let {
                sectionFlatTextView.text = formatter.percentFormatter.format((it / total.toDouble() * 100.0).coerceAtMost(100.0))
            } ?: run { sectionFlatLayout.visibility = GONE }
        }

        // Times

        val movingTime = track.metrics?.duration?.moving
        // A zero or negative moving time counts as missing and hides the row.
        movingTime?.takeIf { it > .0 }?.let {
            movingTimeTextView.text = formatter.durationFormatter.format(it)
        } ?: run {
            movingTimeLayout.visibility = GONE
        }
        // The tracking-time row shows the duration's minimal value.
        val trackingTime = track.metrics?.duration?.minimal
        trackingTime?.takeIf { it > .0 }?.let {
            trackingTimeTextView.text = formatter.durationFormatter.format(it)
        } ?: run {
            trackingTimeLayout.visibility = GONE
        }
        // Uphill, downhill and flat durations follow the same rule: the row is shown only for a
        // positive value.
        val upHillTime = track.metrics?.duration?.upHill
        upHillTime?.takeIf { it > .0 }?.let {
            upHillTimeTextView.text = formatter.durationFormatter.format(it)
        } ?: run {
            upHillTimeLayout.visibility = GONE
        }
        val downHillTime = track.metrics?.duration?.downHill
        downHillTime?.takeIf { it > .0 }?.let {
            downHillTimeTextView.text = formatter.durationFormatter.format(it)
        } ?: run {
            downHillTimeLayout.visibility = GONE
        }
        val flatTime = track.metrics?.duration?.flat
        flatTime?.takeIf { it > .0 }?.let {
            flatTimeTextView.text = formatter.durationFormatter.format(it)
        } ?: run {
            flatTimeLayout.visibility = GONE
        }

        // This tests for null, not for zero. If all five durations are zero or negative, every row
        // is hidden but the times heading stays visible.
        if (movingTime == null && trackingTime == null && upHillTime == null && downHillTime == null && flatTime == null) {
            timesTextView.visibility = GONE
        }

        // Speeds

        track.metrics?.speed?.average?.takeIf { it > .0 }?.let {
            averageSpeedTextView.text = formatter.speedFormatter.format(it)
        } ?: run { averageSpeedLayout.visibility = GONE }

        // The maximum speed uses the same speedFormatter and the same positive-only rule as the
        // average.
        track.metrics?.speed?.max?.takeIf { it > .0 }?.let {
            maximumSpeedTextView.text = formatter.speedFormatter.format(it)
        } ?: run { maximumSpeedLayout.visibility = GONE }

        // Uphill, downhill and flat average speeds each come from their own metrics field. Each
        // row is hidden on its own, and no shared speeds heading is toggled.
        track.metrics?.speed?.upHill?.takeIf { it > .0 }?.let {
            averageSpeedUphillTextView.text = formatter.speedFormatter.format(it)
        } ?: run { averageSpeedUphillLayout.visibility = GONE }

        track.metrics?.speed?.downHill?.takeIf { it > .0 }?.let {
            averageSpeedDownhillTextView.text = formatter.speedFormatter.format(it)
        } ?: run { averageSpeedDownhillLayout.visibility = GONE }

        track.metrics?.speed?.flat?.takeIf { it > .0 }?.let {
            averageSpeedFlatTextView.text = formatter.speedFormatter.format(it)
        } ?: run { averageSpeedFlatLayout.visibility = GONE }
    }

    /* Ignore other OOI types */

    override fun handle(accessibilityReport: AccessibilityReport) {
        // Not supported
    }

    /**
     * Like every overload except the Track one, this leaves the view as it is. If no Track was
     * handled before, the panel stays GONE.
     */
    override fun handle(avalancheReport: AvalancheReport) {
        // Not supported
    }

    override fun handle(basket: Basket) {
        // Not supported
    }

    override fun handle(challenge: Challenge) {
        // Not supported
    }

    override fun handle(comment: Comment) {
        // Not supported
    }

    override fun handle(condition: Condition) {
        // Not supported
    }

    override fun handle(customPage: CustomPage) {
        // Not supported
    }

    override fun handle(document: Document) {
        // Not supported
    }

    override fun handle(event: Event) {
        // Not supported
    }

    override fun handle(facility: Facility) {
        // Not supported
    }

    override fun handle(gastronomy: Gastronomy) {
        // Not supported
    }

    override fun handle(guide: Guide) {
        // Not supported
    }

    override fun handle(hut: Hut) {
        // Not supported
    }

    override fun handle(image: Image) {
        // Not supported
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // Not supported
    }

    override fun handle(landingPage: LandingPage) {
        // Not supported
    }

    override fun handle(literature: Literature) {
        // Not supported
    }

    override fun handle(lodging: Lodging) {
        // Not supported
    }

    override fun handle(offer: Offer) {
        // Not supported
    }

    override fun handle(organization: Organization) {
        // Not supported
    }

    override fun handle(poi: Poi) {
        // Not supported
    }

    override fun handle(region: Region) {
        // Not supported
    }

    override fun handle(skiResort: SkiResort) {
        // Not supported
    }

    override fun handle(socialGroup: SocialGroup) {
        // Not supported
    }

    override fun handle(story: Story) {
        // Not supported
    }

    override fun handle(task: Task) {
        // Not supported
    }

    /**
     * A Tour is handled by this empty overload too, so this panel fills only for Track objects.
     */
    override fun handle(tour: Tour) {
        // Not supported
    }

    override fun handle(user: User) {
        // Not supported
    }

    /**
     * This is the last overload apply can dispatch to. Together with the Track handler, it
     * completes the set of types this view must accept.
     */
    override fun handle(webcam: Webcam) {
        // Not supported
    }

}
