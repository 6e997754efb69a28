/*
 * Shows an item's title as selectable text, hidden until a bind call decides there is something to
 * show. The detailed bind forwards to the snippet bind, which picks the text by item type.
 * Accessibility reports stay hidden. Challenges and social groups get centered text, and other
 * types are hidden when they have no title. Visible titles then get the title style. Verified
 * organizations also get an end icon whose click is forwarded to the listener stored by
 * setListener.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.StringUtils;
import com.zendelix.showcase.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.SnippetHelper;
import com.zendelix.showcase.content.OoiContentView;
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter;
import com.zendelix.showcase.content.verbose.VerboseDetailAction;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.geo.ViewUtils;
import com.zendelix.framework.util.DisplayUtils;

/**
 * A text view that displays ooi's title, based on an {@link OoiDetailed} object
 */
public class TitleView extends AppCompatTextView implements OoiContentView, OoiDetailedView {

	/**
	 * Receives the verified-partner action; only the click handler registered for verified
	 * organizations reads it, so setListener must be called before such a click.
	 */
	private ActionListener actionHandler;

	/**
	 * Instantiates a new content view.
	 *
	 * @param context the context
	 * @param attrs   the attrs
	 */
	public TitleView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);

		// At runtime the view starts gone and only a successful bind makes it visible; layout
		// editor previews keep it shown.
		hideIfNotEditMode();
	}

	private void hideIfNotEditMode() {
		if (!isInEditMode()) {
			setVisibility(GONE);
		}
	}

	@Override
	public void setListener(ActionListener actionHandler) {
		this.actionHandler = actionHandler;
	}

	@Override
	public void bind(@NonNull OAX api, @NonNull GlideRequests glide, @NonNull OoiFormatter formatter, @NonNull OoiDetailed element) {
		// A detailed object is treated as its snippet so both bind paths share the same type
		// handling.
		bind(api, glide, formatter, (OoiSnippet) element);
	}

	@Override
	public void bind(@NonNull OAX api, @NonNull GlideRequests glide, @NonNull OoiFormatter formatter, @NonNull OoiSnippet element) {
		// Hide for accessibility reports
		if (element.getType() == OoiType.ACCESSIBILITY_REPORT) {
			// Returning here skips styling and the later VISIBLE call, so the view stays gone.
			setVisibility(View.GONE);
			return;
		}

		if (element.getType() == OoiType.CHALLENGE) {
			ChallengeSnippet challenge = (ChallengeSnippet) element;
			// Without a template title the plain title is used and no goal text is formatted.
			if (challenge.getTemplateTitle() != null) {
				// Show additional activity type and amount text
				setText(new ChallengeGoalFormatter(getContext()).format(challenge.getTemplateTitle(), challenge.getGoal()));
			} else {
				setText(element.getTitle());
			}

			// show sponsored by if present
			if (challenge.getSponsoredBy() != null && !challenge.getSponsoredBy().isEmpty()) {
				// Appended after the text is set, so the sponsored badge follows the title, drawn
				// in gold with black text.
				TextViewUtils.appendBadge(getContext(), this, getContext().getString(R.string.sponsored),
								ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_premium_gold),
								ContextCompat.getColor(getContext(), R.color.oa_black), -1);
			}
			// challenge title is centered
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		}
		else if (element.getType() == OoiType.SOCIAL_GROUP) {
			// show the group title
			setText(SnippetHelper.getSnippetTitle(getContext(), element));
			// group title is centered
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		}
		// Hide if no text available
		else {
			// Every remaining type, organizations included, takes its text from the snippet
			// helper; a null or blank result hides the view and stops before styling.
			final String title = SnippetHelper.getSnippetTitle(getContext(), element);
			if (!StringUtils.hasText(title)) {
				setVisibility(View.GONE);
				return;
			} else {
				setText(title);
			}
		}

		// Only branches that produced text reach this point; VISIBLE undoes the GONE set in the
		// constructor or by an earlier bind.
		ViewUtils.applyTitleStyle(this);
		setVisibility(View.VISIBLE);
		setTextIsSelectable(true);

		// Organization text was already set by the general branch; this only adjusts layout and
		// the verified badge.
		if (element.getType() == OoiType.ORGANIZATION) {
			setGravity(Gravity.CENTER_HORIZONTAL);
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
			// Width shrinks to the text so the title and its end icon sit together in the centered
			// position.
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(lp);

			OrganizationSnippet snippet = (OrganizationSnippet) element;
			if (snippet.hasLabel(Label.VERIFIED)) {
				// The 6 dp padding separates the title text from the verified icon drawn at its
				// end.
				setCompoundDrawablePadding(DisplayUtils.dpToPx(getContext(), 6.0f));
				setCompoundDrawablesWithIntrinsicBounds(0, 0,
														com.zendelix.showcase.R.drawable.ic_verified,
														0);

				setOnClickListener(this::onVerifiedPartnerClick);
			}
		}
	}

	private void onVerifiedPartnerClick(View view) {
		// Hands the click to the stored listener as a knowledge-page request for verified
		// partners.
		actionHandler.onAction(VerboseDetailAction.SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER);
	}
}
