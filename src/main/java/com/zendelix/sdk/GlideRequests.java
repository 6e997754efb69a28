package com.zendelix.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The request manager of {@link OAGlide} (what Glide's annotation processor generates for
 * {@link OAGlideModule}; created by {@code com.bumptech.glide.GeneratedRequestManagerFactory}).
 * Its requests are {@link GlideRequest}s.
 */
@SuppressWarnings("unchecked")
public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /** Every request of this manager is made here, the {@code as..()} and {@code load(..)} ones too. */
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // RequestManager's asDrawable() and load(..) go through as(..), so the casts in the
        // overrides below always hold. Creating anything other than a GlideRequest here would
        // break them.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        // The result comes from as(Drawable.class) above, so it is a GlideRequest.
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /** Loads one of the SDK's image models (OAImage, StaticMapImage ...) or any model Glide knows. */
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        // The model is matched against the loaders registered in OAGlideModule before Glide's
        // defaults.
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@DrawableRes @Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }
}
