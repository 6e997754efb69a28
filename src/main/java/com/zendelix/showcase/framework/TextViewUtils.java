package com.zendelix.showcase.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.zendelix.showcase.content.DescriptionTextView;

/**
 * Puts texts into text views: plain, only when present, hiding the view without text, as HTML, with
 * clickable links, scaled to fit, with a coloured badge.
 */
public class TextViewUtils {

    /** Badge corner radius in dp when the caller passes no radius (-1). */
    private static final float BADGE_RADIUS_DP = 4f;
    /** Horizontal badge padding in dp. */
    private static final float BADGE_PADDING_DP = 4f;

    private TextViewUtils() {
    }

    /**
     * Sets the text, an empty one for null. Does nothing without a view.
     */
    public static void setText(TextView view, CharSequence text) {
        setText(view, text, false);
    }

    /**
     * @param linkify whether web addresses, e-mail addresses and phone numbers become links
     */
    public static void setText(TextView view, CharSequence text, boolean linkify) {
        if (view == null) {
            return;
        }
        // A null text becomes "", so the view never keeps its previous text.
        view.setText(text != null ? text : "");
        if (linkify) {
            // Linkify works on the text already set, so it has to follow setText.
            applyFormatting(view);
        }
    }

    /**
     * Sets a text that is not empty; leaves the view as it is otherwise.
     *
     * @return whether a text was set
     */
    public static boolean setTextIfPresent(TextView view, CharSequence text) {
        return setTextIfPresent(view, text, false);
    }

    public static boolean setTextIfPresent(TextView view, CharSequence text, boolean linkify) {
        // An empty text leaves the view's old text and visibility untouched.
        if (view == null || TextUtils.isEmpty(text)) {
            return false;
        }
        setText(view, text, linkify);
        return true;
    }

    /** The same for a description view, which shows the text in its own text view. */
    public static boolean setTextIfPresent(DescriptionTextView view, CharSequence text) {
        if (view == null || TextUtils.isEmpty(text)) {
            return false;
        }
        view.setText(text);
        return true;
    }

    /**
     * Shows the view with the text, or hides it (GONE) when the text is empty.
     *
     * @return whether the view shows a text
     */
    public static boolean setTextOrHide(TextView view, CharSequence text) {
        return setTextOrHide(view, text, false);
    }

    public static boolean setTextOrHide(TextView view, CharSequence text, boolean linkify) {
        if (view == null) {
            return false;
        }
        // An empty text leaves the old text in place, only hidden.
        boolean present = setTextIfPresent(view, text, linkify);
        view.setVisibility(present ? View.VISIBLE : View.GONE);
        return present;
    }

    public static boolean hasText(TextView view) {
        return view != null && !TextUtils.isEmpty(view.getText());
    }

    /**
     * Sets HTML (e.g. "<b>5</b> °C"), its links clickable.
     */
    public static void setHtmlText(TextView view, String html) {
        setHtmlText(view, html, true);
    }

    /**
     * @param linkify whether the links of the HTML can be clicked
     */
    public static void setHtmlText(TextView view, String html, boolean linkify) {
        if (view == null) {
            return;
        }
        // COMPACT mode separates block elements by one line break instead of two.
        view.setText(html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) : "");
        if (linkify) {
            // Without this the links of the HTML show but do not react to taps. False leaves any
            // movement method already set.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Makes the web addresses, e-mail addresses and phone numbers of the view's text clickable.
     */
    public static void applyFormatting(TextView view) {
        if (view == null) {
            return;
        }
        // Links are found in the current text only, so text set afterwards gets none.
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }

    /**
     * Sets the text with its links clickable.
     */
    public static void setFormattedText(TextView view, CharSequence text) {
        setText(view, text, true);
    }

    /**
     * The text with the characters from {@code start} (inclusive) to {@code end} (exclusive) in the
     * colour; a range outside the text is cut to it.
     */
    public static Spannable colorize(CharSequence text, int start, int end, @ColorInt int color) {
        SpannableString result = new SpannableString(text != null ? text : "");
        // Clamped to the text: "Hello" with start -2 and end 10 colours all 5 characters. An empty
        // or inverted range adds no span.
        int from = Math.max(0, start);
        int to = Math.min(result.length(), end);
        if (from < to) {
            result.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Appends a badge (e.g. "Sponsored") to the view's text: the badge text in {@code textColor} on a
     * rounded box of {@code backgroundColor}.
     */
    public static void appendBadge(Context context, TextView view, String badge, @ColorInt int backgroundColor,
                                   @ColorInt int textColor) {
        appendBadge(context, view, badge, backgroundColor, textColor, -1);
    }

    /**
     * @param cornerRadius the box's corner radius in px, -1 for the default (4 dp)
     */
    public static void appendBadge(Context context, TextView view, String badge, @ColorInt int backgroundColor,
                                   @ColorInt int textColor, int cornerRadius) {
        if (view == null || TextUtils.isEmpty(badge)) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // A given radius is in px, the default in dp: at density 2, -1 gives 8 px.
        float radius = cornerRadius >= 0 ? cornerRadius : BADGE_RADIUS_DP * density;
        // Starts from the current text with its spans, so badges appended earlier stay.
        SpannableStringBuilder builder = new SpannableStringBuilder(view.getText());
        // The space keeps the badge off the text. An empty view gets no leading space.
        if (builder.length() > 0) {
            builder.append(' ');
        }
        int start = builder.length();
        builder.append(badge);
        // EXCLUSIVE_EXCLUSIVE, so text appended after the badge is not drawn as part of it.
        builder.setSpan(new BadgeSpan(backgroundColor, textColor, radius, BADGE_PADDING_DP * density),
                start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(builder);
    }

    /**
     * Styles a property text "value unit" (e.g. "12 km"): the value in {@code textColor}, the rest in
     * {@code unitColor}, on {@code labelColor} unless that is -1.
     */
    public static void setStyledText(Context context, TextView view, String text, @ColorInt int textColor,
                                     @ColorInt int unitColor, @ColorInt int labelColor) {
        setStyledText(context, view, text, textColor, unitColor, labelColor, -1);
    }

    /**
     * @param textAlignment a {@link View} text alignment, -1 to keep the view's
     */
    public static void setStyledText(Context context, TextView view, String text, @ColorInt int textColor,
                                     @ColorInt int unitColor, @ColorInt int labelColor, int textAlignment) {
        if (view == null) {
            return;
        }
        String value = text != null ? text : "";
        SpannableString styled = new SpannableString(value);
        // Only the first space splits. In "12 km h", "12" is the value and " km h", with its
        // leading space, is the unit. Without a space the whole text is the value.
        int split = value.indexOf(' ');
        int valueEnd = split < 0 ? value.length() : split;
        styled.setSpan(new ForegroundColorSpan(textColor), 0, valueEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (valueEnd < value.length()) {
            styled.setSpan(new ForegroundColorSpan(unitColor), valueEnd, value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(styled);
        // -1 means opaque white as a colour int, so white cannot be set here. The view then keeps
        // its background.
        if (labelColor != -1) {
            view.setBackgroundColor(labelColor);
        }
        if (textAlignment != -1) {
            view.setTextAlignment(textAlignment);
        }
    }

    /**
     * Sets the text and shrinks the font step by step (down to {@code minScale} of its size) until
     * the text fits {@code maxLines} lines of the view's width; the view keeps at least
     * {@code minLines} lines.
     *
     * @param maxTextSize the largest font size in px, -1 for the view's current size
     */
    public static void setScaledText(Context context, TextView view, String text, int minLines, int maxLines,
                                     float maxTextSize, float minScale, boolean linkify) {
        if (view == null) {
            return;
        }
        // Any size of 0 or below falls back to the view's size, not just -1.
        float size = maxTextSize > 0 ? maxTextSize : view.getTextSize();
        view.setMinLines(minLines);
        view.setMaxLines(maxLines);
        // Set in px, so the px size from getTextSize is not scaled again as sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        setText(view, text, linkify);
        // The width is 0 before the first layout, so a view not yet measured keeps the largest
        // size.
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (width <= 0 || TextUtils.isEmpty(text)) {
            return;
        }
        // A copy, so measuring at trial sizes leaves the view's own paint alone.
        Paint paint = new Paint(view.getPaint());
        float minSize = size * minScale;
        float current = size;
        // Counts lines as the one-line width divided by the view's width, rounded up: 900 px of
        // text in 400 px gives 3.
        while (current > minSize && linesNeeded(paint, text, width, current) > maxLines) {
            // Steps of 1 dp, never below minSize. At density 3, 48 px with minScale 0.5 tries 45,
            // 42, … and stops at 24 at the latest.
            current = Math.max(minSize, current - context.getResources().getDisplayMetrics().density);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, current);
    }

    private static int linesNeeded(Paint paint, String text, int width, float textSize) {
        paint.setTextSize(textSize);
        return (int) Math.ceil(paint.measureText(text) / width);
    }

    /** Draws its text on a rounded box. */
    private static class BadgeSpan extends ReplacementSpan {

        private final int backgroundColor;
        private final int textColor;
        private final float radius;
        private final float padding;

        BadgeSpan(int backgroundColor, int textColor, float radius, float padding) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.radius = radius;
            this.padding = padding;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The text's width plus padding on both sides. draw uses the same value, so the box
            // matches the space the span takes.
            return Math.round(paint.measureText(text, start, end) + 2 * padding);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, @NonNull Paint paint) {
            // The paint is shared with the rest of the line, so its colour is put back after
            // drawing.
            int color = paint.getColor();
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(new RectF(x, top, x + getSize(paint, text, start, end, null), bottom), radius,
                    radius, paint);
            paint.setColor(textColor);
            // The text starts one padding in from the box's left edge, on the line's baseline.
            canvas.drawText(text, start, end, x + padding, y, paint);
            paint.setColor(color);
        }
    }
}
