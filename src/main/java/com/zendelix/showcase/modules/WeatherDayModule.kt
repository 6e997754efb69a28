/*
 * Shows a swipeable day-by-day weather forecast for one object. Its arguments carry the object id,
 * type and start day index: newInstance writes them and onCreate reads them back before the view
 * is built. onCreateView then sets up a pager of WeatherDayFragment pages, one per day index, with
 * a tab strip as page indicator.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.R

class WeatherDayModule : ModuleFragment() {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var ooiId: String? = null
    /**
     * These defaults hold until onCreate reads the arguments; -1 is also what dayIndex keeps when
     * the key is absent.
     */
    private var ooiType = OoiType.OTHER
    private var dayIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiId = arguments?.getString("ooi_id")
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        dayIndex = arguments?.getInt(STATE_WEATHER_DAY_INDEX, -1) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = ViewBinder.inflate(R.layout.fragment_weather_day_view_pager_module, inflater, container).root
        val toolbar = v?.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        viewPager = v.findViewById(R.id.weather_day_view_pager)
        // The adapter is set only when an object id was passed; otherwise the pager has no pages.
        ooiId?.let {
            viewPager?.adapter = WeatherDayPagerAdapter(childFragmentManager, it, ooiType)
        }
        // The start page is set after the adapter is in place, so a dayIndex of 3 opens the fourth
        // page.
        viewPager?.currentItem = dayIndex

        tabLayout = v.findViewById(R.id.weather_day_view_pager_dots)
        // Passing true makes the tab strip rebuild its tabs when the pager's adapter content
        // changes.
        tabLayout?.setupWithViewPager(viewPager, true)

        onViewAttached(v)
        return v
    }

    @Suppress("DEPRECATION")
    private inner class WeatherDayPagerAdapter(
        fragmentManager: FragmentManager,
        private val ooiId: String,
        private val ooiType: OoiType
    ) : FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            // The page position is used as the day index. A null title makes
            // WeatherDayFragment use its default title.
            return WeatherDayFragment.newInstance(ooiId, null, ooiType, position)
        }

        override fun getCount(): Int {
            // The page count is fixed at ten, so getItem receives positions 0 to 9.
            return 10
        }
    }

    companion object {
        private const val STATE_WEATHER_DAY_INDEX = "weather_day"

        fun newInstance(ooiId: String, title: String?, ooiType: OoiType, dayIndex: Int): WeatherDayModule {
            val fragment = WeatherDayModule()
            val args = Bundle()
            // An explicit title is stored as text; without one, the weather_forecast string
            // resource id is stored under a separate key instead.
            if (title != null) {
                args.putString("module_title", title)
            } else {
                args.putInt("module_title_id", com.zendelix.showcase.R.string.weather_forecast)
            }
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            args.putInt(STATE_WEATHER_DAY_INDEX, dayIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
