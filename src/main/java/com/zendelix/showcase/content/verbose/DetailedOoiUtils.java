package com.zendelix.showcase.content.verbose;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.User;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Values read from detailed objects of several types.
 */
public final class DetailedOoiUtils {

    /**
     * Only static helpers; no instances.
     */
    private DetailedOoiUtils() {
    }

    /**
     * The profile and the background image of a user, those it has, in that order; empty for
     * other types and for null.
     */
    public static List<Image> collectProfileAndBackgroundImages(OoiDetailed detailed) {
        // Profile images come first in image order, then background ones; an image with both
        // relations appears twice.
        List<Image> images = new ArrayList<>();
        // instanceof is false for null, so a null object gives an empty list.
        if (detailed instanceof User) {
            for (Image image : detailed.getImages()) {
                if (image.hasRelation(ImageSnippet.Relation.IS_PROFILE)) {
                    images.add(image);
                }
            }
            for (Image image : detailed.getImages()) {
                if (image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
                    images.add(image);
                }
            }
        }
        return images;
    }

    /**
     * How near, in meters, a user comes before a point is announced: set on points of interest,
     * gastronomy, huts, lodgings and facilities; 0 for every other type.
     */
    public static double notificationDistance(OoiDetailed detailed) {
        // instanceof is false for null, so a null object and every unlisted type give 0.0.
        if (detailed instanceof Poi) {
            return ((Poi) detailed).getNotificationDistance();
        } else if (detailed instanceof Gastronomy) {
            return ((Gastronomy) detailed).getNotificationDistance();
        } else if (detailed instanceof Hut) {
            return ((Hut) detailed).getNotificationDistance();
        } else if (detailed instanceof Lodging) {
            return ((Lodging) detailed).getNotificationDistance();
        } else if (detailed instanceof Facility) {
            return ((Facility) detailed).getNotificationDistance();
        }
        return 0.0;
    }

    /**
     * The ids of the object's images, in their order.
     */
    public static List<String> getImageIds(OoiDetailed detailed) {
        List<String> ids = new ArrayList<>();
        for (Image image : getImages(detailed)) {
            // Images without an id are left out, so the list can be shorter than getImages.
            if (image.getId() != null) {
                ids.add(image.getId());
            }
        }
        return ids;
    }

    /**
     * The contact of the object, for the types that have one (points of interest, gastronomy,
     * huts, lodgings, ski resorts, organizations, users); null for every other type.
     */
    private static Contact contactOf(OoiDetailed detailed) {
        // A null object falls through every test and gives null.
        if (detailed instanceof Poi) {
            return ((Poi) detailed).getContact();
        } else if (detailed instanceof Gastronomy) {
            return ((Gastronomy) detailed).getContact();
        } else if (detailed instanceof Hut) {
            return ((Hut) detailed).getContact();
        } else if (detailed instanceof Lodging) {
            return ((Lodging) detailed).getContact();
        } else if (detailed instanceof SkiResort) {
            return ((SkiResort) detailed).getContact();
        } else if (detailed instanceof Organization) {
            return ((Organization) detailed).getContact();
        } else if (detailed instanceof User) {
            return ((User) detailed).getContact();
        }
        return null;
    }

    /**
     * The homepage in the object's contact, or null.
     */
    public static String getWebsiteUrl(OoiDetailed detailed) {
        Contact contact = contactOf(detailed);
        return contact != null ? contact.getHomepage() : null;
    }

    /**
     * The text of the website link: the homepage in the object's contact, or null.
     */
    public static String getWebsiteText(OoiDetailed detailed) {
        // The link shows the address itself, so text and URL are always both null or both set.
        return getWebsiteUrl(detailed);
    }

    /**
     * The title of the object and the label of its booking button, each null when not given.
     */
    public static Pair<String, String> getTitleAndText(OoiDetailed detailed) {
        // The object must not be null here, unlike in getBookingPair.
        return new Pair<>(detailed.getTitle(), detailed.getBookingText());
    }

    /**
     * Whether the object's contact holds an address, a phone or fax number, an e-mail address or a
     * homepage.
     */
    public static boolean hasContact(OoiDetailed detailed) {
        Contact contact = contactOf(detailed);
        // Any one field is enough; e.g. a contact with only a fax number counts.
        return contact != null && (contact.getAddress() != null || contact.getPhone() != null || contact.getCellPhone() != null
                || contact.getFax() != null || contact.getEmail() != null || contact.getHomepage() != null);
    }

    /**
     * The object's images in their order; none for a null object.
     */
    public static List<Image> getImages(OoiDetailed detailed) {
        // Also none when the object has no image list, so callers can loop without checks.
        return detailed != null && detailed.getImages() != null ? detailed.getImages() : Collections.emptyList();
    }

    /**
     * The ids of the protected areas the object lies in, without nulls and repeats; empty for a
     * null object or one without any.
     */
    public static List<String> collectProtectedAreaIds(OoiDetailed detailed) {
        List<String> ids = new ArrayList<>();
        if (detailed != null && detailed.getProtectedAreaIds() != null) {
            for (String id : detailed.getProtectedAreaIds()) {
                // The first occurrence keeps its place; e.g. [a, null, b, a] gives [a, b].
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * The ids the object relates to under one kind of relation (see
     * {@link OoiDetailed#getRelatedIds()}), without nulls and repeats, in a new list; empty for a
     * null object or one without any.
     */
    private static List<String> relatedIds(OoiDetailed detailed, String relation) {
        // The relation names are keys of getRelatedIds; a key the map lacks gives an empty list,
        // not an error.
        List<String> ids = new ArrayList<>();
        // A null object, a missing map and a missing relation all give an empty list.
        List<String> related = detailed != null && detailed.getRelatedIds() != null ? detailed.getRelatedIds().get(relation) : null;
        if (related != null) {
            for (String id : related) {
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The ids of the stages of a multi-day tour (relation {@code stages}). */
    public static List<String> getStageIds(OoiDetailed detailed) {
        return relatedIds(detailed, "stages");
    }

    /** The ids of the multi-day tours this tour is a stage of (relation {@code parentStages}). */
    public static List<String> getParentStageIds(OoiDetailed detailed) {
        return relatedIds(detailed, "parentStages");
    }

    /** The ids of the stages below this one (relation {@code childStages}). */
    public static List<String> getChildStageIds(OoiDetailed detailed) {
        return relatedIds(detailed, "childStages");
    }

    /** The ids of the huts and rest stops along the object (relation {@code restStops}). */
    public static List<String> getRestStopIds(OoiDetailed detailed) {
        return relatedIds(detailed, "restStops");
    }

    /** The ids of the lodgings of a ski resort (relation {@code skiLodgings}). */
    public static List<String> getSkiLodgingIds(OoiDetailed detailed) {
        return relatedIds(detailed, "skiLodgings");
    }

    /** The ids of the recommended tours (relation {@code tourRecommendations}). */
    public static List<String> getTourRecommendationIds(OoiDetailed detailed) {
        return relatedIds(detailed, "tourRecommendations");
    }

    /** The ids of the tours on to further huts (relation {@code transitTours}). */
    public static List<String> getTransitTourIds(OoiDetailed detailed) {
        return relatedIds(detailed, "transitTours");
    }

    /** The ids of the tours that lead to the object (relation {@code accessTours}). */
    public static List<String> getAccessTourIds(OoiDetailed detailed) {
        return relatedIds(detailed, "accessTours");
    }

    /** The ids of the accessibility reports (relation {@code accessibilityReports}). */
    public static List<String> getAccessibilityReportIds(OoiDetailed detailed) {
        return relatedIds(detailed, "accessibilityReports");
    }

    /** The ids of the other related objects (relation {@code relatedOois}). */
    public static List<String> getRelatedOoiIds(OoiDetailed detailed) {
        return relatedIds(detailed, "relatedOois");
    }

    /** The ids of the recommended points of interest nearby (relation {@code poiRecommendations}). */
    public static List<String> getPoiRecommendationIds(OoiDetailed detailed) {
        return relatedIds(detailed, "poiRecommendations");
    }

    /** The ids of the recommended books (relation {@code literature}). */
    public static List<String> getLiteratureIds(OoiDetailed detailed) {
        return relatedIds(detailed, "literature");
    }

    /** The ids of the recommended maps (relation {@code maps}). */
    public static List<String> getMapIds(OoiDetailed detailed) {
        return relatedIds(detailed, "maps");
    }

    /**
     * The booking page of the object and the label of its button, each null when not given; null
     * for a null object.
     */
    public static Pair<String, String> getBookingPair(OoiDetailed detailed) {
        // A null object gives a null pair, not a pair of nulls, so callers check the pair first.
        return detailed != null ? new Pair<>(detailed.getBookingUrl(), detailed.getBookingText()) : null;
    }
}
