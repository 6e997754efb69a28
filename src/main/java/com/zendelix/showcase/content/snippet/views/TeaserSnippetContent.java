/*
 * Holds the four text views of a large list card that shows category, region and teaser, looking
 * them up once by id in the given layout. The hut, track and webcam cards call bindTeaser after
 * their own handle to fill them from a snippet, and onLinesMeasured sets the teaser's line limit.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import com.zendelix.showcase.R;

/**
 * Large list card of the types that show category and region in one row, then the teaser.
 */
abstract class TeaserSnippetContent extends OoiSnippetView2 {

	private final TextView categoryView;
	private final TextView separatorView;
	private final TextView regionView;
	private final TextView teaserView;

	TeaserSnippetContent(@NonNull ConstraintLayout layout) {
		super(layout);
		categoryView = layout.findViewById(R.id.text_category);
		separatorView = layout.findViewById(R.id.text_separator);
		regionView = layout.findViewById(R.id.text_region);
		teaserView = layout.findViewById(R.id.text_teaser);
	}

	void bindTeaser(@NonNull OoiSnippet input) {
		bindCategory(categoryView, separatorView, regionView, input);
		showText(teaserView, input.getTeaserText());
	}

	@Override
	protected void onLinesMeasured(int maxLines) {
		// Only the teaser takes the measured cap; the category row is left as laid out.
		teaserView.setMaxLines(maxLines);
	}
}
