/*
 * Shows a compass overlay whose dial turns with the device heading, along with the current
 * position's altitude, accuracy, address and coordinates and a way to share them. onCreate builds
 * the sensor, the formatters and the view model. onCreateView inflates the layout, sizes three
 * dashed tick rings and a red arc from the needle image's height, and keeps the views in nullable
 * fields. onActivityCreated observes the view model's location and fills the labels. Heading
 * updates are registered in onStart and unregistered in onStop, and each one drives
 * onHeadingChanged.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.zendelix.text.CoordinateFormat
import com.zendelix.text.TextBuilder
import com.zendelix.text.TextVariant
import com.zendelix.format.AltitudeFormatter
import com.zendelix.format.CoordinateFormatter
import com.zendelix.format.DirectionFormatter
import com.zendelix.format.DistanceFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.LocationUtils
import com.zendelix.framework.sensor.CompassSensor
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.architecture.viewmodel.CompassViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.geo.formatAddress
import com.zendelix.showcase.framework.views.CircleView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.coordinates.CoordinateLabelFormatter
import com.zendelix.showcase.R
import java.util.Locale
import kotlin.math.PI
import com.zendelix.showcase.R as NavigationR
import com.zendelix.showcase.R as SkylineR

/**
 * Implements CompassListener so the sensor it registers with in onStart can deliver heading
 * updates to onHeadingChanged.
 */
class CompassFragment : BaseFragment(), CompassSensor.CompassListener {

    private lateinit var directionFormatter: DirectionFormatter
    private lateinit var coordinateFormatter: CoordinateFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var lengthFormatter: DistanceFormatter
    private lateinit var compassSensor: CompassSensor

    /**
     * Each view field stays null until onCreateView assigns it, which is why every later use goes
     * through a safe call.
     */
    private var rotateLayout: ConstraintLayout? = null

    private var redCircle: CircleView? = null

    /**
     * Holds the four cardinal letters and the eight degree labels, all turned by the same angle on
     * every heading update.
     */
    private var compassLabels: ArrayList<View>? = null

    private var degreeLabel: TextView? = null

    private var altitudeLabel: TextView? = null

    private var addressLabel: TextView? = null

    private var accuracyLabel: TextView? = null

    private var coordinatesLabel: TextView? = null

    private var shareButton: StandardButton? = null

    private var closeButton: ImageButton? = null

    private lateinit var viewModel: CompassViewModel

    /* ----------------------------------------------- */
    // region Lifecycle
    /* ----------------------------------------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        compassSensor = CompassSensor.create(activity as Context)

        val factory = OoiFormatter.create(requireContext())
        directionFormatter = factory.directionFormatter
        altitudeFormatter = factory.altitudeFormatter
        lengthFormatter = factory.distanceFormatter

        // Unlike the formatters above, this one is built with Locale.US, and its output is used
        // only for the coordinates label's content description.
        coordinateFormatter = OoiFormatter.create(requireContext(), Locale.US).coordinateFormatter

        viewModel = ViewModelProvider(this).get(CompassViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_compass_overlay, inflater, container)

        rotateLayout = binder.findView(R.id.compass_rotate_layout)

        val needle = binder.findView<ImageView>(R.id.compass_needle)

        redCircle = binder.findView(R.id.compass_circle_red)

        // Every ring size below scales from this height. For example, a height of 450 gives a tick
        // width of 10, a red radius of 463.5 and a middle radius of 456.75.
        val needleHeight = needle.drawable.intrinsicHeight.toFloat()

        val lineWidth = needleHeight / 45f
        val redCircleRadius = needleHeight * 1.03f
        val smallGapRadius = needleHeight * 1.015f

        redCircle?.color(255, 255, 27, 27)
        redCircle?.circleRadius = redCircleRadius
        // Only the start angle is fixed here; onHeadingChanged sets circleEnd to the heading on
        // every update.
        redCircle?.circleStart = 270f
        redCircle?.strokeWidth = needleHeight / 16f

        // Dividing the circumference by 40 makes one tick plus one gap repeat 40 times around the
        // ring. With radius 463.5 the circumference is about 2912.3, so each period is about 72.8
        // and the gap is about 62.8 after removing the 10-wide tick.
        val smallGapSegment = (2 * PI * redCircleRadius / 40 - lineWidth).toFloat()

        val smallCircle = binder.findView<CircleView>(R.id.compass_circle_small)
        smallCircle.color(255, 200, 200, 200)

        // This ring uses the red arc's radius, not smallGapRadius.
        smallCircle.circleRadius = redCircleRadius
        smallCircle.strokeWidth = needleHeight / 16f

        var pathEffect: DashPathEffect = DashPathEffect(floatArrayOf(lineWidth, smallGapSegment), 0f)

        smallCircle.dash = pathEffect

        val smallGap = binder.findView<CircleView>(R.id.compass_circle_middle)
        smallGap.color(255, 255, 255, 255)

        smallGap.circleRadius = smallGapRadius
        smallGap.strokeWidth = needleHeight / 11f

        // The same sum with a divisor of 8 gives eight ticks around the middle ring.
        val bigGapSegment = (2 * PI * smallGapRadius / 8 - lineWidth).toFloat()

        pathEffect = DashPathEffect(floatArrayOf(lineWidth, bigGapSegment), 0f)

        smallGap.dash = pathEffect

        val bigGapRadius = needleHeight

        val bigCircle = binder.findView<CircleView>(R.id.compass_circle_big)
        bigCircle.color(255, 255, 255, 255)

        bigCircle.circleRadius = bigGapRadius
        bigCircle.strokeWidth = needleHeight / 8f

        // Dividing by 4 gives four ticks around the outer ring, whose radius is the needle height
        // itself.
        val smallBigGapSegment = (2 * PI * bigGapRadius / 4 - lineWidth).toFloat()

        pathEffect = DashPathEffect(floatArrayOf(lineWidth, smallBigGapSegment), 0f)

        bigCircle.dash = pathEffect

        degreeLabel = binder.findView(R.id.compass_degree_label)

        altitudeLabel = binder.findView(R.id.location_altitude)
        addressLabel = binder.findView(R.id.location_address)
        accuracyLabel = binder.findView(R.id.location_accuracy)
        coordinatesLabel = binder.findView(R.id.location_coordinates)
        shareButton = binder.findView(R.id.location_btn_share)

        // The order here does not matter, because every entry gets the same rotation.
        compassLabels = ArrayList()
        compassLabels!!.add(binder.findView(R.id.compass_north))
        compassLabels!!.add(binder.findView(R.id.compass_east))
        compassLabels!!.add(binder.findView(R.id.compass_south))
        compassLabels!!.add(binder.findView(R.id.compass_west))
        compassLabels!!.add(binder.findView(R.id.compass_degree_0))
        compassLabels!!.add(binder.findView(R.id.compass_degree_45))
        compassLabels!!.add(binder.findView(R.id.compass_degree_90))
        compassLabels!!.add(binder.findView(R.id.compass_degree_135))
        compassLabels!!.add(binder.findView(R.id.compass_degree_180))
        compassLabels!!.add(binder.findView(R.id.compass_degree_225))
        compassLabels!!.add(binder.findView(R.id.compass_degree_270))
        compassLabels!!.add(binder.findView(R.id.compass_degree_315))

        // Swallow all touches on the guard view
        binder.findView<View>(R.id.view_touch_guard).setOnTouchListener { _, _ -> true }

        closeButton = binder.findView(R.id.button_close)

        // Closing does the same as the back key: it pops this fragment off the back stack.
        closeButton?.setOnClickListener { navigationDelegate.popBackStack() }

        return binder.root
    }

    override fun onBackPressed(): Boolean {
        navigationDelegate.popBackStack()
        // Returning true marks the back press as handled, so it is not processed further after the
        // pop.
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LocationUtils.hasLocationPermission(this)

        viewModel.location.observe(lifecycleOwner) { data ->
            if (data == null)
                // A null value is ignored, so the labels keep whatever they showed last.
                return@observe

            val location = data.location

            altitudeLabel?.let {
                val builder = TextBuilder.from(requireContext(), NavigationR.string.my_position)
                // The altitude part falls back to a dash when the fix carries no altitude.
                val altitudeText: String = if (location.hasAltitude()) {
                    val altitudeBuilder = TextBuilder.from(requireContext(), NavigationR.string.meter_above_sealevel)
                    altitudeBuilder.append(altitudeFormatter.format(location.altitude)).build()
                } else
                    getString(NavigationR.string.text_dash)
                it.text = builder.append(altitudeText).build()
            }

            accuracyLabel?.let {
                val text: CharSequence
                // Accuracy is shown only when the fix has both accuracy and altitude and the
                // accuracy is below 1000. A fix with accuracy 1200 shows a dash.
                if (location.hasAccuracy() && location.hasAltitude() && location.accuracy < 1000f) {
                    val builder = TextBuilder.from(requireContext(), NavigationR.string.gps_accuracy_info)
                    text = builder.append(String.format(lengthFormatter.format(location.accuracy))).build()
                } else {
                    text = getString(NavigationR.string.text_dash)
                }
                it.text = text
            }

            // Each coordinate item becomes one line of the label and of the shared text.
            var coordinatesText = data.items.joinToString("\n") { item -> item.toString() }

            // The coordinates, address and share action are set only inside this callback, so they
            // change only when it runs. Each location update registers a new share listener that
            // captures that update's text.
            FragmentLauncher.loadUser(this) { user: User? ->
                // Pro users get an extended coordinates label
                if (user?.membership?.isProUser == true) {
                    // For pro users, the joined item text is replaced by the output of
                    // CoordinateLabelFormatter, which receives the text and the location.
                    coordinatesText = CoordinateLabelFormatter.format(requireContext(), coordinatesText, location)
                }

                coordinatesLabel?.text = coordinatesText
                coordinatesLabel?.contentDescription = coordinateFormatter.format(location.latitude, location.longitude)
                    .format(CoordinateFormat.GEOGRAPHIC)

                // The label is hidden first and shown again only when a non-blank address exists.
                // INVISIBLE keeps its layout space, so the views around it do not shift.
                addressLabel?.visibility = View.INVISIBLE

                // The trailing newline places the address on its own line above the coordinates in
                // the shared text.
                val formattedAddress = data.address?.formatAddress(line2 = true, line3 = true)?.let { address -> "$address\n" }

                if (!formattedAddress.isNullOrBlank()) {
                    addressLabel?.visibility = View.VISIBLE
                    addressLabel?.text = formattedAddress
                }

                AnalyticsTracker.trackLocationShown()

                shareButton?.setOnClickListener {
                    AnalyticsTracker.trackLocationShared()

                    startActivity(
                        IntentFactory.createShareTextIntent(
                            requireContext(), "${formattedAddress ?: ""}$coordinatesText",
                            getString(SkylineR.string.coordinates)
                        )
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Registering in onStart and unregistering in onStop pairs heading updates with the
        // fragment's visible lifetime.
        compassSensor.register(this)
    }

    override fun onStop() {
        // Unregistering happens before super.onStop().
        compassSensor.unregister(this)

        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission results are passed to LocationUtils together with the request code.
        LocationUtils.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)
    }

    // endregion

    /* ----------------------------------------------- */
    // region Mixins
    /* ----------------------------------------------- */

    override fun onHeadingChanged(heading: Int, pitch: Float, roll: Float, accuracy: Int) {
        // The dial turns opposite to the heading. At heading 90 the dial is at -90 and each label
        // is at +90 inside it, so the labels end up at 0 on screen and stay upright.
        rotateLayout?.rotation = -heading.toFloat()

        compassLabels?.let {
            for (compassLabel in it) {
                compassLabel.rotation = heading.toFloat()
            }
        }

        degreeLabel?.text = directionFormatter.format(heading)
        // The accessibility variant of the same heading is used as the spoken description.
        degreeLabel?.contentDescription = directionFormatter.format(heading, TextVariant.ACCESSIBILITY_LABEL)

        redCircle?.let {
            it.circleEnd = heading.toFloat()
            // Invalidating the view requests a redraw so the new end angle is drawn.
            it.invalidate()
        }
    }

    // endregion Mixins

    companion object {
        /**
         * JvmStatic lets Java callers call CompassFragment.newInstance() directly, without going
         * through the Companion object.
         */
        @JvmStatic
        fun newInstance(): CompassFragment {
            return CompassFragment()
        }
    }
}
