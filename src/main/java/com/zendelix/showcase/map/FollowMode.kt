/*
 * Models the map-follow states, giving each an icon, a tint and a successor. next() cycles NONE →
 * FOLLOW → FOLLOW_WITH_BEARING → FOLLOW, so cycling never returns NONE or FOLLOW_WITH_HEADING.
 */
package com.zendelix.showcase.map

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.zendelix.showcase.R

@SuppressWarnings("checkstyle:JavadocVariable")
enum class FollowMode {
  NONE, FOLLOW, FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING;

  @get:DrawableRes
  val iconRes: Int
    get() = when (this) {
      FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING -> R.drawable.ic_line_of_sight
      NONE, FOLLOW -> R.drawable.ic_map_cross_hair_32dp
    }

  @ColorRes
  fun getColorRes(): Int {
    return when (this) {
      // 0 is not a valid resource id, so NONE has no tint to resolve.
      NONE -> 0
      FOLLOW, FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING -> R.color.oa_map_position_color
    }
  }

  val isActive: Boolean
    get() = this != NONE

  fun next(): FollowMode {
    return when (this) {
      NONE -> FOLLOW
      FOLLOW -> FOLLOW_WITH_BEARING
      FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING -> FOLLOW
    }
  }
}
