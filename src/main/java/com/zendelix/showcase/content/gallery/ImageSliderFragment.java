/*
 * Shows a header with a title and subtitle above a horizontal strip of images that snaps to one
 * image at a time, and can optionally collapse. newInstance packs the options into the arguments,
 * onCreate unpacks them and restores the collapsed flag, and onCreateView configures the header,
 * the collapse controls and the adapter. Tapping an image goes to the injected listener. The
 * static openImageDetail either starts a YouTube intent or navigates to a fullscreen view, using
 * getSharedElements to hand over the tapped image's view for a shared element transition.
 */
package com.zendelix.showcase.content.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.animation.TransitionNames;
import com.zendelix.showcase.IntentFactory;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

public class ImageSliderFragment extends BaseFragment implements TransitionNames.SharedElementProvider {

	public interface OnImageClickListener {

		void onImageClick(ImageSliderFragment fragment, List<Image> images, Image image);

	}

	@BaseFragment.Inject
	private OnImageClickListener listener;

	private boolean keepPortraitImages;
	private String title;
	private String subtitle;
	/**
	 * The value -1 means no override. Only the five View.TEXT_ALIGNMENT_* constants tested in
	 * onCreateView are ever applied to the text views.
	 */
	private int textAlignment;
	private boolean collapsible;
	private List<Image> images;

	private ImageAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * When true, the subtitle and the image strip are hidden. The value survives recreation
	 * through the "is_collapsed" key.
	 */
	private boolean collapsed = false;
	private TextView subtitleView;
	private ImageView collapseArrow;

	public static ImageSliderFragment newInstance(boolean keepPortraitImages, String title, String subtitle, List<Image> images) {
		// Both shorter overloads pass -1 so the layout's alignment is kept, and this one also
		// passes false for collapsible.
		return newInstance(keepPortraitImages, title, subtitle, images, -1, false);
	}

	public static ImageSliderFragment newInstance(boolean keepPortraitImages, String title, String subtitle, List<Image> images, boolean collapsible) {
		return newInstance(keepPortraitImages, title, subtitle, images, -1, collapsible);
	}

	public static ImageSliderFragment newInstance(boolean keepPortraitImages, String title, String subtitle, List<Image> images,
		int textAlignment, boolean collapsible) {
		Bundle args = new Bundle();
		args.putBoolean("keep_portrait_images", keepPortraitImages);
		args.putString("header_title", title);
		args.putString("header_subtitle", subtitle);
		args.putInt("text_alignment", textAlignment);
		args.putBoolean("is_collapsible", collapsible);
		// Images are stored only when the list is non-empty. The views treat both a null and an
		// empty images list as having no images.
		if (images != null && !images.isEmpty()) {
			BundleUtils.put(args, "images", images);
		}

		ImageSliderFragment fragment = new ImageSliderFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			keepPortraitImages = getArguments().getBoolean("keep_portrait_images", false);
			textAlignment = getArguments().getInt("text_alignment", -1);
			title = getArguments().getString("header_title");
			subtitle = getArguments().getString("header_subtitle");
			images = BundleUtils.getImages(getArguments(), "images");
			collapsible = getArguments().getBoolean("is_collapsible", false);
		}
		else {
			keepPortraitImages = false;
			textAlignment = -1;
			title = null;
			subtitle = null;
			collapsible = false;
			images = null;
		}

		// Only saved state restores the collapsed flag, so a fresh instance starts expanded.
		collapsed = savedInstanceState != null && savedInstanceState.getBoolean("is_collapsed");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewBinder viewBinder = ViewBinder.inflate(R.layout.fragment_image_slider, inflater, container);

		ViewGroup titleGroup = viewBinder.findView(R.id.header_layout);
		TextView titleView = viewBinder.findView(R.id.header_text_title);
		subtitleView = viewBinder.findView(R.id.header_text_subtitle);
		LinearLayout titleLayout = viewBinder.findView(R.id.header_text_title_layout);
		collapseArrow = viewBinder.findView(R.id.collapse_image_arrow);
		View divider = viewBinder.findView(R.id.divider_view);
		View headerButton = viewBinder.findView(R.id.header_button);
		recyclerView = viewBinder.findView(R.id.recycler_view);

		//not used in this fragment
		headerButton.setVisibility(View.GONE);

		TextViewUtils.setTextOrHide(titleView, title);
		TextViewUtils.setTextOrHide(subtitleView, subtitle);

		// Any other value, including the default -1, leaves the alignment defined by the layout.
		if (textAlignment ==  View.TEXT_ALIGNMENT_TEXT_START || textAlignment == View.TEXT_ALIGNMENT_CENTER ||
			textAlignment ==  View.TEXT_ALIGNMENT_TEXT_END || textAlignment == View.TEXT_ALIGNMENT_VIEW_START ||
			textAlignment ==  View.TEXT_ALIGNMENT_VIEW_END) {
			titleView.setTextAlignment(textAlignment);
			subtitleView.setTextAlignment(textAlignment);
		}

		// When both texts ended up hidden, the whole header is hidden and the strip's top margin
		// is set to zero so it sits at the top. The cast assumes the parent gives the strip
		// MarginLayoutParams.
		if ((titleView.getVisibility() == View.GONE) && (subtitleView.getVisibility() == View.GONE)) {
			titleGroup.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
			params.topMargin = 0;
			recyclerView.setLayoutParams(params);
		}

		// In collapsible mode the adapter is not set here, because setCollapsed installs it only
		// when expanded. A fragment that starts collapsed therefore has no adapter, and
		// getSharedElements returns an empty list, until the user expands it.
		if (collapsible) {
			collapseArrow.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			setCollapsed(collapsed);
			titleLayout.setOnClickListener(view -> onCollapseClick(view));
		}
		else {
			collapseArrow.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			if ((images != null) && !images.isEmpty()) {
				recyclerView.setVisibility(View.VISIBLE);
				recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
				adapter = new ImageAdapter(OAGlide.with(this), images, keepPortraitImages);
				recyclerView.setAdapter(adapter);
			}
			else {
				recyclerView.setVisibility(View.GONE);
			}
		}

		// The snap helper settles each fling on a single image, like a pager. It is attached
		// whether or not an adapter was set.
		PagerSnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(recyclerView);

		return viewBinder.getRoot();
	}

	private void onCollapseClick(View view) {
		setCollapsed(!collapsed);
	}

	/**
	 *  Change the collapsed state
	 *  Show or hide subtitle and list of images
	 */
	private void setCollapsed(boolean collapse) {
		// The rotation is an absolute angle: 180° when collapsed and 0° when expanded, animated
		// over 500 ms. Repeated calls with the same state therefore do not add further rotation.
		collapseArrow.animate().rotation(collapse ? 180F : 0F).setDuration(500L)
				.setInterpolator(new LinearInterpolator()).start();

		if (collapse) {
			subtitleView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		}
		else {
			// Each expand builds a new layout manager and adapter, so the strip starts again at
			// the first image.
			TextViewUtils.setTextOrHide(subtitleView, subtitle);
			if ((images != null) && !images.isEmpty()) {
				recyclerView.setVisibility(View.VISIBLE);
				recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
				adapter = new ImageAdapter(OAGlide.with(this), images, keepPortraitImages);
				recyclerView.setAdapter(adapter);
			}
			else {
				recyclerView.setVisibility(View.GONE);
			}
		}

		collapsed = collapse;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("is_collapsed", collapsed);
		super.onSaveInstanceState(outState);
	}

	@Override
	public List<Pair<View, String>> getSharedElements(Object... args) {
		List<Pair<View, String>> results = new ArrayList<>();
		// The method expects exactly one String argument, which is the image id. It returns an
		// empty list when there is no view or adapter, the id is unknown, or the item is not laid
		// out, since findViewByPosition gives null for positions off screen. For example, the
		// third image's id gives position 2, and if that item is visible its ImageView is returned
		// together with its transition name.
		if ((recyclerView == null) || (adapter == null) || (args == null) || (args.length != 1) || !(args[0] instanceof String)) {
			return results;
		}
		String selectedId = (String) args[0];
		int position = adapter.findPositionById(selectedId);
		if (position == -1) {
			return results;
		}
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager != null) {
			View view = layoutManager.findViewByPosition(position);
			if (view != null) {
				View imageView = view.findViewById(R.id.image);
				if (imageView != null) {
					String transitionName = ViewCompat.getTransitionName(imageView);
					if (transitionName != null) {
						results.add(Pair.create(imageView, transitionName));
					}
				}
			}
		}
		return results;
	}

	private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

		private final GlideRequests glideRequests;
		private final List<Image> images;
		private final boolean keepPortrait;

		ImageAdapter(GlideRequests glideRequests, List<Image> images, boolean keepPortrait) {
			this.glideRequests = glideRequests;
			this.images = CollectionUtils.safeCopy(images);
			this.keepPortrait = keepPortrait;
		}

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			FrameLayout itemView = (FrameLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_image_slider_item, parent, false);
			return new ImageViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(ImageViewHolder holder, int position) {
			ImageView imageView = holder.imageView;
			Image image = images.get(position);

			// Set transition name of the image's ImageView to that of the given image
			ViewCompat.setTransitionName(imageView, TransitionNames.forImage(null, image));
			// Load the image
			ImageRequests.loadImageWithTransform(imageView.getContext(), glideRequests, null, null, image, keepPortrait)
				.into(imageView);
			// OnClick
			holder.itemView.setOnClickListener(v -> onItemClick(image, v));
			// Show the video icon if the image is associated with a YouTube video
			String youtubeId = image.getVideoInfo() != null ? image.getVideoInfo().getYoutubeId() : null;
			// Visibility is set in both branches because holders are recycled. Without the else
			// branch, the video icon from an earlier video image would stay on a holder that now
			// shows a plain image.
			if (youtubeId != null) {
				holder.videoIconView.setVisibility(View.VISIBLE);
			}
			else {
				holder.videoIconView.setVisibility(View.GONE);
			}
		}

		private void onItemClick(Image image, View view) {
			if (listener != null) {
				listener.onImageClick(ImageSliderFragment.this, images, image);
			}
		}

		@Override
		public int getItemCount() {
			return images.size();
		}

		/**
		 * The search is a linear scan over the adapter's own list and returns -1 when no image id
		 * is equal to selectedId.
		 */
		private int findPositionById(String selectedId) {
			for (int position = 0; position < images.size(); ++position) {
				if (images.get(position).getId().equals(selectedId)) {
					return position;
				}
			}
			return -1;
		}

	}

	private static class ImageViewHolder extends RecyclerView.ViewHolder {

		private final ImageView imageView;

		private final ImageView videoIconView;

		ImageViewHolder(FrameLayout itemView) {
			super(itemView);

			this.imageView = itemView.findViewById(R.id.image);
			LayoutHelper.setImageHeightToScreen(imageView);
			this.videoIconView = itemView.findViewById(R.id.video_icon);
		}
	}

	/**
	 * An image with a YouTube id starts the intent and never opens the fullscreen view. Otherwise
	 * the fullscreen view opens at images.indexOf(image), and the slider provides the shared
	 * elements for that image's id.
	 */
	public static void openImageDetail(BaseFragment baseFragment, ImageSliderFragment imageSliderFragment,
			List<Image> images, Image image) {
		String youtubeId = image.getVideoInfo() != null ? image.getVideoInfo().getYoutubeId() : null;
		if (youtubeId != null) {
			baseFragment.startActivity(IntentFactory.createYoutubeIntent(youtubeId));
		}
		else {
			baseFragment.getNavigationDelegate()
					.navigateTo(
							ImageFullscreenFragment.newInstance(images, images.indexOf(image)),
							imageSliderFragment.getSharedElements(image.getId())
					);
		}
	}

}
