package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PathEffect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring around the view's centre, or an arc of it: from [circleStart] (degrees clockwise from
 * three o'clock) over [circleEnd] degrees; a [dash] effect draws it as ticks.
 */
class CircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val oval = RectF()

    var circleRadius = 0f

    var circleStart = 0f

    /**
     * This is the sweep in degrees, not an end angle: 360 draws the full ring.
     */
    var circleEnd = 360f

    var strokeWidth: Float
        get() = paint.strokeWidth
        set(value) {
            paint.strokeWidth = value
        }

    var dash: PathEffect?
        get() = paint.pathEffect
        set(value) {
            paint.pathEffect = value
        }

    fun color(alpha: Int, red: Int, green: Int, blue: Int) {
        paint.color = Color.argb(alpha, red, green, blue)
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val y = height / 2f
        // Example: a 100×80 view with radius 30 gives the oval (20, 10)–(80, 70). The stroke
        // straddles the radius, so radius + strokeWidth / 2 must fit inside the view or the ring
        // is clipped.
        oval.set(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius)
        // useCenter is false, so the arc gets no lines to the centre.
        canvas.drawArc(oval, circleStart, circleEnd, false, paint)
    }
}
