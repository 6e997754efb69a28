package com.zendelix.sdk.utils;

import android.os.Bundle;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;

import java.util.List;

/**
 * Puts SDK objects into Bundles and reads them back: snippets as {@link OoiSnippetWrapper}, lists
 * of images as their JSON.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    public static void put(Bundle bundle, String key, OoiSnippet snippet) {
        bundle.putParcelable(key, new OoiSnippetWrapper(snippet));
    }

    public static void put(Bundle bundle, String key, List<Image> images) {
        try {
            bundle.putString(key, ObjectMappers.getSharedMapper().writeValueAsString(images));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Images cannot be written", e);
        }
    }

    /** @return the snippet, or null when the bundle is null or holds none under the key */
    public static OoiSnippet getOoiSnippet(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }

        OoiSnippetWrapper wrapper = bundle.getParcelable(key);

        return wrapper != null ? wrapper.getSnippet() : null;
    }

    /** @return the images, or null when the bundle is null or holds none under the key */
    public static List<Image> getImages(Bundle bundle, String key) {
        String json = bundle != null ? bundle.getString(key) : null;

        if (json == null) {
            return null;
        }

        try {
            return ObjectMappers.getSharedMapper().readValue(json, new TypeReference<List<Image>>() {});
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unreadable images under " + key, e);
        }
    }
}
