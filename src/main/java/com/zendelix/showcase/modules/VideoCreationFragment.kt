package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.ModuleFragment

/**
 * The flight video of a tour or track. Stand-in: the video is rendered by the 3D renderer, which
 * cannot run here, so the screen names the object and says that no video can be made.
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

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?, type: OoiType?, title: String?): VideoCreationFragment = VideoCreationFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", type)
            }
        }
    }
}
