/*
 * Runs either a GPX export of an item or a GPX import from a uri behind a progress dialog, and
 * picks the job from the GpxDialogType stored in its arguments. The companion factories write that
 * type plus the inputs the job needs. onActivityCreated reads the type and calls startExport or
 * startImport, and each of these reads its own arguments and observes a GPXViewModel LiveData tied
 * to the view lifecycle. The result handlers pass an exported file to the injected
 * OnGpxFileListener, open the edit-tour module for an imported tour, or turn each error into
 * navigation or a Toast, and then dismiss the dialog.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.modules.EditTourFragment as EditTourModule
import com.zendelix.showcase.data.viewmodel.GPXViewModel
import com.zendelix.showcase.R
import java.io.File

class GpxDialogFragment : BaseDialogFragment() {

    /**
     * Receives the exported file only; it is not called for imports or for failed exports.
     */
    interface OnGpxFileListener {
        fun onGpxExported(fragment: GpxDialogFragment, file: File)
    }

    @BaseFragment.Inject
    private var listener: OnGpxFileListener? = null

    private lateinit var viewModel: GPXViewModel
    private var messageView: TextView? = null

    /**
     * Stored as a Serializable under ARGUMENT_TYPE and read back in onActivityCreated to choose
     * the job.
     */
    enum class GpxDialogType {
        EXPORT,
        IMPORT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(GPXViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val views = ViewBinder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = views.findView(R.id.message)
        return views.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragmentDialog = super.onCreateDialog(savedInstanceState)
        // A back press can cancel the dialog while a job runs, but a touch outside it cannot.
        fragmentDialog.setCancelable(true)
        fragmentDialog.setCanceledOnTouchOutside(false)
        return fragmentDialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // as? yields null for a value of another type, so both a missing and a mismatched type end
        // in the exception.
        val type: GpxDialogType = arguments?.getSerializable(ARGUMENT_TYPE) as? GpxDialogType
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be " +
                "created via one of the newInstance() methods")
        when (type) {
            GpxDialogType.EXPORT -> startExport()
            GpxDialogType.IMPORT -> startImport()
        }
    }

    private fun startExport() {
        val id = arguments?.getString(ARGUMENT_OOI_ID)
            ?: throw IllegalArgumentException("missing id: GPXDialogFragment should be " +
                "created via one of the newInstance() methods")
        messageView?.setText(R.string.alert_gpx_is_being_exported)
        val type = arguments?.getSerializable(ARGUMENT_OOI_TYPE) as? OoiType
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be " +
                "created via one of the newInstance() methods")
        val title = arguments?.getString(ARGUMENT_OOI_TITLE)
        viewModel.exportGpx(id, type, title).observe(viewLifecycleOwner, Observer(this::handleExportResult))
    }

    private fun handleExportResult(export: ToursRepository.GPXExport?) {
        // A present file takes precedence over any error. Only when the file is null does the
        // error value decide the reaction.
        val exportFile = export?.file
        if (exportFile != null) {
            listener?.onGpxExported(this, exportFile)
        } else when (export?.error) {
            // A null export and an export with a null error both end here and show the generic
            // failure message.
            null -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
            ToursRepository.GPXExport.Error.NOT_LOGGED_IN -> {
                // A missing login sends the user to the community screen instead of showing a
                // Toast.
                NavigationActions.showCommunity(this)
            }
            ToursRepository.GPXExport.Error.INVALID_FILE -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
            ToursRepository.GPXExport.Error.UNSYNCED_CONTENT -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
            // Network failures get their own message; every other error shares the generic export
            // failure text.
            ToursRepository.GPXExport.Error.NETWORK_ERROR -> Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_LONG).show()
            ToursRepository.GPXExport.Error.UNKNOWN -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
        }
        dismiss()
    }

    private fun startImport() {
        val uri = arguments?.getParcelable<Uri>(ARGUMENT_URI)
            ?: throw IllegalArgumentException("missing uri: GPXDialogFragment should " +
                "be created via one of the newInstance() methods")
        messageView?.setText(R.string.alert_gpx_is_being_imported)
        viewModel.importGpx(uri).observe(viewLifecycleOwner, Observer(this::handleImportResult))
    }

    private fun handleImportResult(import: ToursRepository.GPXImport?) {
        // As with export, a present tour takes precedence, and the error is only examined when
        // there is no tour.
        val tour = import?.data
        if (tour != null) {
            // The import is tracked only on success, before navigating to the editor for the new
            // tour's id.
            AnalyticsTracker.trackGpxImport()
            val editTourModule = EditTourModule.newInstance(tour.id, EditTourModule.Origin.IMPORT)
            navigationDelegate.navigateTo(editTourModule, null)
        } else when (import?.error) {
            null -> Toast.makeText(requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
            ToursRepository.GPXImport.Error.NOT_LOGGED_IN -> {
                // Unlike export, this branch navigates by tag and also explains the reason with a
                // Toast.
                navigationDelegate.navigateToTag("community")
                Toast.makeText(requireContext(), R.string.community_not_logged_in, Toast.LENGTH_LONG).show()
            }
            // An unreadable file, a network failure and an unknown error each show a different
            // message.
            ToursRepository.GPXImport.Error.INVALID_FILE -> Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
            ToursRepository.GPXImport.Error.NETWORK_ERROR -> Toast.makeText(requireContext(), R.string.no_internet_connect, Toast.LENGTH_LONG).show()
            ToursRepository.GPXImport.Error.UNKNOWN -> Toast.makeText(requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
        }
        // Runs after every branch, including the navigation to the editor above.
        dismiss()
    }

    companion object {
        private const val ARGUMENT_TYPE = "argument_type"
        private const val ARGUMENT_URI = "argument_uri"
        private const val ARGUMENT_OOI_ID = "ooi_id"
        private const val ARGUMENT_OOI_TYPE = "ooi_type"
        private const val ARGUMENT_OOI_TITLE = "ooi_title"

        @JvmStatic
        fun newImportInstance(uri: Uri): GpxDialogFragment {
            val args = Bundle()
            args.putParcelable(ARGUMENT_URI, uri)
            args.putSerializable(ARGUMENT_TYPE, GpxDialogType.IMPORT)
            return GpxDialogFragment().apply {
                arguments = args
            }
        }

        @JvmStatic
        fun newExportInstance(ooiDetailed: OoiDetailed): GpxDialogFragment {
            // Takes id, type and title from the detailed item and delegates to the overload below.
            return newExportInstance(ooiDetailed.id, ooiDetailed.type, ooiDetailed.title)
        }

        @JvmStatic
        fun newExportInstance(id: String, type: OoiType, title: String?): GpxDialogFragment {
            val args = Bundle()
            args.putString(ARGUMENT_OOI_ID, id)
            args.putSerializable(ARGUMENT_OOI_TYPE, type)
            // The title is stored only when present, so startExport reads null for an item without
            // one and passes that on to exportGpx.
            title?.let { args.putString(ARGUMENT_OOI_TITLE, it) }
            args.putSerializable(ARGUMENT_TYPE, GpxDialogType.EXPORT)
            return GpxDialogFragment().apply {
                arguments = args
            }
        }
    }
}
