package com.zendelix.showcase.content.snippet.views;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;

/**
 * Large list card of a webcam: category and region in one row, then the teaser.
 */
public class WebcamSnippetContent extends TeaserSnippetContent {

	WebcamSnippetContent(@NonNull ConstraintLayout layout) {
		super(layout);
	}

	@Override
	public void handle(@NonNull WebcamSnippet input) {
		// The base part is bound first, then the category row and the teaser.
		super.handle(input);
		bindTeaser(input);
	}
}
