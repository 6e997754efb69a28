package com.zendelix.showcase.framework;

import android.content.Context;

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
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean hasResource(Context context, String name, String type) {
        return getResourceId(context, name, type) != 0;
    }
}
