/*
 * Shows the avalanche legend as a sheet dialog. The inflated layout supplies two containers: one
 * is filled with six level views and the other with seven text rows. An exposition view in the
 * same layout gets a fixed set of directions. onCreateView must run before onViewCreated and
 * addTextRow, because they reach the layout only through the fields it sets. newInstance builds
 * the fragment with its title argument.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.content.verbose.views.AvalancheLevelLegendView
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.R

class AvalancheLegendFragment : SheetDialogFragment() {

    /**
     * Root of the inflated layout, kept so onViewCreated can look up the exposition view; null
     * until onCreateView runs.
     */
    private var rootView: View? = null
    /**
     * Receives the rows appended by addTextRow, in the order of the calls.
     */
    private var contentContainer: LinearLayout? = null
    /**
     * Receives the six level views; if the id is not found this stays null and the views are never
     * added.
     */
    private var levelsContainer: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inside apply, root is the binder's root; the containers are looked up only when it is
        // non-null, otherwise both stay null and every later addView is skipped by the safe calls.
        val binder = ViewBinder.inflate(R.layout.fragment_avalanche_legend_module, inflater, container).apply {
            rootView = root
            if (rootView != null) {
                contentContainer = rootView?.findViewById(R.id.avalanche_legend_content_container)
                levelsContainer = rootView?.findViewById(R.id.avalanche_legend_levels_container)
            }
        }

        return binder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 1 to 5 plus one for "Unknown"
        for (level in 1..6) {
            // Each pass builds a new view and passes the loop value to setHeaderIcon, so a level's
            // icon and its texts always come from the same number.
            val legendView = AvalancheLevelLegendView(requireContext())
            legendView.setHeaderIcon(level)
            // Levels 1 to 5 each get five string resources in the same order (danger level,
            // snowpack stability, triggering probability, consequences for persons, frequency and
            // fatalities) and are set collapsed; level 6 gets only a header text, passed with
            // true, and neither legend texts nor a setExpanded call.
            when (level) {
                1 -> {
                    legendView.setLegendTexts(
                        com.zendelix.showcase.R.string.avalanche_dangerLevel_1,
                        com.zendelix.showcase.R.string.avalanche_snowpackStability_1,
                        com.zendelix.showcase.R.string.avalanche_triggeringProbability_1,
                        com.zendelix.showcase.R.string.avalanche_consequencesForPersons_1,
                        com.zendelix.showcase.R.string.avalanche_frequencyAndFatalities_1,
                    )
                    legendView.setExpanded(false)
                }
                2 -> {
                    legendView.setLegendTexts(
                        com.zendelix.showcase.R.string.avalanche_dangerLevel_2,
                        com.zendelix.showcase.R.string.avalanche_snowpackStability_2,
                        com.zendelix.showcase.R.string.avalanche_triggeringProbability_2,
                        com.zendelix.showcase.R.string.avalanche_consequencesForPersons_2,
                        com.zendelix.showcase.R.string.avalanche_frequencyAndFatalities_2,
                    )
                    legendView.setExpanded(false)
                }
                3 -> {
                    legendView.setLegendTexts(
                        com.zendelix.showcase.R.string.avalanche_dangerLevel_3,
                        com.zendelix.showcase.R.string.avalanche_snowpackStability_3,
                        com.zendelix.showcase.R.string.avalanche_triggeringProbability_3,
                        com.zendelix.showcase.R.string.avalanche_consequencesForPersons_3,
                        com.zendelix.showcase.R.string.avalanche_frequencyAndFatalities_3,
                    )
                    legendView.setExpanded(false)
                }
                4 -> {
                    legendView.setLegendTexts(
                        com.zendelix.showcase.R.string.avalanche_dangerLevel_4,
                        com.zendelix.showcase.R.string.avalanche_snowpackStability_4,
                        com.zendelix.showcase.R.string.avalanche_triggeringProbability_4,
                        com.zendelix.showcase.R.string.avalanche_consequencesForPersons_4,
                        com.zendelix.showcase.R.string.avalanche_frequencyAndFatalities_4,
                    )
                    legendView.setExpanded(false)
                }
                5 -> {
                    legendView.setLegendTexts(
                        com.zendelix.showcase.R.string.avalanche_dangerLevel_5,
                        com.zendelix.showcase.R.string.avalanche_snowpackStability_5,
                        com.zendelix.showcase.R.string.avalanche_triggeringProbability_5,
                        com.zendelix.showcase.R.string.avalanche_consequencesForPersons_5,
                        com.zendelix.showcase.R.string.avalanche_frequencyAndFatalities_5,
                    )
                    legendView.setExpanded(false)
                }
                6 -> {
                    legendView.setHeaderText(com.zendelix.showcase.R.string.unknown, true)
                }
            }
            // Appended in loop order, so level 1 comes first and the unknown entry last.
            levelsContainer?.addView(legendView)
        }

        // Looked up on rootView rather than on the view argument; both are the layout that
        // onCreateView returned.
        val expositionView = rootView?.findViewById<ExpositionView>(R.id.avalanche_legend_exposition)
        // The five directions are a fixed set written here, not taken from any report, and are
        // passed with true.
        expositionView?.setExpositions(
            setOf(
                Exposition.NORTH,
                Exposition.NORTH_WEST,
                Exposition.NORTH_EAST,
                Exposition.EAST,
                Exposition.SOUTH_EAST,
            ), true)

        // Rows appear in the order of these calls: two annotations, then five info texts.
        addTextRow(com.zendelix.showcase.R.string.avalanche_legend_table_annotation_1)
        addTextRow(com.zendelix.showcase.R.string.avalanche_legend_table_annotation_2)

        addTextRow(com.zendelix.showcase.R.string.avalanche_legend_table_info_1)
        addTextRow(com.zendelix.showcase.R.string.avalanche_legend_table_info_2)
        addTextRow(com.zendelix.showcase.R.string.avalanche_legend_table_info_3)
        addTextRow(com.zendelix.showcase.R.string.avalanche_legend_table_info_4)
        addTextRow(com.zendelix.showcase.R.string.avalanche_legend_table_info_5)

    }

    /**
     * Builds one padded TextView per string and appends it to contentContainer. It is called only
     * from onViewCreated, while the fragment is attached, so requireContext does not throw there.
     * If context were null, the null text would be passed on to setTextOrHide.
     */
    private fun addTextRow(@StringRes textRes: Int) {
        val textView = TextView(context)
        val text = context?.resources?.getString(textRes)
        TextViewUtils.setTextOrHide(textView, text)
        // Padding is 16 dp left and right, 0 top and 22 dp bottom, converted to pixels for the
        // current display; the bottom padding spaces successive rows apart.
        textView.setPadding(DisplayUtils.dpToPx(requireContext(), 16f),
            0,
            DisplayUtils.dpToPx(requireContext(), 16f),
            DisplayUtils.dpToPx(requireContext(), 22f))
        contentContainer?.addView(textView)
    }

    companion object {
        @JvmStatic
        fun newInstance(): AvalancheLegendFragment {
            // The only argument is the title string resource id, stored under the key
            // module_title_id.
            val args = Bundle()
            args.putInt("module_title_id", com.zendelix.showcase.R.string.legend)

            val f = AvalancheLegendFragment()
            f.arguments = args
            return f
        }
    }

}
