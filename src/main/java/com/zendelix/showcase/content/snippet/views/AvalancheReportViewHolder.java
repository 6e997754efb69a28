/*
 * A snippet row for avalanche reports. After the base class handling, it adds the report's
 * creation date and a teaser whose line count the base class caps.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;

import com.zendelix.showcase.R;

public class AvalancheReportViewHolder extends OoiSnippetView2 {

  private final TextView dateView;
  private final TextView teaserView;

  AvalancheReportViewHolder(ConstraintLayout container) {
    super(container);

    dateView = container.findViewById(R.id.text_date);
    teaserView = container.findViewById(R.id.text_teaser);
  }

  @Override
  public void handle(AvalancheReportSnippet snippet) {
    super.handle(snippet);

    // Takes the creation time of the report's valid period and formats it through the inherited
    // dateFormatter with a fixed flag argument.
    dateView.setText(dateFormatter.format(snippet.getReport().getValid().getCreatedAt())
        .format(22));

    showText(teaserView, snippet.getTeaserText());
  }

  /**
   * Receives the number of lines left for the teaser and caps the teaser to it.
   */
  @Override
  protected void onLinesMeasured(int maxLines) {
    teaserView.setMaxLines(maxLines);
  }

}
