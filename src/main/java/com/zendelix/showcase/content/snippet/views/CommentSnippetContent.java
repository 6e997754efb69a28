package com.zendelix.showcase.content.snippet.views;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;

/**
 * Large list card of a review: category and region in one row, then the teaser.
 */
public class CommentSnippetContent extends TeaserSnippetContent {

	CommentSnippetContent(@NonNull ConstraintLayout layout) {
		super(layout);
	}

	@Override
	public void handle(@NonNull CommentSnippet input) {
		super.handle(input);
		// The base class binds first, so the teaser comes last, after the category and region row.
		bindTeaser(input);
	}
}
