/*
 * Draws a bar chart of sunshine hours, either one bar per forecast day or one per period of a
 * single day. setData stores the data and its largest sunshine value, then requests layout.
 * onMeasure pads that value, calls computeScale to choose the hours per grid row and the row
 * count, and derives the view height and column width. draw then paints the y-axis labels, grid
 * lines, x-axis ticks and labels, and a bar per column through drawSunBar. Every position is
 * mirrored when the right-to-left resource flag is set. dayMode is only ever set to true, by
 * setData(Day).
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.util.ScreenMetrics
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Displays a bar chart of the sunshine hours in a forecast.
 */
internal class SunshineWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    /**
     * Largest hoursOfSun in the data. onMeasure raises it to at least 3, and computeScale can
     * raise it further.
     */
    private var maxSunHours = 0.0
    /**
     * One hour above maxSunHours. It decides the hour increment and row count in computeScale.
     */
    private var hoursAxisMax = 0.0
    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null
    /**
     * Picks currentDay's periods instead of forecast's days in onMeasure and draw.
     */
    private var dayMode = false

    private val labelPaint: Paint
    private val linePaint: Paint
    private val barPaint: Paint
    private var textBounds: Rect? = null
    /**
     * Layout values start as NaN and get real values in init or onMeasure.
     */
    private var columnWidth = Float.NaN
    private var rowHeight = Float.NaN
    private var labelHeight = Float.NaN
    private var topPadding = Float.NaN
    private var labelWidth = Float.NaN
    /**
     * X where the first column starts. In right-to-left layouts it is measured from the screen's
     * right edge, and columns run leftward.
     */
    private var startX = Float.NaN
    private var sideMargin = Float.NaN
    private var isRightToLeft: Boolean = resources.getBoolean(R.bool.is_right_to_left)
    /**
     * Hours covered by one grid row, and the step between y-axis labels.
     */
    private var hourIncrement = 1
    private var graphWidth = Float.NaN
    /**
     * Number of numbered y-axis rows below the top row, which holds the unit label.
     */
    private var segmentCount = 0
    private val formatter: DateFormatter

    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        // Double.MIN_VALUE is the smallest positive double, so an empty list leaves a value near
        // zero that onMeasure lifts to 3.
        maxSunHours = Double.Companion.MIN_VALUE
        for (day in forecast.days) {
            maxSunHours = max(day.forecast.main.hoursOfSun, maxSunHours)
        }
        requestLayout()
    }

    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        dayMode = true
        maxSunHours = Double.Companion.MIN_VALUE
        for (period in currentDay.periods) {
            maxSunHours = max(period.forecast.main.hoursOfSun, maxSunHours)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The 3-hour floor makes hoursAxisMax at least 4, so the axis shows at least four numbered
        // rows.
        if (maxSunHours < 3)
            maxSunHours = 3.0
        hoursAxisMax = maxSunHours + 1 // Pad by an hour.

        computeScale()

        val textHeight: Int // The rendered height of the first x-axis label

        // The height is top padding, plus segmentCount + 1 rows (the unit row and one row per
        // segment), plus the "T" label height. The first x-axis label's height is added below.
        var totalHeight =
            (topPadding + (segmentCount + 1) * rowHeight + labelHeight).roundToInt()
        // The width comes from the screen width, not from the measure spec.
        graphWidth =
            ScreenMetrics.from(context).width() - sideMargin - labelWidth

        if (dayMode) {
            val periods: List<Period>? =
                currentDay?.periods ?: return
            columnWidth =
                graphWidth / periods!!.size.toFloat()
            // Only the first label is measured, so later labels are assumed to be no taller.
            textHeight = if (periods.size > 0) {
                val begin = periods[0].begin
                labelPaint.getTextBounds(begin, 0, begin.length, textBounds)
                textBounds?.height() ?: 0
            } else
                0
            totalHeight += textHeight
        } else {
            val days = forecast?.days ?: return
            columnWidth = graphWidth / days.size
            textHeight = if (days.size > 0) {
                val dateString = days[0].weekdayShort
                labelPaint.getTextBounds(dateString, 0, dateString.length, textBounds)
                textBounds?.height() ?: 0
            } else
                0
            totalHeight += textHeight
        }
        // labelWidth is reset to 38dp after graphWidth has used it, and startX is derived from it.
        labelWidth = DisplayUtils.dpToPx(context, 38f).toFloat()
        startX = if (isRightToLeft)
            ScreenMetrics.from(context).width() - labelWidth
        else
            labelWidth

        // The measured width from super.onMeasure is kept, and only the height is replaced.
        setMeasuredDimension(measuredWidth, totalHeight)
    }

    /**
     * No child views are placed, because everything is painted in draw.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        var maxLabelLength = 0
        val rightSide: Float = if (isRightToLeft)
            sideMargin
        else
            ScreenMetrics.from(context).width() - sideMargin

        // Calculate the biggest text width
        var i = 0
        // Finds the widest y-axis label. Row i > 0 shows hourIncrement * (segmentCount + 1 - i),
        // so with segmentCount 4 and increment 1 rows 1 to 4 read 4, 3, 2, 1.
        while (i <= segmentCount) {
            val text = if (i == 0)
                resources.getString(R.string.shortHour)
            else
                (hourIncrement * (segmentCount + 1 - i)).toString() + ""
            labelPaint.getTextBounds(text, 0, text.length, textBounds)
            if ((textBounds?.width() ?: 0) > maxLabelLength) {
                maxLabelLength = textBounds?.width() ?: 0
            }
            i++
        }

        // Draw y grid lines
        i = 0
        var textHeight = 0f
        // Runs one step past the last label, so a line is drawn at the baseline, where the value
        // would be 0. Row 0 gets only the bold unit label and no line.
        while (i <= segmentCount + 1) {
            if (i <= segmentCount) {
                var labelX = if (isRightToLeft)
                    ScreenMetrics.from(context).width() - labelWidth + DisplayUtils.dpToPx(
                        context,
                        6f
                    )
                else
                    labelWidth - DisplayUtils.dpToPx(context, 6f)
                var label = (hourIncrement * (segmentCount + 1 - i)).toString() + ""
                if (i == 0) {
                    label = resources.getString(R.string.shortHour)
                    labelPaint.isFakeBoldText = true
                } else {
                    labelPaint.isFakeBoldText = false
                }
                if (isRightToLeft)
                    // In right-to-left layouts each right-aligned label ends at the widest label's
                    // width past the start x. The widest label then begins 6dp beyond the graph
                    // edge, and shorter ones line up after it.
                    labelX += maxLabelLength.toFloat()
                labelPaint.textAlign = Paint.Align.RIGHT
                labelPaint.getTextBounds(label, 0, label.length, textBounds)
                val labelY = topPadding + i * rowHeight + (textBounds?.height() ?: 0) / 2.0f
                canvas?.drawText(label, labelX, labelY, labelPaint)
                if (i == 0) {
                    i++
                    continue
                }
            }
            canvas?.drawLine(
                startX,
                topPadding + rowHeight * i,
                rightSide,
                topPadding + rowHeight * i,
                linePaint
            )
            // Ends as rowHeight * segmentCount: the distance from the first grid line down to the
            // baseline, which drawSunBar receives as rowsHeight.
            textHeight = max(textHeight, (rowHeight * (i - 1)))
            i++
        }

        // Draw weekdays
        val labelYWeekdays =
            topPadding + textHeight + (textBounds?.height()
                ?: 0) + DisplayUtils.dpToPx(context, 6f) + rowHeight
        labelPaint.textAlign = Paint.Align.CENTER
        if (dayMode) {
            val periods = currentDay?.periods ?: return
            i = 0
            for (period in periods) {
                val day = formatter.format(period.begin, TimeZone.getDefault().id)
                    .format(1)
                // Period labels and ticks sit on column boundaries, while day labels further down
                // are centred in their column.
                val labelX = if (isRightToLeft) (startX - i * columnWidth) else startX + i * columnWidth
                canvas?.drawLine(
                    labelX,
                    topPadding + rowHeight,
                    labelX,
                    topPadding + textHeight + rowHeight,
                    linePaint
                )
                // With more than four periods, only even-indexed start times are labelled, e.g. 8
                // periods gives labels at 0, 2, 4 and 6.
                if ((i % 2 == 0 || periods.size <= 4) && canvas != null)
                    canvas.drawText(day, labelX, labelYWeekdays, labelPaint)
                // The last period also labels its end time one column further on. "00:00" becomes
                // "24:00" so the axis reads as the end of the day.
                if (i == periods.size - 1) {
                    var begin =
                        formatter.format(period.end, TimeZone.getDefault().id)
                            .format(1)
                    if ("00:00" == begin) begin = "24:00"
                    canvas?.drawText(
                        begin,
                        labelX + columnWidth * (if (isRightToLeft) -1 else 1),
                        labelYWeekdays,
                        labelPaint
                    )
                }
                drawSunBar(period.forecast.main.hoursOfSun, canvas, i++, textHeight)
            }
        } else {
            val days = forecast?.days ?: return
            labelPaint.textAlign = Paint.Align.CENTER
            if (isRightToLeft)
                days.reversed()
            i = 0
            for (day in days) {
                val labelDay = day.weekdayShort
                val labelX = if (isRightToLeft)
                    (startX + i * columnWidth * -1)
                else
                    startX + (i * columnWidth)
                canvas?.drawLine(
                    labelX,
                    topPadding + rowHeight,
                    labelX,
                    topPadding + textHeight + rowHeight,
                    linePaint
                )
                canvas?.drawText(
                    labelDay,
                    if (isRightToLeft)
                        labelX - columnWidth / 2
                    else
                        (labelX + columnWidth / 2),
                    labelYWeekdays,
                    labelPaint
                )
                drawSunBar(day.forecast.main.hoursOfSun, canvas, i++, textHeight)
            }
        }

        // Draw right-most line
        canvas?.drawLine(
            rightSide,
            topPadding + rowHeight,
            rightSide,
            topPadding + textHeight + rowHeight,
            linePaint
        )
        labelPaint.textAlign = Paint.Align.RIGHT
    }

    private fun drawSunBar(hours: Double, canvas: Canvas?, hour: Int, rowsHeight: Float) {

        // A bar is a third of the column, but never narrower than 8dp, and offset puts it in the
        // middle. For example, a 100px column gives a 33px bar with 33.5px on each side.
        val barWidth = max(columnWidth * 0.33f, DisplayUtils.dpToPx(context, 8f).toFloat())
        val offset = (columnWidth - barWidth) / 2
        val directionFactor = if (isRightToLeft) -1 else 1
        // In right-to-left layouts, left is the column's right boundary minus the offset, so the
        // rectangle is drawn from left - barWidth to left.
        val left = startX + (hour * columnWidth * directionFactor) + (offset * directionFactor)
        // The bottom is raised by the line stroke width so the bar stops just above the baseline
        // grid line.
        val bottom = topPadding + rowsHeight + rowHeight - linePaint.strokeWidth

        val maxBarHeight = topPadding + rowsHeight + rowHeight
        if (hours > 0.0) {
            // Hours are turned into rows and then pixels. For example, 5 hours with hourIncrement
            // 2 and a 25px row gives 62.5px.
            val barHeight = hours.toFloat() / hourIncrement * rowHeight

            if (isRightToLeft) {
                canvas?.drawRect(left - barWidth, maxBarHeight - barHeight, left, bottom, barPaint)
            } else {
                canvas?.drawRect(left, maxBarHeight - barHeight, left + barWidth, bottom, barPaint)
            }
        }
    }

    private fun computeScale() {
        // Up to 7 hours the scale is one hour per row, e.g. an axis of 5.5 gives 5 rows. Above 7,
        // rows widen so there are at most 7. For example, 12.5 gives increment ceil(12.5 / 7) = 2
        // and ceil(12.5 / 2) = 7 rows, and maxSunHours grows by 14 - 12.5 = 1.5.
        if (hoursAxisMax > 7) {
            hourIncrement = ceil(hoursAxisMax / 7).toInt()
            segmentCount =
                ceil(hoursAxisMax / hourIncrement.toFloat()).toInt()
            maxSunHours += (hourIncrement * segmentCount - hoursAxisMax)
        } else {
            hourIncrement = 1
            segmentCount = min(hoursAxisMax, 7.0).toInt()
        }
    }

    /**
     * Paints and spacing are set once here, with every size converted from dp to pixels for the
     * device.
     */
    init {
        setBackgroundResource(R.color.oa_white)
        val labelTextSize = DisplayUtils.dpToPx(context, 13f).toFloat()
        labelPaint = Paint()
        labelPaint.color = Color.GRAY
        labelPaint.textSize = labelTextSize
        labelPaint.isAntiAlias = true
        labelPaint.textAlign = Paint.Align.RIGHT
        linePaint = Paint()
        linePaint.color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_gray_e7)
        linePaint.isAntiAlias = true
        linePaint.strokeWidth = DisplayUtils.dpToPx(context, 0.5f).toFloat()
        linePaint.style = Paint.Style.STROKE
        linePaint.isDither = true
        barPaint = Paint()
        barPaint.color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.weather_sunshine_hours)
        barPaint.isAntiAlias = true
        barPaint.strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
        barPaint.style = Paint.Style.FILL_AND_STROKE
        sideMargin = DisplayUtils.dpToPx(context, 35f).toFloat()
        labelWidth = DisplayUtils.dpToPx(context, 38f).toFloat()
        topPadding = DisplayUtils.dpToPx(context, 10f).toFloat()
        textBounds = Rect()
        // The label height is taken from the bounds of a capital "T" at the label text size.
        labelPaint.getTextBounds("T", 0, 1, textBounds)
        labelHeight =
            (textBounds?.height()
                ?: (DisplayUtils.dpToPx(context, 6f) + DisplayUtils.dpToPx(
                    context,
                    16f
                ))).toFloat()
        rowHeight = DisplayUtils.dpToPx(context, 25f).toFloat()
        formatter = OoiFormatter.create(context).dateFormatter
    }
}
