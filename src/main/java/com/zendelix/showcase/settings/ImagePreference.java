/*
 * A preference row that shows its title, its summary and a remote image loaded through OAGlide
 * from the URL given to setImageUrl. The image request is rebuilt on each bind, so a new URL shows
 * up the next time the row is bound.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.zendelix.showcase.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;

public class ImagePreference extends Preference {

    private String imageUrl;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePreference(Context context) {
        super(context);
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The row layout must contain the title, summary and preference_logo views, because the
        // title and summary are written without null checks.
        TextView title = (TextView) holder.itemView.findViewById(R.id.title);
        ImageView imageView = (ImageView) holder.itemView.findViewById(com.zendelix.showcase.R.id.preference_logo);
        TextView summary = (TextView) holder.itemView.findViewById(com.zendelix.showcase.R.id.summary);

        title.setText(getTitle());
        summary.setText(getSummary());

        // The builder gets the URL and the logo size dimension converted to pixels, and the
        // request is built on every bind.
        final OAImage.Builder image = OAImage.builder(imageUrl)
                .alpha(true)
                .maintainAspectWidth(
                        getContext().getResources().getDimensionPixelSize(
                                com.zendelix.showcase.R.dimen.organization_logo_image_size));

        // The request runs at low priority and decodes as ARGB_8888 so an alpha channel can be
        // kept. Integer.MIN_VALUE is Glide's original-size marker, so the image is not scaled to
        // the view's size, and it cross-fades in when it loads.
        OAGlide.with(getContext())
                .load(image.build())
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }
}
