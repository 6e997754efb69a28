/*
 * Collects the shared fields of a detailed object for the concrete builder, either from scratch or
 * copied from an existing object, and OoiDetailed's protected constructor reads the
 * package-private fields directly when build() runs. Setters return the concrete builder through
 * self(), so chained calls keep the subclass's own setters in reach.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.snippet.CommunityInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The part of every detailed builder that sets what all detailed objects have.
 *
 * @param <V> the concrete builder, returned by each setter
 * @param <T> the detailed type it builds
 */
public abstract class OoiDetailedBuilder<V extends OoiDetailedBuilder<V, T>, T extends OoiDetailed> {

    /**
     * Package-private so that OoiDetailed, in the same package, can copy them without getters.
     */
    String id;
    String title;
    Category category;
    Meta meta;
    ApiLocation point;
    Texts texts;
    List<Image> images;
    List<Label> labels;
    /**
     * This class has no setter for the fields from here on; they are set only by copying a source.
     */
    CommunityInfo communityInfo;
    List<String> protectedAreaIds;
    Map<String, List<String>> relatedIds;
    String bookingUrl;
    String bookingText;
    boolean forecastAvailable;

    OoiDetailedBuilder() {
    }

    OoiDetailedBuilder(T source) {
        id = source.getId();
        title = source.getTitle();
        category = source.getCategory();
        meta = source.getMeta();
        point = source.getPoint();
        texts = source.getTexts();
        // getImages() turns a null list into an empty one, so an empty list is stored back as
        // null; a non-empty list is the source's own instance, shared, not copied.
        images = source.getImages().isEmpty() ? null : source.getImages();
        labels = source.getLabels().isEmpty() ? null : source.getLabels();
        communityInfo = source.getCommunityInfo();
        protectedAreaIds = source.getProtectedAreaIds();
        relatedIds = source.getRelatedIds();
        bookingUrl = source.getBookingUrl();
        bookingText = source.getBookingText();
        forecastAvailable = source.isForecastAvailable();
    }

    public V id(String id) {
        this.id = id;
        return self();
    }

    public V title(String title) {
        this.title = title;
        return self();
    }

    public V category(Category category) {
        this.category = category;
        return self();
    }

    public V meta(Meta meta) {
        this.meta = meta;
        return self();
    }

    public V point(ApiLocation point) {
        this.point = point;
        return self();
    }

    public V texts(Texts texts) {
        this.texts = texts;
        return self();
    }

    /** The texts set so far (an edit changes one text of them). */
    public Texts getTexts() {
        return texts;
    }

    public V images(List<Image> images) {
        this.images = images;
        return self();
    }

    public V labels(List<Label> labels) {
        this.labels = labels;
        return self();
    }

    /**
     * Each concrete builder returns this, typed as V, so a setter inherited from here still
     * returns the subclass builder.
     */
    protected abstract V self();

    public abstract T build();
}
