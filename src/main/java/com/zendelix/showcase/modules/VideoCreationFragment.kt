/*
 * Shows a message that no video can be made, plus one tappable row naming the background music.
 * onCreateView fills the plain list layout's message. onViewCreated adds a padded TextView to the
 * child container and keeps its text in step with the view model's music title. A tap opens
 * MusicSelectionFragment with the current title.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.R
import com.zendelix.showcase.content.videocreation.MusicSelectionFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.viewmodel.VideoCreationViewModel

/**
 * The flight video of a tour or track. Stand-in: the video is rendered by the 3D renderer, which
 * cannot run here, so the screen names the object and says that no video can be made; its
 * background music can be picked ([MusicSelectionFragment]).
 */
class VideoCreationFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plain_list, container, false)
        setupToolbar(root.findViewById<Toolbar>(R.id.toolbar))
        root.findViewById<TextView>(R.id.plain_list_message).apply {
            text = getString(R.string.videocreation_unavailable)
            visibility = View.VISIBLE
        }
        onViewAttached(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is taken from the activity, so its music title outlives this fragment and
        // is shared with any screen of the same activity that asks for it.
        val viewModel = ViewModelProvider(requireActivity()).get(VideoCreationViewModel::class.java)
        val musicView = TextView(requireContext()).apply {
            // 16 dp on all four sides, converted to pixels for the device's density.
            setPadding(DisplayUtils.dpToPx(context, 16f), DisplayUtils.dpToPx(context, 16f), DisplayUtils.dpToPx(context, 16f), DisplayUtils.dpToPx(context, 16f))
            // Reads the title at tap time, so the music screen opens with whatever is current
            // then, possibly null.
            setOnClickListener { navigationDelegate.navigateTo(MusicSelectionFragment.newInstance(viewModel.musicTitle.value), null) }
        }
        view.findViewById<ViewGroup>(R.id.plain_list_child_container).addView(musicView)
        // Observing with viewLifecycleOwner ends the observer with the view rather than the
        // fragment; a null title shows as "None".
        viewModel.musicTitle.observe(viewLifecycleOwner) { title -> musicView.text = getString(R.string.videocreation_music, title ?: "None") }
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?, type: OoiType?, title: String?): VideoCreationFragment = VideoCreationFragment().apply {
            // The title is stored as text under "module_title", while other screens pass a
            // resource id under "module_title_id".
            arguments = Bundle().apply {
                putString("module_title", title)
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", type)
            }
        }
    }
}
