/*
 * Lets Glide use StaticMapImage as a model. For each load it builds the static map URL from the
 * model's own size, or from the target size Glide passes when the model has none. It returns a
 * RequestStreamFetcher that loads that URL through StaticMapApi. The URL string is the cache key,
 * so one map drawn at different target sizes is cached as separate entries.
 */
package com.zendelix.sdk.api.staticmap;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.utils.glide.RequestStreamFetcher;

import java.io.InputStream;

import okhttp3.HttpUrl;

/**
 * Lets Glide load {@link StaticMapImage}s from the configured API server, sized by the image or
 * else by the target.
 */
public class StaticMapImageLoader implements ModelLoader<StaticMapImage, InputStream> {

    private final Context context;

    StaticMapImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StaticMapImage model, int width, int height, @NonNull Options options) {
        // The API objects are made per call from the stored context. The URL is built once, so the
        // key and the request carry the same width and height; for example, a model without size
        // on a 300x200 target gives width=300&height=200.
        final OAX oax = new OAX(context);
        final StaticMapApi api = new StaticMapApi(oax, oax.getConfiguration());
        final HttpUrl url = api.imageUrl(model, width, height);

        // The anonymous fetcher captures api and url, so createRequest loads exactly the URL used
        // as the key.
        return new LoadData<>(new ObjectKey(url.toString()), new RequestStreamFetcher(url.toString()) {
            @Override
            protected BaseRequest<InputStream> createRequest() {
                return api.loadImage(url);
            }
        });
    }

    /** Maps without an object id load nothing (Glide then shows the error drawable). */
    @Override
    public boolean handles(@NonNull StaticMapImage model) {
        return model.getId() != null && !model.getId().isEmpty();
    }

    public static class Factory implements ModelLoaderFactory<StaticMapImage, InputStream> {

        private final Context context;

        public Factory(Context context) {
            // Keeps only the application context, which outlives any activity the factory was
            // created from.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public ModelLoader<StaticMapImage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new StaticMapImageLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
