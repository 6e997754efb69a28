/*
 * Binds a tour snippet into its row: badges on the title; duration, length, ascent and descent;
 * and up to three labels for difficulty, plan or stage, and open state. A missing metric shows a
 * hyphen on screen and an "unknown" spoken description. Rows are counted through the inherited
 * usedLines and hasRating fields. The metrics always add two, and any visible label adds one more
 * unless hasRating is already set. When no label is shown but hasRating is set, the distance view
 * gets extra top padding instead.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.text.TextBuilder;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.showcase.content.TourPropertyItem;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.TextViewUtils;

import androidx.core.content.ContextCompat;

import com.zendelix.showcase.R;

import java.util.Locale;

public class TourViewHolder extends OoiSnippetView2 {

  private final TextView durationView;
  private final TextView lengthView;
  private final TextView ascentView;
  private final TextView descentView;
  /**
   * These property views are shown only when they have content, and their visibility changes go
   * through setVisibilityIfChanged.
   */
  private final PropertyView difficultyView;
  private final PropertyView additionalLabelView;
  private final PropertyView closedLabelView;

  TourViewHolder(ConstraintLayout container) {
    super(container);

    durationView = container.findViewById(R.id.text_duration);
    lengthView = container.findViewById(R.id.text_length);
    ascentView = container.findViewById(R.id.text_ascent);
    descentView = container.findViewById(R.id.text_descent);
    difficultyView = container.findViewById(R.id.text_difficulty);
    additionalLabelView = container.findViewById(R.id.text_additional_label);
    closedLabelView = container.findViewById(R.id.text_closed_label);
  }

  @Override
  public void handle(TourSnippet snippet) {
    super.handle(snippet);

    // Premium takes precedence over top: a snippet with both labels gets only the gold premium
    // badge.
    if (snippet.hasLabel(Label.PREMIUM)) {
      TextViewUtils.appendBadge(context, titleView,
          context.getString(R.string.premium),
          ContextCompat.getColor(context, R.color.oa_premium_gold),
          ContextCompat.getColor(titleView.getContext(), R.color.oa_black));
    }
    else if (snippet.hasLabel(Label.TOP)) {
      // The top badge is black text on white. In dark mode the white background is inverted, while
      // the text colour stays the same.
      final int textColor = ContextCompat.getColor(context, R.color.oa_black);
      int backgroundColor = ContextCompat.getColor(context, R.color.oa_white);

      if (LayoutHelper.isDarkMode(context)) {
        backgroundColor = ColorUtils.invert(backgroundColor);
      }

      // Locale.ENGLISH keeps the upper-casing independent of the device locale; under a Turkish
      // locale, for example, the letter i would upper-case to a dotted capital.
      TextViewUtils.appendBadge(context, titleView, context.getString(R.string.label_top).toUpperCase(Locale.ENGLISH), backgroundColor, textColor);
    }

    final Metrics metrics = snippet.getMetrics();
    if (metrics != null) {
      final Duration duration = metrics.getDuration();
      if (duration != null) {
        // The minimal duration is shown in short form and read to screen readers in spoken form
        // after a duration prefix.
        durationView.setText(timeFormatter.format(duration.getMinimal()));
        durationView.setContentDescription(context.getString(R.string.duration) + " " +
            timeFormatter.formatSpoken(duration.getMinimal(), false));
      }
      else {
        durationView.setText(R.string.no_value_hyphen);
      }

      final int length = metrics.getLength();
      lengthView.setText(measureFormatter.format(length));
      // The spoken description reuses the formatted text already on screen.
      lengthView.setContentDescription(context.getString(R.string.tacho_total_distance) + " " + lengthView.getText());

      final Elevation elevation = metrics.getElevation();
      if (elevation != null) {
        // Ascent and descent are formatted with snowFormatter and spoken after their own prefixes.
        ascentView.setText(snowFormatter.format(elevation.getAscent()));
        ascentView.setContentDescription(context.getString(R.string.ascent) + " " + ascentView.getText());

        descentView.setText(snowFormatter.format(elevation.getDescent()));
        descentView.setContentDescription(context.getString(R.string.descent) + " " + descentView.getText());
      }
      else {
        // Without elevation data, both fields show a hyphen and are spoken as unknown.
        ascentView.setText(R.string.no_value_hyphen);
        ascentView.setContentDescription(context.getString(R.string.ascent) + " " + context.getString(R.string.unknown));

        descentView.setText(R.string.no_value_hyphen);
        descentView.setContentDescription(context.getString(R.string.descent) + " " + context.getString(R.string.unknown));
      }
    }
    else {
      // Without metrics, every field gets the hyphen and an unknown spoken description.
      durationView.setText(R.string.no_value_hyphen);
      durationView.setContentDescription(context.getString(R.string.duration) + " " +
          context.getString(R.string.unknown));

      lengthView.setText(R.string.no_value_hyphen);
      lengthView.setContentDescription(context.getString(R.string.tacho_total_distance) + " " +
          context.getString(R.string.unknown));

      ascentView.setText(R.string.no_value_hyphen);
      ascentView.setContentDescription(context.getString(R.string.ascent) + " " + context.getString(R.string.unknown));

      descentView.setText(R.string.no_value_hyphen);
      descentView.setContentDescription(context.getString(R.string.descent) + " " + context.getString(R.string.unknown));
    }

    // Added whatever the metrics are, because these fields are always filled, either with values
    // or with hyphens.
    usedLines += 2;

    // Set by any of the three labels below; at the end it decides the extra line and the distance
    // padding.
    boolean shouldMoveDistance = false;

    // bindView reports whether a difficulty could be bound, and the view is shown only then.
    if (TourPropertyItem.fromTourSnippet(snippet).bindView(context, difficultyView, true)) {
      shouldMoveDistance = true;
      setVisibilityIfChanged(difficultyView, View.VISIBLE);
    }
    else {
      setVisibilityIfChanged(difficultyView, View.GONE);
    }

    // Only one additional label shows, chosen in this order: plan, then a whole stages tour, then
    // a single stage. For example, a tour whose first stage info entry is stage 3 shows the
    // stageApps text followed by 3, while stage 0 shows the plain stage text.
    if (snippet.hasLabel(Label.PLAN)) {
      shouldMoveDistance = true;
      setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
      additionalLabelView.setTextWithStyle(
          context.getString(R.string.tour_plan).toUpperCase(),
          ContextCompat.getColor(context, R.color.oa_gray_57),
          ContextCompat.getColor(context, R.color.oa_white),
          true);
    }
    else if (snippet.isStagesTour()) {
      shouldMoveDistance = true;
      setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
      additionalLabelView.setTextResource(R.string.stagesTour, true);
    }
    else if (snippet.getStageTourInfo() != null && !snippet.getStageTourInfo().isEmpty()) {
      shouldMoveDistance = true;
      setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
      int stageNumber = snippet.getStageTourInfo().get(0).getStage();
      if (stageNumber > 0) {
        additionalLabelView.setText(TextBuilder.from(context, R.string.stageApps)
            .append(String.valueOf(stageNumber)).build(), true);
      }
      else {
        additionalLabelView.setText(context.getString(R.string.stage), true);
      }
    }
    else {
      setVisibilityIfChanged(additionalLabelView, View.GONE);
    }

    if (snippet.getOpenState() != null) {
      OpenState openState = snippet.getOpenState();
      // UNKNOWN hides the label as if no state had been given. CLOSED, OPENED and PARTLY_OPENED
      // each set their own text and colour.
      if (openState == null || openState == OpenState.UNKNOWN) {
        setVisibilityIfChanged(closedLabelView, View.GONE);
      }
      else {
        shouldMoveDistance = true;
        setVisibilityIfChanged(closedLabelView, View.VISIBLE);
        switch (openState) {
          case CLOSED:
            closedLabelView
                .setTextResourceWithColor(R.string.openedState_closed, ContextCompat.getColor(context, R.color.oa_open_state_closed), true);
            break;
          case OPENED:
            closedLabelView
                .setTextResourceWithColor(R.string.openedState_opened, ContextCompat.getColor(context, R.color.oa_open_state_opened), true);
            break;
          case PARTLY_OPENED:
            closedLabelView
                .setTextResourceWithColor(R.string.partly_open, ContextCompat.getColor(context, R.color.oa_open_state_partly), true);
            break;
        }
      }
    }
    else {
      setVisibilityIfChanged(closedLabelView, View.GONE);
    }

    // For example, a bind with a difficulty while hasRating is false adds one to usedLines and
    // sets hasRating; if hasRating were already true, the row would not be counted again.
    if (shouldMoveDistance) {
      // Count the rating row only once
      if (!hasRating) {
        usedLines++;
      }

      hasRating = true;
    }
    else if (hasRating) {
      // No label is shown this time but hasRating is set, so the distance view gets 20dp of top
      // padding and keeps its other paddings.
      distanceView.setPadding(distanceView.getPaddingLeft(), DisplayUtils.dpToPx(context, 20), distanceView.getPaddingRight(),
          distanceView.getPaddingBottom());
    }
  }

}
