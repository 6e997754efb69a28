package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.ModuleFragment

/**
 * The 3D flight along a tour. Stand-in: the 3D renderer cannot run here, so the screen names the
 * tour and says that the flight is not available.
 */
class Flight3dFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plain_list, container, false)
        setupToolbar(root.findViewById<Toolbar>(R.id.toolbar))
        root.findViewById<TextView>(R.id.plain_list_message).apply {
            text = getString(R.string.flight_3d_unavailable)
            // The layout must hold plain_list_message; on a null view setting the text throws.
            visibility = View.VISIBLE
        }
        onViewAttached(root)
        return root
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?, title: String?): Flight3dFragment = Flight3dFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putString("ooi_id", ooiId)
            }
        }
    }
}
