/*
 * Binds an organization snippet: the base fields, a region subtitle, a stats row with counts of
 * published tours and active authors, and a teaser. handle sets the visibility of each row, and
 * onLinesMeasured later reads those visibilities to size the teaser. Its result therefore depends
 * on handle having run for the current snippet.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.text.TextBuilder;

import com.zendelix.showcase.R;

/**
 * Handles {@link OrganizationSnippet}.
 */
public class OrganizationSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView regionView;
	@NonNull
	private final TextView toursView;
	@NonNull
	private final TextView statsSeparatorView;
	@NonNull
	private final TextView authorsView;
	@NonNull
	private final TextView teaserView;

	OrganizationSnippetView(@NonNull ConstraintLayout constraintLayout) {
		super(constraintLayout);
		regionView = constraintLayout.findViewById(R.id.text_region);
		toursView = constraintLayout.findViewById(R.id.text_stats_tours);
		statsSeparatorView = constraintLayout.findViewById(R.id.text_stats_separator);
		authorsView = constraintLayout.findViewById(R.id.text_stats_authors);
		teaserView = constraintLayout.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(@NonNull OrganizationSnippet input) {
		super.handle(input);

		// Show any assigned Region as the subtitle
		if (input.getPrimaryRegion() != null && input.getPrimaryRegion().getTitle() != null) {
			regionView.setVisibility(View.VISIBLE);
			regionView.setText(input.getPrimaryRegion().getTitle());
		} else {
			regionView.setVisibility(View.GONE);
		}

		// Missing stats count as zero for both values, which hides both count views.
		int tours = input.getStats() != null ? input.getStats().getPublishedToursCount() : 0;
		int authors = input.getStats() != null ? input.getStats().getActiveAuthorsCount() : 0;

		// Tours
		if (tours > 0) {
			// The count selects the plural form of the tour_quantity resource, so the wording
			// agrees with the number.
			toursView.setVisibility(View.VISIBLE);
			toursView.setText(TextBuilder.plural(context, com.zendelix.showcase.R.plurals.tour_quantity, tours).build());
		} else {
			toursView.setVisibility(View.GONE);
		}
		// Authors
		if (authors > 0) {
			// Same plural handling as for tours, using author_quantity.
			authorsView.setVisibility(View.VISIBLE);
			authorsView.setText(TextBuilder.plural(context, com.zendelix.showcase.R.plurals.author_quantity, authors).build());
		} else {
			authorsView.setVisibility(View.GONE);
		}
		// Separator
		if (toursView.getVisibility() == View.VISIBLE && authorsView.getVisibility() == View.VISIBLE) {
			// This check uses the visibilities set just above, so the separator appears only when
			// both counts are positive. For example, 5 tours and 0 authors shows the tour count
			// without a separator.
			statsSeparatorView.setVisibility(View.VISIBLE);
		} else {
			statsSeparatorView.setVisibility(View.GONE);
		}

		// Description
		showText(teaserView, input.getTeaserText());
	}

	@Override
	protected void onLinesMeasured(int maxLines) {
		int linesToUse = maxLines;
		// Stats and region together take one more line from the teaser
		if ((toursView.getVisibility() == View.VISIBLE || authorsView.getVisibility() == View.VISIBLE) && regionView.getVisibility() == View.VISIBLE) {
			// For example, maxLines 3 with a visible region and at least one visible count leaves
			// the teaser 2 lines. With no counts, or no region, the teaser keeps all 3.
			linesToUse -= 1;
		}

		teaserView.setMaxLines(linesToUse);
	}

	@Override
	protected boolean isRated(@NonNull OoiSnippet snippet) {
		// Returns false for every organization.
		return false;
	}

}
