/*
 * Shows a progress dialog that cannot be dismissed by the user while a view model downloads the
 * images whose ids were passed in the arguments. onCreate starts the download. onActivityCreated
 * then observes the view model's state and closes the dialog once that state is no longer active.
 * If the id list is missing or empty, the dialog dismisses itself straight away and nothing is
 * downloaded.
 */
package com.zendelix.showcase.content.gallery

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.viewmodel.ImageDownloadViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.R

class ImageDownloadDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: ImageDownloadViewModel
    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider(this) scopes the view model to this fragment, so the state observed
        // later comes from the same instance that started the download.
        viewModel = ViewModelProvider(this).get(ImageDownloadViewModel::class.java)

        // Missing arguments and a missing key both end up as an empty list, which takes the
        // dismiss branch below.
        val imageIds = arguments?.getStringArray(ARGUMENT_IMAGE_IDS)?.toList().orEmpty()

        if (imageIds.isEmpty()) {
            // Not enough arguments, dismiss
            dismiss()
        } else {
            // The download starts before any view exists; its progress reaches the UI only through
            // the state observer registered in onActivityCreated.
            viewModel.download(imageIds)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_progress_dialog, inflater, container)

        messageView = binder.findView<TextView>(R.id.message)
        messageView?.let {
            it.text = getString(R.string.downloading_images)
        }

        return binder.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Back presses and outside touches are ignored, so the only way the dialog closes is
            // through onDownloadStateChanged.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Binding to viewLifecycleOwner removes the observer when the view is destroyed, so
        // dismiss is only called while a view exists.
        viewModel.state.observe(viewLifecycleOwner, Observer {
            onDownloadStateChanged(it)
        })
    }

    private fun onDownloadStateChanged(state: ImageDownloadViewModel.ImageDownloadState) {
        // Any state whose isActive is false closes the dialog; an active state leaves it open.
        if (!state.isActive) {
            dismiss()
        }
    }

    companion object {

        private const val ARGUMENT_IMAGE_IDS = "argument_image_ids"

        @JvmStatic
        fun newInstance(imageIds: List<String>): ImageDownloadDialogFragment {
            val bundle = Bundle().apply {
                // The ids are stored as a String array because onCreate reads them back with
                // getStringArray; an empty list produces a dialog that closes itself at once.
                putStringArray(ARGUMENT_IMAGE_IDS, imageIds.toTypedArray())
            }
            return ImageDownloadDialogFragment().apply {
                arguments = bundle
            }
        }
    }
}
