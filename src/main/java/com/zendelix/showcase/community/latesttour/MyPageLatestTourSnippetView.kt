/*
 * Shows the most recent tour or track on a page, or an empty state that prompts the user to plan
 * or record one. bindOoi picks one of three states. It shows the empty state for null or any type
 * other than TOUR or TRACK. It shows the done state for imported GPX or recorded tours and for
 * tracks, and the planned state for all other tours. Each bind rewrites the texts, visibilities
 * and click handlers of the buttons and snippet. Every handler turns a click into a
 * MyPageLatestTourAction and passes it, with the ooi or null, to the listener stored by
 * setListener.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.text.TextBuilder
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.architecture.livedata.DownloadManager
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.navigation.NavigationAvailability
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

class MyPageLatestTourSnippetView(context: Context, attrs: AttributeSet?) :
        LinearLayout(context, attrs), MyPageSnippetBindable {

    private var listener: MyPageLatestTourListener? = null
    /**
     * These lateinit views are assigned in initViews from init, before any bindOoi call.
     */
    private lateinit var snippetView: OoiSnippetView
    private lateinit var titleText: TextView
    private lateinit var subText: TextView
    private lateinit var lockImage: ImageView
    private lateinit var downloadedImage: ImageView
    private lateinit var helpText: TextView
    private lateinit var firstActionButton: StandardButton
    private lateinit var secondActionButton: StandardButton
    private lateinit var dateFormatter: DateFormatter

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val view: View = inflate(
            context,
            R.layout.view_my_page_latest_tour_snippet,
            this
        )
        snippetView = view.findViewById(R.id.latest_tour_ooi_snippet)
        titleText = view.findViewById(R.id.latest_tour_title)
        subText = view.findViewById(R.id.latest_tour_sub)
        helpText = view.findViewById(R.id.latest_tour_help_text)
        firstActionButton = view.findViewById(R.id.latest_tour_first_button)
        secondActionButton = view.findViewById(R.id.latest_tour_second_button)
        lockImage = view.findViewById(R.id.latest_tour_ooi_snippet_lock_image)
        downloadedImage = view.findViewById(R.id.latest_tour_ooi_snippet_download_image)

        // These are the starting handlers, used before any bind; bindOoi replaces them in every
        // state.
        firstActionButton.setOnClickListener { onFirstButtonClicked(it) }
        // When the track_recorder__enabled resource is false, the second button is hidden from the
        // start.
        if (resources.getBoolean(NavigationR.bool.track_recorder__enabled)) {
            secondActionButton.setOnClickListener { onSecondButtonClicked(it) }
        } else {
            secondActionButton.visibility = GONE
        }

        // Dates are formatted with this formatter, created once here, and not with the formatter
        // passed to bindOoi.
        dateFormatter = OoiFormatter.create(context).dateFormatter
    }

    private fun onFirstButtonClicked(view: View) {
        listener?.onAction(MyPageLatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null)
    }

    private fun onSecondButtonClicked(view: View) {
        listener?.onAction(MyPageLatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null)
    }

    override fun bindOoi(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        ooi: OoiDetailed?
    ) {
        // Only TOUR and TRACK types get a snippet; null and every other type fall into the empty
        // state.
        if (ooi == null || (ooi.type != OoiType.TOUR && ooi.type != OoiType.TRACK)) {
            snippetView.visibility = GONE
            lockImage.visibility = GONE
            subText.visibility = GONE

            helpText.setText(NavigationR.string.latest_tour_empty_help_text)
            firstActionButton.setText(NavigationR.string.tourplanner)
            firstActionButton.visibility = VISIBLE
            // The handler is set again because an earlier bind may have left an edit or share
            // handler on this button.
            firstActionButton.setOnClickListener { onEmptyFirstButtonClicked(it) }
            secondActionButton.setText(NavigationR.string.alert_track_recorder_start_title)

            if (resources.getBoolean(NavigationR.bool.track_recorder__enabled)) {
                secondActionButton.visibility = VISIBLE
                secondActionButton.setOnClickListener { onEmptySecondButtonClicked(it) }
            } else {
                secondActionButton.visibility = GONE
            }
        } else {
            snippetView.visibility = VISIBLE
            snippetView.bind(oax, glideRequests, formatter, ooi)
            // tour is null for any ooi that is not a Tour instance, such as a Track, and that null
            // later picks the track texts and the EDIT_TRACK action.
            val tour = ooi as? Tour
            val meta: Meta = ooi.meta

            // The lock icon shows for every workflow state other than PUBLISHED.
            lockImage.visibility =
                when (meta.workflow == Meta.WorkflowState.PUBLISHED) {
                    true -> GONE
                    else -> VISIBLE
                }
            downloadedImage.visibility =
                if (DownloadManager.isDownloaded(context, ooi.id)) VISIBLE
                else GONE
            subText.visibility = VISIBLE
            // In both the done and planned states the second button is shown regardless of the
            // track recorder resource.
            secondActionButton.visibility = VISIBLE

            // imported GPX, recorded tours and tracks count as done, everything else as planned
            if (tour?.path?.meta?.inputType == InputType.GPX ||
                tour?.path?.meta?.inputType == InputType.RECORDED ||
                ooi is Track
            ) {
                // The visible text formats the creation date with format(16), while the content
                // description uses format() for the same date.
                subText.text = TextBuilder
                    .from(context, NavigationR.string.done_on)
                    .append(dateFormatter.format(meta.timestamp.createdAt).format(16))
                    .build()
                subText.contentDescription = TextBuilder
                    .from(context, NavigationR.string.done_on)
                    .append(dateFormatter.format(meta.timestamp.createdAt).format())
                    .build()

                // Tours and tracks get different help and edit-button texts, chosen by whether
                // tour is null.
                helpText.setText(
                    if (tour != null) NavigationR.string.latest_tour_help_text_done else NavigationR.string.latest_track_help_text_done
                )
                firstActionButton.setText(if (tour != null) NavigationR.string.edit_tour else NavigationR.string.edit_track)
                secondActionButton.setText(NavigationR.string.share)
                snippetView.setOnClickListener { onSnippetClicked(ooi, it) }
                firstActionButton.setOnClickListener { onEditButtonClicked(tour, ooi, it) }
                secondActionButton.setOnClickListener { onShareClicked(ooi, it) }
            } else {
                subText.text = TextBuilder
                    .from(context, NavigationR.string.planned_on)
                    .append(dateFormatter.format(meta.timestamp.createdAt).format(16))
                    .build()
                subText.contentDescription = TextBuilder
                    .from(context, NavigationR.string.planned_on)
                    .append(dateFormatter.format(meta.timestamp.createdAt).format())
                    .build()

                helpText.setText(NavigationR.string.latest_tour_help_text)
                firstActionButton.setText(NavigationR.string.share)
                secondActionButton.setText(R.string.start)
                snippetView.setOnClickListener { onOpenClicked(ooi, it) }
                firstActionButton.setOnClickListener { onShareButtonClicked(ooi, it) }
                secondActionButton.setOnClickListener { onStartClicked(ooi, it) }
            }
        }
    }

    /**
     * This sends the same OPEN_OOI action as onOpenClicked, only from the done state.
     */
    private fun onSnippetClicked(detailed: OoiDetailed, view: View) {
        listener?.onAction(MyPageLatestTourAction.OPEN_OOI, detailed)
    }

    private fun onEditButtonClicked(tour: Tour?, detailed: OoiDetailed, view: View) {
        // A null tour, as for a Track, maps to EDIT_TRACK, and any Tour maps to EDIT_TOUR.
        val action = when (tour) {
            null -> MyPageLatestTourAction.EDIT_TRACK
            else -> MyPageLatestTourAction.EDIT_TOUR
        }
        listener?.onAction(action, detailed)
    }

    private fun onShareClicked(detailed: OoiDetailed, view: View) {
        listener?.onAction(MyPageLatestTourAction.SHARE_OOI, detailed)
    }

    private fun onOpenClicked(detailed: OoiDetailed, view: View) {
        listener?.onAction(MyPageLatestTourAction.OPEN_OOI, detailed)
    }

    /**
     * This sends the same SHARE_OOI action as onShareClicked, only from the planned state's first
     * button.
     */
    private fun onShareButtonClicked(detailed: OoiDetailed, view: View) {
        listener?.onAction(MyPageLatestTourAction.SHARE_OOI, detailed)
    }

    private fun onStartClicked(detailed: OoiDetailed, view: View) {
        // Availability is checked at click time, not at bind time. When navigation is unavailable,
        // Start uses the tour as a template instead.
        val action = if (NavigationAvailability.isAvailable(context)) {
            MyPageLatestTourAction.START_NAVIGATION
        } else {
            MyPageLatestTourAction.USE_AS_TEMPLATE
        }
        listener?.onAction(action, detailed)
    }

    /**
     * The empty-state handlers send the same actions as the starting handlers set in initViews,
     * again with no ooi.
     */
    private fun onEmptyFirstButtonClicked(view: View) {
        listener?.onAction(MyPageLatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null)
    }

    private fun onEmptySecondButtonClicked(view: View) {
        listener?.onAction(MyPageLatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null)
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    override fun setListener(listener: MyPageLatestTourListener) {
        this.listener = listener
    }
}
