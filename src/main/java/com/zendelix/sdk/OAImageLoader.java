package com.zendelix.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.api.image.ImageApi;
import com.zendelix.sdk.utils.glide.RequestStreamFetcher;

import java.io.InputStream;

import okhttp3.HttpUrl;

/**
 * Lets Glide load {@link OAImage}s: an image id from the configured API server's image store,
 * sized by the image or else by the target; an absolute URL through Glide's own URL loading (it
 * gets none of the API server's headers).
 */
public class OAImageLoader implements ModelLoader<OAImage, InputStream> {

    private final Context context;
    private final ModelLoader<GlideUrl, InputStream> urlLoader;

    OAImageLoader(Context context, ModelLoader<GlideUrl, InputStream> urlLoader) {
        this.context = context;
        this.urlLoader = urlLoader;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull OAImage model, int width, int height, @NonNull Options options) {
        // HttpUrl.parse only accepts http and https URLs, so a plain id such as "123" fails to
        // parse and goes to the image API.
        if (isAbsoluteUrl(model.getId())) {
            return urlLoader.buildLoadData(new GlideUrl(model.getId()), width, height, options);
        }

        // The server and headers are read from the current configuration on each load, not fixed
        // when the factory is created.
        final OAX oax = new OAX(context);
        final ImageApi api = new ImageApi(oax, oax.getConfiguration());
        final HttpUrl url = api.imageUrl(model, width, height);

        // The cache key is the full image URL, so each size and alpha choice is cached on its own.
        return new LoadData<>(new ObjectKey(url.toString()), new RequestStreamFetcher(url.toString()) {
            @Override
            protected BaseRequest<InputStream> createRequest() {
                return api.loadImage(url);
            }
        });
    }

    /** Images without an id load nothing (Glide then shows the error drawable). */
    @Override
    public boolean handles(@NonNull OAImage model) {
        // Glide calls buildLoadData only for models this accepts, so getId() is neither null nor
        // empty there.
        return model.getId() != null && !model.getId().isEmpty();
    }

    private static boolean isAbsoluteUrl(String source) {
        return HttpUrl.parse(source) != null;
    }

    public static class Factory implements ModelLoaderFactory<OAImage, InputStream> {

        private final Context context;

        public Factory(Context context) {
            // Keeps the application context, because the factory lives as long as Glide's
            // registry.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public ModelLoader<OAImage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new OAImageLoader(context, multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
