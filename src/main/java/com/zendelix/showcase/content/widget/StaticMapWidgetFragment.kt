/*
 * newInstance copies a PageWidgetMapItem's title, text and own id into the arguments, plus its
 * data ids flattened to a string array. onCreateView loads the static map image for the item id,
 * shows the title when present and sets the text. When an id list exists, tapping the image opens
 * a ListMapModuleFragment in map and list modes over a snippet list of those ids, titled with the
 * header title.
 */
package com.zendelix.showcase.content.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.modules.ListMapModuleFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment

import com.zendelix.showcase.R

/** Widget showing a static map image; a tap opens the widget's items on a map and in a list. */
class StaticMapWidgetFragment : BaseFragment() {

    companion object Factory {
        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetMapItem): StaticMapWidgetFragment {

            val args = Bundle()
            args.putString("header_title", pageWidgetButtonItem.title)
            args.putString("text", pageWidgetButtonItem.htmlText)
            args.putString("ooi_id", pageWidgetButtonItem.id)

            // CollectionUtils.asIdList turns dataIds into id strings to fit a string array; the
            // key is always written.
            val idList = CollectionUtils.asIdList(pageWidgetButtonItem.dataIds)
            args.putStringArray("ooi_id_list", idList.toTypedArray())

            return StaticMapWidgetFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(
                inflater: LayoutInflater,
                container: ViewGroup?,
                savedInstanceState: Bundle?
    ): View {

        val layout =
                ViewBinder.inflate(R.layout.fragment_static_map_widget, inflater, container)

        val image = layout.findView<ImageView>(R.id.static_map_fragment_image)

        arguments?.let {
            // The map image is keyed by the widget's own id, not by the data ids.
            it.getString("ooi_id")?.let { id ->
                OAGlide.with(this)
                        .load(StaticMapImage.builder(id).build())
                        .into(image)
            }

            // Captured by the click listener below, so the map screen gets the header title, or
            // null when none was given.
            var title: String? = null
            it.getString("header_title")?.let { headerTitle ->
                title = headerTitle

                val titleView = layout.findView<TextView>(R.id.static_map_fragment_title)
                titleView.visibility = View.VISIBLE
                TextViewUtils.setText(titleView, headerTitle)
            }

            // Without the id list the image gets no click listener; an empty list still navigates.
            it.getStringArray("ooi_id_list")?.let { idList ->
                image.setOnClickListener {
                    // The module offers map and list modes, and its snippet list uses the bookmark
                    // menu as action menu over exactly the stored ids.
                    navigationDelegate.navigateTo(
                            ListMapModuleFragment.newInstanceWithItems(
                                    title,
                                    false,
                                    arrayOf(
                                            ListMapModuleFragment.ViewMode.MAP,
                                            ListMapModuleFragment.ViewMode.LIST
                                    ),
                                    SnippetListFragment.builder()
                                            .setActionMenus(R.menu.bookmark_menu)
                                            .setSnippetIds(idList.toList())
                            ),
                            null
                    )
                }
            }
        }

        val text = layout.findView<TextView>(R.id.static_map_fragment_text)
        // The text is passed on even when the argument is null, leaving that case to
        // TextViewUtils.setText.
        TextViewUtils.setText(text, arguments?.getString("text"))

        return layout.root
    }
}
