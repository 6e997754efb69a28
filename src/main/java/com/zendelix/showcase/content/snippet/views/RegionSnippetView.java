/*
 * Binds a region snippet: the base fields and the category and region row, then the teaser view
 * shows either the protected-area restrictions or the normal teaser text. isRated reports every
 * region as unrated.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Restriction;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.UriBuilder;

import com.zendelix.showcase.R;

/**
 * Handles {@link RegionSnippet}.
 */
public class RegionSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView categoryView;
	@NonNull
	private final TextView separatorView;
	@NonNull
	private final TextView regionView;
	@NonNull
	private final TextView teaserView;

	RegionSnippetView(@NonNull ConstraintLayout constraintLayout) {
		super(constraintLayout);
		categoryView = constraintLayout.findViewById(R.id.text_category);
		separatorView = constraintLayout.findViewById(R.id.text_separator);
		regionView = constraintLayout.findViewById(R.id.text_region);
		teaserView = constraintLayout.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(@NonNull RegionSnippet input) {
		super.handle(input);
		bindCategory(categoryView, separatorView, regionView, input);
		// When the protected-area info has at least one restriction, the restriction texts are
		// joined with ", " and shown on a light gray background. Otherwise the teaser text is
		// shown and the background is cleared, so gray set by an earlier handle call on this view
		// does not carry over.
		if (input.getProtectedAreaInfo() != null && !input.getProtectedAreaInfo().getRestrictions().isEmpty()) {
			String restrictions = UriBuilder.joinTokens(", ", input.getProtectedAreaInfo().getRestrictions(), Restriction::getText);
			showText(teaserView, restrictions);
			teaserView.setBackgroundColor(teaserView.getContext().getColor(com.zendelix.showcase.R.color.oa_light_gray));
		} else {
			showText(teaserView, input.getTeaserText());
			teaserView.setBackground(null);
		}
	}

	@Override
	protected void onLinesMeasured(int maxLines) {
		// The teaser takes the whole maxLines value.
		teaserView.setMaxLines(maxLines);
	}

	@Override
	protected boolean isRated(@NonNull OoiSnippet snippet) {
		// Returns false for every region.
		return false;
	}

}
