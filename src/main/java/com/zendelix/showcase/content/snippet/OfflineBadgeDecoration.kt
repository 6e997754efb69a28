/*
 * Draws small status icons in the bottom corner of each visible row of a RecyclerView whose
 * adapter is a SnippetAdapter. On every draw pass, onDrawOver walks the attached child views and
 * asks getSnippetAt for the snippet at each child's layout position. It then picks icons from the
 * snippet's workflow state, its type, its offline-map data and the current value of the shared
 * DownloadManager. A trash icon takes the lock icon's slot for deleted items, and the offline icon
 * sits beside that slot. The bitmaps, the paint and the padding are built once in the constructor
 * and reused on every frame.
 */
package com.zendelix.showcase.content.snippet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.architecture.livedata.DownloadManager
import com.zendelix.showcase.R

/**
 * [RecyclerView.ItemDecoration] which draws an offline badge on each item
 * in a recyclerview (which must be connected to a [SnippetAdapter]).
 *
 */
class OfflineBadgeDecoration(context: Context, iconColor: Int) :
    RecyclerView.ItemDecoration() {

    /**
     * Decoded once from drawable resources and reused for every row on every frame; the same holds
     * for the two bitmaps below.
     */
    private val offlineBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_offline_alt_white)

    private val lockBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_lock_white)

    private val trashBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.trash_can)

    /**
     * Read once from a boolean resource; when true, icons hug the child's left edge instead of its
     * right edge.
     */
    private var rightToLeft: Boolean =
        context.resources.getBoolean(com.zendelix.showcase.R.bool.is_right_to_left)

    /**
     * The LightingColorFilter multiplies each channel by the resolved color and adds 0, so a white
     * icon pixel (255) comes out as exactly iconColor. iconColor is a color resource id, not a
     * color value.
     */
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        colorFilter = LightingColorFilter(
            ContextCompat.getColor(context, iconColor),
            0x0
        )
    }

    private val iconPadding: Int

    init {
        iconPadding = DisplayUtils.dpToPx(context, 8f)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // May be null, so every check below uses safe calls and treats a missing manager or value
        // as not downloaded.
        val manager: DownloadManager? =
            DownloadManager.getInstance(parent.context.applicationContext as android.app.Application)

        val childCount: Int = parent.childCount
        if (childCount > 0) {
            for (i: Int in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                // The layout position is used as the adapter index; rows whose snippet cannot be
                // resolved get no icons.
                val adapterPosition: Int = parent.getChildViewHolder(child).layoutPosition
                val snippet: OoiSnippet? = getSnippetAt(parent, adapterPosition)
                if (snippet != null) {
                    // A null meta also counts as unpublished (null != PUBLISHED), so such snippets
                    // get the lock unless they are one of the three excluded types.
                    val showLockBadge: Boolean =
                        ((snippet.meta?.workflow != Meta.WorkflowState.PUBLISHED)
                                && (snippet.type != OoiType.AVALANCHE_REPORT)
                                && (snippet.type != OoiType.OTHER)
                                && (snippet.type != OoiType.CHALLENGE))
                    // Only an explicit DELETED state shows the trash; a null meta gives false.
                    val showTrashBin: Boolean =
                        (snippet.meta?.workflow == Meta.WorkflowState.DELETED)

                    val showInMemoryBadge: Boolean

                    // Offline-map snippets are judged only by having a local map id; all other
                    // snippets are judged by the download manager's downloaded or queued state.
                    val data =
                        ((snippet as? OtherSnippet?)?.data as? OfflineMapSnippetData)
                    if (data != null) {
                        showInMemoryBadge = data.localOfflineMapId != null
                    } else {
                        showInMemoryBadge =
                            (manager?.value?.isDownloaded(snippet.id) == true)
                                    || (manager?.value?.isQueued(snippet.id) == true)
                    }

                    // Trash and lock share one corner slot, so at most one is drawn and trash
                    // wins.
                    if (showTrashBin) {
                        // Example in left-to-right mode: child.right 1000, bitmap width 48,
                        // padding 16 gives x = 936, and the top is placed the same way from
                        // child.bottom.
                        val iconLeft: Int = if (rightToLeft) {
                            child.left + iconPadding
                        } else {
                            child.right - trashBitmap.width - iconPadding
                        }
                        val iconTop: Int = child.bottom - trashBitmap.height - iconPadding
                        c.drawBitmap(trashBitmap, iconLeft.toFloat(), iconTop.toFloat(), paint)
                    } else if (showLockBadge) {
                        val iconLeft: Int = if (rightToLeft) {
                            child.left + iconPadding
                        } else {
                            child.right - lockBitmap.width - iconPadding
                        }
                        val iconTop: Int = child.bottom - lockBitmap.height - iconPadding
                        c.drawBitmap(lockBitmap, iconLeft.toFloat(), iconTop.toFloat(), paint)
                    }

                    if (showInMemoryBadge) {
                        var iconLeft: Int = if (rightToLeft) {
                            child.left + iconPadding
                        } else {
                            child.right - offlineBitmap.width - iconPadding
                        }
                        val iconTop: Int = child.bottom - offlineBitmap.height - iconPadding

                        // Shifts the offline icon by one lock width so it sits directly next to
                        // the lock slot with no gap, e.g. 936 - 48 = 888. This uses showLockBadge,
                        // so the shift also happens when the trash was drawn in that slot.
                        if (showLockBadge) {
                            if (rightToLeft) {
                                iconLeft += lockBitmap.width
                            } else {
                                iconLeft -= lockBitmap.width
                            }
                        }
                        c.drawBitmap(offlineBitmap, iconLeft.toFloat(), iconTop.toFloat(), paint)
                    }
                }
            }
        }
    }

    /**
     * Returns null for any adapter other than SnippetAdapter, which makes the decoration draw
     * nothing.
     */
    private fun getSnippetAt(parent: RecyclerView, position: Int): OoiSnippet? {
        val adapter = parent.adapter
        if (adapter is SnippetAdapter) {
            return adapter.getSnippet(position)
        }
        return null
    }
}
