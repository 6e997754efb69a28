/*
 * A snippet row for stories. After the base binding, it fills a category, separator and region
 * line through the base helper bindCategory, then a teaser whose height is capped by the line
 * count the base class reports.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;

import com.zendelix.showcase.R;

public class StoryViewHolder extends OoiSnippetView2 {

  private final TextView categoryView;
  private final TextView separatorView;
  private final TextView regionView;
  private final TextView teaserView;

  StoryViewHolder(ConstraintLayout container) {
    super(container);

    categoryView = container.findViewById(R.id.text_category);
    separatorView = container.findViewById(R.id.text_separator);
    regionView = container.findViewById(R.id.text_region);
    teaserView = container.findViewById(R.id.text_teaser);
  }

  @Override
  public void handle(StorySnippet snippet) {
    super.handle(snippet);

    // All three views go to the helper together, and the teaser is filled after them.
    bindCategory(categoryView, separatorView, regionView, snippet);
    showText(teaserView, snippet.getTeaserText());
  }

  /**
   * Only the teaser is capped; the category row keeps its height.
   */
  @Override
  protected void onLinesMeasured(int maxLines) {
    teaserView.setMaxLines(maxLines);
  }

}
