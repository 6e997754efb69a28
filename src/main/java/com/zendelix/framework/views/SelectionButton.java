package com.zendelix.framework.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zendelix.showcase.R;

/**
 * A row that opens a choice: a title with an optional sub text (the current choice, or a hint
 * while nothing is chosen), a value or a count on the end side, an optional start image, a small
 * icon before the title, an action icon on the end and a divider below. Parts without content are
 * hidden. In the info style the row is a plain, not clickable line of facts.
 * <p>
 * Subclasses extend {@link #initialize(Context)}; it runs from the constructor and may run again,
 * the content is inflated once.
 */
public class SelectionButton extends LinearLayout {

    private TextView textView;
    private TextView subTextView;
    private TextView valueTextView;
    private TextView countView;
    private TextView countTextView;
    private View countLayout;
    private ImageView startImageView;
    private ImageView iconView;
    private ImageView actionIconView;
    private View dividerView;

    /**
     * The content state that refresh reads; the views only mirror it.
     */
    private CharSequence subText;
    private CharSequence emptyHint;
    private String valueText;
    private String count;
    @DrawableRes
    private int startImage;
    private Drawable dividerColor;

    public SelectionButton(Context context) {
        this(context, null);
    }

    public SelectionButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, false);
    }

    /**
     * @param infoStyle true for a row in the info style (see {@link #applyInfoStyle()})
     */
    public SelectionButton(Context context, @Nullable AttributeSet attrs, boolean infoStyle) {
        super(context, attrs);
        // Runs before the attributes are read, because the setters below use the looked-up views.
        // A subclass override runs before the subclass's own field initializers.
        initialize(context);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectionButton);
            try {
                setText(a.getText(R.styleable.SelectionButton_android_text));
                // Set directly, before setSubText, so the refresh inside setSubText already sees
                // the hint.
                emptyHint = a.getText(R.styleable.SelectionButton_selectionEmptyHint);
                setSubText(a.getText(R.styleable.SelectionButton_selectionSubText));
                // 0 when the attribute is absent, meaning no image.
                setStartImage(a.getResourceId(R.styleable.SelectionButton_selectionStartImage, 0));
            } finally {
                a.recycle();
            }
        }
        // After the attributes, so the info style's background and click state are the ones kept.
        // The two-argument constructor always passes false.
        if (infoStyle) {
            applyInfoStyle();
        }
        // Needed when attrs is null, since then no setter has refreshed the parts.
        refresh();
    }

    /**
     * Inflates the content on the first call and looks its views up; a clickable row background.
     */
    protected void initialize(Context context) {
        // textView is null only before the first inflation, so a repeated call does not inflate
        // again; the lookups below repeat on every call.
        if (textView == null) {
            setOrientation(VERTICAL);
            LayoutInflater.from(context).inflate(R.layout.view_selection_button, this, true);

            TypedValue background = new TypedValue();
            // Resolved with references followed, which yields the drawable resource; a theme
            // without the attribute leaves the row without touch feedback, though still clickable.
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
                setBackgroundResource(background.resourceId);
            }
            setClickable(true);
            setFocusable(true);
        }
        textView = findViewById(R.id.selection_button_text);
        subTextView = findViewById(R.id.selection_button_sub_text);
        valueTextView = findViewById(R.id.selection_button_value_text);
        countLayout = findViewById(R.id.selection_button_count_layout);
        countView = findViewById(R.id.selection_button_count);
        countTextView = findViewById(R.id.selection_button_count_text);
        startImageView = findViewById(R.id.selection_button_start_image);
        iconView = findViewById(R.id.selection_button_icon);
        actionIconView = findViewById(R.id.selection_button_action_icon);
        dividerView = findViewById(R.id.selection_button_divider);
    }

    /**
     * A plain line of facts: no touch feedback, not clickable or focusable.
     */
    public void applyInfoStyle() {
        setBackground(null);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Shows the parts that have content and hides the others.
     */
    public void refresh() {
        boolean hasSubText = !TextUtils.isEmpty(subText);
        // A sub text takes precedence over the hint; with neither, the line is hidden.
        if (hasSubText || !TextUtils.isEmpty(emptyHint)) {
            subTextView.setText(hasSubText ? subText : emptyHint);
            if (hasSubText) {
                // The title's full colour state list, so the sub text follows the same pressed and
                // disabled states.
                subTextView.setTextColor(textView.getTextColors());
            } else {
                subTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.fw_hint_text));
            }
            subTextView.setVisibility(VISIBLE);
        } else {
            subTextView.setVisibility(GONE);
        }

        valueTextView.setText(valueText);
        valueTextView.setVisibility(TextUtils.isEmpty(valueText) ? GONE : VISIBLE);
        // Only null hides the count; an empty string still shows it, unlike the value text.
        countLayout.setVisibility(count == null ? GONE : VISIBLE);
        startImageView.setVisibility(startImage == 0 ? GONE : VISIBLE);
        // Visibility follows the drawable itself, since the icons are not kept in fields.
        iconView.setVisibility(iconView.getDrawable() == null ? GONE : VISIBLE);
        actionIconView.setVisibility(actionIconView.getDrawable() == null ? GONE : VISIBLE);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * The title's size in scaled pixels.
     */
    public void setTextSize(float size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * @param style a {@link Typeface} style, e.g. {@link Typeface#BOLD}
     */
    public void setTextTypeface(int style) {
        textView.setTypeface(textView.getTypeface(), style);
    }

    public CharSequence getSubText() {
        return subText;
    }

    /**
     * The line below the title; empty or null shows the empty hint, if any.
     */
    public void setSubText(@Nullable CharSequence subText) {
        this.subText = subText;
        refresh();
    }

    public CharSequence getEmptyHint() {
        return emptyHint;
    }

    /**
     * Shown in the hint colour in place of an empty sub text.
     */
    public void setEmptyHint(@Nullable CharSequence emptyHint) {
        this.emptyHint = emptyHint;
        refresh();
    }

    public String getValueText() {
        return valueText;
    }

    /**
     * The value on the end side of the title, e.g. a date or a price.
     */
    public void setValueText(@Nullable String valueText) {
        this.valueText = valueText;
        // Clears a description left by setValueWithDescription, so the plain value is read out.
        valueTextView.setContentDescription(null);
        refresh();
    }

    /**
     * The value with a description read out in its place by accessibility services.
     */
    public void setValueWithDescription(@Nullable String valueText, @Nullable String contentDescription) {
        // Must come first: setValueText clears the content description.
        setValueText(valueText);
        valueTextView.setContentDescription(contentDescription);
    }

    /**
     * A number with its label below it (e.g. "5" over "entries") on the end side.
     */
    public void setCount(String count, String label) {
        this.count = count;
        countView.setText(count);
        countTextView.setText(label);
        refresh();
    }

    @DrawableRes
    public int getStartImage() {
        return startImage;
    }

    /**
     * The image at the start of the row, 0 for none.
     */
    public void setStartImage(@DrawableRes int startImage) {
        this.startImage = startImage;
        if (startImage == 0) {
            startImageView.setImageDrawable(null);
        } else {
            startImageView.setImageResource(startImage);
        }
        refresh();
    }

    /**
     * The small icon before the title, drawn in a square of the given size.
     */
    public void setIcon(@DrawableRes int iconRes, int sizeDp) {
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        // Density-independent pixels to pixels, e.g. 24 dp at density 2.625 is 63 px.
        params.width = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        params.height = params.width;
        iconView.setLayoutParams(params);
        // Drops any image tint so the resource shows its own colours.
        iconView.setImageTintList(null);
        iconView.setImageResource(iconRes);
        refresh();
    }

    /**
     * The small icon before the title, tinted in the colour; a null icon removes it.
     */
    public void setIcon(@Nullable Drawable icon, @ColorInt int color) {
        if (icon != null) {
            // mutate() keeps the tint from reaching other drawables that share this one's state.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, color);
        }
        iconView.setImageDrawable(icon);
        refresh();
    }

    /**
     * A clickable icon at the end of the row with its own listener.
     */
    public void setActionIcon(@DrawableRes int iconRes, @Nullable OnClickListener listener) {
        // Clears a tint from an earlier call of the colour variant.
        actionIconView.setImageTintList(null);
        actionIconView.setImageResource(iconRes);
        // Separate from the row's own click listener.
        actionIconView.setOnClickListener(listener);
        refresh();
    }

    /**
     * As {@link #setActionIcon(int, OnClickListener)}, the icon tinted in the colour resource.
     */
    public void setActionIcon(@DrawableRes int iconRes, @Nullable OnClickListener listener, @ColorRes int colorRes) {
        // The tint is applied after, because setActionIcon clears it.
        setActionIcon(iconRes, listener);
        actionIconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    public Drawable getDividerColor() {
        return dividerColor;
    }

    /**
     * The drawable the divider below the row is painted with (a transparent one hides it).
     */
    public void setDividerColor(Drawable dividerColor) {
        this.dividerColor = dividerColor;
        // Not part of refresh: the divider stays visible and only its background changes.
        dividerView.setBackground(dividerColor);
    }
}
