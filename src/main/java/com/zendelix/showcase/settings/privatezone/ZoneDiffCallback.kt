package com.zendelix.showcase.settings.privatezone

import androidx.recyclerview.widget.DiffUtil
import com.zendelix.sdk.objects.ooi.PrivateZone

/**
 * Compares the zones the adapter showed with what it shows now. The adapter hands out only its
 * count, so rows match by position and every remaining row is bound again.
 */
class ZoneDiffCallback(
    private val oldZones: List<PrivateZone>,
    private val adapter: PrivateZoneAdapter
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldZones.size

    /**
     * Read from the adapter when the diff runs, so the adapter must already hold the new zones by
     * then.
     */
    override fun getNewListSize(): Int = adapter.itemCount

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItemPosition == newItemPosition

    /**
     * Never equal, so rows that keep their position are still bound again.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = false
}
