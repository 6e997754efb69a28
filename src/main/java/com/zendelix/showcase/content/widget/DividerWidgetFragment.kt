/*
 * Shows a divider widget with an optional uppercased title and an optional icon named by the item.
 * newInstance stores only the title and icon name as arguments; onCreateView asks the platform
 * data for an icon font URL built from that name, the link color and a density suffix taken from
 * the resources, then loads the image with OAGlide.
 */
package com.zendelix.showcase.content.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zendelix.framework.util.IconStyle
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.framework.BaseFragment

import com.zendelix.showcase.R

import java.util.Locale

class DividerWidgetFragment : BaseFragment() {

    companion object Factory {
        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetDividerItem): DividerWidgetFragment {

            val args = Bundle()
            args.putString("header_title", pageWidgetButtonItem.title)
            // Only the icon's name is stored; color and density are resolved when the view is
            // created.
            args.putString("icon_font_icon", pageWidgetButtonItem.icon.name)

            return DividerWidgetFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val layout =
                ViewBinder.inflate(R.layout.fragment_divider_widget, inflater, container)

        // Without arguments neither icon nor title is set, leaving the bare layout.
        arguments?.let {
            it.getString("icon_font_icon")?.let { iconFontIconName ->

                val densityString = IconStyle.fromResources(resources).suffix()

                // Color and density come from the current context at view creation, so the
                // requested icon matches the resources in use at that moment.
                val color = ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.customer_colors__link)

                val iconUrl =
                        OAX(requireContext()).platformData()
                                .iconFontIconUrl(IconFontIconQuery.builder()
                                        .name(iconFontIconName)
                                        .color(color)
                                        .densityString(densityString)
                                        .build())

                val iconView = layout.findView<ImageView>(R.id.divider_widget_icon)

                OAGlide.with(this)
                        .load(iconUrl)
                        .into(iconView)
            }

            val title = layout.findView<TextView>(R.id.divider_widget_title)
            // The title is uppercased with the default locale, so "Tips" shows as "TIPS"; without
            // a title the view keeps its layout visibility.
            it.getString("header_title")?.let { strTitle ->
                title.text = strTitle.uppercase(Locale.getDefault())
                title.visibility = View.VISIBLE
            }
        }

        return layout.root
    }
}
