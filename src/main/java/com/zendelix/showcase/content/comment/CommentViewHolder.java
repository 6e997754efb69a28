/*
 * Renders a comment item on top of the shared image tiles: it shows the comment's long text or
 * teaser, a star rating when the assessment is positive, and an experience date. When there is no
 * text but there is a rating and an author name, it builds a sentence from the author name and a
 * phrase for the rating. It reads dateFormatter, which the base class's bind assigns before it
 * calls this handler.
 */
package com.zendelix.showcase.content.comment;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.text.TextBuilder;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.views.RatingView;

import com.zendelix.showcase.R;

public class CommentViewHolder extends OoiDetailedViewHolder
{

	@Nullable
	private final TextView doneAtView;

	@Nullable
	private final TextView textView;

	private final RatingView ratingView;

	public CommentViewHolder(@NonNull ViewGroup itemView)
	{
		super(itemView);
		this.ratingView = itemView.findViewById(R.id.rating_view);
		this.textView = itemView.findViewById(R.id.text);
		this.doneAtView = itemView.findViewById(R.id.text_done_at);
	}

	@Override
	public void handle(@NonNull Comment comment)
	{
		super.handle(comment);

		final String text;
		// The long text is preferred and the teaser is the fallback, so text may still be null
		// here.
		if (comment.getTexts() != null && comment.getTexts().getLong() != null) {
			text = comment.getTexts().getLong();
		} else {
			text = comment.getTeaserText();
		}

		textView.setVisibility(View.VISIBLE);
		TextViewUtils.setText(textView, text);

		final double assessment = comment.getAssessment();
		// An assessment of zero or below counts as no rating, so the rating view is hidden.
		if (assessment > 0D) {
			ratingView.setVisibility(View.VISIBLE);
			ratingView.setRating((float) assessment);

			// The generated sentence is used only when the comment has no text of its own, so it
			// never replaces real text.
			if (text == null
			    && comment.getMeta() != null
			    && comment.getMeta().getAuthor() != null
			    && comment.getMeta().getAuthor().getName() != null) {
				int assessmentResId;
				// Rounding picks the phrase: 3.6 rounds to 4 and uses comment_assessment_4. Any
				// other rounded value, such as 6, falls to the default phrase.
				switch ((int) Math.round(assessment)) {
					case 1:
						assessmentResId = R.string.comment_assessment_1;
						break;
					case 2:
						assessmentResId = R.string.comment_assessment_2;
						break;
					case 3:
						assessmentResId = R.string.comment_assessment_3;
						break;
					case 4:
						assessmentResId = R.string.comment_assessment_4;
						break;
					case 5:
					default:
						assessmentResId = R.string.comment_assessment_5;
						break;
				}
				String assessmentText = TextBuilder.from(ratingView.getContext(), R.string.comment_give_assessment)
				  .append(comment.getMeta().getAuthor().getName())
				  .append(ratingView.getContext().getString(assessmentResId))
				  .build();

				textView.setVisibility(View.VISIBLE);
				TextViewUtils.setText(textView, assessmentText);
			}
		} else {
			ratingView.setVisibility(View.GONE);
		}

		if (comment.getExperiencedAt() != null) {
			doneAtView.setVisibility(View.VISIBLE);

			// The flags give a numeric date that includes the year, and the done_on prefix is
			// added in front of it.
			String experienceAtText = dateFormatter.format(comment.getExperiencedAt())
			  .format(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);

			doneAtView.setText(TextBuilder.from(doneAtView.getContext(), R.string.done_on).append(experienceAtText).build());
		} else {
			doneAtView.setVisibility(View.GONE);
		}
	}
}
