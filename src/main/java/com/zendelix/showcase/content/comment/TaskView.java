/*
 * Fills the body of a task entry: title, long text or teaser, and a status area that depends on
 * the task. handle first calls the superclass, then uses the inherited dateFormatter,
 * glideRequests and listener. A task with an inspection date shows only an "inspection at" line. A
 * closed task shows who closed it, their source and the closing date. An open task lists its
 * assignees, and both of those cases also show the due date.
 */
package com.zendelix.showcase.content.comment;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;
import com.zendelix.text.TextBuilder;

import com.zendelix.showcase.R;

import java.util.List;

/**
 * Looks up its views once from the container that CommentView inflated for tasks.
 */
public class TaskView extends OoiDetailedViewHolder {

  private final TextView title;

  private final TextView text;
  private final TextView closedByLabel;
  private final TextView closedByValue;
  private final TextView closedByDate;
  private final ImageView closedByImage;
  private final TextView closedByText;
  private final ViewGroup closedBySourceLayout;
  private final TextView dueAtValue;
  private final TextView dueAtLabel;

  public TaskView(@NonNull ViewGroup container) {
    super(container);
    title = container.findViewById(R.id.text_title);

    text = container.findViewById(R.id.text);
    closedByLabel = container.findViewById(R.id.text_task_closed_by_label);
    closedByValue = container.findViewById(R.id.text_task_closed_by_value);
    closedByDate = container.findViewById(R.id.text_task_closed_by_date);
    closedBySourceLayout = container.findViewById(R.id.layout_closed_by_source);
    closedByImage = container.findViewById(R.id.closed_by_image_source);
    closedByText = container.findViewById(R.id.closed_by_text_source);
    dueAtLabel = container.findViewById(R.id.text_task_due_at_label);
    dueAtValue = container.findViewById(R.id.text_task_due_at_value);
  }

  /**
   * closedByValue gets its visibility, color, typeface and click listener set in almost every
   * branch, so a previous task's link styling does not carry over.
   */
  @Override
  public void handle(@NonNull Task task) {
    super.handle(task);

    String titleText = task.getTitle();
    if (titleText != null && !titleText.isEmpty()) {
      title.setVisibility(View.VISIBLE);
      title.setText(titleText);
    } else {
      title.setVisibility(View.GONE);
    }

    // Body
    String desc = task.getTexts() != null && task.getTexts().getLong() != null ? task.getTexts().getLong() :
            task.getTeaserText();
    // Uses the long text when present, otherwise the teaser text. The view is shown even if both
    // are null.
    text.setVisibility(View.VISIBLE);
    TextViewUtils.setFormattedText(text, desc);

    // The inspection case hides the closing and due rows and reuses closedByValue for the
    // inspection date line.
    if (SnippetExtensionsKt.hasInspectionDate(task)) {
      closedByLabel.setVisibility(View.GONE);
      closedByDate.setVisibility(View.GONE);
      closedBySourceLayout.setVisibility(View.GONE);
      closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
      closedByValue.setTypeface(null, Typeface.NORMAL);
      closedByValue.setOnClickListener(null);
      dueAtLabel.setVisibility(View.GONE);
      dueAtValue.setVisibility(View.GONE);

      if (task.getDateOfInspection() != null) {
        closedByValue.setVisibility(View.VISIBLE);
        String inspectionText = dateFormatter.format(task.getDateOfInspection()).format(131092);
        closedByValue.setText(TextBuilder.from(closedByValue.getContext(),
            R.string.inspection_at).append(inspectionText).build());
      } else {
        closedByValue.setVisibility(View.GONE);
      }
    } else {
      if (!task.isOpen()) {
        UserSnippet closedBy = task.getClosedBy();
        if (closedBy != null) {
          closedByLabel.setVisibility(View.VISIBLE);
          closedByValue.setVisibility(View.VISIBLE);
          closedByLabel.setText(R.string.task_closedBY);
          closedByValue.setText(closedBy.getTitle());
          closedByValue.setTextColor(ContextCompat.getColor(
              closedByValue.getContext(), R.color.customer_colors__link));
          closedByValue.setTypeface(null, Typeface.BOLD);
          // A click converts the closer's snippet to an Author and reports it through the shared
          // author listener.
          closedByValue.setOnClickListener(view -> onClosedByClicked(closedBy, view));

          // The source row needs a source name. The favicon is optional and hidden when it has no
          // id.
          Source source = closedBy.getMeta() != null ? closedBy.getMeta().getSource() : null;
          if (source != null && source.getName() != null) {
            closedBySourceLayout.setVisibility(View.VISIBLE);
            closedByText.setText(source.getName());
            String faviconId = null;
            if (source.getFavicon() != null) {
              faviconId = source.getFavicon().getId();
            }
            if (faviconId != null) {
              closedByImage.setVisibility(View.VISIBLE);
              glideRequests.load(OAImage.builder(faviconId).build())
                  .priority(Priority.LOW).into(closedByImage);
            } else {
              closedByImage.setVisibility(View.GONE);
            }
          } else {
            closedBySourceLayout.setVisibility(View.GONE);
          }
        } else {
          closedByLabel.setVisibility(View.GONE);
          closedByValue.setVisibility(View.GONE);
          closedByValue
              .setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
          closedByValue.setTypeface(null, Typeface.NORMAL);
          closedByValue.setOnClickListener(null);
          closedBySourceLayout.setVisibility(View.GONE);
        }

        // The closing date is shown even when no closer is known.
        if (task.getClosedAt() != null) {
          closedByDate.setVisibility(View.VISIBLE);
          closedByDate.setText(dateFormatter.format(task.getClosedAt()).format(131093));
        } else {
          closedByDate.setVisibility(View.GONE);
        }
      } else {
        closedByValue
            .setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
        closedByValue.setTypeface(null, Typeface.NORMAL);
        closedByValue.setOnClickListener(null);
        closedByDate.setVisibility(View.GONE);
        closedBySourceLayout.setVisibility(View.GONE);

        // Assignee titles are joined with ", ", so assignees titled A and B show as "A, B". The
        // value stays plain and not clickable here.
        List<UserSnippet> assignees = task.getAssignees();
        if (assignees != null && !assignees.isEmpty()) {
          closedByLabel.setVisibility(View.VISIBLE);
          closedByValue.setVisibility(View.VISIBLE);
          closedByLabel.setText(R.string.assigned_persons);
          closedByValue.setText(UriBuilder.joinTokens(", ", assignees, Ooi::getTitle));
        } else {
          closedByLabel.setVisibility(View.GONE);
          closedByValue.setVisibility(View.GONE);
          closedByValue
              .setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
          closedByValue.setOnClickListener(null);
        }
      }

      // Applies to both open and closed tasks, but never to tasks with an inspection date.
      if (task.getDueAt() != null) {
        dueAtLabel.setVisibility(View.VISIBLE);
        dueAtValue.setVisibility(View.VISIBLE);
        dueAtValue.setText(dateFormatter.format(task.getDueAt()).format(131092));
      } else {
        dueAtLabel.setVisibility(View.GONE);
        dueAtValue.setVisibility(View.GONE);
      }
    }
  }

  private void onClosedByClicked(@NonNull UserSnippet closedBy, View view) {
    if (listener != null) {
      listener.onAuthorClick(
          SnippetExtensionsKt.toAuthor(closedBy));
    }
  }

}
