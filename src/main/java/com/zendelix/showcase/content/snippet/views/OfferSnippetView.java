/*
 * Binds an offer snippet: the base fields, the category and region row, an optional
 * booking-deadline row and the price info. isRated reports every offer as unrated.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import com.zendelix.showcase.R;

/**
 * Handles {@link OfferSnippet}.
 */
public class OfferSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView categoryView;
	@NonNull
	private final TextView separatorView;
	@NonNull
	private final TextView regionView;
	@NonNull
	private final TextView offerEndView;
	@NonNull
	private final TextView priceView;

	OfferSnippetView(@NonNull ConstraintLayout constraintLayout) {
		super(constraintLayout);
		categoryView = constraintLayout.findViewById(R.id.text_category);
		separatorView = constraintLayout.findViewById(R.id.text_separator);
		regionView = constraintLayout.findViewById(R.id.text_region);
		offerEndView = constraintLayout.findViewById(R.id.text_offer_end);
		priceView = constraintLayout.findViewById(R.id.text_price);
	}

	@Override
	public void handle(@NonNull OfferSnippet input) {
		super.handle(input);
		bindCategory(categoryView, separatorView, regionView, input);

		// The offer end is parsed by SnippetDateFormatter and shown as a date after the localized
		// snippet_booking_until prefix. When there is no offer end, the row is GONE and usedLines
		// is left unchanged.
		if (input.getOfferEnd() != null) {
			offerEndView.setVisibility(View.VISIBLE);
			offerEndView.setText(formatString(com.zendelix.showcase.R.string.snippet_booking_until)
					.append(SnippetDateFormatter.parse(input.getOfferEnd()).formatDate())
					.build());
			usedLines++;
		} else {
			offerEndView.setVisibility(View.GONE);
		}

		showPrice(priceView, input.getPriceInfo());
	}

	@Override
	protected boolean isRated(@NonNull OoiSnippet snippet) {
		return false;
	}

}
