/*
 * Draws a precipitation chart in a white-backed ViewGroup that positions no children. The chart
 * has a filled, outlined probability curve plus rain and snow bars, with either one column per
 * forecast day or one column per period of a single day. A setData overload stores the data, takes
 * the rain, snow and probability maxima, and requests layout. onMeasure turns those maxima into an
 * axis top, an even tick count and per-row steps through updateScale, and fixes column width,
 * start x and direction. draw uses that state to lay out labelled grid rows, collects curve points
 * and bar rectangles through addPrecipitationBars, and paints them, mirroring x through direction
 * for right-to-left layouts.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zendelix.format.AltitudeFormatter
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.format.PercentFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.util.ScreenMetrics
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Precipitation
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.geo.PathUtils
import com.zendelix.text.TextBuilder
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class PrecipitationWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    /**
     * draw reads only one of these two, chosen by isSingleDay.
     */
    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null

    /**
     * Set by setData(Day); it switches onMeasure and draw to per-period columns.
     */
    private var isSingleDay = false

    /**
     * Each becomes true once any entry has a positive amount; together they pick the header unit
     * label and whether bars sit side by side.
     */
    private var hasSnow = false
    private var hasRain = false

    /**
     * Largest scaled amount, NaN until setData runs; onMeasure raises it to at least 3.
     */
    private var maxValue = Double.NaN
    private var axisMax = 0.0

    /**
     * Highest positive probability; onMeasure clamps it to 20..100 before it feeds
     * probabilityStep.
     */
    private var maxProbability: Int = Int.MIN_VALUE
    /**
     * Percentage represented by one grid row, always a multiple of 5.
     */
    private var probabilityStep = 0

    /**
     * Number of labelled value rows; updateScale always leaves it even.
     */
    private var tickCount = 0

    /**
     * columnWidth, graphStartX and graphWidth are set in onMeasure, and the single-day draw path
     * recomputes columnWidth.
     */
    private var columnWidth = Float.NaN
    private var graphStartX = Float.NaN
    private var graphWidth = Float.NaN

    /**
     * Gap between the grid's far end (lineWidth) and that side of the screen, where the
     * probability labels are drawn.
     */
    private var leftPadding = Float.NaN
    private var topPadding: Float
    private var rightPadding: Float
    private var textHeight: Float
    private var rowHeight: Float
    /**
     * Amount per grid row; it starts at 1 and changes only when axisMax exceeds 7.
     */
    private var valueStep = 1

    /**
     * Scratch rect shared by every getTextBounds call; later reads get the bounds of whatever text
     * was measured last.
     */
    private var textBounds: Rect?

    private var isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)
    /**
     * +1 for left-to-right and -1 for right-to-left; every x offset from graphStartX is multiplied
     * by it.
     */
    private var direction = 0

    /**
     * draw changes textAlign and bold repeatedly, then resets alignment to RIGHT at the end.
     */
    private val textPaint: Paint = Paint().apply {
        color = Color.GRAY
        textSize = DisplayUtils.dpToPx(context, 13f).toFloat()
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
    }

    private val gridPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_gray_e7)
        isAntiAlias = true
        strokeWidth = DisplayUtils.dpToPx(context, 0.5f).toFloat()
        style = Paint.Style.STROKE
        isDither = true
    }

    private val probabilityLinePaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.oa_black)
        isAntiAlias = true
        strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
        style = Paint.Style.STROKE
        isDither = true
        textAlign = Paint.Align.LEFT
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Alpha 75 of 255 keeps the area under the probability curve translucent.
     */
    private val probabilityFillPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.weather_temperature_between)
        isAntiAlias = true
        strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
        alpha = 75
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val rainPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.weather_temperature_high)
        isAntiAlias = true
        strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
        style = Paint.Style.FILL_AND_STROKE
    }

    private val snowPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.weather_temperature_underneath_zero)
        isAntiAlias = true
        strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
        style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * All three come from the one OoiFormatter built in init: dates for period labels, the percent
     * unit for the probability axis, and rain/snow scaling and unit labels.
     */
    private val dateFormatter: DateFormatter

    private val labels: PercentFormatter

    private val precipitationScale: AltitudeFormatter

    init {
        setBackgroundResource(R.color.oa_white)

        leftPadding = DisplayUtils.dpToPx(context, 35f).toFloat()
        rightPadding = DisplayUtils.dpToPx(context, 38f).toFloat()
        topPadding = DisplayUtils.dpToPx(context, 10f).toFloat()
        textBounds = Rect()
        // The bounds of a capital T give the label line height that is added to the measured
        // height.
        textPaint.getTextBounds("T", 0, "T".length, textBounds)
        textHeight = (textBounds?.height() ?: (DisplayUtils.dpToPx(context, 6f) + DisplayUtils.dpToPx(context, 16f))).toFloat()
        rowHeight = DisplayUtils.dpToPx(context, 25f).toFloat()

        val formatter = OoiFormatter.create(context)
        dateFormatter = formatter.dateFormatter
        labels = formatter.percentFormatter
        precipitationScale = formatter.altitudeFormatter
    }

    /**
     * Stores the forecast even when it has no days; in that case it returns before touching the
     * maxima.
     */
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        val days = forecast.days ?: return
        maxProbability = Int.MIN_VALUE
        // Double.MIN_VALUE is the smallest positive double, so max() below starts at roughly zero,
        // not at a negative floor.
        maxValue = Double.MIN_VALUE

        var rainMax = Double.MIN_VALUE
        var snowMax = Double.MIN_VALUE
        days.forEach { day ->
            if (day.forecast.precipitation.snow > 0.0) {
                hasSnow = true
                snowMax = max(day.forecast.precipitation.snow, snowMax)
            }
            if (day.forecast.precipitation.rain > 0.0) {
                hasRain = true
                rainMax = max(day.forecast.precipitation.rain, rainMax)
            }
            if (day.forecast.precipitation.probability > 0) {
                maxProbability = max(day.forecast.precipitation.probability, maxProbability)
            }
        }

        // Both maxima go through the formatter's scale, so the axis and the bars share one unit,
        // and the larger scaled value wins.
        if (hasSnow) {
            maxValue = precipitationScale.snowScale(snowMax)
        }
        if (hasRain) {
            maxValue = max(precipitationScale.rainScale(rainMax), maxValue)
        }
        // A new layout pass makes onMeasure rebuild the scale from these maxima.
        requestLayout()
    }

    /**
     * Same scan as the forecast overload, but over the periods of one day.
     */
    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        isSingleDay = true
        maxProbability = Int.MIN_VALUE
        maxValue = Double.MIN_VALUE

        var rainMax = Double.MIN_VALUE
        var snowMax = Double.MIN_VALUE

        currentDay.periods.forEach { period ->
            if (period.forecast.precipitation.snow > 0.0) {
                hasSnow = true
                snowMax = max(period.forecast.precipitation.snow, snowMax)
            }
            if (period.forecast.precipitation.rain > 0.0) {
                hasRain = true
                rainMax = max(period.forecast.precipitation.rain, rainMax)
            }
            if (period.forecast.precipitation.probability > 0) {
                maxProbability = max(period.forecast.precipitation.probability, maxProbability)
            }
        }

        if (hasSnow) {
            maxValue = precipitationScale.snowScale(snowMax)
        }
        if (hasRain) {
            maxValue = max(precipitationScale.rainScale(rainMax), maxValue)
        }
        requestLayout()
    }

    /**
     * Nothing is positioned because all content is painted in draw.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Example: maxValue 3.0 gives axisMax 4, because an exact integer gets one extra unit of
        // headroom; 4.2 gives 5.
        if (maxValue < 3) {
            maxValue = 3.0
        }

        axisMax = ceil(maxValue)
        if (axisMax - maxValue == 0.0) {
            axisMax += 1
        }

        if (maxProbability < 20) {
            maxProbability = 20
        }

        if (maxProbability > 100) {
            maxProbability = 100
        }

        // updateScale depends on the clamped axisMax and maxProbability set just above.
        updateScale()

        // One header row plus tickCount value rows plus the text height; the x-axis label height
        // is added below.
        var measuredHeight = (topPadding + rowHeight * (tickCount + 1) + textHeight).roundToInt()
        // The width comes from the screen, not from the measure spec.
        graphWidth = ScreenMetrics.from(context).width() - leftPadding - rightPadding

        if (isSingleDay) {
            // super.onMeasure has already set a size, so returning here without data keeps that
            // default.
            currentDay?.periods ?: return
            columnWidth = graphWidth / currentDay!!.periods.size
            if (currentDay!!.periods.size > 0) {
                // The first label is measured only as a sample height for the x-axis label row.
                val label = currentDay!!.periods[0].begin
                textPaint.getTextBounds(label, 0, label.length, textBounds)
                measuredHeight += textBounds?.height() ?: 0
            }
        } else {
            forecast?.days ?: return
            columnWidth = graphWidth / forecast!!.days!!.size
            if (forecast!!.days!!.size > 0) {
                val label = forecast!!.days!![0].weekdayShort
                textPaint.getTextBounds(label, 0, label.length, textBounds)
                measuredHeight += textBounds?.height() ?: 0
            }
        }

        rightPadding = DisplayUtils.dpToPx(context, 38f).toFloat()
        // The grid starts rightPadding in from the leading edge, so in RTL it is measured from the
        // screen's right side.
        graphStartX = if (isRightToLeft) {
            ScreenMetrics.from(context).width() - rightPadding
        } else {
            rightPadding
        }

        direction = if (isRightToLeft) -1 else 1

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    private var rainRects = mutableListOf<Float>()
    private var snowRects = mutableListOf<Float>()

    private var points = mutableListOf<PointF>()

    /**
     * Paints the grid rows and labels, then the x-axis labels and vertical lines, then the
     * probability fill, the bars and the curve, in that order.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        // Zeichnen der Hilfslinien mit den Labels
        val startX = if (isRightToLeft) Paint.Align.RIGHT else Paint.Align.LEFT
        val endX = if (isRightToLeft) Paint.Align.LEFT else Paint.Align.RIGHT
        // Far end of each horizontal grid line, and the anchor for the probability labels.
        val lineWidth = if (isRightToLeft) leftPadding else ScreenMetrics.from(context).width() - leftPadding
        var totalHeight = 0f
        // Row 0 is a header with unit labels, rows 1..tickCount are labelled lines, and row
        // tickCount+1 is the zero baseline.
        for (i in 0..(tickCount + 1)) {
            // The extra last row only gets a grid line, no labels
            if (i <= tickCount) {
                // Example: tickCount 4 and valueStep 2 label rows 1..4 as 8, 6, 4 and 2.
                var valueLabel = ((tickCount - i + 1) * valueStep).toString()
                var innerLabel = ((tickCount - i + 1) * probabilityStep).toString()

                // Example: probabilityStep 30 with tickCount 4 would put 120 on row 1, so that
                // label is blanked.
                if (innerLabel.toInt() > 100) {
                    innerLabel = ""
                }

                // At i == 0 the bounds still hold the numeric label that the header replaces, and
                // the header anchor moves out by 1.5 times that width.
                val leftAligned = if (i == 0) {
                    textPaint.getTextBounds(valueLabel, 0, valueLabel.length, textBounds)
                    graphStartX - DisplayUtils.dpToPx(context, 6f) * direction - (textBounds?.width() ?: 0) * 1.5f * direction
                } else {
                    graphStartX - DisplayUtils.dpToPx(context, 6f) * direction
                }

                // The header row swaps in unit names: the percent unit on the far side, and the
                // snow/rain unit or both joined on the near side, in bold.
                if (i == 0) {
                    innerLabel = labels.unit
                    if (hasSnow && hasRain) {
                        valueLabel = TextBuilder.from(context, R.string.low_to_high)
                            .append(precipitationScale.snowLabel())
                            .append(precipitationScale.rainLabel())
                            .build()
                    } else {
                        valueLabel = if (hasSnow) precipitationScale.snowLabel() else precipitationScale.rainLabel()
                    }
                    textPaint.textAlign = startX
                    textPaint.isFakeBoldText = true
                } else {
                    textPaint.isFakeBoldText = false
                }
                textPaint.getTextBounds(valueLabel, 0, valueLabel.length, textBounds)
                // Adding half the text height to the row's line y puts the text's vertical centre
                // on that grid line.
                val drawPosY = topPadding + rowHeight * i + (textBounds?.height() ?: 0) / 2f

                canvas?.drawText(valueLabel, leftAligned, drawPosY, textPaint)
                // Probability labels sit 6dp past lineWidth and run away from the grid.
                textPaint.textAlign = startX
                val rightAligned = lineWidth + DisplayUtils.dpToPx(context, 6f) * direction
                canvas?.drawText(innerLabel, rightAligned, drawPosY, textPaint)

                // The next row's value label is then aligned toward the grid start.
                textPaint.textAlign = endX
                // The header row gets no grid line.
                if (i == 0) {
                    continue
                }
            }
            canvas?.drawLine(graphStartX, topPadding + rowHeight * i, lineWidth, topPadding + rowHeight * i, gridPaint)
            // After the loop this equals rowHeight * tickCount, the height of the value area.
            totalHeight = (max(totalHeight, rowHeight * (i - 1)))
        }

        // drawHeight + rowHeight is the y of the zero baseline, the last grid line drawn.
        val drawHeight = topPadding + totalHeight
        // Baseline for the x-axis labels: below the zero line by one text height, 6dp and a row.
        val topLabelPadding = drawHeight + (textBounds?.height() ?: 0) + DisplayUtils.dpToPx(context, 6f) + rowHeight

        textPaint.textAlign = Paint.Align.CENTER

        val precipitationAreaPath = Path()
        val precipitationLinePath = Path()

        // Rebuilt on every pass and filled by addPrecipitationBars.
        points = mutableListOf()
        rainRects = mutableListOf()
        snowRects = mutableListOf()

        if (isSingleDay) {
            val periods = currentDay?.periods ?: return
            // True when the first two periods format to different dates, i.e. the first period
            // belongs to another day.
            val firstDayHour = periods.firstOrNull()?.let { period ->
                periods.getOrNull(1)?.let { day ->
                    val start = dateFormatter.format(period.begin)
                    val end = dateFormatter.format(day.begin)
                    start.format() != end.format()
                } ?: false
            } ?: false

            val lastDayHour = periods.lastOrNull()?.let { period ->
                periods.getOrNull(periods.lastIndex - 1)?.let { day ->
                    val end = dateFormatter.format(period.begin)
                    val start = dateFormatter.format(day.begin)
                    end.format() != start.format()
                } ?: false
            } ?: false

            // Boundary periods on another day get no column; example: 10 periods with both ends
            // off-day give xOffset 2 and 8 columns.
            val xOffset = (if (firstDayHour) 1 else 0) + (if (lastDayHour) 1 else 0)
            columnWidth = graphWidth / (periods.size - xOffset)

            var x = graphStartX
            // Labels show the period begin once the first two periods fall on the same day
            var useBegin = false
            // Each period is placed at a column boundary given by iterations, which differs from
            // index only for an off-day last period.
            periods.forEachIndexed { index, period ->
                var iterations = index
                var enableNext = true
                var calcDay = false

                // If the first period is on the same day as the next, labels show begin times from
                // here on; otherwise it is treated as an off-day edge.
                if (index == 0) {
                    periods.getOrNull(1)?.let { day ->
                        val start = dateFormatter.format(period.begin)
                        val end = dateFormatter.format(day.begin)
                        val sameDay = start.format() == end.format()
                        if (sameDay) {
                            useBegin = true
                        }
                        calcDay = !sameDay
                    }
                } else if (index == periods.size - 1) {
                    periods.getOrNull(periods.lastIndex - 1)?.let { day ->
                        val start = dateFormatter.format(period.begin)
                        val end = dateFormatter.format(day.begin)
                        if (start.format() != end.format()) {
                            // An off-day last period reuses the previous boundary when both ends
                            // are off-day, and then gets no time label.
                            iterations = if (xOffset == 2) index - 1 else index
                            enableNext = xOffset != 2
                            calcDay = true
                        }
                    }
                }

                x = graphStartX + columnWidth * iterations * direction

                if (enableNext) {
                    // The label is the begin or end time in the device time zone.
                    var testTime = dateFormatter.format(if (useBegin) period.begin else period.end, TimeZone.getDefault().id).format(1)
                    // Midnight after the third period is shown as 24:00, so the closing label
                    // reads as the end of the day.
                    if (index > 2 && testTime == "00:00") {
                        testTime = "24:00"
                    }
                    // With more than four periods only every other boundary gets a label, to keep
                    // them from overlapping.
                    if (iterations % 2 == 0 || periods.size <= 4) {
                        canvas?.drawText(testTime, x, topLabelPadding, textPaint)
                    }
                }
                canvas?.drawLine(x, topPadding + rowHeight, x, drawHeight + rowHeight, gridPaint)

                // Regular periods put their curve point mid-column, or one column back when both
                // ends are off-day; off-day edges stay on the boundary.
                val offsetX = if (!calcDay && xOffset == 2) {
                    graphStartX + columnWidth * (iterations - 1) * direction
                } else if (!calcDay) {
                    x + (if (isRightToLeft) columnWidth / 2f * -1 else columnWidth / 2f)
                } else {
                    x
                }

                // For an off-day edge the probability is averaged with a neighbour; nextPeriod is
                // coerced to 0 so it never goes negative.
                val deltaY = if (calcDay) {
                    val nextPeriod = (iterations + (if (xOffset == 2) 1 else -1)).coerceAtLeast(0)
                    val prob = (period.forecast.precipitation.probability.toFloat() + periods[nextPeriod].forecast.precipitation.probability) / 2
                    // Example: probability 40, probabilityStep 10 and rowHeight 75px put the point
                    // 300px above the baseline.
                    drawHeight + rowHeight - prob / probabilityStep * rowHeight
                } else {
                    drawHeight + rowHeight - period.forecast.precipitation.probability.toFloat() / probabilityStep * rowHeight
                }

                // The first period adds neither a point nor a bar, and bars are indexed one column
                // back.
                if (index > 0) {
                    addPrecipitationBars(
                        x = offsetX,
                        y = deltaY,
                        precipitation = period.forecast.precipitation,
                        iteration = index - 1,
                        drawHeight = totalHeight,
                        isLast = index == periods.lastIndex
                    )
                }
            }
        } else {
            val days = forecast?.days ?: return
            textPaint.textAlign = Paint.Align.CENTER

            if (isRightToLeft) {
                days.reversed()
            }

            days.forEachIndexed { index, day ->
                val label = day.weekdayShort
                // x is the column's leading edge, and the label and curve point sit half a column
                // further in.
                val x = graphStartX + columnWidth * index * direction
                canvas?.drawLine(x, topPadding + rowHeight, x, drawHeight + rowHeight, gridPaint)
                canvas?.drawText(label, x + columnWidth / 2 * direction, topLabelPadding, textPaint)

                val deltaY = drawHeight + rowHeight - day.forecast.precipitation.probability.toFloat() / probabilityStep * rowHeight

                addPrecipitationBars(
                    x = x + columnWidth / 2 * direction,
                    y = deltaY,
                    precipitation = day.forecast.precipitation,
                    iteration = index,
                    drawHeight = totalHeight
                )
            }
        }

        // The outline and the fill start from the same point list, bounded by the baseline and the
        // top padding.
        PathUtils.buildPath(precipitationLinePath, points, drawHeight + rowHeight, topPadding)
        PathUtils.buildPath(precipitationAreaPath, points, drawHeight + rowHeight, topPadding)
        // The fill path runs down to the baseline, back along it and up to the first point, so it
        // covers the area under the curve.
        if (points.isNotEmpty()) {
            precipitationAreaPath.lineTo(points.last().x, drawHeight + rowHeight)
            precipitationAreaPath.lineTo(points.first().x, drawHeight + rowHeight)
            precipitationAreaPath.lineTo(points.first().x, points.first().y)
        }

        // Closing vertical grid line at the far end, from the top value row to the baseline.
        canvas?.drawLine(lineWidth, topPadding + rowHeight, lineWidth, totalHeight + topPadding + rowHeight, gridPaint)
        textPaint.textAlign = Paint.Align.RIGHT
        // Fill first and outline last, so the curve stays on top of the bars.
        canvas?.drawPath(precipitationAreaPath, probabilityFillPaint)

        (rainRects.size - 1 downTo 0 step 4).forEach { i ->
            if (isRightToLeft) {
                // Entries come in groups of four (bottom, far x, top, near x), and i is each
                // group's near x. In RTL the far x is the smaller coordinate, so it becomes left.
                canvas?.drawRect(rainRects[i - 2], rainRects[i - 1], rainRects[i], rainRects[i - 3], snowPaint)
            } else {
                canvas?.drawRect(rainRects[i], rainRects[i - 1], rainRects[i - 2], rainRects[i - 3], snowPaint)
            }
        }

        (snowRects.size - 1 downTo 0 step 4).forEach { i ->
            if (isRightToLeft) {
                // Same four-entry layout as the other list.
                canvas?.drawRect(snowRects[i - 2], snowRects[i - 1], snowRects[i], snowRects[i - 3], rainPaint)
            } else {
                canvas?.drawRect(snowRects[i], snowRects[i - 1], snowRects[i - 2], snowRects[i - 3], rainPaint)
            }
        }

        // Drawn last so the probability curve overlays the bars.
        canvas?.drawPath(precipitationLinePath, probabilityLinePaint)
    }

    /**
     * Records one curve point at (x, y) and queues up to two bar rectangles for column
     * `iteration`. Bar heights use drawHeight, the value-area height, and skip the bars when
     * isLast is set.
     */
    private fun addPrecipitationBars(x: Float, y: Float, precipitation: Precipitation, iteration: Int, drawHeight: Float, isLast: Boolean = false) {
        // After onMeasure has clamped maxProbability to at least 20, this always adds the point.
        if (maxProbability > 0) {
            points.add(PointF(x, y))
        }

        // The final period only closes the curve and gets no bars.
        if (isLast) {
            return
        }

        // Type 2 puts two bars side by side, type 1 one wider bar, and type 0 none.
        val type = when {
            precipitation.snow > 0.0 && precipitation.rain > 0.0 -> 2 // Sowohl Schnee als auch Regen
            precipitation.snow != 0.0 || precipitation.rain != 0.0 -> 1 // Schnee oder Regen
            else -> 0 // Kein Schnee, kein Regen
        }
        if (type > 0) {
            // Example: columnWidth 60px and 8dp = 24px gives max(19.8, 24) = 24 for one bar and
            // min(15, 24) = 15 for each of two.
            val barWidth = if (type == 1) max(columnWidth * 0.33f, DisplayUtils.dpToPx(context, 8f).toFloat()) else min(columnWidth * 0.25f, DisplayUtils.dpToPx(context, 8f).toFloat())
            // Centres the bar group in the column: (60 - 24) / 2 = 18, or (60 - 30) / 2 = 15.
            val offset = if (type == 2) {
                (columnWidth - (2 * barWidth)) / 2
            } else {
                (columnWidth - barWidth) / 2
            }
            // The bar position comes from the column index, not from the curve point's x.
            val currentX = graphStartX + columnWidth * iteration * direction + offset * direction
            // Bars stop one grid stroke above the baseline, so the zero line stays visible.
            val baseY = topPadding + drawHeight + rowHeight - gridPaint.strokeWidth
            val baseDY = topPadding + drawHeight + rowHeight

            if (precipitation.snow > 0.0) {
                // When both kinds are present, snow sits one bar width further along than rain.
                val snowX = currentX + direction * (type - 1) * barWidth
                // Example: scaled snow 3, valueStep 1 and rowHeight 75px give a bar 225px tall.
                val snowY = baseDY - (precipitationScale.snowScale(precipitation.snow) / valueStep.toFloat() * rowHeight).toFloat()
                // Order matters: draw reads each group back as bottom, far x, top, near x.
                snowRects.add(baseY)
                snowRects.add(snowX + direction * barWidth)
                snowRects.add(snowY)
                snowRects.add(snowX)
            }

            if (precipitation.rain > 0.0) {
                val rainX = currentX
                val rainY = baseDY - (precipitationScale.rainScale(precipitation.rain) / valueStep.toFloat() * rowHeight).toFloat()
                rainRects.add(baseY)
                rainRects.add(rainX + direction * barWidth)
                rainRects.add(rainY)
                rainRects.add(rainX)
            }
        }
    }

    /**
     * Turns axisMax into tickCount and valueStep so that at most about seven units fit as even
     * rows, then derives the percentage per row.
     */
    private fun updateScale() {
        if (axisMax > 7.0) {
            // Example: axisMax 15 gives valueStep 3 and 5 ticks, raised to 6; maxValue then gains
            // 18 - 15 = 3.
            valueStep = ceil(axisMax / 7.0).toInt()
            tickCount = ceil(axisMax / valueStep).toInt()
            if (tickCount % 2 == 1) {
                tickCount++
            }
            maxValue += (valueStep * tickCount - ceil(axisMax))
        } else {
            // Example: axisMax 5 gives 6 ticks and axisMax 7 gives 8, with valueStep kept at its
            // current value.
            tickCount = min(ceil(axisMax).toInt(), 7)
            if (tickCount % 2 == 1) {
                ++tickCount
            }
        }

        // Example: maxProbability 80 with 4 ticks gives ceil(80 / 4 / 5) * 5 = 20, and 20 with 6
        // ticks gives 5.
        probabilityStep = ceil(maxProbability.toDouble() / tickCount / 5.0).times(5).toInt()
    }
}
