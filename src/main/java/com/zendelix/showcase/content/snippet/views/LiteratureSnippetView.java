/*
 * Binds a literature snippet in a fixed order: the base fields, an optional premium label, the
 * category and region row, an optional ISBN row, and then the price info. Within this method only
 * the ISBN row increments usedLines directly; missing ISBN data hides its row with GONE.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;

import com.zendelix.showcase.R;

/**
 * Handles {@link com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet}.
 */
public class LiteratureSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView categoryView;
	@NonNull
	private final TextView separatorView;
	@NonNull
	private final TextView regionView;
	@NonNull
	private final TextView isbnView;
	@NonNull
	private final TextView priceView;

	LiteratureSnippetView(@NonNull ConstraintLayout constraintLayout) {
		super(constraintLayout);
		categoryView = constraintLayout.findViewById(R.id.text_category);
		separatorView = constraintLayout.findViewById(R.id.text_separator);
		regionView = constraintLayout.findViewById(R.id.text_region);
		isbnView = constraintLayout.findViewById(R.id.text_ISBN);
		priceView = constraintLayout.findViewById(R.id.text_price);
	}

	@Override
	public void handle(@NonNull LiteratureSnippet input) {
		super.handle(input);

		// Premium label
		if (input.hasLabel(Label.PREMIUM)) {
			// Only a snippet with the PREMIUM label reaches this call, which passes the premium
			// string with the gold and black color resources. Without the label nothing is set
			// here.
			setEllipsizedText(context, context.getString(com.zendelix.showcase.R.string.premium),
					ContextCompat.getColor(context, R.color.oa_premium_gold),
					ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black));
		}

		// The shared helper fills the category, separator and region views as one group.
		bindCategory(categoryView, separatorView, regionView, input);

		// ISBN
		if (input.getIsbn() != null) {
			// The ISBN is appended after the localized snippet_isbn prefix. A null ISBN hides the
			// row, so a bare prefix is never shown.
			isbnView.setVisibility(View.VISIBLE);
			isbnView.setText(formatString(com.zendelix.showcase.R.string.snippet_isbn).append(input.getIsbn()).build());
			usedLines++;
		} else {
			isbnView.setVisibility(View.GONE);
		}

		// Show price info
		showPrice(priceView, input.getPriceInfo());
	}

}
