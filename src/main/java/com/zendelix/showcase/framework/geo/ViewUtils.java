package com.zendelix.showcase.framework.geo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Child views, text styles of the detail pages, click feedback and bitmap helpers.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The direct children of the group, in order; an empty list for null.
     */
    public static List<View> children(ViewGroup group) {
        List<View> result = new ArrayList<>();
        if (group != null) {
            for (int i = 0; i < group.getChildCount(); i++) {
                result.add(group.getChildAt(i));
            }
        }
        return result;
    }

    /**
     * Every view below the given one (children, their children ...), depth first; not the view itself.
     */
    public static List<View> getAllViews(View view) {
        List<View> result = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (View child : children((ViewGroup) view)) {
                result.add(child);
                result.addAll(getAllViews(child));
            }
        }
        return result;
    }

    /**
     * The number of visible items of the menu, 0 for null.
     */
    public static int visibleItemCount(Menu menu) {
        int count = 0;
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Body text of the detail pages. */
    public static void applyTextStyle(TextView view) {
        TextViewCompat.setTextAppearance(view, R.style.FrameworkText_Body);
    }

    /** A title (header) of a detail page section. */
    public static void applyTitleStyle(TextView view) {
        TextViewCompat.setTextAppearance(view, R.style.FrameworkText_Title);
    }

    /** A caption above a value, e.g. "Phone". */
    public static void styleCaption(TextView view) {
        TextViewCompat.setTextAppearance(view, R.style.FrameworkText_Caption);
    }

    /** The active (selected) entry of a row, e.g. today among days: bold, in the accent colour. */
    public static void applyActiveStyle(TextView view) {
        TextViewCompat.setTextAppearance(view, R.style.FrameworkText_Active);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    /** Text drawn over the map (e.g. the altitude): white with a dark shadow, readable on any map. */
    public static void styleMapOverlayText(TextView view) {
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(2f, 1f, 1f, Color.argb(0xAA, 0, 0, 0));
    }

    /**
     * The layout of an entry of a row of actions (a label or an icon): at least 48 dp high (a touch
     * target) with the theme's touch feedback as background. Whether it can be clicked is left to the
     * caller.
     */
    public static void applyDefaultLayout(View view) {
        view.setMinimumHeight(view.getResources().getDimensionPixelSize(R.dimen.framework_button_min_height));
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId);
        }
    }

    /**
     * Makes the view clickable with the theme's touch feedback (ripple) as its foreground.
     */
    public static void makeClickable(View view) {
        TypedValue value = new TypedValue();
        view.setClickable(true);
        view.setFocusable(true);
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setForeground(view.getContext().getDrawable(value.resourceId));
        }
    }

    /**
     * The bitmap's opaque pixels in the colour, e.g. a black icon made white; a new bitmap.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /** The bitmap mirrored about its vertical axis (left and right swapped); a new bitmap. */
    public static Bitmap flipVertical(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Sets the paint's text size so that the text is as wide as {@code width} px.
     */
    public static void fitTextSize(Paint paint, String text, float width) {
        final float probeSize = 48f;
        paint.setTextSize(probeSize);
        float measured = paint.measureText(text);
        if (measured > 0) {
            paint.setTextSize(probeSize * width / measured);
        }
    }
}
