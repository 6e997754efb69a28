/*
 * Registers the SDK's model loaders with Glide when Glide first sets itself up. Each registration
 * maps one SDK model class to a loader factory that yields either a stream for Glide to decode or
 * a ready Bitmap. Turning off manifest parsing keeps this module as the only configuration source.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImageLoader;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.api.socialshareimage.SocialShareImageLoader;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.api.staticmap.StaticMapImageLoader;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;
import com.zendelix.sdk.utils.glide.PluggableBitmapDataLoader;

import java.io.InputStream;

/**
 * The SDK's Glide setup: teaches Glide to load the SDK's image models. Glide's annotation processor
 * would generate {@link OAGlide}, {@link GlideRequests} and
 * {@code com.bumptech.glide.GeneratedAppGlideModuleImpl} from it; they are written by hand here.
 */
@GlideModule(glideName = "OAGlide")
public class OAGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Prepend places each loader ahead of Glide's built-in ones, so it is tried first for its
        // model class.
        registry.prepend(SocialShareImage.class, InputStream.class, new SocialShareImageLoader.Factory(context));
        registry.prepend(OAImage.class, InputStream.class, new OAImageLoader.Factory(context));
        registry.prepend(StaticMapImage.class, InputStream.class, new StaticMapImageLoader.Factory(context));
        // These entries produce Bitmaps rather than streams, so their loaders hand Glide a decoded
        // image and skip stream decoding.
        registry.prepend(AvalancheIconImage.class, Bitmap.class, new AvalancheIconImageLoader.Factory(context));
        registry.prepend(PluggableBitmapData.class, Bitmap.class, new PluggableBitmapDataLoader.Factory());
        registry.prepend(WaypointIconLoaderFactory.OAWaypointIcon.class, Bitmap.class, new WaypointIconLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // False stops Glide from reading the manifest for other modules, so only this setup
        // applies.
        return false;
    }
}
