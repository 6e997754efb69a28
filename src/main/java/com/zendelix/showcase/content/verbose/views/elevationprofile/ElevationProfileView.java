/*
 * Turns the geometry of a tour or track into sampled locations with cumulative distances and
 * altitude limits, then draws a gridded altitude-over-distance chart with an optional touch
 * cursor. Data enters through setData or updateGeoJsonWithLength, which call prepareGeoJsonPoints
 * to fill points, distances, the elevation limits and the total distance. Each measure pass runs
 * updateScale for the vertical grid, sets plotStart and plotWidth, then runs updateAxis for the
 * distance grid, and sizes the height to the grid. onDraw reads those fields to draw the grid, the
 * profile (coloured per way type when enabled), range shading, the user position, POI and waypoint
 * rings, and the cursor label. Touches store touchPosition and request a new layout; onDraw
 * reports the point under the cursor to the listeners.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zendelix.conversion.MapSizeUtils;
import com.zendelix.format.AltitudeFormatter;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.util.ScreenMetrics;
import com.zendelix.units.DistanceValue;
import com.zendelix.units.SnowMeasure;
import com.zendelix.units.UnitSystem;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Element;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.GeoJsonSimplification;
import com.zendelix.showcase.map.marker.BoundingBoxUtils;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseDetailAction;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.map.marker.MarkerFactory;
import com.zendelix.showcase.tourplanner.SegmentChecks;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A view which draws the elevation profile of a tour or a track.
 * Ways of different types are drawn in the colors of their legend entries if WayTypes are given.
 * It can display markers for waypoints of a tour ({@link Tour#getWaypoints()}) when
 * {@link ElevationProfileView#setWaypoints(List)} is called. The user can subscribe to
 * profile events via {@link ElevationProfileListener}
 */
public class ElevationProfileView extends ViewGroup {

    /**
     * Each mode carries the integer that initFromAttributes reads from the styleable attribute at
     * index 2; fromValue maps that integer back to a mode.
     */
    public enum InteractionMode {
        NONE(1),
        TOUCH_EVERYWHERE(2),
        TOUCH_DOT(3),
        OPEN_EXTENDED_ELEVATION_PROFILE(4);

        private final int value;

        InteractionMode(int value) {
            this.value = value;
        }

        /**
         * Returns null for an integer that matches no mode; initFromAttributes then keeps the
         * current mode.
         */
        public static InteractionMode fromValue(int value) {
            for (InteractionMode m : InteractionMode.values()) {
                if (m.value == value) {
                    return m;
                }
            }

            return null;
        }
    }

    /**
     * Holds either a POI snippet or a tour waypoint, never both, since each constructor sets only
     * one of them. Its position stays null until onDraw places the ring for its point index, and
     * drawPoiLabel skips markers whose position is still null.
     */
    class PoiMarker {

        /**
         * Top-left corner of the ring bitmap, so the ring is centred on the profile point it
         * belongs to.
         */
        private Point position;

        private OoiSnippet snippet;

        private Waypoint waypoint;

        PoiMarker(Point position, OoiSnippet snippet) {
            this.position = position;
            this.snippet = snippet;
        }

        PoiMarker(Point position, Waypoint waypoint) {
            this.position = position;
            this.waypoint = waypoint;
        }

        /**
         * @return true when a waypoint and no snippet is set
         */
        public boolean isWaypoint() {
            return waypoint != null && snippet == null;
        }
    }

    /**
     * Down and up come from onTouchEvent; onPositionSelected comes from onDraw on every draw that
     * shows the cursor. All three are sent only while hasMapEnabled is true.
     */
    public interface ElevationProfileListener {
        void onTouchDown();

        void onPositionSelected(ApiLocation location, String text);

        void onTouchUp();
    }

    /**
     * Created in initFromAttributes; addListener ignores null and listeners that are already
     * registered.
     */
    private List<ElevationProfileListener> listeners;

    /**
     * Keyed by legend title. updateGeoJsonWithLength fills it, and onDraw looks it up by the title
     * of the way type element under each point.
     */
    private HashMap<String, LegendEntry> legendEntries = new HashMap<>();

    /**
     * With isStatic set, onMeasure recomputes scale and axis only when the width differs from this
     * value; setLegendHeight resets it to 0 to force a recompute.
     */
    private int lastMeasuredWidth;

    private Rect textBounds;

    /**
     * Altitude between two horizontal grid lines, in display altitude units, after niceStep
     * rounding and any doubling.
     */
    private float stepValue;

    /**
     * Vertical pixels between two horizontal grid lines: the available height divided by
     * gridLineCount.
     */
    private float stepPixels;

    /**
     * Altitude of the bottom grid line: maxAltitude minus gridLineCount steps, lowered one more
     * step when the data dips below it.
     */
    private float minAltitude;

    /**
     * Altitude of the top grid line: the padded maximum elevation rounded up to a whole stepValue.
     */
    private float maxAltitude;

    /**
     * Number of altitude steps between the top and bottom grid lines; onMeasure may add one more
     * after updateAxis.
     */
    private int gridLineCount;

    /**
     * Number of vertical distance grid lines, counting the one at distance zero.
     */
    private int axisCount;

    /**
     * Pixel width of one axisStep; updateAxis derives it from plotWidth.
     */
    private float unitPixels;

    /**
     * x coordinate where the plot ends; it lies left of plotStart in right-to-left layouts.
     */
    private double plotEnd;

    /**
     * Distance covered by one vertical grid line, in the scaled distance unit of totalDistance.
     */
    private float axisStep;

    /**
     * Fraction of an axis step left after the last full vertical grid line, e.g. 0.4 when 110
     * units are split into steps of 25.
     */
    private double axisRemainder;

    /**
     * Sampled locations of the profile; onMeasure and onDraw return early while this is null.
     */
    private List<ApiLocation> points = null;

    /**
     * Keyed by index into points, so at most one POI marker exists per profile point.
     */
    private HashMap<Integer, PoiMarker> poiMarkers;

    /**
     * Cumulative distance for each entry of points, at the same index; onDraw passes each value
     * through unitFormatter.metric before plotting.
     */
    private List<Double> distances = null;

    /**
     * 100 until data arrives; prepareGeoJsonPoints replaces it with the length as a
     * SCALED_DISTANCE number.
     */
    private double totalDistance;

    /**
     * Total length as a SHORT_DISTANCE number; onDraw divides each point distance by it to compare
     * against userDistance.
     */
    private double totalDistanceShort;

    /**
     * Lowest and highest profile altitudes, converted to display units in imperial locales;
     * updateScale may move them.
     */
    private double minElevation;

    private double maxElevation;

    private Paint gridPaint;

    private Paint textPaint;

    private Paint profilePaint;

    private Paint cursorPaint;

    private Paint rangePaint;

    private Paint userDistancePaint;

    /**
     * Filled area under the profile from plotStart to the user position.
     */
    private Path userDistancePath;

    private Path profilePath;

    /**
     * Closed shape under the profile between rangeStart and rangeEnd.
     */
    private Path rangePath;

    private WayTypeInfo wayTypeInfo;

    /**
     * x coordinate of distance zero; measured from the right edge of the screen in right-to-left
     * layouts.
     */
    private int plotStart;

    private int plotWidth;

    /**
     * Space above the top grid line, kept free for the cursor and POI labels.
     */
    private int topMargin;

    /**
     * Space below the bottom grid line for the distance labels; updateGeoJsonWithLength shrinks it
     * depending on way info.
     */
    private int labelAreaHeight;
    /**
     * Subtracted from the available height only in landscape with the extended profile.
     */
    private int legendHeight;

    private int textPadding;

    private DistanceFormatter unitFormatter;

    private AltitudeFormatter altitudeFormatter;

    private UnitSystem unitSystem = null;

    private boolean isImperial;

    private DecimalFormat valueFormat;

    private boolean simplificationEnabled = true;

    /**
     * Default mode; an XML attribute or setInteractionMode can change it, and setRange forces
     * NONE.
     */
    private InteractionMode interactionMode = InteractionMode.TOUCH_EVERYWHERE;

    private ActionListener verboseActionListener = null;

    private boolean showLabels = true;

    /**
     * Gates every listener notification; touch handling itself still runs when false.
     */
    private boolean hasMapEnabled = true;

    /**
     * Right-hand margin of the plot; when labels are hidden onMeasure sets it equal to plotStart
     * so both sides match.
     */
    private int axisMargin;

    private boolean rightToLeft = false;
    private int lineColor = 0;
    private int lineAlpha = 255;
    private int profileColor = 0;
    /**
     * NaN means no user position; setUserDistance stores only values from 0 to 100.
     */
    private Double userDistance = Double.NaN;
    /**
     * Start and end of the shaded range as fractions of the plot width; both stay NaN until
     * setRange accepts a pair.
     */
    private Double rangeStart = Double.NaN;
    private Double rangeEnd = Double.NaN;
    private Bitmap cursorBitmap;
    private Bitmap rangeStartBitmap;
    private Bitmap rangeEndBitmap;
    private Bitmap userDistanceBitmap;
    /**
     * Pixel offset of the bottom grid line below topMargin, found by the grid loop in onDraw. It
     * only grows between resets, and setLegendHeight sets it back to 0.
     */
    private float extraHeight = 0;

    // last drawn profile point in canvas coordinates
    private final float[] lastPoint = new float[2];

    /**
     * Enables per-way-type colours, the legend lookup and the legend bitmap in the cursor label.
     */
    private boolean withWayInfo = false;

    private boolean withPois = false;

    private boolean withWaypoints = false;

    private boolean extendedProfile = false;

    private boolean isStatic = false;

    /**
     * Makes setPois act once; later calls return without change.
     */
    private boolean poisLoaded = false;

    /**
     * Tour waypoints keyed by point index, filled by setWaypoints.
     */
    private HashMap<Integer, PoiMarker> waypointMarkers;

    /**
     * Both constructors end in initFromAttributes; this one passes no attributes, so only the
     * defaults apply.
     */
    public ElevationProfileView(Context context) {
        super(context);
        init(context);
    }

    public ElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    /**
     * Cursor position in view pixels. An x of 0 means no selection, and onMeasure then moves the
     * cursor to 10% of the plot width.
     */
    private float[] touchPosition = new float[]{0, 0};

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In NONE mode the event is not consumed; OPEN_EXTENDED_ELEVATION_PROFILE consumes every
        // event and turns a press-release pair into a single action.
        super.onTouchEvent(event);
        if (interactionMode == InteractionMode.NONE || interactionMode == InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {

            if (interactionMode == InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE
                    && verboseActionListener != null) {

                // A move between down and up replaces pendingAction, so DOWN, MOVE, UP opens
                // nothing; the UP is stored instead and the next DOWN starts over.
                if (pendingAction != null && pendingAction == MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP) {
                    pendingAction = null;
                    verboseActionListener.onAction(VerboseDetailAction.EXTENDED_ELEVATION_PROFILE);
                } else {
                    // Remember the action so that only a down followed by an up opens the extended profile
                    pendingAction = event.getAction();
                }

                return true;
            }

            return false;
        }

        // In TOUCH_DOT mode a press must land within 10 dp horizontally of the current cursor, or
        // it is ignored. At three pixels per dp the tap area is 30 px, so with the cursor at x 200
        // a press at 220 is accepted and one at 240 is not. With no cursor yet (x 0) any press is
        // accepted.
        float tapArea = DisplayUtils.dpToPx(getContext(), 10);
        if (interactionMode == InteractionMode.TOUCH_DOT
                && event.getAction() == MotionEvent.ACTION_DOWN) {

            if (touchPosition[0] != 0
                    && (touchPosition[0] - tapArea > event.getX() || touchPosition[0] + tapArea < event.getX())) {
                return false;
            }
        }

        // Stored for every accepted event, including the final up, so the last drawn cursor stays
        // where the finger left.
        touchPosition = new float[]{event.getX(), event.getY()};
        // A release notifies listeners but requests no layout, so the cursor is not moved by it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (hasMapEnabled) {
                notifyListenersUp();
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && hasMapEnabled) {
            notifyListenersDown();
        }

        // A new layout is requested only while the finger is between plotStart and plotEnd;
        // outside, the position is stored but nothing is re-measured.
        if (!rightToLeft && event.getX() >= plotStart && event.getX() <= plotEnd) {
            requestLayout();
        } else if (rightToLeft && event.getX() <= plotStart && event.getX() >= plotEnd) {
            requestLayout();
        }
        return true;
    }

    // Last touch action in OPEN_EXTENDED_ELEVATION_PROFILE mode
    private Integer pendingAction = null;

    public void setVerboseActionListener(ActionListener verboseActionListener) {
        this.verboseActionListener = verboseActionListener;
    }

    /**
     * Zeroing x lets the next measure put the cursor back at its default place.
     */
    public void resetSelection() {
        this.touchPosition = new float[]{0, 0};
        requestLayout();
    }

    /**
     * Registered slots that hold null are skipped, here and in the other two notify methods.
     */
    private void notifyListenersDown() {
        for (ElevationProfileListener listener : listeners) {
            if (listener != null) {
                listener.onTouchDown();
            }
        }
    }

    private void notifyListenersUp() {
        for (ElevationProfileListener listener : listeners) {
            if (listener != null) {
                listener.onTouchUp();
            }
        }
    }

    private void notifyListenersSelected(ApiLocation location, String altitudeText) {
        for (ElevationProfileListener listener : listeners) {
            if (listener != null) {
                listener.onPositionSelected(location, altitudeText);
            }
        }
    }

    public void addListener(ElevationProfileListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setSimplificationEnabled(boolean enableSimplification) {
        simplificationEnabled = enableSimplification;
    }

    public void setInteractionMode(InteractionMode interactionMode) {
        this.interactionMode = interactionMode;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    private void init(Context context) {
        initFromAttributes(context, null);
    }

    /**
     * Attributes are read before any paint is created because gridPaint and profilePaint take
     * lineColor, lineAlpha and profileColor. The numeric indices are positions in the
     * ElevationProfileView styleable array; each default is the value already held in the field.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {

        lineColor = ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_gray_d7);
        profileColor = ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_gray_3f);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, com.zendelix.showcase.R.styleable.ElevationProfileView);
            lineColor = attributes.getColor(4, lineColor);

            profileColor = attributes.getColor(1, profileColor);
            isStatic = attributes.getBoolean(3, isStatic);
            simplificationEnabled = attributes.getBoolean(7, simplificationEnabled);
            hasMapEnabled = attributes.getBoolean(5, hasMapEnabled);
            showLabels = attributes.getBoolean(6, showLabels);
            lineAlpha = attributes.getInt(0, lineAlpha);

            int interactionValue = attributes.getInt(2, -1);
            if (interactionValue != -1) {
                InteractionMode interactionMode = InteractionMode.fromValue(interactionValue);
                if (interactionMode != null) {
                    this.interactionMode = interactionMode;
                }
            }

            attributes.recycle();
        }
        listeners = new ArrayList<>();
        // Placeholder length so axis math does not divide by zero before data arrives.
        this.totalDistance = 100.0;

        textBounds = new Rect();

        userDistancePath = new Path();
        profilePath = new Path();
        rangePath = new Path();

        setBackgroundColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white));

        axisMargin = DisplayUtils.dpToPx(context, 20);
        // The top margin is the sum of 22.5 dp and 11.25 dp, leaving room for the label above the
        // plot.
        topMargin = DisplayUtils.dpToPx(context, 22.5f) + DisplayUtils.dpToPx(context, 11.25f);

        OoiFormatter ooiFormatter = OoiFormatter.create(context);
        unitFormatter = ooiFormatter.getDistanceFormatter();
        altitudeFormatter = ooiFormatter.getAltitudeFormatter();
        unitSystem = ooiFormatter.getUnitSystem();

        isImperial = unitSystem == UnitSystem.IMPERIAL;

        gridPaint = new Paint();
        gridPaint.setColor(this.lineColor);
        gridPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));

        gridPaint.setAlpha(this.lineAlpha);

        float textSize = DisplayUtils.dpToPx(context, 13);
        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Prints up to two decimals and drops trailing zeros, e.g. 2.5 gives "2.5" and 3.0 gives
        // "3".
        valueFormat = new DecimalFormat("#.##");

        profilePaint = new Paint();
        profilePaint.setColor(this.profileColor);
        profilePaint.setAntiAlias(true);
        profilePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));
        profilePaint.setStyle(Paint.Style.STROKE);
        profilePaint.setDither(true);

        cursorPaint = new Paint();
        cursorPaint.setColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_gray_3f));
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cursorPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));

        rangePaint = new Paint();
        rangePaint.setColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_gray_3f));
        rangePaint.setAntiAlias(true);
        // Alpha 76 of 255 draws the range fill at about 30% opacity.
        rangePaint.setAlpha(76);
        rangePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1.5f));

        userDistancePaint = new Paint();
        userDistancePaint.setColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_map_position_color));
        userDistancePaint.setAntiAlias(true);
        userDistancePaint.setAlpha(76);
        userDistancePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1.5f));

        cursorBitmap = MarkerFactory.createCircleBitmap(getContext());

        // Measuring a single capital letter gives the text height used to size the label area.
        textPaint.getTextBounds("T", 0, 1, textBounds);
        // The label area is the letter height plus 6, 24 and 11.25 dp.
        labelAreaHeight = textBounds.height() + DisplayUtils.dpToPx(context, 6) + DisplayUtils.dpToPx(context, 24) + DisplayUtils.dpToPx(context, 11.25f);

        textPadding = DisplayUtils.dpToPx(context, 2);

        rightToLeft = getResources().getBoolean(com.zendelix.showcase.R.bool.is_right_to_left);
    }

    /**
     * Rounds min to a chart step built from the factors 2, 5 and 10. It first looks for magnitude
     * / factor * chartSpace at or below min, dividing magnitude by 10 after each failed round,
     * then returns the first multiple (2x, 5x or 10x, then times 10) whose product with chartSpace
     * reaches nicedAxisSpacePx. Example: chartSpace 250, min 16.67: 125, 50 and 25 are too big,
     * magnitude 0.1 gives 12.5, and 2 x 12.5 = 25 is returned. For a min of zero no step ever
     * qualifies, which is why both callers check for zero first.
     */
    private float niceStep(float chartSpace, float nicedAxisSpacePx, float min) {
        float magnitude = 1;
        float[] normalized = new float[]{2, 5, 10};

        while (true) {
            for (int index = 0; index < normalized.length; index++) {
                float step = magnitude / normalized[index] * chartSpace;
                if (step > min) {
                    continue;
                }

                // Increase the step until it covers the requested space
                while (true) {
                    for (int factorIndex = 0; factorIndex < normalized.length; factorIndex++) {
                        float candidate = normalized[factorIndex] * step;
                        if (!(candidate * chartSpace < nicedAxisSpacePx)) {
                            return candidate;
                        }
                    }
                    step *= normalized[2];
                }
            }
            magnitude /= normalized[2];
        }
    }

    /**
     * Calculates the x axis step values and paddings
     */
    private void updateAxis() {

        // Works in the scaled distance units of totalDistance and spreads them over plotWidth
        // pixels.
        double scaleStep = totalDistance;
        float scaleSizePx = plotWidth;

        // Without labels the axis is fixed: six lines, with unitPixels of a fifth of the width. A
        // 500 px plot gives 100 px per step and a plotEnd 500 px after plotStart.
        if (!showLabels) {
            axisCount = 6;
            axisRemainder = 0;
            unitPixels = ((float) (scaleSizePx) / (float) (axisCount - 1));
            axisStep = (float) scaleStep / (float) axisCount;
            plotEnd = plotStart + unitPixels * (axisCount - 1);
            return;
        }

        // A zero total distance leaves a single vertical line and skips all pixel math.
        if ((float) scaleStep / 6 != 0) {
            axisStep = niceStep(250, 5, (float) scaleStep / 6);
        } else {
            axisCount = 1;
            return;
        }
        // The step doubles until at most six lines cover the distance, then halves until there are
        // more than two.
        do {
            axisCount = (int) Math.ceil(scaleStep / axisStep);
            if (axisCount > 6) {
                axisStep = axisStep * 2;
            }
        } while (axisCount > 6);

        do {
            axisCount = (int) Math.ceil(scaleStep / axisStep);
            if (axisCount <= 2) {
                axisStep = axisStep / 2;
            }
        } while (axisCount <= 2);

        // Remainder in units of axis steps
        axisRemainder = (scaleStep - (axisCount - 1f) * axisStep) * 100.0 / axisStep / 100.0;

        // A whole remainder becomes extra lines. Total 100 with step 25 gives count 4 and
        // remainder 1, which becomes count 5 and remainder 0.
        if (Math.abs(Math.floor(axisRemainder) - axisRemainder) == 0) {
            axisCount += (int) axisRemainder;
            axisRemainder = 0;
        }

        // Pixels per step spread the full plot over the last full line plus the remainder; a 440
        // px plot with 4.4 steps gives 100 px per step.
        unitPixels = (float) ((double) scaleSizePx / (double) ((axisCount - 1) + axisRemainder));

        if (rightToLeft) {
            plotEnd = plotStart - unitPixels * ((axisCount - 1) + axisRemainder);
        } else {
            plotEnd = plotStart + unitPixels * ((axisCount - 1) + axisRemainder);
        }
    }

    private void updateScale() {
        // The altitude range is padded by 10% and kept at 50 or more. remain is half of that
        // padding, added above the maximum and below the minimum. Example: elevations 400 to 900
        // give range 550 and remain 25.
        double range = maxElevation - minElevation;
        range *= 1.1;
        range = Math.max(range, 50);

        int maxRefSteps = 6;
        double remain = 0;
        if (range != 50) {
            remain = ((maxElevation - minElevation) * 1.1) - (maxElevation - minElevation);
            remain /= 2.0;
        }

        // maxRefSteps caps the number of horizontal lines: 6 by default, 9 for the extended
        // portrait profile and 4 for the compact landscape profile.
        double availableHeight;
        if (!LayoutHelper.isLandscape(getContext())) {
            if (extendedProfile) {
                availableHeight = ScreenMetrics.from(getContext()).width() / 3 * 2 - topMargin;
                availableHeight -= labelAreaHeight;
                maxRefSteps = 9;
            } else {
                availableHeight = DisplayUtils.dpToPx(getContext(), 100);
            }
        } else {
            if (extendedProfile) {
                availableHeight = ScreenMetrics.from(getContext()).height() * 0.75;
                availableHeight -= topMargin;
                availableHeight -= labelAreaHeight;
                availableHeight -= legendHeight;
            } else {
                availableHeight = DisplayUtils.dpToPx(getContext(), 100);
                maxRefSteps = 4;
            }
        }

        // Adds the gap between the top margin and the label area to the drawable height.
        availableHeight += (Math.abs(topMargin - labelAreaHeight));

        // Starts from at most 50 per line. Continuing the example: 550 / 6 = 91.7 is capped at 50,
        // niceStep returns 50, ceil(550 / 50) = 11 lines is over 6, so the step doubles to 100
        // with 6 lines.
        stepValue = Math.min((float) range / (float) maxRefSteps, 50);
        if (stepValue < 1) {
            minElevation = (float) (minElevation - minElevation % 10);
            maxElevation = minElevation + 10;
            range = maxElevation - minElevation;
            stepValue = (float) range / 6;
        }

        if (stepValue != 0) {
            stepValue = niceStep(50, 5, stepValue);

            do {
                gridLineCount = (int) Math.ceil(range / stepValue);
                if (gridLineCount > maxRefSteps) {
                    stepValue *= 2;
                }
            } while (gridLineCount > (maxRefSteps));

            // At least three altitude steps are kept, so a flat profile still gets a grid.
            if (gridLineCount <= 2) {
                gridLineCount = 3;
            }

            // Continuing the example: ceil((900 + 25) / 100) x 100 = 1000 for the top line and
            // 1000 - 6 x 100 = 400 for the bottom, which is not above the minimum elevation of
            // 400, so no line is added.
            maxAltitude = (float) Math.ceil(((maxElevation + remain) / stepValue)) * stepValue;
            minAltitude = maxAltitude - gridLineCount * stepValue;
            // When the data dips below the bottom line, that line is floored to a whole step under
            // the padded minimum and one step is added.
            if (minElevation < minAltitude) {

                minAltitude = (float) Math.floor((minElevation - remain) / stepValue) * (this.stepValue);

                gridLineCount++;
            }
        } else {
            maxElevation = minElevation + 60;
            gridLineCount = 4;
            minAltitude = (float) (minElevation - (minElevation % 5));
            maxAltitude = minAltitude + 60;
            stepValue = 20;
        }

        // The available height is split evenly over the altitude steps.
        stepPixels = (float) (availableHeight / (float) gridLineCount);
    }

    /**
     * Calculates the scale, the axis and the height of the view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure sets the width; without data that default size is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (points == null) return;
        int width = getMeasuredWidth();
        // A non-static view recomputes on every measure, so each touch redoes scale and axis.
        if (lastMeasuredWidth != width || !isStatic) {
            lastMeasuredWidth = width;
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();

            int availableWidth = width - paddingLeft - paddingRight;


            updateScale();

            // Calculate start and end of plot canvas (excludes axis title / values margins at the borders)
            float maxLabelWidth = 0;
            // The widest altitude label decides plotStart. The top label uses the long text form
            // and the others the short form, as onDraw draws them.
            if (showLabels) {
                for (int i = 0; i < gridLineCount; i++) {
                    int altitude = (int) (maxAltitude - stepValue * i);

                    DistanceFormatter distanceFormatted = isImperial ? unitFormatter.imperial(altitude) : unitFormatter.metric(altitude);

                    String label = i == 0 ? distanceFormatted.forMeasure(SnowMeasure.SHORT_DISTANCE).longText() : distanceFormatted.forMeasure(SnowMeasure.SHORT_DISTANCE).shortText();

                    textPaint.getTextBounds(label, 0, label.length(), textBounds);
                    if (textBounds.width() > maxLabelWidth) {
                        maxLabelWidth = textBounds.width();
                    }
                }
            }

            // In right-to-left layouts plotStart is taken from the screen width, not the view
            // width, minus the widest label and 14 dp.
            if (rightToLeft) {
                plotStart = (int) (ScreenMetrics.from(getContext()).width() - maxLabelWidth - DisplayUtils.dpToPx(getContext(), 14));
                axisMargin = (showLabels) ? axisMargin : plotStart;

                plotWidth = availableWidth - (width - plotStart) - axisMargin;
            } else {
                plotStart = ((int) maxLabelWidth) + DisplayUtils.dpToPx(getContext(), 14);
                axisMargin = (showLabels) ? axisMargin : plotStart;

                plotWidth = availableWidth - plotStart - axisMargin;
            }


            // Has to follow the plotWidth assignment, since updateAxis turns plotWidth into
            // unitPixels and plotEnd.
            updateAxis();

            // Correct gridLineCount if needed
            if (minAltitude > minElevation) {
                gridLineCount++;
            }
        }
        int drawableGridLineCount = showLabels ? gridLineCount + 1 : gridLineCount;
        int labelCount = 0;
        for (int i = 0; i <= drawableGridLineCount; i++) {
            if (maxAltitude - stepValue * i < minAltitude && minAltitude <= minElevation) {
                break;
            }

            labelCount++;
        }

        // The default cursor sits 10% of the plot width inside plotStart; plotStart 60 and width
        // 400 give x 100, or x 20 in right-to-left layouts.
        if (touchPosition == null || touchPosition[0] == 0) {
            touchPosition = new float[]{(rightToLeft) ? plotStart - (float) (plotWidth * 0.1) : (float) (plotWidth * 0.1) + plotStart, 0};
        }

        setMeasuredDimension(width, Math.round(topMargin + (labelCount - 1) * stepPixels + labelAreaHeight) + getPaddingTop() + getPaddingBottom());
    }

    private int legendHeightPlaceholderUnused;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) return;

        // Altitude labels sit 6 dp outside the plot, right-aligned in left-to-right layouts and
        // left-aligned otherwise.
        int axisLabelX;
        if (rightToLeft) {
            axisLabelX = plotStart + DisplayUtils.dpToPx(getContext(), 6);
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            axisLabelX = plotStart - DisplayUtils.dpToPx(getContext(), 6);
            textPaint.setTextAlign(Paint.Align.RIGHT);
        }

        int gridAltitude = 0;
        // Draws up to gridLineCount + 1 horizontal lines and stops early once the value drops
        // under minAltitude while the data stays above it.
        for (int i = 0; i <= gridLineCount; i++) {
            if (maxAltitude - stepValue * i < minAltitude && minAltitude < minElevation) {
                break;
            }
            canvas.drawLine(plotStart, topMargin + stepPixels * i, (float) plotEnd, topMargin + stepPixels * i, gridPaint);

            // After the loop this holds the offset of the lowest drawn line, which later code uses
            // as the plot baseline.
            if (extraHeight <= stepPixels * i) extraHeight = stepPixels * i;


            // After the loop this holds the altitude of the lowest drawn line, the baseline for
            // yFactor and for point heights.
            gridAltitude = (int) (maxAltitude - stepValue * i);

            // The bottom line gets no altitude label, and each label is centred vertically on its
            // line by half the text height.
            if (i < gridLineCount && showLabels) {
                DistanceFormatter distanceFormatted = isImperial ? unitFormatter.imperial(gridAltitude) : unitFormatter.metric(gridAltitude);

                String label;
                if (i == 0) {
                    label = distanceFormatted.forMeasure(SnowMeasure.SHORT_DISTANCE).longText();
                } else {
                    label = distanceFormatted.forMeasure(SnowMeasure.SHORT_DISTANCE).shortText();
                }
                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                float canvasY = topMargin + (stepPixels * i) + (textBounds.height() / 2.0f);
                canvas.drawText(label, axisLabelX, canvasY, textPaint);
            }
        }

        boolean isLong = false;
        double finalDistance = totalDistance;

        if (distances != null && distances.size() > 0) {

            // The last cumulative distance, in the scaled measure, sets the distance the full plot
            // width stands for; isLong selects long-distance labels.
            DistanceValue scaled = unitFormatter.metric(distances.get(distances.size() - 1)).forMeasure(SnowMeasure.SCALED_DISTANCE).value();

            finalDistance = (scaled.number() == 0) ? totalDistance : scaled.number();
            isLong = scaled.isLong();
        }

        // Pixels per scaled distance unit: the whole plot length divided by the final distance.
        double xFactor = (((double) axisCount - 1 + axisRemainder) * unitPixels) / finalDistance;

        textPaint.getTextBounds("T", 0, 1, textBounds);

        // Distance labels go one text height plus 6 dp under the bottom grid line.
        float axisLabelY = extraHeight + topMargin + textBounds.height() + DisplayUtils.dpToPx(getContext(), 6);

        SnowMeasure axisMeasure = (isLong) ? SnowMeasure.LONG_DISTANCE : SnowMeasure.SHORT_DISTANCE;
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < axisCount; i++) {
            float axisX;
            if (i == axisCount + 1) {
                axisX = (float) plotEnd;
            } else {
                if (rightToLeft) {
                    axisX = plotStart - (unitPixels * i);
                } else {
                    axisX = plotStart + (unitPixels * i);
                }
            }

            // Each vertical line spans the plot from topMargin down to the lowest grid line.
            canvas.drawLine(axisX, topMargin, axisX, topMargin + extraHeight, gridPaint);

            if (showLabels) {

                String label;
                // The label at distance zero shows the total distance in its long text form; the
                // other labels are bare numbers printed with valueFormat.
                if (i == 0) {
                    double distance = totalDistance;

                    DistanceFormatter distanceFormatted = isImperial ? unitFormatter.imperial(distance) : unitFormatter.metric(distance * 1000);
                    label = distanceFormatted.forMeasure(axisMeasure).longText();
                } else {

                    DistanceFormatter format;
                    if (isImperial) {
                        format = (isLong) ? unitFormatter.imperialLong(axisStep * i) : unitFormatter.imperial(axisStep * i);
                    } else {
                        format = (isLong) ? unitFormatter.metricLong(axisStep * i) : unitFormatter.metric(axisStep * i);
                    }
                    label = valueFormat.format(format.forMeasure(axisMeasure).number());
                }

                float canvasX;
                if (rightToLeft) {
                    // The label x comes from axisStep x i x xFactor and so matches the line at
                    // unitPixels x i whenever the final distance equals totalDistance.
                    canvasX = (float) (plotStart - axisStep * i * xFactor);
                } else {
                    canvasX = (float) (plotStart + axisStep * i * xFactor);
                }
                canvas.drawText(label, canvasX, axisLabelY, textPaint);
            }
        }

        float borderPadding = DisplayUtils.dpToPx(getContext(), 1);
        // Range fractions are mapped onto the plot and pulled 1 dp inward at each end. Example:
        // plotStart 60, plotEnd 460 and rangeStart 0.25 give 60 + 100 + 1 = 161.
        float rangeStartX = (float) ((plotEnd - plotStart) * rangeStart) + plotStart + borderPadding;
        float rangeEndX = (float) ((plotEnd - plotStart) * rangeEnd) + plotStart - borderPadding;

        profilePath.reset();
        rangePath.reset();

        float lastX = 0, lastY = 0;

        float selectedY = 0;

        double lastAltitude = 0;

        // Infinity marks that no point lies before the user position; the closing check then skips
        // the user marker.
        float userDistanceX = Float.POSITIVE_INFINITY;
        float userDistanceY = Float.POSITIVE_INFINITY;

        userDistancePath.reset();
        // The user-distance fill starts on the baseline at plotStart, so it closes as an area.
        userDistancePath.moveTo(plotStart, extraHeight + topMargin);

        // For long distances xFactor is recomputed against the total in short units, because the
        // per-point distances below are also converted to short units.
        if (isLong && distances != null && distances.size() > 0) {

            double plotLength = unitPixels * ((axisCount - 1) + axisRemainder);
            xFactor = plotLength / unitFormatter.metric(distances.get(distances.size() - 1)).forMeasure(SnowMeasure.SHORT_DISTANCE).number();
        }

        double distance = 0.0;

        Bitmap circleBitmap = null;
        if (withPois) {
            // A new ring bitmap is created on each draw while POIs are enabled; it marks both POIs
            // and waypoints.
            circleBitmap = MarkerFactory.createRingBitmap(getContext(), DisplayUtils.dpToPx(getContext(), 10));
        }

        double cachedDistance = 0;

        float rangeStartYCache = Float.NaN;
        float rangeEndYCache = Float.NaN;

        // Total length in short units; way type elements store from and to as fractions, which are
        // multiplied by it.
        if (distances != null && distances.size() > 0 && withWayInfo) {
            cachedDistance = unitFormatter.metric(distances.get(distances.size() - 1)).forMeasure(SnowMeasure.SHORT_DISTANCE).number();
        }

        // Pixels per altitude unit. A 600 px plot over the range 400 to 1000 gives 1 px per unit.
        float yFactor = extraHeight / (maxAltitude - gridAltitude);

        if (totalDistance > 0) {

            // A quarter of the total length in pixels. canvasX is that fixed spot and serves only
            // as the default TOUCH_DOT cursor position.
            double width = unitFormatter.metric(totalDistance).forMeasure(SnowMeasure.SHORT_DISTANCE).number() * .25;
            double averageFactor = width * xFactor;

            int selectedIndex = -1;
            LegendEntry selectedElementMapEntry = null;
            ApiLocation selectedPoint = null;

            int wayIndex = 0;
            boolean selectedPointHasAlt = true;

            for (int i = 0; i < points.size(); i++) {

                ApiLocation point = points.get(i);

                // A point without altitude borrows the next later altitude (the search stops
                // before the last point), else an earlier one (the search stops before index 0),
                // else 0. Once both searches fail, later points without altitude get 0 without
                // searching again.
                double altitude = minAltitude;

                if (point.hasAltitude()) {
                    altitude = altitudeFormatter.convert(point.getAltitude());
                } else if (selectedPointHasAlt) {

                    if (points.size() > i + 1) {
                        boolean foundNextAltitude = false;
                        for (int j = i + 1; j < points.size() - 1; j++) {

                            ApiLocation p = points.get(j);
                            if (p.hasAltitude()) {
                                altitude = altitudeFormatter.convert(p.getAltitude());
                                foundNextAltitude = true;
                                break;
                            }
                        }

                        if (!foundNextAltitude) {
                            selectedPointHasAlt = false;
                        }
                    } else {
                        selectedPointHasAlt = false;
                    }

                    // Use last altitude if available
                    if (!selectedPointHasAlt) {

                        for (int j = i - 1; j > 0; j--) {

                            ApiLocation p = points.get(j);
                            if (p.hasAltitude()) {
                                altitude = altitudeFormatter.convert(p.getAltitude());
                                selectedPointHasAlt = true;
                                break;
                            }
                        }
                    }

                    if (!selectedPointHasAlt) {
                        altitude = 0;
                    }
                } else {
                    altitude = 0;
                }

                // Converted to short units to match xFactor.
                distance = unitFormatter.metric(distances.get(i)).forMeasure(SnowMeasure.SHORT_DISTANCE).number();


                float canvasX;
                float scaleX;
                if (rightToLeft) {
                    // scaleX is where this point is drawn; canvasX does not depend on the point.
                    scaleX = (plotStart - (float) (xFactor * distance));
                    canvasX = plotStart - (float) (averageFactor);
                } else {
                    scaleX = plotStart + (float) (xFactor * distance);
                    canvasX = plotStart + (float) (averageFactor);
                }

                // The baseline is at topMargin + extraHeight and the point rises by its altitude
                // above gridAltitude times yFactor. Example: altitude 700, base 400, yFactor 1,
                // topMargin 100 and extraHeight 600 give y 400.
                float canvasY = (float) (topMargin + extraHeight - (altitude - gridAltitude) * yFactor);

                // Points whose share of the total length is below userDistance extend the user
                // fill; the marker takes the last such point with non-zero coordinates.
                if (userDistance.isNaN() == false && (userDistance > (distance / totalDistanceShort))) {

                    userDistancePath.lineTo(scaleX, canvasY);

                    if (scaleX != 0 && canvasY != 0) {
                        userDistanceY = canvasY;
                        userDistanceX = scaleX;
                    }
                }

                if (touchPosition != null) {

                    if (touchPosition[0] == 0 && touchPosition[1] == 0 &&
                            interactionMode == InteractionMode.TOUCH_DOT
                            && ((rightToLeft && canvasX > scaleX)
                            || (!rightToLeft && canvasX > scaleX))) {

                        // Default value used to draw the touch area next to the profile line
                        touchPosition[0] = canvasX;
                        touchPosition[1] = canvasY;
                    }

                    boolean isTouchSelected = false;

                    // Every point at or before the touch x sets this, and the loop runs in point
                    // order, so the last one, the nearest point before the cursor, wins.
                    if ((!rightToLeft && touchPosition[0] >= scaleX) || (rightToLeft && touchPosition[0] <= scaleX)) {

                        isTouchSelected = true;
                    }

                    if (withWayInfo) {
                        if (wayTypeInfo != null && wayIndex >= 0 && wayIndex < wayTypeInfo.getElements().size()) {
                            Element currentWayTypeInfoElement = wayTypeInfo.getElements().get(wayIndex);
                            // The element index only moves forward, stopping at the last element,
                            // so a point past every element keeps the last element's colour.
                            double currentElevationStart = cachedDistance * currentWayTypeInfoElement.getFrom();
                            double currentElevationEnd = cachedDistance * currentWayTypeInfoElement.getTo();

                            while (!(currentElevationStart <= distance && currentElevationEnd > distance)
                                    && wayIndex < wayTypeInfo.getElements().size() - 1) {

                                wayIndex++;

                                if (wayIndex >= wayTypeInfo.getElements().size() - 1) {
                                    break;
                                }

                                currentWayTypeInfoElement = wayTypeInfo.getElements().get(wayIndex);
                                currentElevationEnd = cachedDistance * currentWayTypeInfoElement.getTo();
                            }

                            // Change path color when changing way type
                            if (legendEntries.containsKey(currentWayTypeInfoElement.getTitle())) {

                                LegendEntry legendEntry = legendEntries.get(currentWayTypeInfoElement.getTitle());
                                int resolvedColor = ColorUtils.parseColor((legendEntry != null) ? legendEntry.getColor() : null, profilePaint.getColor());

                                // On a colour change the part built so far is drawn in the old
                                // colour and a new path starts at the previous point, so the line
                                // stays connected.
                                if (profilePaint.getColor() != resolvedColor) {

                                    canvas.drawPath(profilePath, profilePaint);
                                    profilePath.reset();
                                    profilePath.moveTo(lastPoint[0], lastPoint[1]);
                                    // Set way type color
                                    profilePaint.setColor(resolvedColor);
                                }

                            }

                            // Remember the legend entry for the label
                            if (isTouchSelected) {
                                // Records the legend of the element under the cursor for the
                                // legend bitmap in the label.
                                selectedElementMapEntry = legendEntries.get(currentWayTypeInfoElement.getTitle());
                            }
                        }
                    }

                    if (poiMarkers != null && withPois && poiMarkers.containsKey(i) && circleBitmap != null) {

                        PoiMarker poiMarker = poiMarkers.get(i);
                        if (poiMarker != null) {

                            // Marker positions are refreshed on every draw, before drawPoiLabels
                            // reads them, and centre the ring on the point.
                            poiMarker.position = new Point((int) scaleX - circleBitmap.getWidth() / 2, (int) canvasY - circleBitmap.getHeight() / 2);
                        }
                    }

                    if (waypointMarkers != null && withWaypoints
                            && waypointMarkers.containsKey(i) && circleBitmap != null) {

                        PoiMarker waypointMarker = waypointMarkers.get(i);
                        if (waypointMarker != null) {

                            waypointMarker.position = new Point((int) scaleX - circleBitmap.getWidth() / 2, (int) canvasY - circleBitmap.getHeight() / 2);
                        }
                    }

                    if (isTouchSelected) {
                        selectedY = canvasY;
                        selectedPoint = point;
                    }

                    // Points between the range edges build rangePath. The first records the start
                    // sign's height, and the first point past the end records the end sign's
                    // height. When rangeEnd is 1 and no point passed the end, the last point gives
                    // it.
                    if (Double.isNaN(rangeStart) == false && Double.isNaN(rangeEnd) == false) {
                        if ((!rightToLeft
                                && (scaleX >= rangeStartX - borderPadding)
                                && (scaleX < rangeEndX + borderPadding))
                                || (rightToLeft
                                && (scaleX < rangeStartX)
                                && scaleX >= rangeEndX)) {
                            if (rangePath.isEmpty()) {
                                rangePath.moveTo(scaleX, canvasY);
                                rangeStartYCache = canvasY;
                            } else {
                                rangePath.lineTo(scaleX, canvasY);
                            }
                        }

                        if (Float.isNaN(rangeEndYCache)) {
                            if ((!rightToLeft && scaleX > rangeEndX + borderPadding) || (rightToLeft && scaleX < rangeEndX)) {
                                rangeEndYCache = canvasY;
                            }
                        }

                        if (i == points.size() - 1 && Float.isNaN(rangeEndYCache) && rangeEnd == 1) {
                            rangeEndYCache = canvasY;
                        }
                    }

                    // The last point is pinned to plotEnd so the line reaches the end of the axis;
                    // with a single point the path is moved and drawn to the same spot. The last
                    // point never becomes selectedIndex, so interpolation always has a next point.
                    if (i == points.size() - 1) {
                        scaleX = (int) plotEnd;

                        if (points.size() - 1 == 0) {
                            profilePath.moveTo(scaleX, canvasY);
                        }
                        profilePath.lineTo(scaleX, canvasY);

                    } else {

                        if (i == 0) {
                            profilePath.moveTo(scaleX, canvasY);
                        } else {
                            profilePath.lineTo(scaleX, canvasY);
                        }

                        if (isTouchSelected) {
                            lastY = canvasY;
                            selectedIndex = i;
                            lastX = scaleX;
                            lastAltitude = altitude;
                        }
                    }
                    // Kept so that a colour change can restart the path at the previous point.
                    lastPoint[0] = scaleX;
                    lastPoint[1] = canvasY;
                }
            }

            // Draws the remaining path in whatever colour the way types left in profilePaint; that
            // colour carries over to the next draw.
            canvas.drawPath(profilePath, profilePaint);

            if (Double.isNaN(rangeStart) == false && Double.isNaN(rangeEnd) == false) {
                if (rangePath.isEmpty() == false) {

                    // Closes the range shape down to the baseline at the end edge and back to the
                    // start edge.
                    rangePath.lineTo(rangeEndX, extraHeight + topMargin);

                    rangePath.lineTo(rangeStartX - borderPadding, extraHeight + topMargin);


                    canvas.drawPath(rangePath, rangePaint);
                }

                // The signs are centred on the range edges at the heights cached in the loop.
                canvas.drawBitmap(rangeStartBitmap, rangeStartX - (float) rangeStartBitmap.getWidth() / (float) 2, rangeStartYCache - (float) rangeStartBitmap.getHeight() / (float) 2, null);
                canvas.drawBitmap(rangeEndBitmap, rangeEndX - (float) rangeEndBitmap.getWidth() / (float) 2, rangeEndYCache - (float) rangeEndBitmap.getHeight() / (float) 2, null);
            }

            // The cursor is shown only for a touch inside the plot, once a point was selected, and
            // in the two touch modes.
            if (touchPosition != null && (
                    (!rightToLeft && touchPosition[0] >= plotStart && touchPosition[0] <= plotEnd)
                            || (rightToLeft && touchPosition[0] <= plotStart && touchPosition[0] >= plotEnd))
                    && selectedIndex != -1 && points.size() > selectedIndex && interactionMode != InteractionMode.NONE && interactionMode != InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {

                // Interpolates the profile line between the selected and the next point
                float slopeY = 0;
                // Slope between the selected point and the next one, scaled by how far the touch
                // lies beyond the selected point. Example: selected point at (100, 300), next at
                // (110, 280), touch at 105 gives slopeY -10 and a cursor at y 290.
                if (((!rightToLeft && touchPosition[0] > lastX) || (rightToLeft && touchPosition[0] < lastX))
                        && selectedIndex < points.size() - 1) {

                    double xPixels = unitFormatter.metric(distances.get(selectedIndex + 1)).forMeasure(SnowMeasure.SHORT_DISTANCE).number();
                    float pointCanvasX;
                    if (rightToLeft) {
                        pointCanvasX = (((float) plotStart) - (float) (xPixels * xFactor));
                    } else {
                        pointCanvasX = (((float) plotStart) + (float) (xPixels * xFactor));
                    }

                    float slopeXF = pointCanvasX - lastX;

                    double slopeYF;
                    float canvasYF;

                    if (points.get(selectedIndex + 1).hasAltitude()) {
                        slopeYF = points.get(selectedIndex + 1).getAltitude();
                    } else {
                        slopeYF = lastAltitude;
                    }
                    if (points.get(selectedIndex + 1).hasAltitude()) {
                        // A next point with altitude is converted like the points in the loop;
                        // without it lastAltitude, already converted, is used as it is.
                        canvasYF = (float) (topMargin + extraHeight - (altitudeFormatter.convert(slopeYF) - minAltitude) * yFactor);
                    } else {
                        canvasYF = (float) (topMargin + extraHeight - (slopeYF - minAltitude) * yFactor);
                    }
                    slopeY = (canvasYF - lastY) / slopeXF;
                    slopeY *= (touchPosition[0] - lastX);
                }
                // Turns the cursor y back into an altitude by undoing the point-to-pixel mapping.
                double selectedAltitude = (extraHeight + topMargin - lastY - slopeY) / yFactor + minAltitude;
                // Turns the touch x back into a distance by undoing xFactor.
                distance = (rightToLeft)
                        ? (plotStart - touchPosition[0]) / xFactor
                        : (touchPosition[0] - plotStart) / xFactor;

                String distanceLabel;

                if (isImperial) {
                    // In imperial mode both values pass through feetToMeters before they reach the
                    // formatters.
                    distance = MapSizeUtils.getInstance().feetToMeters(distance);
                    selectedAltitude = MapSizeUtils.getInstance().feetToMeters(selectedAltitude);
                }

                // Right-to-left layouts put distance first, so the label reads in their direction.
                if (rightToLeft) {
                    distanceLabel = unitFormatter.forMetricCombined(distance) + " / " + altitudeFormatter.format(selectedAltitude);
                } else {
                    distanceLabel = altitudeFormatter.format(selectedAltitude) + " / " + unitFormatter.forMetricCombined(distance);
                }

                textPaint.getTextBounds(distanceLabel, 0, distanceLabel.length(), textBounds);

                // The label is centred on the touch and kept 10 px inside the view. Example: width
                // 1000, text 200 and touch 950 give a centre of 1000 - 100 - 10 = 890.
                int textBoundX = (int) touchPosition[0];

                if (textBoundX + textBounds.width() / 2 + 10 > getMeasuredWidth()) {
                    textBoundX = getMeasuredWidth() - textBounds.width() / 2 - 10;
                }

                int textBoundLeft = textBoundX - textBounds.width() / 2 - textPadding;

                int textBoundRight;

                if (textBoundLeft < 0) {
                    textBoundRight = textBounds.width() + 10 + textPadding * 2;
                    textBoundLeft = 10;
                } else {
                    textBoundRight = textBoundX + textBounds.width() / 2 + textPadding;
                }

                if (textBoundRight > getMeasuredWidth()) {
                    textBoundRight = getMeasuredWidth();
                    textBoundLeft = textBoundRight - textBounds.width() - textPadding * 2;
                }

                // A POI or waypoint label under the cursor takes priority and also sets
                // textBounds; the distance label is drawn only when none was drawn.
                if (!drawPoiLabels(circleBitmap, canvas)) {
                    int distRectMaxX;
                    int distRectMinY;

                    // A legend entry is selected -> draw label with legend
                    if (selectedElementMapEntry != null) {

                        int legendLabelMargin = textPadding;
                        // The legend bitmap is as wide as the text box, with the distance label
                        // placed above it.
                        Bitmap labelBitmap = ElevationProfileLegendView.createLegendBitmap(getContext(), selectedElementMapEntry, textBounds.width() + (textPadding * 2));

                        distRectMinY = topMargin - labelBitmap.getHeight() - legendLabelMargin - DisplayUtils.dpToPx(getContext(), 10);

                        canvas.drawText(distanceLabel, textBoundLeft + (textBoundRight - textBoundLeft) / 2f, distRectMinY, textPaint);

                        canvas.drawBitmap(labelBitmap, textBoundLeft, distRectMinY + legendLabelMargin, null);

                        distRectMaxX = distRectMinY + legendLabelMargin + labelBitmap.getHeight();

                        distRectMinY -= textBounds.height();
                    } else {

                        distRectMinY = topMargin - textBounds.height() * 3 / 2 - (textPadding * 2) - 10;
                        canvas.drawText(distanceLabel, textBoundLeft + (textBoundRight - textBoundLeft) / 2f, distRectMinY + textPadding + textBounds.height(), textPaint);
                        distRectMaxX = distRectMinY + textPadding * 2 + textBounds.height();
                    }

                    // textBounds is reused as the label frame, which the cursor line starts from
                    // and drawRect outlines.
                    textBounds.left = textBoundLeft;
                    textBounds.top = distRectMinY;
                    textBounds.right = textBoundRight;
                    textBounds.bottom = distRectMaxX;
                }

                // The cursor line runs from the label's bottom edge down to the baseline.
                canvas.drawLine(touchPosition[0], textBounds.bottom, touchPosition[0], extraHeight + topMargin, cursorPaint);

                if (selectedY != 0) {
                    canvas.drawBitmap(cursorBitmap, touchPosition[0] - (float) cursorBitmap.getWidth() / (float) 2, selectedY + slopeY - (float) cursorBitmap.getHeight() / (float) 2, null);
                }

                // Stores the cursor's top edge as the touch y.
                touchPosition[1] = selectedY + slopeY - (float) cursorBitmap.getHeight() / (float) 2;

                // Listeners receive the point before the cursor, not an interpolated location,
                // with the label text, on each such draw.
                if (hasMapEnabled) {
                    notifyListenersSelected(selectedPoint, distanceLabel);
                }

                // cursorPaint keeps the stroke style for all later draws.
                cursorPaint.setStyle(Paint.Style.STROKE);
                cursorPaint.setColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_gray_3f));
                canvas.drawRect(textBounds, cursorPaint);

            } else {
                drawPoiLabels(circleBitmap, canvas);
            }

            // The user fill is closed down to the baseline at the last point before the user
            // position, and its marker is drawn there.
            if (userDistance.isNaN() == false && (Float.isNaN(userDistanceX) == false && Float.isInfinite(userDistanceX) == false)) {

                userDistancePath.lineTo(userDistanceX, extraHeight + topMargin);

                canvas.drawPath(userDistancePath, userDistancePaint);

                canvas.drawBitmap(userDistanceBitmap, userDistanceX - (float) userDistanceBitmap.getWidth() / (float) 2, userDistanceY - (float) userDistanceBitmap.getHeight() / (float) 2, null);
            }
        }

        setClickable(false);
    }

    /**
     * NaN or values outside 0 to 100 clear the marker and recycle its bitmap; when nothing was set
     * the call returns without a layout. A valid value creates the bitmap only once.
     */
    public void setUserDistance(double distance) {

        if (Double.isNaN(distance) || distance > 100 || distance < 0) {

            if (userDistance.isNaN() == false) {

                if (userDistanceBitmap != null && userDistanceBitmap.isRecycled() == false) {
                    userDistanceBitmap.recycle();
                }

                userDistanceBitmap = null;

                userDistance = Double.NaN;
            } else {

                return;
            }
        } else {

            userDistance = distance;

            if (userDistanceBitmap == null) {
                userDistanceBitmap = MarkerFactory.createCircleBitmap(getContext(), com.zendelix.showcase.R.color.oa_map_position_color);
            }
        }

        requestLayout();
    }

    /**
     * Accepted only for 0 <= start < end <= 1; e.g. (0.2, 0.6) is taken and (0.6, 0.2) is ignored
     * without effect. An accepted range turns off POIs and touch interaction.
     */
    public void setRange(double start, double end) {

        if (Double.isNaN(start) == false && Double.isNaN(end) == false
                && start < 1 && end <= (double) 1 && start >= (double) 0 && end > (double) 0
                && end > start) {
            rangeStart = start;
            rangeEnd = end;

            rangeStartBitmap = MarkerFactory.drawSignBitmap(getContext(), true);
            rangeEndBitmap = MarkerFactory.drawSignBitmap(getContext(), false);

            setWithPois(false);
            setInteractionMode(InteractionMode.NONE);

            requestLayout();
        }
    }

    /**
     * Premium tours are dropped unless meta reports user access. A missing metrics length is
     * passed as 0, which makes prepareGeoJsonPoints compute it. Waypoints are placed only when
     * setWithWaypoints(true) came first.
     */
    public void setData(Tour data) {

        if (data == null || data.getGeoJson() == null) {
            return;
        }

        // Premium tours are only shown with user access
        Meta meta = data.getMeta();
        boolean isPremiumUser = meta != null && data.getMeta()
                .getPremium() != null && data.getMeta().getPremium().isUserAccess();

        if (data.hasLabel(Label.PREMIUM) && !isPremiumUser) {
            return;
        }

        updateGeoJsonWithLength(data.getGeoJson(), data.getWayTypeInfo(), (data.getMetrics() != null) ? data.getMetrics().getLength() : 0);

        if (withWaypoints && data.getWaypoints() != null) {
            setWaypoints(data.getWaypoints());
        }

    }

    public void setData(Track track) {

        // Tracks carry no way type info; updateGeoJsonWithLength then derives it from the
        // geometry.
        updateGeoJsonWithLength(track.getGeoJson(), null, (track.getMetrics() != null) ? track.getMetrics().getLength() : 0);
    }

    public void updateGeoJson(GeoJson geoJson, WayTypeInfo wayTypeInfoData) {

        updateGeoJsonWithLength(geoJson, wayTypeInfoData, 0);
    }

    /**
     * A length of 0 or less is replaced by the length of the geometry. Afterwards the way type
     * info and the label and top margins are updated, and those decide how much space the next
     * measure reserves.
     */
    public void updateGeoJsonWithLength(GeoJson geoJson, WayTypeInfo wayTypeInfoData, int length) {

        if (geoJson == null) {
            return;
        }

        // Recorded before prepareGeoJsonPoints replaces points, so a view that already had data
        // re-lays out even when not yet laid out.
        boolean isInitialized = points != null;

        prepareGeoJsonPoints(geoJson, length);

        if (isLaidOut() || isInitialized) {
            requestLayout();
        }

        if (wayTypeInfoData == null) {
            wayTypeInfoData = SegmentChecks.wayTypeInfoFor(getContext(), geoJson);
        }

        // Way type info is replaced only when none is held or the legend or element counts differ.
        // Legend entries are then added by title, and an existing title is overwritten.
        if (withWayInfo && (wayTypeInfo == null || wayTypeInfo.getElements().size() == 0
                || wayTypeInfo.getLegend().size() != wayTypeInfoData.getLegend().size()
                || wayTypeInfo.getElements().size() != wayTypeInfoData.getElements().size())) {

            wayTypeInfo = wayTypeInfoData;
            for (LegendEntry entry : wayTypeInfoData.getLegend()) {

                getElementMap().put(entry.getTitle(), entry);
            }

            // With way info the label margin grows to 45 dp to fit the legend bitmap.
            if (showLabels) {
                topMargin = DisplayUtils.dpToPx(getContext(), 45);
                textPaint.getTextBounds("T", 0, 1, textBounds);
            }

            labelAreaHeight = textBounds.height() + DisplayUtils.dpToPx(getContext(), 6) + DisplayUtils.dpToPx(getContext(), 16);

            return;
        }

        // Reached without way info or when the held way info has the same counts; the label area
        // shrinks to 6 dp, and in NONE mode the top margin too.
        labelAreaHeight = DisplayUtils.dpToPx(getContext(), 6);

        if (interactionMode == InteractionMode.NONE) {
            topMargin = DisplayUtils.dpToPx(getContext(), 6);
        }
    }

    /**
     * Fills points, distances, the elevation limits and the distance totals that updateScale and
     * updateAxis read next.
     */
    private void prepareGeoJsonPoints(GeoJson geoJson, int length) {
        if (length <= 0) {
            length = (int) Math.round(GeoJsonUtils.length(geoJson));
        }

        List<ApiLocation> rawPoints = geoJson.joinedCoordinates();

        // Long lines (over 1000 points) are simplified with a tolerance of length / plot pixels /
        // 12, at least 1; 60000 m over 1000 px gives 5. Short lines (2 to 399 points) are
        // resampled towards 400 points. plotStart and axisMargin come from the previous measure
        // and are 0 before the first.
        if (simplificationEnabled && rawPoints.size() > 1000) {

            int top = ScreenMetrics.from(getContext()).width() - axisMargin - plotStart;
            double precision = Math.max((double) length / (double) top / 12, 1);

            points = GeoJsonSimplification.simplify(rawPoints, precision);
        } else if (rawPoints.size() < 400 && rawPoints.size() > 1) {

            int top = ScreenMetrics.from(getContext()).width() - axisMargin - plotStart;

            int resolution = (int) Math.round(((double) length) / ((double) top));

            points = BoundingBoxUtils.sample(rawPoints, 400, resolution);
        } else {
            points = rawPoints;
        }

        // Generate profile info for the locations
        BoundingBoxUtils.ProfileStats profileStats = BoundingBoxUtils.statsFor(rawPoints, points);

        this.minElevation = profileStats.hasMinAltitude() ? profileStats.minAltitude() : 0.0;
        this.maxElevation = profileStats.hasMaxAltitude() ? profileStats.maxAltitude() : 80.0;

        // Equal limits are widened by 10, so the altitude range is never zero.
        if (this.minElevation == this.maxElevation) {
            this.maxElevation += 10;
        }

        this.totalDistance = profileStats.hasLength() ? profileStats.length() : (double) length;

        // A zero or negative length falls back to 100, so the distance axis is never empty.
        if (this.totalDistance <= 0.0) {
            this.totalDistance = 100.0;
        }

        this.distances = profileStats.distances();

        // The short-unit total must be taken before totalDistance is overwritten with the scaled
        // number.
        this.totalDistanceShort = unitFormatter.metric(this.totalDistance).forMeasure(SnowMeasure.SHORT_DISTANCE).number();
        this.totalDistance = unitFormatter.metric(this.totalDistance).forMeasure(SnowMeasure.SCALED_DISTANCE).number();

        // In imperial locales the limits are converted to display units, matching the altitudes
        // onDraw converts.
        if ((unitSystem.forLocale(Locale.getDefault()) == UnitSystem.IMPERIAL)) {
            this.minElevation = altitudeFormatter.convert(this.minElevation);
            this.maxElevation = altitudeFormatter.convert(this.maxElevation);
        }

    }

    public void setWithWayInfo(boolean withWayInfo) {
        this.withWayInfo = withWayInfo;

        // Way type colours are drawn with a thicker 1.5 dp line; turning way info off keeps the
        // stroke width.
        if (withWayInfo) {
            updateStrokeWidth();
        }
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    private void updateStrokeWidth() {
        profilePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.5f));
    }

    public void setHasMapEnabled(boolean hasMapEnabled) {
        this.hasMapEnabled = hasMapEnabled;
    }

    public HashMap<String, LegendEntry> getElementMap() {

        if (legendEntries == null) {
            legendEntries = new HashMap<>();
        }

        return legendEntries;
    }

    /**
     * The first value becomes axisMargin and the second plotStart; the next measure that
     * recomputes the layout overwrites both.
     */
    public void setOffsets(int xOffset, int yOffset) {

        axisMargin = xOffset;
        plotStart = yOffset;
    }

    public void setExtendedElevationProfile(boolean extendedElevationProfile) {
        this.extendedProfile = extendedElevationProfile;
    }

    public void setWithPois(boolean withPois) {
        this.withPois = withPois;
        // The background turns transparent when POIs or waypoints are enabled; disabling them does
        // not restore it.
        if (withPois) {
            setBackgroundColor(getResources().getColor(com.zendelix.showcase.R.color.oa_transparent));
        }
    }

    public void setWithWaypoints(boolean withWaypoints) {
        this.withWaypoints = withWaypoints;

        if (withWaypoints) {
            setBackgroundColor(getResources().getColor(com.zendelix.showcase.R.color.oa_transparent));
        }
    }

    /**
     * Each waypoint is given the index of its nearest profile point. Each iteration measures the
     * distance to the point before index i and keeps i when that distance is the smallest so far;
     * the first measurement, against point 0, only seeds the minimum, so the index stays 0 until a
     * closer point is found. Waypoints that share an index replace each other.
     */
    public void setWaypoints(List<Waypoint> waypoints) {
        if (!withWaypoints || points == null || points.isEmpty()) {
            return;
        }

        waypointMarkers = new HashMap<>();

        for (Waypoint waypoint : waypoints) {
            int lastValue = 0;

            double da = java.lang.Double.NaN;

            ApiLocation lastLoc = points.get(0);
            for (int i = 1; i < points.size(); i++) {
                double dx = waypoint.getPoint().distanceTo(lastLoc);
                if (Double.isNaN(da)) {
                    da = dx;
                    lastLoc = points.get(i);
                    continue;
                }

                if (dx < da) {
                    lastValue = i;
                    da = dx;
                }

                lastLoc = points.get(i);
            }

            waypointMarkers.put(lastValue, new PoiMarker(null, waypoint));
        }

        requestLayout();
    }

    /**
     * Places snippets with the same nearest-point search as setWaypoints, and only once because of
     * poisLoaded.
     */
    public void setPois(List<OoiSnippet> snippets) {
        if (!withPois || poisLoaded || points == null || points.isEmpty()) {
            return;
        }

        poiMarkers = new HashMap<>();

        for (OoiSnippet snippet : snippets) {
            int lastValue = 0;

            double da = java.lang.Double.NaN;

            ApiLocation lastLoc = points.get(0);
            for (int i = 1; i < points.size(); i++) {
                double dx = snippet.getPoint().distanceTo(lastLoc);
                if (Double.isNaN(da)) {
                    da = dx;
                    lastLoc = points.get(i);
                    continue;
                }

                if (dx < da) {
                    lastValue = i;
                    da = dx;
                }

                lastLoc = points.get(i);
            }

            poiMarkers.put(lastValue, new PoiMarker(null, snippet));
        }

        poisLoaded = true;

        requestLayout();
    }

    /**
     * Draws the marker's ring and, when the touch x lies within 6 dp of the ring and no label was
     * drawn yet in this pass, its label above the plot. Returns true after drawing a label and
     * otherwise passes drawnPoi through, so at most one label appears per draw.
     */
    private boolean drawPoiLabel(Map.Entry<Integer, PoiMarker> entry, boolean drawnPoi, Bitmap circleBitmap, Canvas canvas, float textPadding, Rect textRect, Rect distanceTextRect) {
        PoiMarker poiMarker = entry.getValue();

        if (poiMarker.position == null) {
            return drawnPoi;
        }

        if (circleBitmap != null) {
            canvas.drawBitmap(circleBitmap, poiMarker.position.x, poiMarker.position.y, profilePaint);
        }

        if (touchPosition[0] > poiMarker.position.x - DisplayUtils.dpToPx(getContext(), 6)
                && circleBitmap != null && touchPosition[0] < poiMarker.position.x + circleBitmap.getWidth() + DisplayUtils.dpToPx(getContext(), 6)
                && textBounds != null && !drawnPoi) {

            // when the poi marker is a waypoint
            boolean isWaypoint = poiMarker.isWaypoint();

            String primaryText;
            String secondaryText;
            String titleText;

            // A waypoint shows only its title. A POI shows its title in bold over "category •
            // region", with the order reversed in right-to-left layouts; missing parts become
            // empty strings and the bullet appears only when both exist.
            if (isWaypoint) {
                primaryText = poiMarker.waypoint.getTitle();
                secondaryText = null;
                titleText = "";
            } else {

                String category = (poiMarker.snippet.getCategory() != null) ? poiMarker.snippet.getCategory().getTitle() : null;

                String region = (poiMarker.snippet.getPrimaryRegion() != null) ? poiMarker.snippet.getPrimaryRegion().getTitle() : null;
                titleText = poiMarker.snippet.getTitle();
                primaryText = region;
                secondaryText = category;
            }

            if (secondaryText == null)
                secondaryText = "";

            if (primaryText == null)
                primaryText = "";


            String distPoiText;

            if (!rightToLeft) {
                distPoiText = (!secondaryText.isEmpty() && !primaryText.isEmpty()) ? secondaryText + " \u2022 " : secondaryText;
                distPoiText += primaryText;
            } else {

                distPoiText = (!primaryText.isEmpty() && !secondaryText.isEmpty()) ? primaryText + " \u2022 " : primaryText;
                distPoiText += secondaryText;
            }

            ScreenMetrics metrics = ScreenMetrics.from(getContext());

            TextPaint truncatePaint = new TextPaint(textPaint);

            // Both lines are cut with an ellipsis to the screen width minus padding and 10 dp.
            distPoiText = TextUtils.ellipsize(distPoiText, truncatePaint, metrics.width() - textPadding * 2 - DisplayUtils.dpToPx(getContext(), 10), TextUtils.TruncateAt.END).toString();

            textPaint.getTextBounds(distPoiText, 0, distPoiText.length(), textRect);

            textPaint.setFakeBoldText(true);

            titleText = TextUtils.ellipsize(titleText, new TextPaint(textPaint), metrics.width() - textPadding * 2 - DisplayUtils.dpToPx(getContext(), 10), TextUtils.TruncateAt.END).toString();

            textPaint.getTextBounds(titleText, 0, titleText.length(), distanceTextRect);

            textPaint.setFakeBoldText(false);

            float distPoiTop = (float) (topMargin - DisplayUtils.dpToPx(getContext(), 5)) - (float) (distanceTextRect.height() * 1.3) - textPadding * 2;

            float labelWidth = Math.max(distanceTextRect.width(), textRect.width());

            boolean exceedsScreen = touchPosition[0] + (float) textRect.width() / 2f + textPadding * 2 > metrics.width();

            int distPoiX;
            // Labels that would pass the right screen edge are right-aligned 5 dp from it, labels
            // that would pass the left edge start at 5 dp, and all others are centred on the
            // touch.
            if (exceedsScreen) {

                textBounds.left = (int) (metrics.width() - labelWidth - textPadding * 2 - DisplayUtils.dpToPx(getContext(), 5));
                textBounds.left = (textBounds.left < 0) ? DisplayUtils.dpToPx(getContext(), 5) : textBounds.left;
                distPoiX = (int) (textBounds.left + (float) (textBounds.left + labelWidth + (float) (textPadding * 2) - textBounds.left) / 2f);
            } else if (!(touchPosition[0] - (float) labelWidth / 2f - textPadding > 0)) {

                textBounds.left = DisplayUtils.dpToPx(getContext(), 5);
                distPoiX = (int) ((float) labelWidth / 2f + textPadding + textBounds.left);
            } else {

                textBounds.left = (int) (touchPosition[0] - (float) labelWidth / 2f - textPadding);
                distPoiX = (int) touchPosition[0];
            }

            canvas.drawText(distPoiText, distPoiX, distPoiTop, textPaint);

            textPaint.setFakeBoldText(true);
            canvas.drawText(titleText, distPoiX, distPoiTop + distanceTextRect.height() + textPadding, textPaint);
            textPaint.setFakeBoldText(false);

            // textBounds is set to the label box so that the cursor line in onDraw starts under
            // it.
            textBounds.top = (int) (distPoiTop - textRect.height() - textPadding);

            textBounds.right = (int) (textBounds.left + labelWidth + (float) (textPadding * 2));

            textBounds.bottom = (int) (textBounds.top + textRect.height() + distanceTextRect.height() * 1.3 + 3.0f * textPadding);

            return true;
        }

        return drawnPoi;
    }

    /**
     * POI markers are handled before waypoint markers, each map in its own iteration order, and
     * the shared flag lets only the first matching marker draw a label. Returns whether a label
     * was drawn.
     */
    private boolean drawPoiLabels(Bitmap bmp, Canvas canvas) {
        boolean drawnPoi = false;
        if ((withPois && poisLoaded) || withWaypoints) {

            float textPadding = DisplayUtils.dpToPx(getContext(), 2);
            Rect textRect = new Rect();
            Rect distanceTextRect = new Rect();

            if (poiMarkers != null) {

                for (Map.Entry<Integer, PoiMarker> entry : poiMarkers.entrySet()) {
                    drawnPoi = drawPoiLabel(entry, drawnPoi, bmp, canvas, textPadding, textRect, distanceTextRect);
                }
            }

            if (waypointMarkers != null) {
                for (Map.Entry<Integer, PoiMarker> entry : waypointMarkers.entrySet()) {

                    drawnPoi = drawPoiLabel(entry, drawnPoi, bmp, canvas, textPadding, textRect, distanceTextRect);

                }
            }
        }

        return drawnPoi;
    }

    /**
     * Clearing extraHeight and lastMeasuredWidth makes the next measure and draw recompute the
     * grid even for a static view.
     */
    public void setLegendHeight(int height) {
        this.legendHeight = height;
        extraHeight = 0;

        lastMeasuredWidth = 0;

        requestLayout();
    }

    /**
     * Children are not positioned; the profile is drawn entirely in onDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }
}
