/*
 * Binds a list of items of any type to plain text rows. Each row's title and second line come from
 * the title and text lambdas, and a tap calls onClick with that item. setItems replaces the whole
 * list.
 */
package com.zendelix.showcase.framework

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.R

/**
 * The rows of a plain list (R.layout.list_item_plain_text): a title and an optional second line
 * per item; a tap hands the item to [onClick].
 */
class PlainItemsAdapter<T>(
    private val title: (T) -> CharSequence?,
    private val text: (T) -> CharSequence?,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<PlainItemsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.plain_item_title)
        val text: TextView = view.findViewById(R.id.plain_item_text)
    }

    private var items: List<T> = emptyList()

    fun setItems(items: List<T>) {
        this.items = items
        // Every row is redrawn, with no per-item diff.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_plain_text, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = title(item)
        val second = text(item)
        holder.text.text = second
        // A null or empty second line is hidden with GONE, so the row shows only its title.
        // Visibility is set on every bind because a recycled holder keeps the previous row's
        // state.
        holder.text.visibility = if (second.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The listener captures this item, not the position, so a tap reports the item the row was
        // bound to.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
