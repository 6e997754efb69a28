/*
 * A snippet row for tasks. It shows an optional last-modified date above a teaser, and the
 * teaser's line cap comes from the base class.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;

import com.zendelix.showcase.R;

public class TaskViewHolder extends OoiSnippetView2 {

  private final TextView updatedAtView;
  private final TextView teaserView;

  TaskViewHolder(ConstraintLayout container) {
    super(container);

    updatedAtView = container.findViewById(R.id.text_updated_at);
    teaserView = container.findViewById(R.id.text_teaser);
  }

  @Override
  public void handle(TaskSnippet snippet) {
    super.handle(snippet);

    // The meta object or its timestamp may be null. If either is missing, there is no date and the
    // row is hidden.
    final String lastModifiedAt =
        snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null
            ? snippet.getMeta().getTimestamp().getLastModifiedAt() : null;
    if (lastModifiedAt != null) {
      updatedAtView.setVisibility(View.VISIBLE);
      updatedAtView.setText(
          dateFormatter.format(lastModifiedAt).format(131092));
      // The visible date row is counted in usedLines, the same tally the other rows add to, so it
      // is taken into account together with the teaser.
      usedLines++;
    }
    else {
      updatedAtView.setVisibility(View.GONE);
    }

    showText(teaserView, snippet.getTeaserText());
  }

  @Override
  protected void onLinesMeasured(int maxLines) {
    teaserView.setMaxLines(maxLines);
  }

}
