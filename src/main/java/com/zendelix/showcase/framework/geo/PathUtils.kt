package com.zendelix.showcase.framework.geo

import android.graphics.Path
import android.graphics.PointF

/**
 * Smooth curves through the points of a graph. Each stretch between two points is a cubic curve
 * whose control points follow the neighbouring points; their y stays between [minY, maxY], so the
 * curve does not swing out of the graph's area.
 */
object PathUtils {

    /**
     * Starts [path] anew at the first point and runs the curve through the others.
     */
    @JvmStatic
    fun buildPath(path: Path, points: List<PointF>, maxY: Float, minY: Float) {
        path.reset()
        addPoints(path, points, maxY, minY)
    }

    /**
     * Runs the curve through the points: an empty [path] starts at the first point, any other is
     * joined to it by a straight line.
     */
    @JvmStatic
    fun addPoints(path: Path, points: List<PointF>, maxY: Float, minY: Float) {
        if (points.isEmpty()) {
            return
        }
        val first = points[0]
        if (path.isEmpty) {
            path.moveTo(first.x, first.y)
        } else {
            path.lineTo(first.x, first.y)
        }
        for (i in 1 until points.size) {
            val previous = points[i - 1]
            val point = points[i]
            val before = points[maxOf(i - 2, 0)]
            val after = points[minOf(i + 1, points.size - 1)]
            // Catmull-Rom spline as cubic Bézier: the control points are previous + (point -
            // before)/6 and point - (after - previous)/6, and the ends use their own point as the
            // missing neighbour. E.g. for x = 0, 10, 20 the first stretch has control x 1.67 and
            // 6.67. Only control points are clamped, not the points themselves.
            path.cubicTo(
                previous.x + (point.x - before.x) / 6f,
                (previous.y + (point.y - before.y) / 6f).coerceIn(minY, maxY),
                point.x - (after.x - previous.x) / 6f,
                (point.y - (after.y - previous.y) / 6f).coerceIn(minY, maxY),
                point.x,
                point.y
            )
        }
    }
}
