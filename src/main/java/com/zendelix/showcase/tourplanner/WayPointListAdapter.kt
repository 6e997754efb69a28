/*
 * Backs a reorderable list of tour waypoints in which each row shows an ooi snippet or an empty
 * placeholder slot. replaceSnippets fills the shared snippets list and appends trailing null
 * slots. onBindViewHolder renders each row and wires its clicks, drag handle and delete button.
 * The ItemTouchHelper from createTouchHelper reorders that same list during a drag and reports the
 * overall from/to pair once the drag ends. Drags start only from a handle's touch-down, and only
 * while toggleDragSupport has a helper attached.
 */
package com.zendelix.showcase.tourplanner

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.R
import java.util.Collections

class WayPointListAdapter : RecyclerView.Adapter<WayPointsFragment.SegmentViewHolder>() {

    /**
     * Null entries are placeholder slots; after replaceSnippets the list ends with one and holds
     * at least two entries.
     */
    private val snippets = mutableListOf<OoiSnippet?>()

    /**
     * Called with two parameters: an adapter position and the selected `OoiSnippet`,
     * or `null` when clicking on an empty slot.
     */
    var onItemClick: ((Int, OoiSnippet?) -> Unit)? = null

    /**
     * Receives the position the row had and the snippet it was bound with, after the list and the
     * adapter notifications are updated.
     */
    var onItemRemoved: ((Int, OoiSnippet?) -> Unit)? = null

    private var touchHelper: ItemTouchHelper? = null

    fun replaceSnippets(newSnippets: List<OoiSnippet>) {
        snippets.clear()
        snippets.addAll(newSnippets)

        // Add one empty slot at the end, and another one in case there are no snippets yet
        snippets.add(null)
        // Example: an empty input gives [null, null]; two snippets a and b give [a, b, null].
        if (snippets.size < 2) {
            snippets.add(null)
        }

        notifyDataSetChanged()
    }

    /**
     * Disabling detaches the helper and clears it, so a handle's touch-down no longer starts
     * drags. A null view leaves the state unchanged.
     */
    fun toggleDragSupport(view: RecyclerView?, enabled: Boolean, onMoved: ((Int, Int) -> Unit)?) {
        if (view == null) {
            return
        }
        if (enabled) {
            touchHelper = createTouchHelper(onMoved)
            touchHelper?.attachToRecyclerView(view)
        } else {
            touchHelper?.attachToRecyclerView(null)
            touchHelper = null
        }
    }

    private fun createTouchHelper(onMoved: ((Int, Int) -> Unit)?): ItemTouchHelper {
        // Only up and down drags are allowed; the swipe directions are 0, so onSwiped has nothing
        // to do.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Drags begin only through startDrag from the handle's touch listener.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolderFrom: RecyclerView.ViewHolder,
                viewHolderTo: RecyclerView.ViewHolder
            ): Boolean {
                val fromPos = viewHolderFrom.adapterPosition
                val toPos = viewHolderTo.adapterPosition
                val snippets = snippets
                // Refusing null targets keeps the placeholder slots below the snippets.
                if (snippets[toPos] == null) return false

                // onMove runs once for each neighbour passed, so dragFrom keeps the first source
                // while dragTo follows the latest target. Moving row 0 down to 2 gives steps (0,1)
                // and (1,2) and a final pair of (0,2).
                if (dragFrom == null) {
                    dragFrom = fromPos
                }
                dragTo = toPos
                // move item in `fromPos` to `toPos` in adapter.
                if (fromPos < toPos) {
                    for (i in fromPos until toPos) {
                        Collections.swap(snippets, i, i + 1)
                    }
                } else {
                    for (i in fromPos downTo toPos + 1) {
                        Collections.swap(snippets, i, i - 1)
                    }
                }
                notifyItemMoved(fromPos, toPos)
                return true
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                val from = dragFrom
                val to = dragTo
                // Both are null when a drag ended without moving.
                if (from == null || to == null) {
                    return
                }
                // Listeners are told only when the item ends somewhere other than where it
                // started; either way the next drag records its own start.
                if (from != to) {
                    if (onMoved != null) {
                        onMoved(from, to)
                    }
                }
                this.dragFrom = null
                this.dragTo = null
            }

            // Placeholders and stale positions get no flags, so they can't be dragged.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val position = viewHolder.adapterPosition
                if (position < 0 || position >= snippets.size) {
                    return 0
                }

                val snippet = snippets[position]
                if (snippet == null) {
                    return 0
                }

                return super.getMovementFlags(recyclerView, viewHolder)
            }

            // Kept in the callback, so each helper created by toggleDragSupport starts with no
            // pending drag.
            private var dragFrom: Int? = null
            private var dragTo: Int? = null
        })
    }

    /**
     * Create view holder for layout file.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WayPointsFragment.SegmentViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_tour_planner_way_point, parent, false)
            .let {
                WayPointsFragment.SegmentViewHolder(it)
            }
    }

    /**
     * Return number of items to display.
     */
    override fun getItemCount(): Int = snippets.size

    /**
     * Bind data to view elements.
     */
    override fun onBindViewHolder(holder: WayPointsFragment.SegmentViewHolder, position: Int) {
        val snippet = snippets[position]

        // The handle and delete button are hidden on placeholders and when the list has a single
        // row.
        holder.dragHandle?.visibility = if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
        holder.dragHandle?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) touchHelper?.startDrag(holder)
            // Returning false leaves the touch unconsumed.
            false
        }

        // Text
        holder.indexView?.text = SegmentIconNames.getIconName(position)
        holder.segmentView?.setOnClickListener {
            // Notify click listener
            onItemClick?.invoke(holder.adapterPosition, snippet)
        }

        // Text font
        holder.indexView?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        // Name
        if (snippet != null) {
            holder.segmentView?.text = snippet.title
        } else {
            // With no snippets, [null, null] shows hint a on the first row and hint b on the
            // second.
            if (position == 0) {
                holder.segmentView?.setText(com.zendelix.showcase.R.string.tourplanner_list_hint_a)
            } else {
                holder.segmentView?.setText(com.zendelix.showcase.R.string.tourplanner_list_hint_b)
            }
        }

        // Delete button
        holder.deleteButton?.visibility = if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
        holder.deleteButton?.setOnClickListener {
            // Clicks on a row with no current adapter position are ignored.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            // Position must be read before the removal is notified, afterwards it is no longer valid
            val removedPosition = holder.adapterPosition

            // Remove item
            snippets.removeAt(removedPosition)
            notifyItemRemoved(removedPosition)
            // The rows below move up, so their index letters and hints are bound again.
            notifyItemRangeChanged(removedPosition, snippets.size - removedPosition)

            // Reports the snippet captured at bind time.
            onItemRemoved?.invoke(removedPosition, snippet)
        }
    }
}
