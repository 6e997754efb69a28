package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.utils.StringUtils;
import com.zendelix.showcase.framework.TextViewUtils;

import com.zendelix.showcase.R;

/**
 * Text block with a "read more" button that appears only when the text is cut off, unless the
 * caller forces it shown or hidden.
 */
public class DescriptionTextView extends ConstraintLayout {

    private TextView textView;

    private Button readMoreButton;

    private boolean showReadMore;
    private boolean hideReadMore;

    public DescriptionTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, @Nullable AttributeSet attrs) {
        inflate(context, R.layout.view_description_text, this);

        textView = findViewById(R.id.description_text);
        readMoreButton = findViewById(R.id.description_button_read_more);

        // The button starts hidden at runtime but stays visible in the layout editor so it can be
        // previewed.
        if (!isInEditMode()) {
            readMoreButton.setVisibility(GONE);
        }

        if (attrs != null) {
            // Only android:maxLines is requested, so index 0 refers to it; if the attribute is
            // absent there is no line limit.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
            int maxLines = typedArray.getInt(0, Integer.MAX_VALUE);
            textView.setMaxLines(maxLines);
            typedArray.recycle();
        } else {
            textView.setMaxLines(Integer.MAX_VALUE);
        }

        // Returning true consumes the long click, so no other long-click handling runs on the
        // text.
        textView.setOnLongClickListener((view) -> copyTextOnLongClick(context, view));

        showReadMore = false;
    }

    private boolean copyTextOnLongClick(Context context, View view) {
        // Copy the description to the clipboard
        StringUtils.copyToClipboardAndShowToast(context, textView.getText().toString());
        return true;
    }

    /**
     * Sets the number of lines to display in the TextView.
     *
     * @param maxLines The maximum number of lines to display.
     */
    public void setMaxLines(int maxLines) {
        if (textView != null) {
            textView.setMaxLines(maxLines);
        }
    }

    /**
     * Sets the text content of the TextView.
     *
     * @param value The text content to set.
     */
    public void setText(CharSequence value) {
        if (textView != null) {
            textView.setText(value);
        }
    }

    /**
     * Gets the text value of the TextView.
     *
     * @return The text content.
     */
    @Nullable
    public CharSequence getText() {
        return textView != null ? textView.getText() : null;
    }

    /**
     * Formats the text of the TextView.
     */
    public void formatText() {
        if (textView != null) {
            TextViewUtils.applyFormatting(textView);
        }
    }

    /**
     * Sets the listener for the "Read More" button.
     *
     * @param listener       The listener to handle button clicks.
     * @param showReadMore   Whether to always show the "Read More" button.
     * @param hideReadMore   Whether to always hide the "Read More" button.
     */
    public void setReadMoreListener(@Nullable OnClickListener listener, boolean showReadMore, boolean hideReadMore) {
        // Button visibility is evaluated only here. A later setText does not re-evaluate it.
        this.showReadMore = showReadMore;
        this.hideReadMore = hideReadMore;
        if (readMoreButton != null) {
            readMoreButton.setOnClickListener(listener);
            updateReadMoreVisibility();
        }
    }

    private void updateReadMoreVisibility() {
        // hideReadMore wins when both flags are true.
        if (hideReadMore) {
            readMoreButton.setVisibility(GONE);
        } else if (showReadMore) {
            readMoreButton.setVisibility(VISIBLE);
        } else {
            // Posted so the check runs after the pending layout pass, when the text has been laid
            // out with its current content.
            textView.post(this::updateVisibilityByLayout);
        }
    }

    private void updateVisibilityByLayout() {
        if (textView == null) {
            return;
        }

        Layout layout = textView.getLayout();
        // With no layout yet, the button keeps its previous visibility.
        if (layout == null) {
            return;
        }

        int lines = layout.getLineCount();
        int maxLines = textView.getMaxLines();
        // Overflow is either more lines than allowed or a truncated line. For example, 3 lines
        // with maxLines 3 still count as overflow if the last line is ellipsized.
        boolean textOverflow = lines > maxLines;

        if (!textOverflow) {
            for (int i = 0; i < lines; i++) {
                if (layout.getEllipsisCount(i) > 0) {
                    textOverflow = true;
                    break;
                }
            }
        }

        readMoreButton.setVisibility(textOverflow ? VISIBLE : GONE);
    }
}
