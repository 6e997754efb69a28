/*
 * A vertical container for the legend rows of an elevation profile. Its static helper draws one
 * legend label into a new bitmap: a rounded rectangle in the entry's colour, with the title
 * centred in white.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The legend below an elevation profile: one row per way type.
 */
public class ElevationProfileLegendView extends LinearLayout {

    public ElevationProfileLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * A label for a way type: its title in white on its colour (grey when the colour is unreadable),
     * the given width wide.
     */
    public static android.graphics.Bitmap createLegendBitmap(Context context, com.zendelix.sdk.objects.ooi.LegendEntry entry, int width) {
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp: at density 2 the label is 40 px high, with 24 px text and 8 px corners.
        int height = Math.round(20 * density);
        // The width is raised to at least 1, since createBitmap rejects a width of 0 or less.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, width), height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        int color;
        try {
            // The leading # is added when missing, so "ff8800" parses like "#ff8800"; any runtime
            // failure here falls back to dark grey.
            color = android.graphics.Color.parseColor(entry.getColor().startsWith("#") ? entry.getColor() : "#" + entry.getColor());
        } catch (RuntimeException e) {
            color = android.graphics.Color.DKGRAY;
        }
        paint.setColor(color);
        canvas.drawRoundRect(0, 0, bitmap.getWidth(), height, 4 * density, 4 * density, paint);
        paint.setColor(android.graphics.Color.WHITE);
        paint.setTextSize(12 * density);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        String title = entry.getTitle() != null ? entry.getTitle() : "";
        // The baseline is shifted by half of descent plus ascent so that the text's vertical
        // middle sits at the label's middle.
        canvas.drawText(title, bitmap.getWidth() / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
