/*
 * Draws a horizontal distance bar, centred in the view, with end ticks and a label above it.
 * setMetersPerPixel turns the map scale into the distance the 70dp reference width covers, rounds
 * it up to the next step of a fixed series in the current unit system, and sizes the bar to that
 * step. Units and formatter come from OoiFormatter; while attached, the view listens to shared
 * preferences and, when the distance unit setting changes, reloads them and repeats the last
 * scale.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import com.zendelix.conversion.MapSizeUtils;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.units.UnitSystem;

import com.zendelix.showcase.R;

/**
 * A map ruler overlay for estimating distances on maps.
 */
public class MapScaleView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final float maxBarWidth = DisplayUtils.dpToPx(getContext(), 70);
    /**
     * Also the y of the bar line; ticks and text baseline are placed at fractions of it.
     */
    private final float barHeight = DisplayUtils.dpToPx(getContext(), 17);

    /** @see #setMetersPerPixel(double) */
    private float barWidth = maxBarWidth;

    private final Paint paint = new Paint();
    /**
     * Empty until the first scale arrives, so earlier draws show a bar at the reference width with
     * no text.
     */
    private String label;

    private UnitSystem unitSystem;
    private DistanceFormatter distanceFormatter;

    /** @see #loadUnits(Context) */
    private double lastDistance;

    public MapScaleView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);

        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.oa_gray_4b));
        paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1f));
        paint.setTextSize(DisplayUtils.dpToPx(getContext(), 12.5f));

        label = "";
        lastDistance = Double.NaN;

        loadUnits(context);
    }

    @SuppressWarnings("SameParameterValue")
    public void setMetersPerPixel(double metersPerPixel) {
        // Example: with metersPerPixel 0.5 and dpToPx(1f) returning 2, mpdp is 0.25; with
        // maxBarWidth 140, mbm is 35, the metric branch picks 50, and barWidth becomes 50 / 0.25 =
        // 200.
        final double mpdp = metersPerPixel / DisplayUtils.dpToPx(getContext(), 1f);
        final double mbm = maxBarWidth * mpdp;
        double barDistanceMeters;

        // Each branch picks the first step strictly above mbm, so mbm 100 gives 200; metric values
        // of 4,000,000 or more all get 5,000,000.
        switch (unitSystem) {
            case METRIC:
                if (mbm < 10) {
                    barDistanceMeters = 10;
                } else if (mbm < 20) {
                    barDistanceMeters = 20;
                } else if (mbm < 50) {
                    barDistanceMeters = 50;
                } else if (mbm < 100) {
                    barDistanceMeters = 100;
                } else if (mbm < 200) {
                    barDistanceMeters = 200;
                } else if (mbm < 500) {
                    barDistanceMeters = 500;
                } else if (mbm < 1000) {
                    barDistanceMeters = 1000;
                } else if (mbm < 2000) {
                    barDistanceMeters = 2000;
                } else if (mbm < 5000) {
                    barDistanceMeters = 5000;
                } else if (mbm < 10000) {
                    barDistanceMeters = 10000;
                } else if (mbm < 20000) {
                    barDistanceMeters = 20000;
                } else if (mbm < 50000) {
                    barDistanceMeters = 50000;
                } else if (mbm < 100000) {
                    barDistanceMeters = 100000;
                } else if (mbm < 200000) {
                    barDistanceMeters = 200000;
                } else if (mbm < 500000) {
                    barDistanceMeters = 500000;
                } else if (mbm < 1000000) {
                    barDistanceMeters = 1000000;
                } else if (mbm < 2000000) {
                    barDistanceMeters = 2000000;
                } else if (mbm < 3000000) {
                    barDistanceMeters = 3000000;
                } else if (mbm < 4000000) {
                    barDistanceMeters = 4000000;
                } else {
                    barDistanceMeters = 5000000;
                }
                break;
            case IMPERIAL:
                // Imperial steps run in feet from 10 to 3000, then whole miles from 1 to 3000,
                // with mileMeters holding milesToFeet(1); the chosen step is converted back to
                // meters for the shared label and width code.
                double mbmImp = MapSizeUtils.getInstance().metersToFeet(mbm);
                double mileMeters = MapSizeUtils.getInstance().milesToFeet(1);
                double barDistanceImp;

                if (mbmImp < 10) {
                    barDistanceImp = 10;
                } else if (mbmImp < 20) {
                    barDistanceImp = 20;
                } else if (mbmImp < 50) {
                    barDistanceImp = 50;
                } else if (mbmImp < 100) {
                    barDistanceImp = 100;
                } else if (mbmImp < 200) {
                    barDistanceImp = 200;
                } else if (mbmImp < 500) {
                    barDistanceImp = 500;
                } else if (mbmImp < 1000) {
                    barDistanceImp = 1000;
                } else if (mbmImp < 2000) {
                    barDistanceImp = 2000;
                } else if (mbmImp < 3000) {
                    barDistanceImp = 3000;
                } else if (mbmImp < mileMeters) {
                    barDistanceImp = mileMeters;
                } else if (mbmImp < 2 * mileMeters) {
                    barDistanceImp = 2 * mileMeters;
                } else if (mbmImp < 5 * mileMeters) {
                    barDistanceImp = 5 * mileMeters;
                } else if (mbmImp < 10 * mileMeters) {
                    barDistanceImp = 10 * mileMeters;
                } else if (mbmImp < 20 * mileMeters) {
                    barDistanceImp = 20 * mileMeters;
                } else if (mbmImp < 50 * mileMeters) {
                    barDistanceImp = 50 * mileMeters;
                } else if (mbmImp < 100 * mileMeters) {
                    barDistanceImp = 100 * mileMeters;
                } else if (mbmImp < 200 * mileMeters) {
                    barDistanceImp = 200 * mileMeters;
                } else if (mbmImp < 500 * mileMeters) {
                    barDistanceImp = 500 * mileMeters;
                } else if (mbmImp < 1000 * mileMeters) {
                    barDistanceImp = 1000 * mileMeters;
                } else if (mbmImp < 2000 * mileMeters) {
                    barDistanceImp = 2000 * mileMeters;
                } else {
                    barDistanceImp = 3000 * mileMeters;
                }
                barDistanceMeters = MapSizeUtils.getInstance().feetToMeters(barDistanceImp);
                break;
            default:
                // Any other unit system yields 0, a zero-width bar and the formatter's text for 0
                // meters.
                barDistanceMeters = 0;
                break;
        }

        label = distanceFormatter.format(barDistanceMeters);
        // Because the step is at least mbm in all but the last branch of each series, the bar is
        // then at least maxBarWidth wide.
        barWidth = (float) (barDistanceMeters / mpdp);
        lastDistance = metersPerPixel;

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With barHeight 17dp the bar lies at 17dp, the ticks span 10.2dp to 17dp and the text
        // baseline is at 14.45dp.
        float barXStart = (canvas.getWidth() - this.barWidth) / 2;
        float barXEnd = (canvas.getWidth() + this.barWidth) / 2;
        float barY = this.barHeight;
        canvas.drawLine(barXStart, barY, barXEnd, barY, paint);

        // Half the stroke width pulls each tick inward so it does not stick out past the bar's
        // ends.
        float barEdgeXOffset = paint.getStrokeWidth() / 2;
        canvas.drawLine(barXStart + barEdgeXOffset, 0.6f * barY, barXStart + barEdgeXOffset, barY, paint);
        canvas.drawLine(barXEnd - barEdgeXOffset, 0.6f * barY, barXEnd - barEdgeXOffset, barY, paint);

        float textX = (canvas.getWidth() - paint.measureText(this.label)) / 2;
        canvas.drawText(this.label, textX, 0.85f * barY, paint);

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister on detach, so only an attached view receives unit changes.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    private void loadUnits(Context context) {
        OoiFormatter formatter = OoiFormatter.create(context);
        unitSystem = formatter.getUnitSystem();
        distanceFormatter = formatter.getDistanceFormatter();
    }

    protected void setPaintColor(int color) {
        this.paint.setColor(color);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getContext().getString(
                com.zendelix.showcase.R.string.preference_key_app_general_distance_unit_system))) {
            loadUnits(getContext());

            // NaN means no scale was set yet, so only the units are reloaded for the next
            // setMetersPerPixel call.
            if (!Double.isNaN(lastDistance)) {
                setMetersPerPixel(lastDistance);
            }
        }
    }
}
