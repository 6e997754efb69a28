/*
 * Renders one comment or task entry: a header with author name, avatar or task status dot, source
 * and creation date, edit and answer buttons, and below it a type-specific content holder inflated
 * into the content container. The constructor inflates the layout and, when a type is given, the
 * matching holder. bind fills the header from the item's meta, decides button visibility, creates
 * the holder if none exists yet and then hands the body to it. View clicks go to private methods
 * that forward to whichever listener is set at click time, so listeners may be set before or after
 * bind.
 */
package com.zendelix.showcase.content.comment;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.format.DateFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.showcase.content.OoiDetailedBinder;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.animation.TransitionNames;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;
import com.zendelix.text.TextBuilder;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as a binder for detailed items and as a source of shared-element views for screen
 * transitions.
 */
public class CommentView extends ConstraintLayout implements OoiDetailedBinder, TransitionNames.SharedElementProvider {

  public interface AuthorClickListener {

    void onAuthorClick(@NonNull Author author);

  }

  public interface ImageClickListener {

    void onImageClick(int position);

  }

  /**
   * Type-specific body holder. It is null until createContent runs with TASK or COMMENT, and it
   * stays null for any other type.
   */
  private OoiDetailedViewHolder content;

  /**
   * Formats the header's creation date. It is separate from the formatter parameter of bind, which
   * is only passed on to the content holder.
   */
  private DateFormatter formatter;

  /**
   * Debug flag read by bind. When set, the author line gets an "[ooiId,authorId] " prefix.
   */
  private boolean showIds;
  /**
   * Only matters for COMMENT items: when true, bind shows the answer button.
   */
  private boolean showAnswers;
  private ImageView authorImage;
  private TextView authorName;
  private TextView createdAtText;
  private ImageView proIcon;
  private TextView sourceText;
  private ImageView sourceImage;
  private Button editButton;
  private Button answerButton;
  private TextView taskCreatedByText;

  @Nullable
  private AuthorClickListener authorClickListener;
  /**
   * Receives image index clicks reported by the content holder.
   */
  @Nullable
  private ImageClickListener imageClickListener2;
  @Nullable
  private OnClickListener editClickListener;
  @Nullable
  private OnClickListener answerClickListener;
  @Nullable
  private OnClickListener showAnswersClickListener;

  /**
   * type may be null. Then no holder is made here, and bind creates one from the item's own type.
   */
  public CommentView(@NonNull Context context, @Nullable OoiType type) {
    super(context);
    initViews(context, type);
  }

  private void initViews(@NonNull Context context, @Nullable OoiType type) {
    // The layout is inflated into this view itself, so the findViewById calls below find its
    // children.
    inflate(context, R.layout.list_item_comment, this);
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    authorImage = findViewById(R.id.image_author);
    TypedValue outValue = new TypedValue();
    // Resolves the theme's selectable background to give the avatar touch feedback. On API 23 and
    // up it is set as the foreground so it draws over the loaded image; below that only the
    // background is available.
    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    int selectableItemBackground = outValue.resourceId;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      authorImage.setForeground(ContextCompat.getDrawable(context, selectableItemBackground));
    } else {
      authorImage.setBackgroundResource(selectableItemBackground);
    }
    authorName = findViewById(R.id.text_author);
    proIcon = findViewById(R.id.image_author_pro_icon);
    sourceImage = findViewById(R.id.image_source);
    sourceText = findViewById(R.id.text_source);
    createdAtText = findViewById(R.id.text_created_at);
    taskCreatedByText = findViewById(R.id.text_task_created_by);
    editButton = findViewById(R.id.button_edit);
    answerButton = findViewById(R.id.button_answer);

    formatter = OoiFormatter.create(context).getDateFormatter();

    createContent(context, type);
  }

  /**
   * Inflates the layout for the given type into the content container and wraps it in the matching
   * holder. Once content is non-null, bind no longer calls this, so a view keeps its first holder.
   */
  private void createContent(@NonNull Context context, @Nullable OoiType type) {
    if (type == null) {
      return;
    }

    final ViewGroup container = findViewById(R.id.content);
    switch (type) {
      case TASK:
        inflate(context, R.layout.list_item_comment_content_task, container);
        content = new TaskView(container);
        break;
      case COMMENT:
        inflate(context, R.layout.list_item_comment_content_comment, container);
        content = new CommentViewHolder(container);
        break;
    }
  }

  /**
   * Read only during bind, so it must be set before bind to affect the output.
   */
  public void setDebugShowIds(boolean b) {
    showIds = b;
  }

  public void setShowAnswers(boolean show) {
    showAnswers = show;
  }

  /**
   * Each branch sets text, color, visibility and listeners explicitly, so nothing from an earlier
   * bind of this view remains.
   */
  @Override
  public void bind(@NonNull OAX oa, @NonNull GlideRequests glideRequests, @NonNull OoiFormatter formatter,
                   @NonNull OoiDetailed ooi) {
    // A question is a COMMENT carrying the QUESTION label. It changes the author prefix and the
    // answer button texts.
    boolean isQuestion =
        ooi.getType() == OoiType.COMMENT && ((Comment) ooi).hasLabel(Label.QUESTION);
    Meta meta = ooi.getMeta();
    if (meta != null) {
      final Author author = meta.getAuthor();
      // An author without a name is shown the same way as a missing author.
      if (author != null && author.getName() != null) {
        proIcon.setVisibility(author.hasLabel(Label.PRO) ? View.VISIBLE : View.GONE);
        if (isQuestion) {
          authorName.setText(TextBuilder.from(getContext(), R.string.contribution_questionOf)
              .append(
                  author.getName())
              .build());
        } else {
          authorName.setText(author.getName());
        }
        if (author.getId() != null) {
          proIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
          if (isQuestion) {
            // The name was appended last, so it fills the end of the text. For example, a
            // 16-character text with a 4-character name gives start 12, and only the characters
            // from 12 to 16 get the link color.
            int name_index = authorName.getText().length();
            int author_count = author.getName().length();
            int start_name = name_index - author_count;
            authorName.setText(TextViewUtils.colorize(authorName.getText(), start_name, name_index,
                ContextCompat.getColor(oa.getContext(), R.color.customer_colors__link)), TextView.BufferType.SPANNABLE);
          } else {
            authorName.setTextColor(
                ContextCompat.getColor(oa.getContext(), R.color.customer_colors__link));
          }
          // Only authors with an id get a clickable name. Without an id the name is black and has
          // no listener.
          authorName.setOnClickListener(v -> onAuthorNameClicked(author, v));
        } else {
          authorName
              .setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
          authorName.setOnClickListener(null);
          proIcon.setColorFilter(null);
        }
      } else {
        authorName
                .setText(R.string.authorUnknown);
        authorName
                .setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
        authorName.setOnClickListener(null);
        proIcon.setVisibility(View.GONE);
      }

      // Runs after the name text is final, so the prefix goes in front of it. toString drops any
      // color span set above.
      if (showIds) {
        String rt = "[" + ooi.getId() + "," + (author != null && author.getId() != null ?
                author.getId() : "no_author_id") + "] ";
        authorName.setText(
                rt + authorName.getText().toString());
      }

      // Cleared first, so a task or an author without an id keeps no listener from an earlier
      // bind.
      authorImage.setOnClickListener(null);
      if (ooi.getType() == OoiType.TASK) {
        final Task task = (Task) ooi;

        taskCreatedByText.setVisibility(View.VISIBLE);

        // For tasks the avatar slot shows a status dot instead of a photo. It is hidden when the
        // task has an inspection date, shown otherwise, and is red when open and green when
        // closed.
        if (SnippetExtensionsKt.hasInspectionDate(task)) {
          authorImage.setVisibility(INVISIBLE);
          taskCreatedByText.setText(R.string.inspection_created_by);
        } else {
          authorImage.setVisibility(VISIBLE);
        }
        // Shrinks the dot to 54%. The comment branch resets the scale to 1 because the same view
        // may later show a comment.
        authorImage.setScaleX(0.54f);
        authorImage.setScaleY(0.54f);

        final int resId = task.isOpen() ? R.drawable.ic_circle_red : R.drawable.ic_circle_green;
        authorImage.setImageDrawable(getContext().getDrawable(resId));
      } else {
        taskCreatedByText.setVisibility(View.GONE);

        authorImage.setVisibility(VISIBLE);
        authorImage.setScaleX(1.0f);
        authorImage.setScaleY(1.0f);

        final int dimension = getContext().getResources().getDimensionPixelSize(
            R.dimen.user_image_preview_size);

        // Without a profile image id the transition name uses "user_default" plus the item id,
        // which keeps it distinct per item.
        String profileImageId = author != null ? author.getProfileImageId() : null;
        ViewCompat.setTransitionName(authorImage, TransitionNames
            .transitionName(profileImageId != null ? profileImageId : "user_default",
                ooi.getId()));
        // Loads the avatar at the preview width with a circle crop. The default profile drawable
        // is shown while loading and on error.
        glideRequests
            .load(
                OAImage.builder(profileImageId).maintainAspectWidth(dimension).build())
            .priority(Priority.LOW).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .transition(DrawableTransitionOptions.withCrossFade())
            .circleCrop().into(authorImage);
        if (author != null) {
          if (author.getId() != null) {
            authorImage.setOnClickListener((v) -> onAuthorImageClicked(author, v));
          }
        }
      }

      if (meta.getSource() != null) {
        sourceText.setVisibility(View.VISIBLE);

        Source source = meta.getSource();
        sourceText.setText(source.getName());

        String faviconId = null;
        if (source.getFavicon() != null) {
          faviconId = source.getFavicon().getId();
        }
        if (faviconId != null) {
          sourceImage.setVisibility(View.VISIBLE);
          glideRequests.load(OAImage.builder(faviconId).build())
              .priority(Priority.LOW).into(sourceImage);
        } else {
          sourceImage.setVisibility(View.GONE);
        }
      } else {
        // INVISIBLE rather than GONE keeps their space in the layout, so the header height stays
        // the same.
        sourceText.setVisibility(View.INVISIBLE);
        sourceImage.setVisibility(View.INVISIBLE);
      }

      if (meta.getTimestamp() != null && meta.getTimestamp().getCreatedAt() != null) {
        createdAtText.setVisibility(View.VISIBLE);
        createdAtText.setText(
            this.formatter.format(meta.getTimestamp().getCreatedAt()).format(
                131093));
      } else {
        createdAtText.setVisibility(View.INVISIBLE);
      }
    } else {
      // With no meta at all, the header falls back to unknown-author defaults and nothing is
      // clickable.
      authorName
          .setText(R.string.authorUnknown);
      authorImage
          .setImageResource(R.drawable.user_profile_image_default);
      proIcon.setVisibility(View.GONE);
      authorName
          .setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
      authorName.setOnClickListener(null);
      authorImage.setOnClickListener(null);
      sourceText.setVisibility(View.INVISIBLE);
      createdAtText.setVisibility(View.INVISIBLE);
    }

    // Edit is offered for the user's own content, or when the dms__enabled resource flag is on and
    // the meta grants UPDATE permission.
    boolean isOwnContent = RepositoryManager.instance(this.getContext()).utils().isOwnedContent(ooi);
    if (isOwnContent
        || (getContext().getResources().getBoolean(R.bool.dms__enabled) && ooi.getMeta() != null && ooi.getMeta().getPermissions().contains(
        Permission.UPDATE))) {
      editButton.setVisibility(View.VISIBLE);
      editButton.setOnClickListener(v -> onEditClicked(v));
    } else {
      editButton.setVisibility(View.GONE);
    }

    if (showAnswers && ooi.getType() == OoiType.COMMENT) {
      Comment comment = (Comment) ooi;
      answerButton.setVisibility(View.VISIBLE);
      // With no answers, the button invites a first answer or comment and forwards to the answer
      // listener. With answers, it shows a plural count, such as 3 answers, and forwards to the
      // show-answers listener.
      if (comment.getAnswers().isEmpty()) {
        answerButton
            .setText(isQuestion ? R.string.answerOn : R.string.commentOn);

        answerButton.setOnClickListener(v -> onImageOneClick(v));
      } else {
        int comment_quantity = isQuestion ? R.plurals.answer_quantity : R.plurals.comment_quantity;
        answerButton.setText(
            TextBuilder.plural(getContext(), comment_quantity,
                comment
                    .getAnswers()
                    .size()).build());

        answerButton.setOnClickListener(v -> onImageTwoClick(v));
      }
    } else {
      answerButton.setVisibility(View.GONE);
    }

    // Creates the holder from the item's type when the constructor received no type.
    if (this.content == null) {
      createContent(getContext(), ooi.getType());
    }

    OoiDetailedViewHolder content = this.content;
    if (content != null) {
      content.bind(oa, glideRequests, formatter, ooi);
      // Routes holder callbacks to this view's listeners, so one set of listeners covers both
      // header and body.
      content.setImageClickListener((imageIndex) -> notifyImageClick(imageIndex));
      content.setDetailListener((author) -> notifyAuthorClick(author));
    }
  }

  private void onAuthorNameClicked(@Nullable Author author, View view) {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClick(author);
    }
  }

  private void onAuthorImageClicked(Author author, View view) {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClick(author);
    }
  }

  private void onEditClicked(View view) {
    if (editClickListener != null) {
      editClickListener.onClick(view);
    }
  }

  private void onImageOneClick(View view) {
    if (answerClickListener != null) {
      answerClickListener.onClick(view);
    }
  }

  private void onImageTwoClick(View view) {
    if (showAnswersClickListener != null) {
      showAnswersClickListener.onClick(view);
    }
  }

  private void notifyImageClick(int imageIndex) {
    if (imageClickListener2 != null) {
      imageClickListener2.onImageClick(imageIndex);
    }
  }

  private void notifyAuthorClick(Author author) {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClick(author);
    }
  }

  /**
   * Holder elements come first, then the avatar paired with its current transition name, which
   * bind sets only for non-task items.
   */
  @Override
  public List<Pair<View, String>> getSharedElements(@Nullable Object... params) {
    List<Pair<View, String>> list = new ArrayList<>();

    if (content != null) {
      list.addAll(content.getSharedElements(params));
    }

    if (authorImage != null) {
      list.add(new Pair<>(authorImage, ViewCompat.getTransitionName(authorImage)));
    }

    return list;
  }

  /**
   * One listener serves header name clicks, avatar clicks and author clicks from the holder.
   */
  public void setOnAuthorClickListener(@Nullable AuthorClickListener listener) {
    this.authorClickListener = listener;
  }

  public void setOnImageClickListener(@Nullable ImageClickListener listener) {
    this.imageClickListener2 = listener;
  }

  public void setOnEditClickListener(@Nullable View.OnClickListener listener) {
    this.editClickListener = listener;
  }

  public void setOnAnswerClickListener(@Nullable View.OnClickListener listener) {
    this.answerClickListener = listener;
  }

  public void setOnShowAnswersClickListener(@Nullable View.OnClickListener listener) {
    this.showAnswersClickListener = listener;
  }

}
