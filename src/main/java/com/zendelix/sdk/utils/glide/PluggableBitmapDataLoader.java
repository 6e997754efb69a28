package com.zendelix.sdk.utils.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Lets Glide load {@link PluggableBitmapData} through the app's {@link PluggableBitmapLoader}
 * ({@link PluggableBitmapCreatorFactory}), at the size of the target; fails while the app has set
 * no loader.
 */
public class PluggableBitmapDataLoader implements ModelLoader<PluggableBitmapData, Bitmap> {

    /**
     * Where the app's loader runs: it may load through Glide itself and wait for that, which must
     * not hold one of Glide's loading threads.
     */
    public static final Executor EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        // Daemon threads do not keep the process alive. A cached pool starts a thread per
        // concurrent load when none is idle and ends threads left idle for a minute.
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "pluggable-bitmap");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * @return the app loader's bitmap of the source at the size (Glide's {@code SIZE_ORIGINAL} for
     * the bitmap's own size), or null when there is no loader or it has no bitmap
     */
    public static Bitmap loadBitmap(String source, int width, int height) {
        // The loader is read once, so a loader set meanwhile cannot be checked and then called in
        // its stead.
        PluggableBitmapLoader loader = PluggableBitmapCreatorFactory.INSTANCE.getPluggableBitmapLoader();
        return loader != null ? loader.loadBitmap(source, width, height) : null;
    }

    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull final PluggableBitmapData model, final int width, final int height, @NonNull Options options) {
        // The key is the model, so loads are cached by URI.
        return new LoadData<>(new ObjectKey(model), new BitmapFetcher(model.toString(), EXECUTOR) {
            @Override
            protected Bitmap loadBitmap() {
                // The width and height are the ones Glide passes for the target, or SIZE_ORIGINAL.
                return PluggableBitmapDataLoader.loadBitmap(model.getUri(), width, height);
            }
        });
    }

    @Override
    public boolean handles(@NonNull PluggableBitmapData model) {
        // Models without a URI are left to other loaders.
        return model.getUri() != null;
    }

    public static class Factory implements ModelLoaderFactory<PluggableBitmapData, Bitmap> {

        @NonNull
        @Override
        public ModelLoader<PluggableBitmapData, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The loader keeps no state, so each build makes a new one.
            return new PluggableBitmapDataLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
