/*
 * Provides a vertical list container that callers fill row by row with selection buttons,
 * expandable info rows, section headers and divider lines. Every builder method creates its view
 * from this layout's Context and appends it at the current child count, so rows appear in the
 * order the methods are called. Two sentinels run through the builders: a quantity of -1 means no
 * count is shown and an icon resource of 0 means no icon is set. The layout hides itself at
 * construction outside the layout editor, and nothing in this class makes it visible again.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zendelix.text.TextBuilder;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.showcase.content.verbose.views.ExpandableInfoRow;
import com.zendelix.showcase.framework.geo.ViewUtils;

import com.zendelix.showcase.R;

public class OptionListLayout extends LinearLayout {

    public OptionListLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    private void initLayout(Context context, @Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);

        // In the layout editor the view stays visible so it can be previewed; at runtime it starts
        // GONE.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    protected SelectionButton addButton(@StringRes int textRes) {
        return addButton(getContext().getString(textRes));
    }

    protected SelectionButton addButton(String text) {
        // Passing -1 as the quantity means the button shows no count.
        return addButton(text, -1);
    }

    protected SelectionButton addButton(@StringRes int textRes, @DrawableRes int iconRes) {
        // Passes -1 so that a button with an icon never shows a count.
        return addButton(getContext().getString(textRes), -1, iconRes);
    }

    protected SelectionButton addButton(String text, int quantity) {
        return addButton(text, quantity, 0);
    }

    protected SelectionButton addButton(String text, int quantity, @DrawableRes int iconRes) {
        SelectionButton button = new SelectionButton(getContext());
        button.setText(text);
        // Each button gets the divider color resolved from R.color.oa_gray_divider.
        button.setDividerColor(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.oa_gray_divider)));

        // For any quantity other than -1, the count is shown as the plain number together with a
        // plural string chosen for that number, so 0 and negative values other than -1 are shown
        // too.
        if (quantity != -1) {
            button.setCount(
                    Integer.toString(quantity),
                    TextBuilder.plural(getContext(), com.zendelix.showcase.R.plurals.entry_quantity, quantity).build()
            );
        }

        if (iconRes != 0) {
            button.setIcon(iconRes, 16);
        }
        addView(button, getChildCount(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Builds an ExpandableInfoRow the same way addButton builds a SelectionButton: same divider
     * color, same -1 quantity and 0 icon sentinels, and appended at the end with full width.
     */
    protected ExpandableInfoRow addCustomButton(String text, int quantity, @DrawableRes int iconRes) {
        ExpandableInfoRow buttonRow = new ExpandableInfoRow(getContext());
        buttonRow.setText(text);

        buttonRow.setDividerColor(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.oa_gray_divider)));

        if (quantity != -1) {
            buttonRow.setCount(
                    Integer.toString(quantity),
                    TextBuilder.plural(getContext(), com.zendelix.showcase.R.plurals.entry_quantity, quantity).build()
            );
        }

        if (iconRes != 0) {
            buttonRow.setIcon(iconRes, 16);
        }
        addView(buttonRow, getChildCount(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return buttonRow;
    }

    protected void addHeader(@StringRes int textRes, boolean spaceTop, boolean spaceBottom) {
        addHeader(getContext().getString(textRes), spaceTop, spaceBottom);
    }

    /**
     * Optionally puts a 26dp band in the background color above the header and a 1dp divider below
     * it. The header itself is 20sp text with 16dp horizontal and 6dp vertical padding on the same
     * background color, so the top band and the header read as one block.
     */
    protected void addHeader(String text, boolean spaceTop, boolean spaceBottom) {
        if (spaceTop) {
            addDivider(R.color.oa_gray_background, getChildCount(), 26);
        }

        TextView titleTextView = new TextView(getContext());
        titleTextView.setText(text);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = DisplayUtils.dpToPx(getContext(), 16.0f);
        int padding2 = DisplayUtils.dpToPx(getContext(), 6.0f);
        titleTextView.setPadding(padding, padding2, padding, padding2);
        ViewUtils.applyTitleStyle(titleTextView);
        titleTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_background));

        addView(titleTextView, getChildCount(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (spaceBottom) {
            addDivider(getChildCount());
        }
    }

    protected void addDivider(int index) {
        addDivider(R.color.oa_gray_divider, index, 1);
    }

    /**
     * The height is given in dp and converted to pixels. An index of -1 appends the divider at the
     * end; any other value inserts it at that child position, shifting later children down.
     */
    protected void addDivider(@ColorRes int color, int index, int height) {
        View v = new View(getContext());
        v.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        if (index == -1) {
            addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), height)));
        } else {
            addView(v, index, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), height)));
        }
    }

}
