/*
 * Builds fragments that each show one ad view in a slot of a page. create stores the origin and
 * slot index as arguments, and the fragment reads them back when it makes its view, then hands
 * that view to AdManager.loadAd.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zendelix.showcase.framework.views.AdMobView

/**
 * Ad slots between the widgets of a page: a fragment that shows one ad view of the origin.
 */
object AdFragmentFactory {

    @JvmStatic
    fun create(origin: AdManager.AdOrigin, index: Int): Fragment {
        return AdFragment().apply {
            // The values sit in the arguments rather than in fields, so the framework still has
            // them when it recreates the fragment.
            arguments = Bundle().apply {
                putSerializable("ad_origin", origin)
                putInt("ad_index", index)
            }
        }
    }

    class AdFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val origin = requireArguments().getSerializable("ad_origin") as AdManager.AdOrigin
            return AdMobView(requireContext(), origin, false).also {
                it.setPosition(requireArguments().getInt("ad_index"))
                AdManager.loadAd(this, it)
            }
        }
    }
}
