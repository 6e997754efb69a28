package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.AppResources;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.geo.ViewUtils;

import com.zendelix.showcase.R;

/**
 * Pill-shaped chip. The outer background acts as the outline and the inner container as the fill.
 * Both are white PaintDrawables tinted with MULTIPLY.
 */
public class ChipView extends LinearLayout {

    private LinearLayout container;

    private ImageView icon;
    private TextView label;

    private ImageView closeButton;

    public ChipView(Context context) {
        super(context);
        init(context, null);
    }

    public ChipView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_chip, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }

        container = (LinearLayout) findViewById(R.id.chip_container);
        icon = (ImageView) findViewById(R.id.chip_icon);
        label = (TextView) findViewById(R.id.chip_text);
        ViewUtils.applyTextStyle(label);
        closeButton = (ImageView) findViewById(R.id.chip_close);

        // White, so a MULTIPLY filter yields exactly the given color (white × c = c).
        PaintDrawable outlineBackground = new PaintDrawable(Color.WHITE);

        container.setGravity(Gravity.CENTER);
        // A separate instance from the outer background, so outline and fill can be tinted and
        // rounded independently.
        container.setBackground(new PaintDrawable(Color.WHITE));
        // Clips content and the foreground to the rounded background.
        container.setClipToOutline(true);

        // At density 2 this gives 16 px horizontal and 10 px vertical padding.
        int containerPadding = DisplayUtils.dpToPx(getContext(), 8.0f);
        int containerPaddingVertical = DisplayUtils.dpToPx(getContext(), 5.0f);
        container.setPadding(containerPadding, containerPaddingVertical, containerPadding, containerPaddingVertical);

        setGravity(Gravity.CENTER);
        setBackground(outlineBackground);
        setClipToOutline(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(com.zendelix.showcase.R.attr.selectableItemBackground, value, true);
            setForeground(ResourcesCompat.getDrawable(getContext().getResources(), value.resourceId, getContext().getTheme()));
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.ChipView);
            int iconDrawable = a.getResourceId(2, 0);
            if (iconDrawable != 0) {
                setIcon(iconDrawable);
            }
            int color = a.getColor(1, 0);
            if (color != 0) {
                setColor(color);
            }
            CharSequence text = a.getText(3);
            if (text != null) {
                setText(text);
            }
            int textColor = a.getColor(4, 0);
            // Without an explicit color, the icon and close button still get the label's default
            // text color.
            if (textColor != 0) {
                setTextColor(textColor);
            } else {
                updateTints();
            }
            setCloseable(a.getBoolean(0, false));
            a.recycle();
        }
    }

    /**
     * Set the ChipView's outline color (white)
     *
     * @param color the new color
     */
    public void setOutlineColor(@ColorInt int color) {
        // The cast relies on init having set a PaintDrawable; another background would throw
        // ClassCastException.
        PaintDrawable outlineBackground = (PaintDrawable) getBackground();
        outlineBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Set the ChipView's outline color (white)
     *
     * @param colorId the new color resource id
     */
    public void setOutlineColorRes(@ColorRes int colorId) {
        setOutlineColor(ContextCompat.getColor(getContext(), colorId));
    }

    /**
     * Set the color of the ChipView's background
     *
     * @param color the new color
     */
    public void setColor(@ColorInt int color) {
        // Set outline color also
        setOutlineColor(color);

        PaintDrawable backgroundDrawable = (PaintDrawable) container.getBackground();
        backgroundDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Set the color of the ChipView's background
     *
     * @param colorId the new color resource id
     */
    public void setColorRes(@ColorRes int colorId) {
        setColor(ContextCompat.getColor(getContext(), colorId));
    }

    /**
     * Set the text label content
     *
     * @param text the new text
     */
    public void setText(CharSequence text) {
        label.setText(text);
    }

    /**
     * Set the HTML marked up text label content
     *
     * @param htmlText the new text
     */
    public void setHtmlText(CharSequence htmlText) {
        if (htmlText != null) {
            // Null clears the label.
            TextViewUtils.setHtmlText(label, htmlText.toString(), false);
        } else {
            label.setText("");
        }
    }

    /**
     * Set the text label color
     *
     * @param color the new text color
     */
    public void setTextColor(@ColorInt int color) {
        label.setTextColor(color);

        updateTints();
    }

    private void updateTints() {
        // The icon uses SRC_ATOP, which paints the text color over its opaque pixels and keeps its
        // shape. The close button uses MULTIPLY.
        closeButton.setColorFilter(label.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
        icon.clearColorFilter();
        icon.setColorFilter(label.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Set the text label padding
     *
     * @param start  the new start padding
     * @param top    the new top padding
     * @param end    the new end padding
     * @param bottom the new bottom padding
     */
    public void setLabelPadding(int start, int top, int end, int bottom) {
        label.setPaddingRelative(start, top, end, bottom);
    }

    /**
     * Set the text label color
     *
     * @param colorId the new text color
     */
    public void setTextColorRes(@ColorRes int colorId) {
        label.setTextColor(ContextCompat.getColor(getContext(), colorId));

        // Must follow setTextColor because updateTints reads the current text color.
        updateTints();
    }

    /**
     * Set the icon drawable
     *
     * @param drawable  the icon as drawable
     * @param maxSizePx the max width/height in pixels
     */
    public void setIconDrawable(Drawable drawable, int maxSizePx) {
        // A null drawable hides the icon.
        icon.setVisibility(drawable != null ? VISIBLE : GONE);
        icon.setImageDrawable(drawable);
        icon.setMaxHeight(maxSizePx);
        icon.setMaxWidth(maxSizePx);
    }

    /**
     * Set the icon resource
     *
     * @param resId the icon resource id
     */
    public void setIcon(@DrawableRes int resId) {
        // Resource id 0 hides the icon.
        icon.setVisibility(resId != 0 ? VISIBLE : GONE);
        icon.setImageResource(resId);
    }

    /**
     * Show/hide a close button
     *
     * @param closeable true to show the close button, or false to hide it
     */
    public void setCloseable(boolean closeable) {
        closeButton.setVisibility(closeable ? VISIBLE : GONE);
    }

    /**
     * Assign a listener on the close button
     *
     * @param listener the onClickListener for the close button
     */
    public void setOnCloseClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        PaintDrawable backgroundDrawable = (PaintDrawable) getBackground();
        if (backgroundDrawable != null) {
            // Set the corner radius of the outline drawable depending on the
            // height so that the chip gets fully rounded ends
            backgroundDrawable.setCornerRadius(h / 2f);
        }

        // The fill uses the chip's full height, the same as the outline.
        backgroundDrawable = (PaintDrawable) container.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.setCornerRadius(h / 2f);
        }
    }

}
