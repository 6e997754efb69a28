/*
 * Shows search suggestions as rows in a RecyclerView with sticky section headers, and sends taps
 * to a listener according to the suggestion's kind. Callers replace the rows and the header map
 * together through setSuggestions, and the header decoration is built from that same map. Each row
 * is bound by passing the shared SuggestionBinder to item.apply, after the binder has been pointed
 * at the row's holder. Clicks pass item.apply an object that forwards each concrete suggestion
 * type to the matching listener method.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.text.TextBuilder
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.geo.LinkOpener
import com.zendelix.showcase.framework.header.PagingAdapter
import com.zendelix.showcase.framework.header.StickyHeaderDecoration
import com.zendelix.showcase.R

class SuggestionAdapter(fragment: BaseFragment) : PagingAdapter<Suggestion>(fragment) {

    private val binder = SuggestionBinder(fragment)
    /**
     * Only ever cleared and refilled, never reassigned, so the map given to createHeaderDecoration
     * stays the one this adapter edits.
     */
    private val headers = HashMap<Int, String>()
    private var listener: SuggestionListener? = null

    init {
        // Starts the adapter with no headers and no items.
        getLastIndex()
    }

    /**
     * Despite its name, this returns nothing; it empties both the header map and the paged items.
     */
    fun getLastIndex() {
        headers.clear()
        clearItems()
    }

    /**
     * Empty inputs leave the adapter with no rows and no headers. The old headers are dropped
     * rather than merged, so keys from an earlier call never linger.
     */
    fun setSuggestions(suggestions: List<Suggestion>, preparedHeaders: Map<Int, String>) {
        clearItems()
        this.headers.clear()
        this.headers.putAll(preparedHeaders)
        setItems(suggestions)
    }

    /**
     * The decoration receives this adapter's headers field, which setSuggestions later clears and
     * refills in place.
     */
    fun createHeaderDecoration(context: Context): StickyHeaderDecoration {
        return StickyHeaderDecoration(context, headers)
    }

    /**
     * Stores the click listener, replacing any earlier one. Until this is called, taps on rows do
     * nothing, because onItemClick checks for null.
     */
    fun setLoadingState(listener: SuggestionListener) {
        this.listener = listener
    }

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView: View = inflater.inflate(R.layout.list_item_suggest, parent, false)
        return SuggestionViewHolder(itemView)
    }

    override fun bindContentViewHolder(item: Suggestion, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is SuggestionViewHolder) {
            // The binder is a single shared instance, so it must be pointed at this holder before
            // apply. Otherwise the handle methods would write into whichever holder was bound
            // last.
            binder.setViewHolder(viewHolder)
            item.apply(binder)
            // Reset on every bind, so a recycled view reports its current item and not the one it
            // showed before.
            viewHolder.itemView.setOnClickListener { onItemClick(item, it) }
        }
    }

    override fun getContentViewType(item: Suggestion): Int {
        // Every suggestion uses the same view type, so all rows inflate list_item_suggest.
        return 0
    }

    private fun onItemClick(item: Suggestion, view: View) {
        // The listener is read at tap time, not at bind time, so a listener set after binding
        // still receives the tap.
        listener?.let {
            item.apply(object : ISuggestionAction {
                override fun handle(suggestion: SearchSuggestion) {
                    listener?.onSearchSelected(suggestion)
                }

                override fun handle(suggestion: CoordinateSuggestion) {
                    listener?.onCoordinateSelected(suggestion)
                }

                override fun handle(suggestion: LocationSuggestion) {
                    listener?.onLocationSelected(suggestion)
                }

                override fun handle(suggestion: OoiSuggestion) {
                    listener?.onOoiSelected(suggestion)
                }

                override fun handle(suggestion: EnterCoordinatesSuggestion) {
                    listener?.onEnterCoordinatesSelected(suggestion)
                }
            })
        }
    }

    /**
     * Looks up the row's four child views once, so binding does not search the view tree again.
     */
    private class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val proIcon: ImageView = itemView.findViewById(R.id.pro_icon_indicator)
    }

    private class SuggestionBinder(private val fragment: BaseFragment) : ISuggestionAction {
        /**
         * Stays null until the first setViewHolder call. Every handle method uses safe calls, so
         * it does nothing before then.
         */
        private var viewHolder: SuggestionViewHolder? = null

        fun setViewHolder(viewHolder: SuggestionViewHolder) {
            this.viewHolder = viewHolder
        }

        @DrawableRes
        private fun getIconResource(suggestion: Suggestion): Int {
            // COORDINATE shares the location icon. Any type not listed here, for example the
            // enter-coordinates kind, falls back to ic_coordinates.
            return when (suggestion.type) {
                Suggestion.Type.SEARCH -> R.drawable.ic_menu_search_32dp
                Suggestion.Type.LOCATION, Suggestion.Type.COORDINATE -> R.drawable.ic_suggest_location
                Suggestion.Type.SKIRESORT -> R.drawable.ic_suggest_skiresort
                Suggestion.Type.LODGING -> R.drawable.ic_suggest_lodging
                Suggestion.Type.REGION -> R.drawable.ic_suggest_region
                Suggestion.Type.HUT -> R.drawable.ic_suggest_hut
                Suggestion.Type.POI -> R.drawable.ic_suggest_poi
                else -> R.drawable.ic_coordinates
            }
        }

        override fun handle(suggestion: SearchSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))

            // The suggestion's title goes through LinkOpener.escape and is appended after the text
            // of full_text_search_with_value.
            TextViewUtils.setTextOrHide(viewHolder?.title,
                TextBuilder.from(fragment.requireContext(), R.string.full_text_search_with_value)
                    .append(LinkOpener.escape(suggestion.title))
                    .build(), false)

            // Each handler sets the subtitle, the pro icon and the icon tint, because holders are
            // recycled. A row last used for enter-coordinates would otherwise keep its pro badge
            // or gray tint.
            viewHolder?.subtitle?.visibility = View.GONE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: CoordinateSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            // Made visible again in case a search or enter-coordinates row had hidden it on this
            // recycled holder.
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: LocationSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: OoiSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: EnterCoordinatesSuggestion) {

            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title

            viewHolder?.subtitle?.visibility = View.GONE
            // Shown before the pro state is known. The callback below then chooses a checked or
            // gray badge.
            viewHolder?.proIcon?.visibility = View.VISIBLE

            // Captures the current holder, because the binder's field is reassigned on the next
            // bind. A callback that runs later therefore styles this row and not the most recently
            // bound one.
            val viewHolder = this.viewHolder
            FragmentLauncher.observeProState(fragment) { isProUser ->

                if (isProUser) {

                    // Pro users get the checked badge, a black title and no tint on either icon.
                    viewHolder?.proIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                    viewHolder?.title?.setTextColor(
                        ContextCompat.getColor(
                            fragment.requireContext(),
                            R.color.oa_black
                        )
                    )
                    viewHolder?.icon?.imageTintList = null
                    viewHolder?.proIcon?.imageTintList = null

                } else {


                    // Non-pro users see the row grayed out: gray title, and the plain pro badge
                    // plus the main icon tinted gray.
                    viewHolder?.title?.setTextColor(
                        ContextCompat.getColor(
                            fragment.requireContext(),
                            R.color.oa_gray_7b
                        )
                    )
                    viewHolder?.proIcon?.setImageResource(R.drawable.ic_pro)
                    viewHolder?.proIcon?.imageTintList = ContextCompat.getColorStateList(
                        fragment.requireContext(),
                        R.color.oa_gray_7b
                    )
                    viewHolder?.icon?.imageTintList = ContextCompat.getColorStateList(
                        fragment.requireContext(),
                        R.color.oa_gray_7b
                    )

                }
            }

        }
    }

    /**
     * Has one callback for each ISuggestionAction overload, so every suggestion kind that
     * onItemClick dispatches reaches its own method.
     */
    interface SuggestionListener {
        fun onSearchSelected(suggestion: SearchSuggestion)
        fun onCoordinateSelected(suggestion: CoordinateSuggestion)
        fun onLocationSelected(suggestion: LocationSuggestion)
        fun onOoiSelected(suggestion: OoiSuggestion)
        fun onEnterCoordinatesSelected(suggestion: EnterCoordinatesSuggestion)
    }
}
