package com.zendelix.sdk.api.image;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.BaseApiX;

import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Images of the API server's image store:
 * {@code GET v2/image/<id>[?width=..][&height=..][&alpha=true]}, the image scaled by the server to
 * the width (or fitted into width x height, aspect kept); {@code alpha=true} asks for an image
 * that keeps its transparency.
 */
public class ImageApi extends BaseApiX {

    public ImageApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    /**
     * @param targetWidth  the width of the target in pixels (not positive when unknown), used when
     *                     the image asks for no size of its own
     * @param targetHeight the height of the target, likewise
     */
    public HttpUrl imageUrl(OAImage image, int targetWidth, int targetHeight) {
        // The id is added as one encoded path segment.
        HttpUrl.Builder url = apiUrl("image").addPathSegment(image.getId());

        Integer width = image.getWidth();
        Integer height = image.getHeight();

        // Without a width of its own, the image's height is ignored too, and both come from the
        // target. Targets that are not positive are left out, e.g. a 0x300 target sends only
        // height=300.
        if (width == null) {
            width = targetWidth > 0 ? targetWidth : null;
            height = targetHeight > 0 ? targetHeight : null;
        }

        if (width != null) {
            url.addQueryParameter("width", String.valueOf(width));
        }

        if (height != null) {
            url.addQueryParameter("height", String.valueOf(height));
        }

        // Sent only when true; no alpha parameter is ever sent as false.
        if (image.isAlpha()) {
            url.addQueryParameter("alpha", "true");
        }

        return url.build();
    }

    /** The image data of the URL from {@link #imageUrl} (the caller closes the stream); null when loading failed. */
    public BaseRequest<InputStream> loadImage(HttpUrl imageUrl) {
        // Passes no caching options, unlike the platform data loads.
        return createHttpStreamRequest(new Request.Builder().url(imageUrl).build(), null);
    }
}
