/*
 * Binds a lodging snippet: the base fields, the category and region row, a star-category row, the
 * price info and an open-state label. The star row appears only when the snippet has a
 * StarCategory, and only that row is counted in usedLines within this method.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.text.NumberFormatter;

import com.zendelix.showcase.R;

import java.util.Locale;

/**
 * Handles {@link LodgingSnippet}.
 */
public class LodgingSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView categoryView;
	@NonNull
	private final TextView separatorView;
	@NonNull
	private final TextView regionView;
	@NonNull
	private final TextView starCategoryView;
	@NonNull
	private final TextView priceView;
	@NonNull
	private final PropertyView closedLabel;

	LodgingSnippetView(@NonNull ConstraintLayout constraintLayout) {
		super(constraintLayout);
		categoryView = constraintLayout.findViewById(R.id.text_category);
		separatorView = constraintLayout.findViewById(R.id.text_separator);
		regionView = constraintLayout.findViewById(R.id.text_region);
		starCategoryView = constraintLayout.findViewById(R.id.text_star_category);
		priceView = constraintLayout.findViewById(R.id.text_price);
		closedLabel = constraintLayout.findViewById(R.id.text_closed_label);
	}

	@Override
	public void handle(@NonNull final LodgingSnippet input) {
		super.handle(input);

		bindCategory(categoryView, separatorView, regionView, input);

		// Display star categories
		final StarCategory starCategory = input.getStarCategory();
		// A null star category hides the row. Otherwise the star count is formatted in the
		// device's default locale after the localized snippet_star_lodging prefix, and the row is
		// counted in usedLines.
		if (starCategory != null) {
			starCategoryView.setVisibility(View.VISIBLE);
			starCategoryView.setText(formatString(com.zendelix.showcase.R.string.snippet_star_lodging)
					.append(NumberFormatter.create(0, 1).format(Locale.getDefault(), starCategory.stars()))
					.build());
			usedLines++;
		} else {
			starCategoryView.setVisibility(View.GONE);
		}

		showPrice(priceView, input.getPriceInfo());

		// The open state goes to showOpenState even when it is null.
		OpenState openState = input.getOpenState();
		showOpenState(closedLabel, openState);
	}

}
