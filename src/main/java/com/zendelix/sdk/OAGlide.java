package com.zendelix.sdk;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Entry point to Glide with the SDK's setup ({@link OAGlideModule}), as Glide's annotation
 * processor generates it.
 */
public final class OAGlide {

    private OAGlide() {
    }

    /** The Glide singleton, set up by {@link OAGlideModule} on first use. */
    public static Glide get(Context context) {
        return Glide.get(context);
    }

    /** Requests tied to the context's lifecycle (an activity's, else the application's). */
    public static GlideRequests with(Context context) {
        // The cast holds only while Glide's request manager factory creates GlideRequests; with
        // any other manager it would throw ClassCastException.
        return (GlideRequests) Glide.with(context);
    }

    /** Requests tied to the lifecycle of the fragment or activity that holds the view. */
    public static GlideRequests with(View view) {
        return (GlideRequests) Glide.with(view);
    }

    /** Requests tied to the fragment's lifecycle. */
    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }
}
