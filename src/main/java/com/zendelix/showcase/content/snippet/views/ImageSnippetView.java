/*
 * Binds an image snippet on top of the shared base binding. After the base fills the common views,
 * it shows the last-modified timestamp when there is one and puts a generic title in place of an
 * empty one.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;

import com.zendelix.showcase.R;

/**
 * Handles {@link ImageSnippet}.
 */
public class ImageSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView createdAtView;

	ImageSnippetView(@NonNull ConstraintLayout constraintLayout) {
		super(constraintLayout);
		createdAtView = constraintLayout.findViewById(R.id.text_created_at);
	}

	@Override
	public void handle(@NonNull ImageSnippet input) {
		super.handle(input);

		// Any missing link in the meta, timestamp and last-modified chain leaves from null, and
		// the date row is then hidden.
		String from = input.getMeta() != null && input.getMeta().getTimestamp() != null ?
				input.getMeta().getTimestamp().getLastModifiedAt() : null;

		if (from != null) {
			createdAtView.setVisibility(View.VISIBLE);
			createdAtView.setText(SnippetDateFormatter.parse(from).format(131092));
			// The visible date row is counted in usedLines.
			usedLines++;
		} else {
			createdAtView.setVisibility(View.GONE);
		}

		// Fall back to a generic title
		if (titleView.getText() == null || titleView.getText().length() == 0) {
			// This runs after super.handle, so it replaces only a title that the base binding left
			// null or zero-length.
			titleView.setText(com.zendelix.showcase.R.string.image);
		}
	}

}
