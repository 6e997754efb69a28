/*
 * Binds a landing-page snippet with the base binding plus a teaser text. The teaser's line limit
 * follows the value passed to onLinesMeasured, and isRated reports every snippet as unrated.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import com.zendelix.showcase.R;

/**
 * Handles {@link LandingPageSnippet}.
 */
public class LandingPageSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView teaserView;

	LandingPageSnippetView(@NonNull ConstraintLayout constraintLayout) {
		super(constraintLayout);
		teaserView = constraintLayout.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(@NonNull LandingPageSnippet input) {
		super.handle(input);
		showText(teaserView, input.getTeaserText());
	}

	@Override
	protected void onLinesMeasured(int maxLines) {
		// No other extra row is shown here, so the teaser takes the whole maxLines value.
		teaserView.setMaxLines(maxLines);
	}

	@Override
	protected boolean isRated(@NonNull OoiSnippet snippet) {
		// Returns false for any snippet, whatever it contains.
		return false;
	}

}
