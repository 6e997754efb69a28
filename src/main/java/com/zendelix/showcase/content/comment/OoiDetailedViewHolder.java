/*
 * A base holder for detail items that fills up to three image tiles and an overflow count from any
 * OoiDetailed, then passes the object back through ooi.apply(this) to its type-specific handle
 * method. Every handle here is empty, so a subclass overrides only the type it shows and all other
 * types do nothing. bind sets the shared dateFormatter and glideRequests before that dispatch, so
 * subclass handlers can use them. Tile clicks report their fixed index, 0 to 2, to an optional
 * listener. getSharedElements returns the visible tiles and their transition names for
 * shared-element transitions.
 */
package com.zendelix.showcase.content.comment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.zendelix.text.LocaleProvider;
import com.zendelix.text.TextBuilder;
import com.zendelix.format.DateFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.content.OoiDetailedBinder;
import com.zendelix.showcase.content.gallery.ImageRequests;
import com.zendelix.showcase.framework.animation.TransitionNames;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class OoiDetailedViewHolder
  implements OoiDetailedAction, OoiDetailedBinder,
  TransitionNames.SharedElementProvider
{
	/**
	 * Package-visible so subclasses can reach it. It is null until setDetailListener is called.
	 */
	CommentView.AuthorClickListener listener;
	GlideRequests glideRequests;
	/**
	 * Null until the first bind. It is assigned before ooi.apply, which is the point where
	 * subclass handlers read it.
	 */
	DateFormatter dateFormatter;
	/**
	 * While this is null, tile clicks are ignored.
	 */
	private CommentView.ImageClickListener imageClickListener;

	/**
	 * Any of these can be null if the layout lacks the view. bind only touches the image section
	 * when all five views are present.
	 */
	private final ImageView imageOne, imageTwo, imageThree;
	private final ViewGroup imagesLayout;
	private final TextView imageCountText;

	public OoiDetailedViewHolder(@NonNull ViewGroup itemView)
	{
		imagesLayout = itemView.findViewById(R.id.layout_images);
		imageOne = itemView.findViewById(R.id.image_one);
		imageTwo = itemView.findViewById(R.id.image_two);
		imageThree = itemView.findViewById(R.id.image_three);
		imageCountText = itemView.findViewById(R.id.text_image_count);

		imageOne.setOnClickListener(v -> onImageOneClick(v));
		imageTwo.setOnClickListener(v -> onImageTwoClick(v));
		imageThree.setOnClickListener(v -> onImageThreeClick(v));
	}

	/**
	 * Index 0 matches ooi.getImages().get(0), the image bind loads into this tile.
	 */
	private void onImageOneClick(View v)
	{
		if (imageClickListener != null) {
			imageClickListener.onImageClick(0);
		}
	}

	/**
	 * Index 1 matches the second image, which is shown only when there are at least two.
	 */
	private void onImageTwoClick(View v)
	{
		if (imageClickListener != null) {
			imageClickListener.onImageClick(1);
		}
	}

	/**
	 * Index 2 matches the third image, which is shown only when there are at least three.
	 */
	private void onImageThreeClick(View v)
	{
		if (imageClickListener != null) {
			imageClickListener.onImageClick(2);
		}
	}

	/**
	 * Passing null turns off click reporting again.
	 */
	public void setImageClickListener(CommentView.ImageClickListener imageClickListener)
	{
		this.imageClickListener = imageClickListener;
	}

	public void setDetailListener(CommentView.AuthorClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * This and the other empty handlers are no-ops, so dispatching an unhandled type does nothing.
	 */
	@Override
	public void handle(@NonNull Tour ooi)
	{
	}

	@Override
	public void handle(@NonNull Event ooi)
	{
	}

	@Override
	public void handle(@NonNull Region ooi)
	{
	}

	@Override
	public void handle(@NonNull Basket ooi)
	{
	}

	@Override
	public void handle(@NonNull Hut ooi)
	{
	}

	@Override
	public void handle(@NonNull Organization ooi)
	{
	}

	@Override
	public void handle(@NonNull Poi ooi)
	{
	}

	@Override
	public void handle(@NonNull Guide ooi)
	{
	}

	@Override
	public void handle(@NonNull Track ooi)
	{
	}

	@Override
	public void handle(@NonNull Comment ooi)
	{
	}

	@Override
	public void handle(@NonNull User ooi)
	{
	}

	@Override
	public void handle(@NonNull Story ooi)
	{
	}

	@Override
	public void handle(@NonNull Webcam ooi)
	{
	}

	@Override
	public void handle(@NonNull AvalancheReport ooi)
	{
	}

	@Override
	public void handle(@NonNull Lodging ooi)
	{
	}

	@Override
	public void handle(@NonNull SkiResort ooi)
	{
	}

	@Override
	public void handle(@NonNull Image ooi)
	{
	}

	@Override
	public void handle(@NonNull Literature ooi)
	{
	}

	@Override
	public void handle(@NonNull Challenge ooi)
	{
	}

	@Override
	public void handle(@NonNull KnowledgePage ooi)
	{
	}

	@Override
	public void handle(@NonNull Condition ooi)
	{
	}

	@Override
	public void handle(@NonNull Facility ooi)
	{
	}

	@Override
	public void handle(@NonNull Offer ooi)
	{
	}

	@Override
	public void handle(@NonNull Gastronomy ooi)
	{
	}

	@Override
	public void handle(@NonNull Task ooi)
	{
	}

	@Override
	public void handle(@NonNull AccessibilityReport ooi)
	{
	}

	@Override
	public void handle(@NonNull CustomPage ooi)
	{
	}

	@Override
	public void handle(@NonNull SocialGroup ooi)
	{
	}

	@Override
	public void handle(@NonNull LandingPage ooi)
	{
	}

	@Override
	public void handle(@NonNull Document ooi)
	{
	}

	/**
	 * The steps run in order: store the formatter and Glide requests, fill the tiles, then
	 * dispatch. Moving the dispatch earlier would let a handler see a null or stale dateFormatter.
	 */
	@Override
	public void bind(@NonNull OAX oa, @NonNull GlideRequests glide, @Nullable OoiFormatter ooiFormatter, @NonNull OoiDetailed ooi)
	{
		dateFormatter = ooiFormatter.getDateFormatter();
		glideRequests = glide;

		// If any image view is missing, the whole image section is left untouched, but the
		// dispatch below still runs.
		if (imagesLayout != null && imageOne != null && imageTwo != null && imageThree != null && imageCountText != null) {
			// With no images the container is hidden and no tile is loaded.
			if (ooi.getImages().isEmpty()) {
				imagesLayout.setVisibility(View.GONE);
			} else {
				imagesLayout.setVisibility(View.VISIBLE);
				imageOne.setVisibility(View.VISIBLE);

				final Image one = ooi.getImages().get(0);
				// The transition name is set per image so that getSharedElements can pair this
				// tile with its image.
				ViewCompat.setTransitionName(imageOne, TransitionNames.forImage(null, one));
				// The placeholder drawable also serves as the error image, and the loaded picture
				// cross-fades in over it.
				ImageRequests.loadImage(imageOne.getContext(), glide, null, null, one)
				  .placeholder(R.drawable.ic_image_snippet_fg_48dp).error(R.drawable.ic_image_snippet_fg_48dp)
				  .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
				  .into(imageOne);

				// With two images, tile two is shown and tile three is hidden by the check below.
				if (ooi.getImages().size() > 1) {
					imageTwo.setVisibility(View.VISIBLE);
					final Image two = ooi.getImages().get(1);
					ViewCompat.setTransitionName(imageTwo, TransitionNames.forImage(null, two));
					ImageRequests.loadImage(imageTwo.getContext(), glide, null, null, two)
					  .placeholder(R.drawable.ic_image_snippet_fg_48dp).error(R.drawable.ic_image_snippet_fg_48dp)
					  .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
					  .into(imageTwo);
				} else {
					// Visibility is set in both branches, so each bind decides it from the current
					// image count alone.
					imageTwo.setVisibility(View.GONE);
				}

				// Tile three follows the same pattern, but needs at least three images.
				if (ooi.getImages().size() > 2) {
					imageThree.setVisibility(View.VISIBLE);
					final Image three = ooi.getImages().get(2);
					ViewCompat.setTransitionName(imageThree, TransitionNames.forImage(null, three));
					ImageRequests.loadImage(imageThree.getContext(), glide, null, null, three)
					  .placeholder(R.drawable.ic_image_snippet_fg_48dp).error(R.drawable.ic_image_snippet_fg_48dp)
					  .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
					  .into(imageThree);
				} else {
					imageThree.setVisibility(View.GONE);
				}

				// With 5 images, tiles show images 0 to 2 and the count receives the 5 - 3 = 2 not
				// shown. With exactly 3 images, the count is hidden.
				if (ooi.getImages().size() > 3) {
					imageCountText.setVisibility(View.VISIBLE);
					imageCountText.setText(TextBuilder.from(imageCountText.getContext(), R.string.count_plus)
					  .append(LocaleProvider.getInstance().formatNumber(Locale.getDefault(), ooi.getImages().size() - 3)).build());
				} else {
					imageCountText.setVisibility(View.GONE);
				}
			}
		}

		// This calls the handle overload that matches the object's type, which is where subclasses
		// add their own content.
		ooi.apply(this);
	}

	/**
	 * Returns an empty list when no tile is visible. With two images it returns two pairs, for
	 * tile one and tile two, in tile order.
	 */
	@NonNull
	@Override
	public List<Pair<View, String>> getSharedElements(Object... fragments)
	{
		List<Pair<View, String>> elements = new ArrayList<>();

		// A tile is skipped when it is missing, not visible, or has no transition name.
		String sharedElementOne = (imageOne != null && imageOne.getVisibility() == View.VISIBLE) ? ViewCompat.getTransitionName(imageOne) : null;
		if (sharedElementOne != null) {
			elements.add(new Pair<>(imageOne, sharedElementOne));
		}

		String sharedElementTwo = (imageTwo != null && imageTwo.getVisibility() == View.VISIBLE) ? ViewCompat.getTransitionName(imageTwo) : null;
		if (sharedElementTwo != null) {
			elements.add(new Pair<>(imageTwo, sharedElementTwo));
		}

		String sharedElementThree = (imageThree != null && imageThree.getVisibility() == View.VISIBLE) ? ViewCompat.getTransitionName(imageThree) : null;
		if (sharedElementThree != null) {
			elements.add(new Pair<>(imageThree, sharedElementThree));
		}

		return elements;
	}
}
