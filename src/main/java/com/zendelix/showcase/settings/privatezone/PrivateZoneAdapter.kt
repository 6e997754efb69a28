/*
 * Shows private zones as grid cells, each with a title, a delete button and a map snapshot loaded
 * through OAGlide. The companion's computeGrid derives the column count and cell size from the
 * screen width, and init stores them in one shared LayoutParams template that every item view
 * receives a copy of. setZones replaces the backing list and lets DiffUtil dispatch the item
 * changes. Delete clicks are passed to the external listener with the holder's current adapter
 * position.
 */
package com.zendelix.showcase.settings.privatezone

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.OfflineMapFileHelper
import com.zendelix.showcase.data.repository.MapStyleStore
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.map.style.MapStyleUrl
import com.zendelix.showcase.R
import kotlin.math.min
import kotlin.math.roundToInt

class PrivateZoneAdapter(activity: Activity) : RecyclerView.Adapter<PrivateZoneAdapter.ZoneViewHolder>() {

    interface OnDeleteClickListener {
        fun onDeleteClick(position: Int)
    }

    class ZoneViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewById<View>(R.id.private_zone_title) as? TextView
        val mapImageView: ImageView? = itemView.findViewById<View>(R.id.private_zone_map_image) as? ImageView
        val deleteButton: ImageButton? = itemView.findViewById<View>(R.id.private_zone_delete_btn) as? ImageButton
    }

    companion object {
        /**
         * Returns [columns, cell width, map height]; init reads them as grid[0], grid[1] and
         * grid[2]. Example in landscape with widthPixels 2400, padding 10 and 400dp = 1000px:
         * availableWidth = min(1000, 1200) = 1000, screenWidth = 2380, columns = 2380 / 1020 = 2,
         * width = 1190 - 20 = 1170, height = 1170 / 1.6 ≈ 731. In portrait availableWidth is the
         * full width, so the integer division gives 0 and coerceAtLeast(1) forces a single column.
         */
        fun computeGrid(
            activity: Activity,
            padding: Int
        ): IntArray {
            val availableWidth = if (LayoutHelper.isLandscape(activity) || LayoutHelper.isSplitScreen(activity)) {
                min(
                    DisplayUtils.dpToPx(activity, 400f).toFloat(),
                    activity.resources.displayMetrics.widthPixels / 2f
                ).roundToInt()
            } else {
                activity.resources.displayMetrics.widthPixels
            }

            val screenWidth = activity.resources.displayMetrics.widthPixels - padding * 2
            val columns = (screenWidth / (availableWidth + padding * 2)).coerceAtLeast(1)

            val width = screenWidth / columns - padding * 2
            val height = (width / 1.6).roundToInt()

            return intArrayOf(columns, width, height)

        }
    }

    /**
     * Backing list for getItemCount and onBindViewHolder; only setZones changes it.
     */
    private val zones: MutableList<PrivateZone> = mutableListOf()
    /**
     * Template for every cell's size and margins; itemWidth and itemHeight read from it.
     */
    private val layoutParams: RecyclerView.LayoutParams
    /**
     * When this is null, cells show title and delete button but no map image is requested.
     */
    private val mapStyle: MapStyleUrl?
    var listener: OnDeleteClickListener? = null
    val columnCount: Int
    val itemWidth: Int
        get() = layoutParams.width
    val itemHeight: Int
        get() = layoutParams.height

    init {
        val spacing = DisplayUtils.dpToPx(activity, 4f)
        val grid = computeGrid(activity, spacing)
        columnCount = grid[0]

        val titleHeight = DisplayUtils.dpToPx(activity, 38f)
        // The cell height is the map area plus a 38dp strip for the title.
        layoutParams = RecyclerView.LayoutParams(grid[1], grid[2] + titleHeight)
        layoutParams.setMargins(spacing, spacing, spacing, spacing)
        // The style is resolved once here, so a catalog that has no value yet leaves mapStyle null
        // for this adapter's whole lifetime.
        mapStyle = MapStyleStore.getCatalog(activity.application).value?.styleFor(activity)
    }

    fun setZones(privateZones: List<PrivateZone>) {
        // The old contents are copied before clearing, because DiffUtil needs the previous list
        // and the new one side by side.
        val old = zones.toList()
        zones.clear()
        zones.addAll(privateZones)

        DiffUtil.calculateDiff(ZoneDiffCallback(old, this))
            .dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ZoneViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(viewType, parent, false)

        return ZoneViewHolder(view).apply {
            // Each item view gets its own copy of the computed LayoutParams, so every cell gets the
            // computed size and margins.
            itemView.layoutParams = RecyclerView.LayoutParams(this@PrivateZoneAdapter.layoutParams as ViewGroup.MarginLayoutParams)
        }
    }

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can inflate viewType directly.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.list_item_private_zone
    }

    override fun onBindViewHolder(
        holder: ZoneViewHolder,
        position: Int
    ) {

        // A recycled view whose params were resized elsewhere is reset to the template size.
        if (holder.itemView.layoutParams.height != itemHeight || holder.itemView.layoutParams.width != itemWidth) {
            holder.itemView.layoutParams = RecyclerView.LayoutParams(layoutParams as ViewGroup.MarginLayoutParams)
        }

        val zone = zones[position]

        // A zone without a point or a distance stops binding here, before title, listener or image
        // are set.
        val zonePoint = zone.point ?: return
        val distance = zone.distance?.toDouble() ?: return

        holder.itemView.visibility = View.VISIBLE
        holder.titleView?.text = zone.title

        holder.deleteButton?.setOnClickListener {
            onDeleteClicked(holder, it)
        }

        val imageView = holder.mapImageView ?: return
        val style = mapStyle ?: return

        // The box extends 10% past the zone radius, e.g. 500 becomes 550, so the drawn radius is
        // not clipped at the edges.
        val outerDistance = distance * 1.1

        // Despite the names, this point ends north-west (bearing 0 then 270) and sw ends
        // south-east (90 then 180). LatLngBounds.from(north, east, south, west) takes north and
        // west from this one and south and east from sw.
        val ne = zonePoint
            .destinationPoint(outerDistance, 0.0)
            .destinationPoint(outerDistance, 270.0)

        val sw = zonePoint
            .destinationPoint(outerDistance, 90.0)
            .destinationPoint(outerDistance, 180.0)

        val bbox = LatLngBounds.from(ne.latitude, sw.longitude, sw.latitude, ne.longitude)

        // The snapshot URL is built for the box, loaded at low priority, and transformed with the
        // same box and radius. The placeholder shows until it arrives.
        OAGlide.with(holder.itemView)
            .load(
                PluggableBitmapData.builder()
                    .uri(OfflineMapFileHelper.buildUrl(holder.itemView.context, style, bbox).toString())
                    .build()
            )
            .priority(Priority.LOW)
            .transform(MarkerRadiusTransformation(holder.itemView.context, bbox, distance.toFloat()))
            .placeholder(R.drawable.ic_image_24dp)
            .into(imageView)
    }

    private fun onDeleteClicked(
        holder: ZoneViewHolder,
        view: View
    ) {
        // The position is read at click time rather than captured at bind, so it follows later
        // moves; it can be RecyclerView.NO_POSITION while the holder is being removed.
        listener?.onDeleteClick(holder.adapterPosition)
    }

    override fun getItemCount(): Int {
        return zones.size
    }


}
