package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;

import java.io.InputStream;

/**
 * Social share image module of the SDK.
 */
public interface SocialShareImageModule {

    /** The image data (the caller closes the stream); null when loading failed. */
    BaseRequest<InputStream> loadImage(SocialShareImage image);
}
