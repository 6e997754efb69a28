package com.zendelix.showcase.content.snippet.views;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;

/**
 * Large list card of a event: category and region in one row, then the teaser.
 */
public class EventSnippetContent extends TeaserSnippetContent {

	EventSnippetContent(@NonNull ConstraintLayout layout) {
		super(layout);
	}

	@Override
	public void handle(@NonNull EventSnippet input) {
		super.handle(input);
		// The base class binds first, so the teaser comes last, after the category and region row.
		bindTeaser(input);
	}
}
