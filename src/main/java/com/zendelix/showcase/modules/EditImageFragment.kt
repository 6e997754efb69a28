package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.ImageEditViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

/**
 * This fragment can be used to edit images.
 */
class EditImageFragment :
    BaseGastronomyFragment<Image, Image.Builder>(),
    GeometryPickerFragment.PickerListener,
    EditImageLicenseFragment.LicenseSelectionListener {

    // /// Properties /////////////////////////////////////////////////////////////////////////////

    private var imageView: OoiPrimaryImageView? = null
    /**
     * Hidden when the community feature is off, and enabled only with the PUBLISH permission.
     */
    private var publishSwitch: Switch? = null

    /**
     * Used only outside standalone mode. If nothing is injected, the module still closes but
     * nothing is handed over.
     */
    @BaseFragment.Inject
    private var presenter: ImageSaver? = null

    // /// Lifecycle //////////////////////////////////////////////////////////////////////////////

    override fun createViewModel(): OoiEditViewModel<Image, Image.Builder> {
        // Scoped to this fragment, so the view model lives as long as this fragment does.
        return ViewModelProvider(this)[ImageEditViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Wraps the base view so the ids of this module's layout can be looked up.
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))

        // Add the image view on top of the content container
        val context = requireContext()
        // Index 0 puts the image above the rest of the content. Without the container, the image
        // view is created but never shown.
        imageView = OoiPrimaryImageView(context).also {
            binder.findView<ViewGroup>(R.id.content_container)?.addView(it, 0)
        }

        // Bind the menu buttons
        val editButton: SelectionButton = binder.findView(R.id.edit_button)!!
        // Both buttons must exist in the layout, or the non-null assertion throws here.
        val tipsButton: SelectionButton = binder.findView(R.id.tips_button)!!
        editButton.setOnClickListener { onEditClick(it) }
        // The tips button opens the image rights help page.
        tipsButton.setOnClickListener { onRightsClick(it) }

        // We don't want the right button in this module
        rightButton?.visibility = View.GONE

        // Bind the publish switch
        publishSwitch =
            binder.findView<Switch>(R.id.switch_publish).also {
                registerCheckedListener(
                    it,
                    createPublishSwitchListener()
                )
            }

        // With the community feature off, publishing is not offered at all.
        if (!resources.getBoolean(com.zendelix.showcase.R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
        }

        return binder.root
    }

    // /// Class methods  /////////////////////////////////////////////////////////////////////////

    override fun isDeleteAllowed(): Boolean {
        // Deleting is not allowed when the creation args ask to hide the delete button
        return super.isDeleteAllowed() && arguments?.getBoolean("hide_delete_button") != true
    }

    /**
     * No arguments or a missing key both count as standalone.
     */
    private fun isStandalone(): Boolean {
        // Standalone unless the creation args say otherwise
        return arguments?.getBoolean("standalone_mode", true) ?: true
    }

    // /// Helper and utility methods //////////////////////////////////////////////////////////////

    companion object Factory {

        /**
         * Java overload with the same defaults as below: standalone true, delete button shown.
         */
        @JvmStatic
        fun newInstance(image: Image) = newInstance(image, true, false)

        @JvmStatic
        fun newInstance(
            image: Image,
            standalone: Boolean = true,  // Default values here are not visible in Java
            hideDeleteButton: Boolean = false
        ): EditImageFragment {
            // These keys are read back in isStandalone, isDeleteAllowed and the save hand-over, so
            // renaming one here breaks those reads.
            val args = Bundle().apply {
                putInt("module_title_id", com.zendelix.showcase.R.string.edit_image)
                putString("ooi_id", image.id)
                putBoolean("standalone_mode", standalone)
                BundleUtils.put(this, "image", image)
                putBoolean("hide_delete_button", hideDeleteButton)
            }
            return EditImageFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Called when the user clicks the 'Edit' button. Opens a submodule with
     * all image license details.
     * [EditImageLicenseFragment]
     */
    private fun onEditClick(view: View) {
        // Clicks before the image has loaded are ignored.
        val ooi = viewModel.detailed.value ?: return
        openSubmodule(EditImageLicenseFragment.newInstance(ooi))
    }

    /**
     * Called when the user clicks the 'Tips' button. Opens a help page
     * with advice on how to deal with image rights.
     */
    private fun onRightsClick(view: View) {
        val config = KnowledgePageFragment.Config(NavigationActions.HelpPage.CONTENT_IMAGE_RIGHTS)
        NavigationActions.showKnowledgePage(this, config)
    }

    // /// Base Fragment //////////////////////////////////////////////////////////////////////////

    override fun getLayoutResId(): Int = R.layout.layout_edit_image

    override fun getResetMessageRes(): Int = com.zendelix.showcase.R.string.alert_reset_generic

    override fun getDeleteMessageRes(): Int = com.zendelix.showcase.R.string.alert_delete_text

    // /// Base Edit OOI Fragment /////////////////////////////////////////////////////////////////

    override fun onAddClicked(): Boolean {
        return false
    }

    override fun openGeometryEditor() {
        // No picker opens until the image has loaded. The current point, possibly null, is passed
        // in.
        val ooi = viewModel.detailed.value ?: return
        val geometryFragment =
            GeometryPickerFragment.newInstance(
                GeometryPickerFragment.PickerType.POINT,
                ooi.point
            )
        // Registers this fragment as the picker's target, with request code 0.
        geometryFragment.setTargetFragment(this, 0)
        navigationHost.openModule(geometryFragment, null)
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        // The base handling runs first, then the switch state is set from the same permissions.
        super.updatePermissions(permissions)

        // Only enable the switch if the user has publish permissions
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    /**
     * A null image leaves the current views untouched.
     */
    override fun bindOoi(image: Image?) {
        if (image != null) {
            imageView?.bind(OAX(requireContext()), OAGlide.with(this), OoiFormatter.create(requireContext()), image)
            // Checked only for PUBLISHED. A missing meta or workflow leaves it unchecked.
            publishSwitch?.isChecked = image.meta?.workflow == Meta.WorkflowState.PUBLISHED
        }
    }

    // /// Event handlers /////////////////////////////////////////////////////////////////////////

    override fun onImageLicenseChanged(imageId: String, license: License?) {
        // A null license clears the license on the builder.
        viewModel.updateOoi { builder, _ -> builder.license(license) }
    }

    override fun onAuthorTextChanged(imageId: String, text: String?) {
        // Null or blank text, such as "  ", clears the author instead of storing an empty name.
        val author = if (text.isNullOrBlank()) null else Author.builder().name(text).build()
        viewModel.updateOoi { builder, _ -> builder.author(author) }
    }

    override fun onSourceTextChanged(imageId: String, text: String?) {
        val source = if (text.isNullOrBlank()) null else Source.builder().name(text).build()
        viewModel.updateOoi { builder, _ -> builder.source(source) }
    }

    override fun onGeoJsonPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Anything other than a Point clears the point.
        viewModel.updateOoi { builder, _ -> builder.point((geoJson as? Point)?.coordinates) }
    }

    /**
     * When this module is not in standalone mode, these two methods hand the
     * image to the injected saver and close the module instead of running
     * the default flow.
     */
    override fun onSaveClosed() {
        if (isStandalone()) {
            super.onSaveClosed()
        } else {
            // Hand over the image and close this module
            val image = viewModel.detailed.value
            // The id from the creation args wins over the image's own id. The image may be null if
            // it has not loaded.
            presenter?.onImageSelectionChanged(arguments?.getString("ooi_id") ?: image?.id, image)
            // The module closes even when no saver is injected.
            navigateBack()
        }
    }

    override fun closeAfterDelete() {
        if (isStandalone()) {
            super.closeAfterDelete()
        } else {
            // Hand over the image and close this module
            val image = viewModel.detailed.value
            // Outside standalone mode this hands over no image, so the selection is cleared.
            presenter?.onImageSelectionChanged(arguments?.getString("ooi_id") ?: image?.id, null)
            navigateBack()
        }
    }
}
