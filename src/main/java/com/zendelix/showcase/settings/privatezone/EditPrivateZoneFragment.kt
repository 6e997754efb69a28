/*
 * Lets the user create a private zone. When the view model holds no draft, the fragment opens a
 * point picker, and the picker's result comes back through onGeoJsonPicked to become the draft
 * zone. The fragment observes that zone, copies its title into the text field and loads a map
 * preview with the radius and a marker drawn over it. Title edits go back to the view model
 * through a text watcher. The right button commits the draft and leaves, while the left button
 * only leaves. introShown is kept across recreation so a return from the picker without a draft
 * can be told apart from a first start.
 */
package com.zendelix.showcase.settings.privatezone

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.OfflineMapFileHelper
import com.zendelix.showcase.architecture.livedata.MapViewModel
import com.zendelix.showcase.viewmodel.UserPrivateZoneViewModel
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.modules.GeometryPickerFragment
import com.zendelix.showcase.R
import kotlin.math.roundToInt

/**
 * Fragment for editing a new [PrivateZone], including a location picker.
 */
class EditPrivateZoneFragment : ModuleFragment(), GeometryPickerFragment.PickerListener {

    companion object {

        /**
         * Builds the fragment with its title string id under "module_title_id"; no zone data is
         * passed, since the zone comes from the view model.
         */
        @JvmStatic
        fun newInstance(): EditPrivateZoneFragment {
            val args = Bundle()
            args.putInt(
                "module_title_id",
                com.zendelix.showcase.R.string.add_privacyZone
            )

            return EditPrivateZoneFragment().apply { arguments = args }
        }
    }

    /**
     * The views below are null until onCreateView binds them, so every access goes through a safe
     * call.
     */
    private var leftButton: Button? = null
    private var rightButton: Button? = null
    var mapImage: ImageView? = null
    private var titleEditText: EditText? = null

    private lateinit var viewModel: UserPrivateZoneViewModel
    /**
     * True once the location picker has been opened for this fragment; restored in onCreate and
     * saved in onSaveInstanceState.
     */
    private var introShown = false

    /**
     * Kept as a field so bindZone can detach it while setting text, and so the right button can
     * flush it before committing.
     */
    private var titleWatcher: TextChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(UserPrivateZoneViewModel::class.java)
        // Missing saved state yields false, which makes onActivityCreated open the picker.
        introShown = savedInstanceState?.getBoolean("show_introduction_tag") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_edit_private_zone, inflater, container)

        setupToolbar(viewBinder.findView(R.id.toolbar))

        leftButton = viewBinder.findView(R.id.button_left)
        rightButton = viewBinder.findView(R.id.button_right)
        mapImage = viewBinder.findView(R.id.private_zone_map_image)

        // Size the map image depending on the window size.
        updateMapImageSize()

        titleEditText = viewBinder.findView(R.id.edit_title)

        // Every edit writes the full current text into the draft title.
        titleWatcher = object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                viewModel.setDraftTitle(editable.toString())
            }
        }.also { titleEditText?.addTextChangedListener(it) }

        // Both buttons close the fragment; only the right one commits the draft first.
        rightButton?.setOnClickListener { onRightButtonClick(it) }
        leftButton?.setOnClickListener { onLeftButtonClick(it) }

        onViewAttached(viewBinder.root)

        return viewBinder.root
    }

    private fun onRightButtonClick(view: View?) {
        // The watcher is flushed before commitDraftZone because the title only reaches the view
        // model through the watcher's setDraftTitle.
        titleWatcher?.flush()

        // Submit the private zone, then finish the current fragment.
        viewModel.commitDraftZone()
        navigateBack()
    }

    private fun onLeftButtonClick(view: View?) {
        // Finish the current fragment.
        navigateBack()
    }

    private fun updateMapImageSize() {
        // In landscape or split screen the width is limited to 400dp or half the screen width.
        val mapImageWidth: Int
        // In landscape or split screen the width is 400dp capped at half the screen. For example,
        // on a 1000px-wide screen where 400dp is 1050px, the cap gives 500px; elsewhere it is the
        // full screen width.
        mapImageWidth = when {
            LayoutHelper.isLandscape(requireActivity()) || LayoutHelper.isSplitScreen(requireActivity()) -> DisplayUtils.dpToPx(
                requireActivity(), 400f
            ).toFloat().coerceAtMost(
                requireActivity().resources.displayMetrics.widthPixels / 2f
            ).roundToInt()
            else -> requireActivity().resources.displayMetrics.widthPixels
        }

        // Size the image like a grid cell with a 4dp margin.
        val margin = DisplayUtils.dpToPx(requireActivity(), 4f)
        mapImageWidth.let {
            // The grid is computed with the same 4dp margin that is applied to the image below.
            val gridSizes =
                PrivateZoneAdapter.computeGrid(requireActivity(), margin)

            (mapImage?.layoutParams as? ViewGroup.MarginLayoutParams).let { params ->
                params?.width = gridSizes[1]
                // Width and height come from entries 1 and 2 of the computed grid; a cast failure
                // leaves params null and nothing is set.
                params?.height = gridSizes[2]

                params?.setMargins(margin, margin, margin, margin)

                mapImage?.layoutParams = params
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // bindZone runs on each emission of the zone, including the draft created after the picker
        // returns.
        viewModel.getPrivateZone().observe(
            lifecycleOwner,
            Observer { bindZone(it) }
        )

        // Only without a draft: a restored draft is bound by the observer instead of reopening the
        // picker.
        if (!viewModel.hasDraftZone()) {
            // The picker was already opened but no point came back, so the editor has nothing to
            // edit and closes.
            if (introShown) {
                // First introduction is shown and canceled with system back -> Go back.
                navigateBack()
            } else {
                // Set before navigating so the next pass through this method takes the go-back
                // branch.
                introShown = true
                showLocationPicker(
                    savedInstanceState?.getBoolean("show_introduction_tag") != true
                )
            }
        }
    }

    private fun bindZone(privateZone: PrivateZone?) {
        privateZone ?: return

        // The watcher is detached while setting the text, so the programmatic update does not
        // write back into setDraftTitle.
        titleEditText?.removeTextChangedListener(titleWatcher)
        titleEditText?.setText(privateZone.title)
        titleEditText?.addTextChangedListener(titleWatcher)

        // Without a distance there is no radius to draw, so only the title is bound.
        val storedDistance = privateZone.distance ?: return
        // The distance is truncated to whole meters, for example 150.9 becomes 150.
        val distance = storedDistance.toInt()

        // The private zone is a point (the location) with a radius around it.

        // Try to load the map image. Don't show an image if one of these fields is null.
        val value = MapViewModel.get(requireActivity().application).value ?: return

        // Each of these lookups may be null, and then the preview is skipped.
        val url = value.getCatalog(requireActivity())?.styleFor(requireActivity()) ?: return

        // Just in case: Use the mapImage as a null check.
        val mapImage = mapImage ?: return

        // Extend the bounding box of the circle by 10%.
        val location = privateZone.point
        // Each corner steps 1.1 times the radius twice, at angles 0 then 270 and 90 then 180. With
        // a 100 m radius, each step is 110 m.
        val top =
            location.destinationPoint(distance * 1.1, 0.0).destinationPoint(distance * 1.1, 270.0)
        val bottom =
            location.destinationPoint(distance * 1.1, 90.0).destinationPoint(distance * 1.1, 180.0)

        // Calculate the bounds of the map image.
        val bounds = LatLngBounds.from(
            top.latitude,
            bottom.longitude,
            bottom.latitude,
            top.longitude
        )

        // Load the map image and draw the radius and the marker on top of it.
        OAGlide.with(this)
            .load(
                PluggableBitmapData.builder()
                    .uri(
                        OfflineMapFileHelper.buildUrl(
                            requireContext(), url, bounds
                        ).toString()
                    )
                    .build()
            )
            .priority(Priority.LOW)
            .transform(MarkerRadiusTransformation(requireContext(), bounds, distance.toFloat()))
            .placeholder(R.drawable.ic_image_24dp)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(mapImage)
    }

    /**
     * Persists introShown so that after recreation onActivityCreated knows the picker was already
     * shown.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("show_introduction_tag", introShown)
    }

    private fun showLocationPicker(
        showIntroduction: Boolean,
        location: ApiLocation? = null
    ) {
        // This key is passed to the picker only when an introduction is wanted, otherwise null.
        val introduction = if (showIntroduction) {
            "private_zone_first_launch"
        } else {
            null
        }

        // Open the point picker module.

        val pickerFragment =
            GeometryPickerFragment.newInstance(
                GeometryPickerFragment.PickerType.POINT,
                location,
                null, null,
                introduction
            )

        // Sets this fragment as the picker's target, which lets the chosen point reach
        // onGeoJsonPicked.
        pickerFragment.setTargetFragment(this, 0)
        navigationDelegate.navigateTo(pickerFragment, null)
    }

    /**
     * The picker was opened with PickerType.POINT, so the GeoJson is handed on unchecked to
     * createDraftZone.
     */
    override fun onGeoJsonPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // This is a point!
        viewModel.createDraftZone(geoJson)
    }
}
