/*
 * Turns a SocialShareImage into a GET URL, with the object id as a path segment followed by the
 * optional image and size parameters. It returns the response body as a stream request, which the
 * Glide fetcher in SocialShareImageLoader reads.
 */
package com.zendelix.sdk.api.socialshareimage;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.SocialShareImageModule;

import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The social share image module over the API server:
 * {@code GET v2/socialshareimage/<ooi id>[?image=<image id>][&maxWidth=..&maxHeight=..]}.
 */
public class SocialShareImageApi extends BaseApiX implements SocialShareImageModule {

    public SocialShareImageApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    @Override
    public BaseRequest<InputStream> loadImage(SocialShareImage image) {
        // The id is added as one path segment, so OkHttp percent-encodes any slash in it instead
        // of splitting it into sub-paths.
        HttpUrl.Builder url = apiUrl("socialshareimage").addPathSegment(image.getOoiId());

        if (image.getImageId() != null) {
            url.addQueryParameter("image", image.getImageId());
        }

        // Only the width is checked, because maintainAspect sets both sizes together; for example,
        // maintainAspect(600, 315) adds maxWidth=600&maxHeight=315.
        if (image.getMaxWidth() != null) {
            url.addQueryParameter("maxWidth", String.valueOf(image.getMaxWidth()));
            url.addQueryParameter("maxHeight", String.valueOf(image.getMaxHeight()));
        }

        return createHttpStreamRequest(new Request.Builder().url(url.build()).build(), null);
    }
}
