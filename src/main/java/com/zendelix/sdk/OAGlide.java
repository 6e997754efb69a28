package com.zendelix.sdk;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Entry point to Glide with the SDK's setup ({@link OAGlideModule}), as Glide's annotation
 * processor generates it.
 */
public final class OAGlide {

    private OAGlide() {
    }

    /** Requests tied to the fragment's lifecycle. */
    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }
}
