/*
 * Shows a vertical block made of an optional header, a short description, a long description, a
 * top divider and a bottom spacer. All of these start hidden outside the layout editor and appear
 * as text arrives. Text comes from XML attributes at inflation or from the setters. Each
 * description setter shows its text, the bottom spacer, and the header if it already has text,
 * then re-checks the divider. The divider shows only when enabled and either a description has
 * text or the caller waives that need. The header can also get an info icon that opens a knowledge
 * page.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.showcase.AppResources;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.navigation.NavigationActions;

import com.zendelix.showcase.R;

/**
 * View which displays a header and a description with nice margins between. The separator line on top of the view is also provided.
 */
public class HeaderDescriptionView extends LinearLayout {

    private View divider;
    private TextView headerText;
    private TextView descriptionText;
    private TextView shortDescriptionText;
    private View bottomMargin;

    /**
     * False until configureSeparator enables it, so the divider stays hidden by default.
     */
    private boolean showTopSeparator;

    public HeaderDescriptionView(Context context) {
        super(context);

        initViews(context, null);
    }

    public HeaderDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_header_description, this);
        setOrientation(LinearLayout.VERTICAL);

        divider = findViewById(R.id.divider_view);
        headerText = findViewById(R.id.text_description_header);
        shortDescriptionText = findViewById(R.id.text_description_short);
        descriptionText = findViewById(R.id.text_description_long);
        bottomMargin = findViewById(R.id.bottom_margin_view);

        if (!isInEditMode()) {
            divider.setVisibility(GONE);
            headerText.setVisibility(GONE);
            shortDescriptionText.setVisibility(GONE);
            descriptionText.setVisibility(GONE);
            bottomMargin.setVisibility(GONE);
        }

        if (attrs != null) {
            // Attributes are read by index, 1 for the header, 0 for the description and 2 for the
            // short description, so these indices must match the styleable order. A header from
            // XML is shown automatically when it is not empty.
            TypedArray array = context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.HeaderDescriptionView);
            String header = array.getString(1);
            String description = array.getString(0);
            String shortDescription = array.getString(2);

            if (header != null) {
                setHeaderText(header, true);
            }
            if (description != null) {
                setDescription(description);
            }
            if (shortDescription != null) {
                setShortDescription(shortDescription);
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        descriptionText.setOnClickListener(l);
        shortDescriptionText.setOnClickListener(l);
    }

    public boolean hasDescription() {
        // Only the two descriptions count; a header alone does not.
        return TextViewUtils.hasText(descriptionText) || TextViewUtils.hasText(shortDescriptionText);
    }

    public void setTopSeparatorEnabled(boolean visible) {
        // Requires a description, so the divider appears only once one has text.
        configureSeparator(visible, false);
    }

    /**
     * With requiresDescription true, the divider shows even when neither description has text.
     */
    public void configureSeparator(boolean visible, boolean requiresDescription) {
        showTopSeparator = visible;
        updateTopSeparator(requiresDescription);
    }

    public void setHeader(String header) {
        // Does not change visibility; the header appears once a description setter finds text in
        // it.
        setHeaderText(header, false);
    }

    public void setHeaderText(String header, boolean autoVisible) {
        headerText.setText(header);
        // autoVisible can only show the header; a null or empty header keeps its current
        // visibility.
        if (autoVisible && header != null && !header.isEmpty()) {
            headerText.setVisibility(VISIBLE);
        }
    }

    public void setHeaderRes(int headerRes, boolean autoVisible) {
        // A resource id of 0 clears the header text instead of being looked up.
        if (headerRes != 0) {
            headerText.setText(headerRes);
        } else {
            headerText.setText(null);
        }
        if (autoVisible && headerText.getText() != null && headerText.getText().length() > 0) {
            headerText.setVisibility(VISIBLE);
        }
    }

    public void setHeader(final int headerRes) {
        setHeaderRes(headerRes, false);
    }

    public void setShortDescription(String desc) {
        // Nothing changes when the helper reports that no text was set; visibility is then left as
        // it was.
        if (TextViewUtils.setTextIfPresent(shortDescriptionText, desc)) {
            TextViewUtils.applyFormatting(shortDescriptionText);
            shortDescriptionText.setVisibility(VISIBLE);
            bottomMargin.setVisibility(VISIBLE);
            updateTopSeparator(false);

            // The header is shown only if it already has text, so set the header before the
            // description for it to appear.
            if (TextViewUtils.hasText(headerText)) {
                headerText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Works like setShortDescription for the long description; either one alone reveals the spacer
     * and the header.
     */
    public void setDescription(String desc) {
        if (TextViewUtils.setTextIfPresent(descriptionText, desc)) {
            TextViewUtils.applyFormatting(descriptionText);
            descriptionText.setVisibility(VISIBLE);
            bottomMargin.setVisibility(VISIBLE);
            updateTopSeparator(false);

            if (TextViewUtils.hasText(headerText)) {
                headerText.setVisibility(VISIBLE);
            }
        }
    }

    public void setTopSeparatorVisibility(int visibility) {
        // Guards against a missing divider view so this stays a no-op in that case.
        if (divider != null) {
            divider.setVisibility(visibility);
        }
    }

    public void bindInfoButton(final BaseFragment fragment, final NavigationActions.HelpPage helpPage) {
        // Does nothing without a fragment to navigate from, and the header keeps no info icon.
        if (fragment == null || headerText == null) {
            return;
        }

        headerText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_info_blue_gray_24dp), null);
        headerText.setOnClickListener((v) -> openInfo(fragment, helpPage, v));
    }

    private static void openInfo(final BaseFragment fragment, final NavigationActions.HelpPage helpPage, View view) {
        // Opens the given help page through the default knowledge page navigation from that
        // fragment.
        NavigationActions.showKnowledgePageDefault(fragment, new KnowledgePageFragment.Config(helpPage));
    }

    private void updateTopSeparator(boolean requiresDescription) {
        // For example, when enabled with no description and requiresDescription false, the divider
        // is hidden; once setDescription adds text, it shows.
        if (showTopSeparator && (hasDescription() || requiresDescription)) {
            setTopSeparatorVisibility(VISIBLE);
        } else {
            setTopSeparatorVisibility(GONE);
        }
    }
}
