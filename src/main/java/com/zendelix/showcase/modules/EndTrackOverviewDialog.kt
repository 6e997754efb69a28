/*
 * Shows a sheet dialog that summarises a finished track in a quick facts view. newInstance copies
 * the track's length, duration, ascent and descent, plus two height limits, into the arguments.
 * onCreateView reads the values back, formats them and fills two columns. Each button notifies the
 * injected listener and then dismisses the dialog; the toolbar's back icon only dismisses it.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import com.zendelix.showcase.R
import kotlin.math.min
import kotlin.math.round

class EndTrackOverviewDialog : SheetDialogFragment() {

    private var quickFactsView: ThreeColumnQuickFactsView? = null
    private var leftButton: StandardButton? = null
    private var rightButton: StandardButton? = null

    /**
     * May be null; the button handlers use safe calls, so a click still dismisses the dialog
     * without a listener.
     */
    @BaseFragment.Inject
    private var listener: EndTrackListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_end_track_overview, inflater.context, container)

        val toolbar = viewBinder.findView<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationContentDescription(R.string.back)
        toolbar.setTitle(R.string.finish_tracking_title_shortfacts)
        toolbar.setTitleTextColor(
            ContextCompat.getColor(
                requireContext(),
                com.zendelix.showcase.R.color.customer_colors__app_bar_text
            )
        )

        toolbar.setNavigationOnClickListener { dismiss() }

        leftButton = viewBinder.findView(R.id.button_left)
        rightButton = viewBinder.findView(R.id.button_right)

        // The listener is called before dismiss(), while the dialog is still attached.
        leftButton?.setOnClickListener {
            listener?.onAddClicked()

            dismiss()
        }
        rightButton?.setOnClickListener {
            listener?.onRightClicked()

            dismiss()
        }

        quickFactsView = viewBinder.findView(R.id.quick_facts)
        // Only the first two columns are filled below.
        quickFactsView?.hideThirdColumn()

        // Bundle.getInt returns 0 for a missing key, so a track without metrics shows zeros; the
        // elvis only covers missing arguments.
        val length = arguments?.getInt("length") ?: 0
        val duration = arguments?.getDouble("duration") ?: 0.0
        val ascent = arguments?.getInt("ascent") ?: 0
        val descant = arguments?.getInt("descant") ?: 0

        val ooiFormatter = OoiFormatter.create(requireContext())
        val durationFormatter = ooiFormatter.getDurationFormatter()
        val distanceFormatter = ooiFormatter.getDistanceFormatter()

        // First column: length on top and moving time below.
        quickFactsView?.setColumnDoubleLineIcons(
            ThreeColumnQuickFactsView.ColumnPosition.FIRST,
            R.drawable.ic_arrow_left_right_16dp,
            String.format(distanceFormatter.format(length)),
            null,
            false,
            R.drawable.ic_clock_moving_time_16dp,
            durationFormatter.format(duration, true),
            null,
            false,
            false
        )

        // Second column: ascent over descent, both formatted as distances.
        quickFactsView?.setColumnDoubleLineIcons(
            ThreeColumnQuickFactsView.ColumnPosition.SECOND,
            R.drawable.ic_caret_up,
            String.format(distanceFormatter.format(ascent)),
            null,
            false,
            R.drawable.ic_caret_down,
            String.format(distanceFormatter.format(descant)),
            null,
            false
        )

        return viewBinder.root
    }

    /**
     * onAddClicked is fired by the left button and onRightClicked by the right button.
     */
    interface EndTrackListener {
        fun onAddClicked()

        fun onRightClicked()
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context, track: Track?): EndTrackOverviewDialog {
            val args = Bundle()

            val metrics = context.resources.displayMetrics
            // Portrait limit is half the current screen height, rounded; for example, 1920 px
            // gives 960.
            args.putInt("max_height_portrait", round(metrics.heightPixels / 2.0f).toInt())
            // Landscape limit is the shorter screen side; for example, 1080×1920 gives 1080.
            args.putInt("max_height_landscape", round(min(metrics.heightPixels, metrics.widthPixels).toFloat()).toInt())

            // Each value is stored only when the track and every nested object on its path are
            // non-null; duration stores the minimal value.
            track?.metrics?.let {
                args.putInt("length", it.length)
            }
            track?.metrics?.duration?.let {
                args.putDouble("duration", it.minimal)
            }
            track?.metrics?.elevation?.let {
                args.putInt("ascent", it.ascent)
            }
            track?.metrics?.elevation?.let {
                args.putInt("descant", it.descent)
            }

            return EndTrackOverviewDialog().apply {
                arguments = args
            }
        }
    }
}
