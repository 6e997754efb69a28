package com.zendelix.showcase.map

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * The map's full screen as an entry of a module's back stack: while it is on the stack the
 * activity's map is full screen, and taking it off (back) ends the full screen.
 */
class MapContainerFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The state is checked first, so full screen is only asked for when the map is not already
        // in it; onDestroy checks the same way before leaving it.
        mapFragment()?.takeIf { !it.isFullscreen }?.toggleFullscreen()
    }

    override fun onDestroy() {
        mapFragment()?.takeIf { it.isFullscreen }?.toggleFullscreen()
        super.onDestroy()
    }

    private fun mapFragment(): MapFragment? {
        return activity?.supportFragmentManager?.fragments?.filterIsInstance<MapFragment>()?.firstOrNull()
    }
}
