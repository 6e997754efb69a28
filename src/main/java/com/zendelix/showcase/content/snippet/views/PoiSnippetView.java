/*
 * Binds a point-of-interest snippet: the base fields, the category and region row, a teaser and an
 * open-state label. The teaser's line limit comes from onLinesMeasured.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import com.zendelix.showcase.R;

/**
 * Handles {@link PoiSnippet}.
 */
public class PoiSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView categoryView;
	@NonNull
	private final TextView separatorView;
	@NonNull
	private final TextView regionView;
	@NonNull
	private final TextView teaserView;
	@NonNull
	private final PropertyView closedLabel;

	PoiSnippetView(@NonNull ConstraintLayout layout) {
		super(layout);
		categoryView = layout.findViewById(R.id.text_category);
		separatorView = layout.findViewById(R.id.text_separator);
		regionView = layout.findViewById(R.id.text_region);
		teaserView = layout.findViewById(R.id.text_teaser);
		closedLabel = layout.findViewById(R.id.text_closed_label);
	}

	@Override
	public void handle(@NonNull PoiSnippet input) {
		super.handle(input);

		bindCategory(categoryView, separatorView, regionView, input);

		// Description
		showText(teaserView, input.getTeaserText());

		// The open state goes to showOpenState even when it is null.
		OpenState openState = input.getOpenState();
		showOpenState(closedLabel, openState);
	}

	@Override
	protected void onLinesMeasured(int maxLines) {
		// The teaser takes the full maxLines value, with no deduction for other rows.
		int linesToUse = maxLines;

		teaserView.setMaxLines(linesToUse);
	}

}
