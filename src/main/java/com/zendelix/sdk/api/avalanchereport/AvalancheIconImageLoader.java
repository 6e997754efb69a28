/*
 * Renders avalanche icons into bitmaps for Glide. buildLoadData fixes the pixel height from the
 * target or from a default scaled by screen density. It then hands Glide a fetcher whose
 * loadBitmap calls draw, keyed by the icon itself, so equal icons share one cache key. draw fills
 * the whole mountain in the lower level's colour and, when the levels differ, paints the peak over
 * it in the upper level's colour. It then outlines both and writes the level numbers and the
 * altitude text. Factory builds a fresh loader on each build call, each holding the application
 * context.
 */
package com.zendelix.sdk.api.avalanchereport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.utils.glide.BitmapFetcher;

/**
 * Lets Glide load {@link AvalancheIconImage}s: draws the icon as high as the target (48 dp when
 * the target has no size), in the colours of the European avalanche danger scale.
 */
public class AvalancheIconImageLoader implements ModelLoader<AvalancheIconImage, Bitmap> {

    private static final int DEFAULT_SIZE_DP = 48;

    /** Danger levels 1 to 5: low, moderate, considerable, high, very high. */
    private static final int[] LEVEL_COLORS = {
            Color.rgb(0xCC, 0xFF, 0x66),
            Color.rgb(0xFF, 0xFF, 0x00),
            Color.rgb(0xFF, 0x99, 0x00),
            Color.rgb(0xFF, 0x00, 0x00),
            Color.rgb(0x80, 0x00, 0x00)
    };

    /**
     * Fill for any level outside 1 to 5; such a level also gets no number.
     */
    private static final int UNKNOWN_COLOR = Color.rgb(0xBD, 0xBD, 0xBD);
    private static final int OUTLINE_COLOR = Color.rgb(0x42, 0x42, 0x42);

    private final Context context;

    /**
     * Package-private, so loaders come only from Factory.
     */
    AvalancheIconImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull final AvalancheIconImage model, int width, final int height, @NonNull Options options) {
        // The requested width is ignored, since the bitmap is as wide as its height plus any
        // altitude text. Without a target height, 48 dp at density 2.0 becomes a 96 px icon.
        final int size = height > 0
                ? height
                : Math.round(DEFAULT_SIZE_DP * context.getResources().getDisplayMetrics().density);

        // Nothing is drawn here; the bitmap is made only when the fetcher calls loadBitmap.
        return new LoadData<>(new ObjectKey(model), new BitmapFetcher(model.toString(), null) {
            @Override
            protected Bitmap loadBitmap() {
                return draw(model, size);
            }
        });
    }

    @Override
    public boolean handles(@NonNull AvalancheIconImage model) {
        // Every icon is accepted, whatever its levels.
        return true;
    }

    /**
     * The mountain fills a square of the given size; the altitude text, when there is one, is
     * written right of it at the height of the split.
     */
    static Bitmap draw(AvalancheIconImage icon, int size) {
        final float margin = size * 0.08f;
        final float splitY = size * 0.5f;
        // Equal levels give a one-coloured mountain with a single, larger centred number and no
        // split line.
        final boolean split = icon.getTop() != icon.getBottom();

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(size * 0.28f);
        textPaint.setColor(OUTLINE_COLOR);

        final String altitude = icon.getAltitudeString();
        // Room added right of the square for the text plus one margin; zero without altitude.
        final float textWidth = altitude != null ? textPaint.measureText(altitude) + margin : 0f;

        // Rounded up so the text's fractional width still fits in whole pixels.
        final Bitmap bitmap = Bitmap.createBitmap(size + (int) Math.ceil(textWidth), size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // the mountain: base on the bottom, peak in the middle of the top
        final float left = margin;
        final float right = size - margin;
        final float base = size - margin;
        final float peakX = size / 2f;
        final float peakY = margin;

        final Path mountain = new Path();
        mountain.moveTo(left, base);
        mountain.lineTo(peakX, peakY);
        mountain.lineTo(right, base);
        mountain.close();

        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(colorOf(icon.getBottom()));
        canvas.drawPath(mountain, fill);

        // half the mountain's width at the height of the split
        final float halfWidthAtSplit = (peakX - left) * (splitY - peakY) / (base - peakY);

        // The peak triangle is painted over the lower colour, which is why the whole mountain is
        // filled first.
        if (split) {
            // the part above the split line: the peak triangle
            final Path upper = new Path();
            upper.moveTo(peakX - halfWidthAtSplit, splitY);
            upper.lineTo(peakX, peakY);
            upper.lineTo(peakX + halfWidthAtSplit, splitY);
            upper.close();
            fill.setColor(colorOf(icon.getTop()));
            canvas.drawPath(upper, fill);
        }

        final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        // At least one pixel so small icons keep an outline; size 100 gives 4 px.
        outline.setStrokeWidth(Math.max(1f, size * 0.04f));
        outline.setColor(OUTLINE_COLOR);
        outline.setStrokeJoin(Paint.Join.ROUND);
        // Drawn after both fills so neither colour covers the outline.
        canvas.drawPath(mountain, outline);

        if (split) {
            canvas.drawLine(peakX - halfWidthAtSplit, splitY, peakX + halfWidthAtSplit, splitY, outline);
        }

        // the level numbers, in the lower part and (when split) in the upper part
        final Paint levelPaint = new Paint(textPaint);
        // A copy of textPaint, so centring and resizing here leave the altitude text's paint as it
        // was.
        levelPaint.setTextAlign(Paint.Align.CENTER);
        levelPaint.setTextSize(size * (split ? 0.24f : 0.34f));
        // Baselines for size 100: lower number at 92 − 42 × 0.3 = 79.4 when split, 92 − 84 × 0.25
        // = 71 when not; upper number at 50 − 42 × 0.12 ≈ 45.
        drawLevel(canvas, levelPaint, icon.getBottom(), peakX, split ? base - (base - splitY) * 0.3f : base - (base - peakY) * 0.25f);

        if (split) {
            drawLevel(canvas, levelPaint, icon.getTop(), peakX, splitY - (splitY - peakY) * 0.12f);
        }

        if (altitude != null) {
            final Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Starts at x = size, just right of the square; subtracting half of ascent plus
            // descent (ascent is negative) centres the text vertically on the split line.
            canvas.drawText(altitude, size, splitY - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }

        return bitmap;
    }

    private static void drawLevel(Canvas canvas, Paint paint, int level, float x, float baseline) {
        // Unknown levels keep only the grey fill, without a number.
        if (!isKnown(level)) {
            return;
        }

        // Level 5 is written in white, every other level in the outline colour.
        paint.setColor(level == 5 ? Color.WHITE : OUTLINE_COLOR);
        canvas.drawText(String.valueOf(level), x, baseline, paint);
    }

    private static boolean isKnown(int level) {
        return level >= 1 && level <= LEVEL_COLORS.length;
    }

    private static int colorOf(int level) {
        return isKnown(level) ? LEVEL_COLORS[level - 1] : UNKNOWN_COLOR;
    }

    public static class Factory implements ModelLoaderFactory<AvalancheIconImage, Bitmap> {

        private final Context context;

        public Factory(Context context) {
            // Stores the application context of whatever context is passed in, and every loader
            // built shares it.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public ModelLoader<AvalancheIconImage, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new AvalancheIconImageLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
