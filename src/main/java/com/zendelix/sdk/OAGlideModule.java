package com.zendelix.sdk;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.api.socialshareimage.SocialShareImageLoader;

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
        registry.prepend(SocialShareImage.class, InputStream.class, new SocialShareImageLoader.Factory(context));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
