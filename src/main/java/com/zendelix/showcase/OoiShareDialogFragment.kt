/*
 * A cancellable progress dialog that loads a shareable object by id and then opens a share intent
 * carrying its URL and a caller-supplied title. create() puts the id and title into the arguments.
 * onActivityCreated requires both and observes the LiveData returned by viewModel.loadOoi. Each
 * result goes to shareObject, which either shows a connection toast or starts the share intent,
 * then dismisses the dialog.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.viewmodel.OoiViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.R

class OoiShareDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: OoiViewModel
    private lateinit var messageView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(OoiViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binder = ViewBinder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = binder.findView(R.id.message)
        return binder.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setCancelable(true)
        // A tap outside the dialog also cancels it.
        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // requireNotNull throws IllegalArgumentException with this message when the argument is
        // missing.
        val id = requireNotNull(arguments?.getString(ARG_OBJECT_ID)) {
            "Must not be started without id argument"
        }

        val title = requireNotNull(arguments?.getString(ARG_OBJECT_TITLE)) {
            "Must not be started without title argument"
        }

        // The observer follows the view lifecycle, so results arriving after the view is gone are
        // dropped.
        viewModel.loadOoi(id).observe(viewLifecycleOwner) { shareable ->
            shareObject(title, shareable)
        }
    }

    private fun shareObject(title: String, shareable: ShareableObject?) {
        // After state is saved, dismiss() would throw IllegalStateException, so the result is
        // dropped and the dialog stays as it is.
        if (isStateSaved || isDetached) {
            return
        }

        // A null shareable means the load failed.
        if (shareable == null) {
            Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
        } else {
            // The object's URL and the title from the arguments are passed to IntentFactory, which
            // builds the share intent.
            val intent = IntentFactory.createShareTextIntent(requireContext(), shareable.url, title)
            startActivity(intent)
        }

        // The dialog closes whether sharing started or failed.
        dismiss()
    }

    companion object {

        private const val ARG_OBJECT_ID = "ooi_id"
        private const val ARG_OBJECT_TITLE = "ooi_title"

        @JvmStatic
        fun create(id: String, title: String): OoiShareDialogFragment {
            val args = Bundle().apply {
                putString(ARG_OBJECT_ID, id)
                putString(ARG_OBJECT_TITLE, title)
            }
            return OoiShareDialogFragment().apply { arguments = args }
        }

    }

}
