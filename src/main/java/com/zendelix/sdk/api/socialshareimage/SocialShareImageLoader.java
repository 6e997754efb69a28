/*
 * Lets Glide use SocialShareImage as a model that yields an InputStream. Glide gets a loader from
 * Factory and asks it for LoadData on each load. The Fetcher then runs the SDK request
 * synchronously, hands the stream to Glide, closes it in cleanup and cancels the running request
 * in cancel. The cache key is the model itself, so it follows SocialShareImage's equals and
 * hashCode over the id, image id and both sizes.
 */
package com.zendelix.sdk.api.socialshareimage;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide load {@link SocialShareImage}s through the SDK's social share image module.
 */
public class SocialShareImageLoader implements ModelLoader<SocialShareImage, InputStream> {

    private final Context context;

    SocialShareImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(SocialShareImage model, int width, int height, Options options) {
        // The width and height Glide passes are used neither in the key nor in the request, so the
        // size comes only from the model; the same image with another maintainAspect size is
        // cached separately.
        return new LoadData<>(new ObjectKey(model), new Fetcher(context, model));
    }

    @Override
    public boolean handles(SocialShareImage model) {
        return true;
    }

    public static class Factory implements ModelLoaderFactory<SocialShareImage, InputStream> {

        private final Context context;

        public Factory(Context context) {
            // Keeps only the application context, which outlives any activity the factory was
            // created from.
            this.context = context.getApplicationContext();
        }

        @Override
        public ModelLoader<SocialShareImage, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new SocialShareImageLoader(context);
        }

        @Override
        public void teardown() {
        }
    }

    private static class Fetcher implements DataFetcher<InputStream> {

        private final Context context;
        private final SocialShareImage image;
        /**
         * This field is volatile because cancel can run on another thread than loadData; cancel
         * reads it once into a local.
         */
        private volatile BaseRequest<InputStream> request;
        private InputStream stream;

        Fetcher(Context context, SocialShareImage image) {
            this.context = context;
            this.image = image;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            // A new OAX is made from the stored context for each fetch, and sync() runs on the
            // thread Glide calls loadData on, which is a background thread.
            request = new OAX(context).socialShareImage().loadImage(image);
            stream = request.sync();

            if (stream != null) {
                callback.onDataReady(stream);
            } else {
                // A null stream is reported as an IOException whose message uses the model's
                // toString, for example "Loading SocialShareImage{42, image=null, 600x315}
                // failed".
                callback.onLoadFailed(new IOException("Loading " + image + " failed"));
            }
        }

        @Override
        public void cleanup() {
            // Glide calls cleanup after decoding or after a failure; when loading failed the
            // stream is null and there is nothing to close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }

        @Override
        public void cancel() {
            BaseRequest<InputStream> running = request;

            if (running != null) {
                running.cancel();
            }
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // REMOTE marks the data as fetched from the network, which Glide takes into account
            // for its disk cache strategy.
            return DataSource.REMOTE;
        }
    }
}
