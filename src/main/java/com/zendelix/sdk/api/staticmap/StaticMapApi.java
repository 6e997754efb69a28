package com.zendelix.sdk.api.staticmap;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.StaticMapModule;

import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The static map module over the API server:
 * {@code GET v2/staticmap?id=<object id>[&width=..][&height=..]}, a PNG of the object's map.
 */
public class StaticMapApi extends BaseApiX implements StaticMapModule {

    public StaticMapApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    /**
     * @param targetWidth  the width of the target in pixels (not positive when unknown), used when
     *                     the image asks for no size of its own
     * @param targetHeight the height of the target, likewise
     */
    public HttpUrl imageUrl(StaticMapImage image, int targetWidth, int targetHeight) {
        HttpUrl.Builder url = apiUrl("staticmap").addQueryParameter("id", image.getId());

        Integer width = image.getWidth();
        Integer height = image.getHeight();

        // The target size counts only when the image asks for no width. An image with a width but
        // no height keeps the height unset.
        if (width == null) {
            // Not positive means unknown. Example: a target of 300 by 0 sends width=300 and no
            // height.
            width = targetWidth > 0 ? targetWidth : null;
            height = targetHeight > 0 ? targetHeight : null;
        }

        if (width != null) {
            url.addQueryParameter("width", String.valueOf(width));
        }

        if (height != null) {
            url.addQueryParameter("height", String.valueOf(height));
        }

        return url.build();
    }

    /** The picture of the URL from {@link #imageUrl} (the caller closes the stream); null when loading failed. */
    public BaseRequest<InputStream> loadImage(HttpUrl imageUrl) {
        // Null caching options, as in the other stream requests.
        return createHttpStreamRequest(new Request.Builder().url(imageUrl).build(), null);
    }
}
