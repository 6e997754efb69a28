/*
 * Draws a temperature chart as a custom view: horizontal grid rows labelled with temperature
 * levels on one side, and columns for either forecast days or one day's periods. High temperatures
 * are drawn as a line, and low temperatures too for multi-day data, with a translucent band
 * between or below them. Either setData overload stores the data, sets minTemp and maxTemp from
 * converted high and low values, and calls updateScale to derive tempStep and rowCount before
 * requesting layout. onMeasure turns rowCount into a height and the item count into columnSpacing.
 * draw maps each level to a y position with the same formula the row labels use, so the scale
 * fields must be set before measuring and drawing. Positions mirror horizontally when the
 * is_right_to_left resource is true.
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
import com.zendelix.format.DateFormatter
import com.zendelix.format.LabelFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.format.TemperatureFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.util.ScreenMetrics
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.geo.PathUtils
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Has no child views; onLayout does nothing and all output comes from draw.
 */
class TemperatureWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    /**
     * Shared by the row labels, which are right-aligned, and the column labels; draw switches it
     * to centered for columns and back to right before finishing, so the next frame's row labels
     * start right-aligned.
     */
    private val textPaint: Paint
    private val gridPaint: Paint
    private val highPaint: Paint

    private val belowZeroPaint: Paint
    private val betweenPaint: Paint

    /**
     * Scratch rectangle reused by every text measurement in init, onMeasure and draw; later reads
     * such as bottomOffset and the column label baseline get whatever text was measured last.
     */
    private val textBounds: Rect

    /**
     * Once set by the single-day setData it stays true; onMeasure and draw branch on it to choose
     * periods or days.
     */
    private var singleDayMode = false

    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null
    /**
     * Read once at construction; when true, columns grow toward smaller x and the label side
     * swaps.
     */
    private val isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

    /** The horizontal spacing between two columns. */
    private var columnSpacing = Float.NaN

    /** The vertical spacing between two temperature rows. */
    private var rowHeight = Float.NaN

    /** How many rows do we need? */
    private var rowCount = 0

    /** The number of degrees by which we seperate two rows. */
    private var tempStep = 1

    /** The lowest temperature point we need. */
    private var minTemp = Int.MAX_VALUE

    /** The lowest low temperature of all forecast days. */
    private var minLowTemp = Int.MAX_VALUE

    /** The highest temperature point we need. */
    private var maxTemp = Int.MIN_VALUE

    /** The number of degrees we require to display all labels. */
    private var rangeSpan = 0

    private val temperatureScale: TemperatureFormatter
    private val labelFormatter: LabelFormatter
    private val timeFormatter: DateFormatter

    /** Padding/margin at the start of the graph. */
    private var startInset: Float

    /** Padding/margin at the end of the graph. */
    private var endInset: Float

    /** The vertical offset above the first row. */
    private var topOffset: Float

    /** The vertical space below the last row, used for the column labels. */
    private var bottomOffset: Float

    /**
     * Screen width, not the view's own width, minus both insets; columns are spread across this
     * span.
     */
    private var graphWidth: Float

    init {
        setBackgroundResource(R.color.oa_white)

        textPaint = Paint().apply {
            color = Color.GRAY
            textSize = DisplayUtils.dpToPx(context, 13f).toFloat()
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
        }

        gridPaint = Paint().apply {
            color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_gray_e7)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPx(context, 0.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
        }

        highPaint = Paint().apply {
            color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.weather_graph_temperature_high)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            textAlign = Paint.Align.LEFT
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // Paints the low-temperature curve in multi-day mode.
        belowZeroPaint = Paint().apply {
            color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.weather_temperature_underneath_zero)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        // Keeps the default fill style, and with alpha 75 gives the translucent band under or
        // between the curves.
        betweenPaint = Paint().apply {
            color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.weather_temperature_between)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPx(context, 1.5f).toFloat()
            alpha = 75
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        textBounds = Rect()
        // Measures a capital letter so bottomOffset has a text height before any real label is
        // measured.
        textPaint.getTextBounds("T", 0, 1, textBounds)

        startInset = DisplayUtils.dpToPx(context, 35f).toFloat()
        endInset = DisplayUtils.dpToPx(context, 38f).toFloat()

        topOffset = DisplayUtils.dpToPx(context, 10f).toFloat()
        // Reserves room below the bottom grid line for the column labels: one text height plus 6dp
        // and 16dp.
        bottomOffset = textBounds.height() + DisplayUtils.dpToPx(context, 6f) + DisplayUtils.dpToPx(context, 16f).toFloat()

        graphWidth = ScreenMetrics.from(context).width() - startInset - endInset

        val formatter = OoiFormatter.create(context)
        temperatureScale = formatter.temperatureFormatter
        labelFormatter = formatter.labelFormatter
        timeFormatter = formatter.dateFormatter

        // Fixed row height; replaces the NaN default before any measuring happens.
        rowHeight = DisplayUtils.dpToPx(context, 25f).toFloat()
    }

    /**
     * Resets the extremes before scanning so earlier data cannot widen the range. High and low
     * values are converted with toLevel and truncated to Int; with no days the sentinels remain
     * and updateScale leaves the scale unchanged.
     */
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        minTemp = Int.MAX_VALUE
        maxTemp = Int.MIN_VALUE
        minLowTemp = Int.MAX_VALUE

        forecast.days.forEach { day ->
            maxTemp = max(temperatureScale.toLevel(day.forecast.temperature.high).toInt(), maxTemp)
            minTemp = min(temperatureScale.toLevel(day.forecast.temperature.low).toInt(), minTemp)

            minLowTemp = min(day.forecast.temperature.low, minLowTemp)
        }

        updateScale()
        requestLayout()
    }

    /**
     * Derives the range from this day's own low and high only; its periods are read later in
     * onMeasure and draw.
     */
    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        singleDayMode = true
        minTemp = temperatureScale.toLevel(currentDay.forecast.temperature.low).toInt()
        maxTemp = temperatureScale.toLevel(currentDay.forecast.temperature.high).toInt()

        updateScale()
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Covers the top offset, rowCount + 1 row bands (the unit row plus rowCount rows down to
        // the bottom line) and the bottom label area. Example: rowCount 7 with 25dp rows gives 8 ×
        // 25 = 200dp of rows.
        var height = (topOffset + (rowCount + 1) * rowHeight + bottomOffset).roundToInt()
        graphWidth = ScreenMetrics.from(context).width() - startInset - endInset

        if (singleDayMode) {
            currentDay?.let {
                // Returning here keeps the size super.onMeasure already set.
                it.periods ?: return
                // Places the first and last items on the edges of graphWidth; draw recomputes this
                // spacing for single-day mode.
                columnSpacing = graphWidth / (it.periods.size - 1)

                if (it.periods.isNotEmpty()) {
                    val text = it.periods[0].begin
                    // Adds the height of the first column label, measured from its actual text.
                    textPaint.getTextBounds(text, 0, text.length, textBounds)
                    height += textBounds.height()
                }
            } ?: return
        } else {
            forecast?.let {
                it.days ?: return
                columnSpacing = graphWidth / (it.days.size - 1)

                if (it.days.isNotEmpty()) {
                    val text = it.days[0].weekdayShort
                    textPaint.getTextBounds(text, 0, text.length, textBounds)
                    height += textBounds.height()
                }
            } ?: return
        }

        endInset = DisplayUtils.dpToPx(context, 38F).toFloat()

        // The width stays as super.onMeasure set it; only the height is replaced.
        setMeasuredDimension(measuredWidth, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        // leftX is where the columns start and rightX where the grid lines end; in right-to-left
        // layouts the two swap sides.
        val rightX = if (isRightToLeft) {
            startInset
        } else {
            ScreenMetrics.from(context).width() - startInset
        }
        val leftX = if (isRightToLeft) {
            ScreenMetrics.from(context).width() - endInset
        } else {
            endInset
        }

        var labeledWidth = Float.MAX_VALUE

        var labelledHeight = 0F

        // Row 0 holds only the bold unit label, rows 1 to rowCount get a grid line and a
        // temperature label, and row rowCount + 1 is the unlabelled bottom line.
        for (row in 0..rowCount + 1) {
            if (row > 0) {
                canvas?.drawLine(
                    leftX,
                    topOffset + rowHeight * row,
                    rightX,
                    topOffset + rowHeight * row,
                    gridPaint
                )
            }

            // Ends as rowHeight × rowCount, the distance from the first grid line down to the
            // bottom one.
            labelledHeight = max(rowHeight * (row - 1), labelledHeight)

            if (row < rowCount + 1) { // Draw the row label
                val rowLabelText = if (row == 0) {
                    temperatureScale.unit
                } else {
                    // Row r is labelled minTemp - 1 + (rowCount - r + 1) × tempStep, so the bottom
                    // line stands for minTemp - 1. Example: minTemp 3, rowCount 7 and tempStep 1
                    // give 9 at row 1 and 3 at row 7.
                    labelFormatter.toLabel(minTemp - 1 + ((rowCount - row + 1) * tempStep))
                }
                textPaint.getTextBounds(rowLabelText, 0, rowLabelText.length, textBounds)

                val rowTextYPos = topOffset + rowHeight * row + textBounds.height() / 2f
                // With right alignment, the label ends 6dp before leftX in left-to-right layouts;
                // in right-to-left ones it starts 6dp past leftX.
                val rowTextXPos = if (isRightToLeft) {
                    leftX + DisplayUtils.dpToPx(context, 6f) + textBounds.width()
                } else {
                    leftX + DisplayUtils.dpToPx(context, 6f) * -1
                }
                labeledWidth = min(
                    if (isRightToLeft) rowTextXPos + textBounds.width() else rowTextXPos - textBounds.width(),
                    labeledWidth
                )

                textPaint.isFakeBoldText = row == 0
                canvas?.drawText(rowLabelText, rowTextXPos, rowTextYPos, textPaint)
            }
        }

        // textBounds still holds the last row label measured, so its height sets how far below the
        // grid the column labels start.
        val xBaseline: Float = topOffset + labelledHeight + textBounds.height()
        var yLabelPosition = xBaseline + DisplayUtils.dpToPx(context, 6f) + rowHeight

        val highPath = Path()
        val belowZeroPath = Path()
        val linesPath = Path()

        textPaint.textAlign = Paint.Align.CENTER

        val highCoordinates: MutableList<PointF> = ArrayList()
        val lowCoordinates: MutableList<PointF> = ArrayList()

        if (singleDayMode) {
            val dayPeriods = currentDay?.periods ?: return

            // colCount counts the ends whose period formats differently from its neighbour: one
            // for the last pair and one for the first pair, so it is 0 to 2.
            var colCount = 0

            dayPeriods.lastOrNull()?.let {
                dayPeriods.getOrNull(dayPeriods.size - 2)?.let { previous ->
                    val firstDate = timeFormatter.format(it.begin)
                    val secondDate = timeFormatter.format(previous.begin)

                    colCount = if (firstDate.format() != secondDate.format()) 1 else 0
                }
            }

            dayPeriods.firstOrNull()?.let {
                dayPeriods.getOrNull(1)?.let { next ->
                    val firstDate = timeFormatter.format(it.begin)
                    val secondDate = timeFormatter.format(next.begin)

                    if (firstDate.format() != secondDate.format()) colCount++
                }
            }

            // Divides by the period count minus colCount. Example: 8 periods with both ends
            // differing gives graphWidth / 6.
            columnSpacing = graphWidth / (dayPeriods.size - colCount)

            // Once the first two periods share a day part, labels show the period begin instead of its end
            var doubleDay = false
            dayPeriods.forEachIndexed { index, period ->
                val drawLabelXPosition: Int
                val drawLabel: Boolean
                var drawOffsetLabel = false
                when (index) {
                    0 -> {
                        dayPeriods.getOrNull(1)?.let { next ->
                            val firstDate = timeFormatter.format(period.begin)
                            val secondDate = timeFormatter.format(next.begin)

                            val samePart = firstDate.format() == secondDate.format()
                            if (samePart) {
                                doubleDay = true
                            }
                            drawOffsetLabel = !samePart
                        }

                        drawLabelXPosition = index
                        drawLabel = true
                    }
                    // A single period matches the index 0 branch first, so this branch only ever
                    // sees a previous period.
                    dayPeriods.size - 1 -> {
                        val previous = dayPeriods.getOrNull(dayPeriods.size - 2)
                        if (previous == null) {
                            drawLabel = true
                            drawLabelXPosition = index
                        } else {
                            val firstDate = timeFormatter.format(period.begin)
                            val secondDate = timeFormatter.format(previous.begin)

                            // When the last period formats differently from the one before, it
                            // becomes an offset point on a column line; with colCount 2 its label
                            // is suppressed and it shares the previous column.
                            if (firstDate.format() != secondDate.format()) {
                                drawLabel = colCount != 2
                                drawOffsetLabel = true
                                drawLabelXPosition = index - if (colCount == 2) 1 else 0
                            } else {
                                drawLabel = true
                                drawLabelXPosition = index
                            }
                        }
                    }
                    else -> {
                        drawLabel = true
                        drawLabelXPosition = index
                    }
                }

                val colXPosition = if (isRightToLeft) {
                    leftX - columnSpacing * drawLabelXPosition + 0F
                } else {
                    leftX + columnSpacing * drawLabelXPosition + 0F
                }

                if (drawLabel) {
                    val labelText =
                        timeFormatter.format(if (doubleDay) period.begin else period.end, TimeZone.getDefault().id).format(1)
                    // Past the third period a midnight label is shown as 24:00, so the end of the
                    // day reads after the earlier times.
                    val label = if (index > 2 && labelText == "00:00") "24:00" else labelText

                    // Labels appear only on even columns unless there are at most four periods,
                    // which keeps neighbouring labels from crowding.
                    if (drawLabelXPosition % 2 == 0 || dayPeriods.size <= 4) {
                        val colLabelYPosition = yLabelPosition
                        canvas?.drawText(label, colXPosition, colLabelYPosition, textPaint)
                    }
                }

                // Grid line for every column
                canvas?.drawLine(
                    colXPosition,
                    topOffset + rowHeight,
                    colXPosition,
                    topOffset + labelledHeight + rowHeight,
                    gridPaint
                )

                // Ordinary periods are plotted halfway between columns, backward when colCount is
                // 2 and forward otherwise; offset periods stay on their column line.
                val lineXPosition = if (!drawOffsetLabel && colCount == 2) {
                    colXPosition - if (isRightToLeft) columnSpacing / 2f * -1 else columnSpacing / 2f
                } else if (!drawOffsetLabel) {
                    colXPosition + if (isRightToLeft) columnSpacing / 2f * -1 else columnSpacing / 2f
                } else {
                    colXPosition
                }

                // For an offset point, averages the raw high of the period at its column with a
                // neighbour's, the next one when colCount is 2 and the previous one otherwise.
                // Example: highs 10 and 14 give 12.
                val realPositionForOffsetLabel = if (drawOffsetLabel) {
                    val i = drawLabelXPosition.coerceAtLeast(0)

                    val one: Double = dayPeriods[i].forecast.temperature.high.toDouble()

                    val two: Double = dayPeriods[((if (colCount == 2) 1 else -1) + drawLabelXPosition).coerceAtLeast(0)].forecast.temperature.high.toDouble()
                    val three: Double = 2.0
                    (one + two) / three
                } else 0.0

                // Maps a level to y the same way the row labels do: bottom line y minus (level -
                // (minTemp - 1)) / tempStep rows. Example: level 6, minTemp 3 and tempStep 1 land
                // 4 rows above the bottom line.
                var lineYHighPosition = if (drawOffsetLabel) {
                    val one: Float = topOffset + rowHeight * (rowCount + 1)
                    val two: Float = temperatureScale.toLevel(realPositionForOffsetLabel).toFloat()
                    val three: Float = (minTemp - 1).toFloat()
                    val four = one - (two - three) / tempStep * rowHeight
                    four.toFloat()
                } else {
                    (topOffset + rowHeight * (rowCount + 1) - (temperatureScale.toLevel(period.forecast.temperature.high)
                        .toFloat() - (minTemp - 1)) / tempStep * rowHeight).toFloat()
                }

                // periodIndex steps back two columns where it can: column 4 uses period 2, while
                // columns 0 to 2 all use period 0.
                val dayBefore = (drawLabelXPosition - 1).coerceAtLeast(0)
                val periodIndex = if (dayBefore > 0) dayBefore - 1 else dayBefore

                val lineYLowPosition = (topOffset + rowHeight * (rowCount + 1) - (temperatureScale.toLevel(dayPeriods[periodIndex].forecast.temperature.high)
                    .toFloat() - (minTemp - 1)) / tempStep * rowHeight).toFloat()
                // Ordinary points are moved to the midpoint between their own high y and that
                // earlier period's high y.
                if (dayBefore != dayPeriods.size - 1 && !drawOffsetLabel) {
                    lineYHighPosition = (lineYHighPosition + lineYLowPosition) / 2
                }

                highCoordinates.add(PointF(lineXPosition, lineYHighPosition))
            }
        } else forecast?.let { weatherForecast ->
            weatherForecast.days?.forEachIndexed { index, day ->
                val text = day.weekdayShort
                // Each day sits exactly on a column line, counted from leftX.
                val colXPosition = if (isRightToLeft) {
                    leftX - columnSpacing * index
                } else {
                    leftX + columnSpacing * index
                }

                canvas?.drawText(text, colXPosition, yLabelPosition, textPaint)

                canvas?.drawLine(
                    colXPosition,
                    topOffset + rowHeight,
                    colXPosition,
                    topOffset + labelledHeight + rowHeight,
                    gridPaint
                )

                // High and low points use the shared level-to-y formula; only multi-day data fills
                // lowCoordinates.
                highCoordinates.add(
                    PointF(
                        colXPosition,
                        topOffset + rowHeight * (rowCount + 1) - ((temperatureScale.toLevel(day.forecast.temperature.high)
                            .toFloat() - (minTemp - 1)) / tempStep * rowHeight)
                    )
                )

                lowCoordinates.add(
                    PointF(
                        colXPosition,
                        topOffset + rowHeight * (rowCount + 1) - ((temperatureScale.toLevel(day.forecast.temperature.low)
                            .toFloat() - (minTemp - 1)) / tempStep * rowHeight)
                    )
                )
            }
        } ?: return

        // With nothing to plot, only the alignment is restored so the next frame's row labels stay
        // right-aligned.
        if (highCoordinates.isEmpty()) {
            textPaint.textAlign = Paint.Align.RIGHT
            return
        }

        // Reuses yLabelPosition as the y of the bottom grid line, which every path helper call
        // receives.
        yLabelPosition = topOffset + labelledHeight + rowHeight

        PathUtils.addPoints(highPath, highCoordinates, yLabelPosition, 0f)

        // The band is built from the high points, a line to the last low point, the low points in
        // reverse and a line back to the first high point.
        if (lowCoordinates.isNotEmpty()) {
            PathUtils.addPoints(belowZeroPath, lowCoordinates, yLabelPosition, 0f)
            PathUtils.addPoints(linesPath, highCoordinates, yLabelPosition, 0f)

            linesPath.lineTo(lowCoordinates.last().x, lowCoordinates.last().y)

            PathUtils.addPoints(linesPath, lowCoordinates.reversed(), yLabelPosition, 0f)
            linesPath.lineTo(highCoordinates.first().x, highCoordinates.first().y)
        } else {
            // Without low points, the band runs from the high curve down to the bottom line and
            // back to its start.
            PathUtils.addPoints(linesPath, highCoordinates, yLabelPosition, 0F)
            linesPath.lineTo(highCoordinates.last().x, yLabelPosition)
            linesPath.lineTo(highCoordinates.first().x, yLabelPosition)
            linesPath.lineTo(highCoordinates.first().x, highCoordinates.first().y)
        }

        textPaint.textAlign = Paint.Align.RIGHT
        linesPath.close()
        // Drawn first so the low and high curves stay on top of the translucent band.
        canvas?.drawPath(linesPath, betweenPaint)

        canvas?.drawPath(belowZeroPath, belowZeroPaint)
        canvas?.drawPath(highPath, highPaint)
    }

    /**
     * Works on copies of minTemp and maxTemp widened by one degree each way, so the span is max -
     * min + 2. Values beyond ±1000, such as the unset sentinels, leave tempStep and rowCount as
     * they were.
     */
    private fun updateScale() {
        var low = minTemp
        if (low < -1000 || low > 1000) {
            return
        }

        var high = maxTemp
        if (high < -1000 || high > 1000) {
            return
        }

        /* At most 7 rows; larger ranges get a wider step. */
        high++
        low--

        rangeSpan = high - low

        // Example: min 0 and max 20 give span 22, tempStep ceil(22 / 7) = 4, rowCount ceil(22 / 4)
        // = 6, and maxTemp grows by 24 - 22 = 2.
        if (rangeSpan > 7) {
            tempStep = ceil(rangeSpan / 7.0).toInt()
            rowCount = ceil(rangeSpan / tempStep.toDouble()).toInt()

            maxTemp += (tempStep * rowCount) - rangeSpan
        } else {
            // With a span of 7 or less each row is one step.
            tempStep = 1
            // The span is at least 2 here; for example, min and max both 5 give two rows.
            rowCount = min(rangeSpan, 7)
        }
    }
}
