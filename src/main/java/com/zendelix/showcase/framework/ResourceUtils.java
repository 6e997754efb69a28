package com.zendelix.showcase.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Looks up the app's resources by name, for resources that a build may or may not define (e.g.
 * {@code facebook__id}).
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @param type the resource type, e.g. "string" or "drawable"
     * @return the resource id, 0 if there is no such resource
     */
    public static int getResourceId(Context context, String name, String type) {
        // The name is looked up at run time in the app's own package, so a build without the
        // resource gives 0 instead of failing to compile.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean hasResource(Context context, String name, String type) {
        return getResourceId(context, name, type) != 0;
    }

    /**
     * The name of a drawable, e.g. "marker_point" for {@code R.drawable.marker_point}: map icons are
     * referred to by name.
     */
    public static String getDrawableId(Context context, @DrawableRes int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    /**
     * @return the drawable, null for the id 0 (no such resource)
     */
    public static Drawable getDrawable(Context context, @DrawableRes int resId) {
        // Id 0 is never a valid resource, so it is answered with null rather than looked up.
        return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
    }

    /**
     * True for an http(s) address, e.g. an image id that is already a URL.
     */
    public static boolean isUrl(String value) {
        if (value == null) {
            return false;
        }
        String lower = value.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Hands the string resource of that name to {@code consumer} when the build defines it and it is
     * not empty; otherwise does nothing, so whatever shows it stays hidden.
     */
    public static void setStringOrGone(Context context, String name, Function1<String, Unit> consumer) {
        int id = getResourceId(context, name, "string");
        if (id != 0) {
            String value = context.getString(id);
            // An empty string counts as not defined, so the consumer never gets "".
            if (!value.isEmpty()) {
                consumer.invoke(value);
            }
        }
    }
}
