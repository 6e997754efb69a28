/*
 * A progress dialog that loads a document through PDFViewModel and then hands the resulting file
 * to an external viewer app. onCreate gets the view model, and onActivityCreated reads the
 * fragment arguments and starts the load. It then observes the returned LiveData, and each emitted
 * file goes to openDocument, which launches a viewer or shows a toast and then closes the dialog.
 * Callers build the fragment with create(), which stores the document in the arguments.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.architecture.viewmodel.PDFViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.R
import java.io.File

/**
 * Displays a simple progress dialog while the document, which might already be
 * on the disk or still needs to be downloaded, is loaded.
 */
class DocumentDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: PDFViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(PDFViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ViewBinder.inflate(R.layout.fragment_progress_dialog, inflater, container).root

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setCancelable(true)
        // The back button cancels the load, but a stray tap outside the dialog does not.
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If both a document and a URI are present, the document wins and the URI is ignored.
        val document = arguments?.let { BundleUtils.getDocument(it, ARG_DOCUMENT) }
        val contentUri = arguments?.getParcelable<Uri>(ARG_URI)

        val liveData = if (document != null) {
            viewModel.loadDocument(document)
        } else if (contentUri != null) {
            viewModel.loadDocument(contentUri)
        } else {
            // Neither argument is present, so there is nothing to load and the fragment fails
            // immediately.
            throw IllegalArgumentException("Fragment must not be started without arguments")
        }

        // The observer is tied to the view lifecycle, so it stops when the dialog's view is
        // destroyed. A null file means the load failed.
        liveData.observe(viewLifecycleOwner) { file ->
            openDocument(file)
        }
    }

    private fun openDocument(file: File?) {
        if (file == null) {
            Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
        } else {
            // The authority is the package name plus ".files", which must match a FileProvider
            // declared by the app. FileProvider throws if the file lies outside the paths that
            // provider exposes.
            val uri = FileProvider.getUriForFile(
                requireContext(), requireContext().packageName + ".files", file
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .apply { addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }

            // If no installed app handles the file type, startActivity would throw
            // ActivityNotFoundException, so a toast is shown instead.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(context, R.string.document_no_app, Toast.LENGTH_LONG).show()
            }
        }

        // Every outcome closes the dialog, whether the viewer started, no viewer was found or the
        // load failed.
        dismiss()
    }

    companion object {

        private const val ARG_DOCUMENT = "argument_document"
        private const val ARG_URI = "argument_uri"

        @JvmStatic
        fun create(document: Document): DocumentDialogFragment {
            val args = Bundle().apply {
                BundleUtils.put(this, ARG_DOCUMENT, document)
            }

            return DocumentDialogFragment().apply { arguments = args }
        }

    }

}
