/*
 * Shows a progress dialog while CopyFileViewModel copies a set of source uris to target uris, then
 * reports the resulting uris to an injected OnFileCopiedListener and dismisses itself. newInstance
 * stores the map's keys and values as two parallel parcelable lists in the arguments.
 * onActivityCreated rebuilds the pairs by index and observes the view model's result for as long
 * as the dialog's view lives.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.data.viewmodel.CopyFileViewModel
import com.zendelix.showcase.R

class CopyFileDialogFragment : BaseDialogFragment() {

    /**
     * Called once for each new uri, or once with null when the copy yields no uris.
     */
    interface OnFileCopiedListener {
        fun onFileCopied(fragment: CopyFileDialogFragment, newUri: Uri?)
    }

    @BaseFragment.Inject
    private var listener: OnFileCopiedListener? = null

    private lateinit var viewModel: CopyFileViewModel
    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CopyFileViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val views = ViewBinder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = views.findView(R.id.message)
        return views.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragmentDialog = super.onCreateDialog(savedInstanceState)
        // Neither a back press nor an outside tap closes the dialog, so it only goes away through
        // dismiss in handleCopyResult.
        fragmentDialog.setCancelable(false)
        fragmentDialog.setCanceledOnTouchOutside(false)
        return fragmentDialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing list throws, which only happens if the fragment was built without newInstance.
        val fromUris = arguments?.getParcelableArrayList<Uri>(ARGUMENT_FROM_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing fromUri: CopyFileDialogFragment should be " +
                "created via one of the newInstance() methods")
        // toUris must be at least as long as fromUris because each index is looked up in it;
        // newInstance builds both lists from one map, so their lengths match. If a source uri
        // repeats, toMap keeps only its last pairing.
        val toUris = arguments?.getParcelableArrayList<Uri>(ARGUMENT_TO_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing toUri: CopyFileDialogFragment should be " +
                "created via one of the newInstance() methods")
        // Pair each source uri with the target uri at the same position
        val uriMap = fromUris.mapIndexed { index, uri -> Pair(uri, toUris[index]) }.toMap()
        viewModel.copyFiles(uriMap).observe(viewLifecycleOwner, Observer(this::handleCopyResult))
    }

    private fun handleCopyResult(newUris: List<Uri>?) {
        // A null or empty result gives one listener call with null. Otherwise there is one call
        // per uri, so three copied files give three calls, all made before the dialog is
        // dismissed.
        if (newUris.isNullOrEmpty()) {
            listener?.onFileCopied(this, null)
        } else {
            newUris.forEach { uri ->
                listener?.onFileCopied(this, uri)
            }
        }
        dismiss()
    }

    companion object {
        private const val ARGUMENT_FROM_MULTIPLE_URI = "argument_from_multiple_uri"
        private const val ARGUMENT_TO_MULTIPLE_URI = "argument_to_multiple_uri"

        @JvmStatic
        fun newInstance(fromUri: Uri, toUri: Uri) = newInstance(mapOf(fromUri to toUri))

        @JvmStatic
        fun newInstance(uris: Map<Uri, Uri>): CopyFileDialogFragment {
            val args = Bundle()
            // A Map's keys and values iterate in matching order, so index i in both lists forms
            // one pair again when onActivityCreated reads them back.
            val fromUris = ArrayList(uris.keys)
            val toUris = ArrayList(uris.values)
            args.putParcelableArrayList(ARGUMENT_FROM_MULTIPLE_URI, fromUris)
            args.putParcelableArrayList(ARGUMENT_TO_MULTIPLE_URI, toUris)
            return CopyFileDialogFragment().apply {
                arguments = args
            }
        }
    }
}
