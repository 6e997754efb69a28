/*
 * Each object goes into an Android Bundle and comes back out through a matching put and get pair
 * for the same key. The snippet pair goes through a Parcelable wrapper. Every other pair turns the
 * value into a JSON string with the shared mapper from ObjectMappers and parses it back into the
 * type the getter names. All JSON writing goes through putJson and all JSON reading through
 * readJson, so both directions follow the same mapper configuration. A value must be read with the
 * getter that matches how it was put, because the snippet getter reads a Parcelable while the
 * other getters read a string.
 */
package com.zendelix.sdk.utils;

import android.os.Bundle;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;

import java.util.List;

/**
 * Puts SDK objects into Bundles and reads them back: snippets as {@link OoiSnippetWrapper}, all
 * other objects and lists as their JSON. Putting null leaves nothing under the key. The put methods
 * return the bundle they were given; the get methods return null for a null bundle or when nothing
 * is stored under the key.
 */
public final class BundleUtils {

    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private BundleUtils() {
    }

    public static Bundle put(Bundle bundle, String key, OoiSnippet snippet) {
        // The snippet is stored as a Parcelable rather than as JSON, so only getOoiSnippet reads
        // it back; the JSON getters look for a string under the key.
        bundle.putParcelable(key, new OoiSnippetWrapper(snippet));
        return bundle;
    }

    public static Bundle put(Bundle bundle, String key, List<Image> images) {
        return putJson(bundle, key, images);
    }

    public static Bundle put(Bundle bundle, String key, Image image) {
        return putJson(bundle, key, image);
    }

    public static Bundle put(Bundle bundle, String key, ApiLocation location) {
        return putJson(bundle, key, location);
    }

    public static Bundle put(Bundle bundle, String key, BoundingBox boundingBox) {
        return putJson(bundle, key, boundingBox);
    }

    public static Bundle put(Bundle bundle, String key, RelatedOoi relatedOoi) {
        return putJson(bundle, key, relatedOoi);
    }

    public static Bundle put(Bundle bundle, String key, GeoRegion region) {
        return putJson(bundle, key, region);
    }

    public static Bundle put(Bundle bundle, String key, Document document) {
        return putJson(bundle, key, document);
    }

    public static Bundle put(Bundle bundle, String key, RatingInfo ratingInfo) {
        return putJson(bundle, key, ratingInfo);
    }

    public static Bundle put(Bundle bundle, String key, RatingDetails ratingDetails) {
        return putJson(bundle, key, ratingDetails);
    }

    public static Bundle put(Bundle bundle, String key, PlatformDataObject platformDataObject) {
        return putJson(bundle, key, platformDataObject);
    }

    public static Bundle put(Bundle bundle, String key, SuggestQuery query) {
        return putJson(bundle, key, query);
    }

    /**
     * Any list of Category subtypes is accepted, but getCategories asks the mapper for
     * List<Category>, so what comes back depends on how the shared mapper reads Category, not on
     * the subtype that was put.
     */
    public static Bundle putCategories(Bundle bundle, String key, List<? extends Category> categories) {
        return putJson(bundle, key, categories);
    }

    public static Bundle putCoordinatesItems(Bundle bundle, String key, List<CoordinatesItem> items) {
        return putJson(bundle, key, items);
    }

    public static Bundle putDocuments(Bundle bundle, String key, List<Document> documents) {
        return putJson(bundle, key, documents);
    }

    public static Bundle putRelatedOois(Bundle bundle, String key, List<RelatedOoi> relatedOois) {
        return putJson(bundle, key, relatedOois);
    }

    public static OoiSnippet getOoiSnippet(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }

        // The wrapper is read from the Bundle, and the snippet is taken out of it only when one is
        // stored.
        OoiSnippetWrapper wrapper = bundle.getParcelable(key);

        return wrapper != null ? wrapper.getSnippet() : null;
    }

    public static List<Image> getImages(Bundle bundle, String key) {
        // The anonymous TypeReference subclass keeps the element type at runtime, so Jackson
        // builds Image elements instead of generic maps.
        return readJson(bundle, key, new TypeReference<List<Image>>() {});
    }

    public static Image getImage(Bundle bundle, String key) {
        // Single objects also pass a TypeReference, so every getter shares the one readJson path.
        return readJson(bundle, key, new TypeReference<Image>() {});
    }

    public static ApiLocation getApiLocation(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<ApiLocation>() {});
    }

    public static BoundingBox getBoundingBox(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<BoundingBox>() {});
    }

    public static RelatedOoi getRelatedOoi(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<RelatedOoi>() {});
    }

    public static GeoRegion getGeoRegion(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<GeoRegion>() {});
    }

    public static Document getDocument(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<Document>() {});
    }

    public static RatingInfo getRatingInfo(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<RatingInfo>() {});
    }

    public static RatingDetails getRatingDetails(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<RatingDetails>() {});
    }

    public static PlatformDataObject getPlatformDataObject(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<PlatformDataObject>() {});
    }

    public static SuggestQuery getSuggestQuery(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<SuggestQuery>() {});
    }

    public static List<Category> getCategories(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<List<Category>>() {});
    }

    public static List<CoordinatesItem> getCoordinatesItems(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<List<CoordinatesItem>>() {});
    }

    public static List<Document> getDocuments(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<List<Document>>() {});
    }

    public static List<RelatedOoi> getRelatedOois(Bundle bundle, String key) {
        return readJson(bundle, key, new TypeReference<List<RelatedOoi>>() {});
    }

    private static Bundle putJson(Bundle bundle, String key, Object value) {
        if (value == null) {
            // Removing the key on null means an older value under the same key cannot outlive the
            // put, and a later get returns null.
            bundle.remove(key);
            return bundle;
        }

        try {
            // The whole value, or the whole list, becomes one string under the key, and its
            // matching getter parses it with the same shared mapper.
            bundle.putString(key, ObjectMappers.getSharedMapper().writeValueAsString(value));
        } catch (JsonProcessingException e) {
            // A value the mapper cannot write becomes an unchecked IllegalArgumentException that
            // names the key, so callers need no checked-exception handling.
            throw new IllegalArgumentException("Value for " + key + " cannot be written", e);
        }

        return bundle;
    }

    private static <T> T readJson(Bundle bundle, String key, TypeReference<T> type) {
        // A null bundle and a missing key both end as null json, which takes the early return
        // before any parsing.
        String json = bundle != null ? bundle.getString(key) : null;

        if (json == null) {
            return null;
        }

        try {
            // A stored string that is not valid JSON for the requested type throws, and the catch
            // below rethrows it as IllegalArgumentException naming the key.
            return ObjectMappers.getSharedMapper().readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unreadable value under " + key, e);
        }
    }
}
