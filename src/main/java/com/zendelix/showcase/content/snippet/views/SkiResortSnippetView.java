/*
 * Adds ski resort details to the shared card. The opening state is shown either as a percentage
 * gauge with text or as a closed/not-available label. It also shows the total snowfall at the top
 * and the open-versus-total lift count. The base overload runs first to bind rating and distance.
 * Three rows are then added to usedLines whatever data is present, so the base class's four-row
 * limit includes them.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.showcase.framework.views.PercentageView;

import com.zendelix.showcase.R;

import androidx.core.content.ContextCompat;

public class SkiResortSnippetView extends OoiSnippetView2 {

    private final PercentageView percentageView;
    private final TextView percentageText;
    private final TextView closedLabel;
    private final TextView snowfallText;
    private final TextView liftsText;

    /**
     * All five views are used later without null checks, so the layout passed in must contain each
     * id.
     */
    SkiResortSnippetView(@NonNull ConstraintLayout layout) {
        super(layout);

        percentageView = layout.findViewById(R.id.percentage_view);
        percentageText = layout.findViewById(R.id.text_percentage);
        closedLabel = layout.findViewById(R.id.label_closed);
        snowfallText = layout.findViewById(R.id.text_snowfall);
        liftsText = layout.findViewById(R.id.text_lifts);
    }

    @Override
    public void handle(@NonNull SkiResortSnippet ooi) {
        // Binds rating and distance and counts the rating row before the resort rows are added.
        super.handle(ooi);

        // Switching on a null open state would throw, so getOpenState must return a value.
        // INVISIBLE, unlike GONE, keeps the hidden views' space reserved in the layout.
        switch (ooi.getOpenState()) {
            case OPENED:
            case PARTLY_OPENED:
                closedLabel.setVisibility(View.INVISIBLE);
                percentageView.setVisibility(View.VISIBLE);
                percentageText.setVisibility(View.VISIBLE);

                // The same open percentage drives both the gauge and its formatted text.
                percentageView.setPercentage(ooi.getOpenPercent());

                percentageText.setText(formatString(com.zendelix.showcase.R.string.snippet_open_percent)
                        .append(percentFormatter.format(ooi.getOpenPercent()))
                        .build());
                break;

            case CLOSED:
                closedLabel.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);

                closedLabel.setText(com.zendelix.showcase.R.string.openTime_closed);
                closedLabel.setTextColor(ContextCompat.getColor(closedLabel.getContext(), com.zendelix.showcase.R.color.oa_white));
                closedLabel.setBackgroundColor(ContextCompat.getColor(closedLabel.getContext(), R.color.background_color_closed));
                break;

            // UNKNOWN shows the "not available" abbreviation in neutral colors instead of the
            // closed styling.
            case UNKNOWN:
                closedLabel.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);

                closedLabel.setText(com.zendelix.showcase.R.string.abbreviation_not_available);
                closedLabel.setTextColor(ContextCompat.getColor(closedLabel.getContext(), android.R.color.primary_text_light));
                closedLabel.setBackgroundColor(ContextCompat.getColor(closedLabel.getContext(), com.zendelix.showcase.R.color.oa_light_gray));
                break;
        }

        // Snowfall

        final SnowInfo snowInfo = ooi.getSnowInfo();
        // Missing snow info or a non-positive total is shown as a formatted height of zero, so the
        // row never stays empty.
        if (snowInfo != null && snowInfo.getSnowfallTotalTop() > 0) {
            snowfallText.setText(snowFormatter.formatHeight(snowInfo.getSnowfallTotalTop()));
        } else {
            snowfallText.setText(snowFormatter.formatHeight(0D));
        }

        // Lifts

        final LiftsInfo liftsInfo = ooi.getLiftsInfo();
        // The lift string gets the open count and then the total appended, e.g. 12 and 20. A zero
        // total or missing info shows "not available".
        if (liftsInfo != null && liftsInfo.getTotal() > 0) {
            liftsText.setText(formatString(com.zendelix.showcase.R.string.rate_first_second)
                    .append(formatLocaleNumber(liftsInfo.getOpen()))
                    .append(formatLocaleNumber(liftsInfo.getTotal()))
                    .build());
        } else {
            liftsText.setText(com.zendelix.showcase.R.string.abbreviation_not_available);
        }

        // Account for the three lines used here
        usedLines += 3;
    }
}
