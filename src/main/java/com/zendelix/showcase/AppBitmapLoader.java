package com.zendelix.showcase;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.zendelix.sdk.utils.glide.PluggableBitmapLoader;
import com.zendelix.showcase.framework.ResourceUtils;

/**
 * Loads the bitmaps the SDK asks the app for: an icon of the app's drawables by its name, else an
 * image by its URL.
 */
public class AppBitmapLoader implements PluggableBitmapLoader {

    private final Context context;

    public AppBitmapLoader(Context context) {
        // The application context outlives every screen, so keeping this loader does not keep a
        // screen in memory.
        this.context = context.getApplicationContext();
    }

    @Override
    public Bitmap loadBitmap(String source, int width, int height) {
        // A name of one of the app's drawables is loaded as that drawable; any other source goes
        // to Glide as it is, e.g. as a URL.
        Object model = ResourceUtils.hasResource(context, source, "drawable")
                ? ResourceUtils.getResourceId(context, source, "drawable")
                : source;

        try {
            // get() blocks until Glide has loaded the bitmap, so this runs on the SDK's own
            // executor, not on a Glide loading thread. Any failure gives null, which the fetcher
            // reports as a failed load.
            return Glide.with(context).asBitmap().load(model).submit(width, height).get();
        } catch (Exception e) {
            return null;
        }
    }
}
