/*
 * Builds a project page header block from a logo, a title and a description, and shows each part
 * only when the ProjectPage supplies it. The view starts hidden. bind fills each child and shows
 * or hides it, then shows the whole block only if at least one child stayed visible. Taps on the
 * description's read-more link become an OPEN_DESCRIPTION action for the listener set through
 * setListener; the listener is read when the tap happens, so it can be set before or after bind.
 */
package com.zendelix.showcase.content.projectpage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.content.DescriptionTextView;
import com.zendelix.showcase.content.gallery.ImageRequests;
import com.zendelix.showcase.content.projectpage.ProjectPageAction;
import com.zendelix.showcase.content.projectpage.ProjectPageActionListener;
import com.zendelix.showcase.content.projectpage.ProjectPageContentView;
import com.zendelix.showcase.framework.TextViewUtils;

import com.zendelix.showcase.R;

public class ProjectPageDescriptionTextView extends LinearLayout implements ProjectPageContentView {

  private ImageView logoView;
  private TextView titleView;
  private DescriptionTextView descriptionView;

  /**
   * Read when the description is tapped, not when bind runs, so it may still be null then, and the
   * click is dropped.
   */
  private ProjectPageActionListener listener;

  public ProjectPageDescriptionTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    inflate(context, R.layout.project_page_description_text_view, this);
    setOrientation(VERTICAL);

    logoView = findViewById(R.id.image_logo);
    titleView = findViewById(R.id.text_title);
    descriptionView = findViewById(R.id.description_text_view);

    // Hidden until bind finds content, so a page without content shows no blank block; in the
    // layout editor this is skipped so the preview shows the inflated layout.
    if (!isInEditMode()) {
      setVisibility(GONE);
    }
  }

  @Override
  public void bind(OAX oaxClient, OoiFormatter formatter, ProjectPage projectPage) {
    // The logo is fetched by its id through Glide and cross-faded into logoView; with no logo the
    // view is set GONE so it takes no space.
    if (projectPage.getLogo() != null) {
      ImageRequests.loadImageById(getContext(), OAGlide.with(this), null, null, projectPage.getLogo().getId())
          .transition(DrawableTransitionOptions.withCrossFade())
          .into(logoView);
      logoView.setVisibility(VISIBLE);
    }
    else {
      logoView.setVisibility(GONE);
    }

    final String title = projectPage.getTitle();
    if (title != null) {
      titleView.setVisibility(VISIBLE);
      titleView.setText(title);
    }
    else {
      titleView.setVisibility(GONE);
    }

    final String shortText =
        projectPage.getTexts() != null ? projectPage.getTexts().getShort() : null;
    final String longText =
        projectPage.getTexts() != null ? projectPage.getTexts().getLong() : null;
    // Short text wins. If it is present it is shown, and read-more is enabled only when a
    // non-empty long text exists to open; for example, short "Intro" with long "" gives no
    // read-more. Only when the short text is absent does the long text fill the view, with
    // read-more off because nothing longer exists.
    if (TextViewUtils.setTextIfPresent(descriptionView, shortText)) {
      descriptionView.setVisibility(VISIBLE);
      descriptionView.setReadMoreListener(createClickListener(), longText != null && !longText.isEmpty(), false);
    }
    else if (TextViewUtils.setTextIfPresent(descriptionView, longText)) {
      descriptionView.setVisibility(VISIBLE);
      descriptionView.setReadMoreListener(createClickListener(), false, false);
    }
    else {
      descriptionView.setVisibility(GONE);
    }

    // The block is hidden only when all three children are GONE, so a page with just a logo still
    // shows.
    if (logoView.getVisibility() == GONE && titleView.getVisibility() == GONE && descriptionView.getVisibility() == GONE) {
      setVisibility(GONE);
    }
    else {
      setVisibility(VISIBLE);
    }
  }

  @Override
  public void setListener(ProjectPageActionListener listener) {
    this.listener = listener;
  }

  /**
   * Each call makes a new click listener bound to this view, which forwards the tap to
   * onDescriptionClicked.
   */
  private View.OnClickListener createClickListener() {
    final ProjectPageDescriptionTextView self = ProjectPageDescriptionTextView.this;
    return v -> self.onDescriptionClicked(v);
  }

  private void onDescriptionClicked(View v) {
    if (listener != null) {
      listener.onProjectPageAction(ProjectPageAction.OPEN_DESCRIPTION);
    }
  }

}
