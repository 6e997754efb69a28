package com.zendelix.showcase.framework.animation;

import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * Transition names of shared elements (images that move from a list or a detail page to the next
 * screen). Both ends build the name from the same ids, so the transition finds its pair.
 */
public class TransitionNames {

    private TransitionNames() {
    }

    /**
     * Something that shows shared elements: it hands out the views to move and their transition
     * names, e.g. the image of the item given in {@code extras}.
     */
    public interface SharedElementProvider {
        List<Pair<View, String>> getSharedElements(Object... extras);
    }

    /**
     * @param prefix an owner (e.g. an ooi id) that sets this name apart, or null
     * @param id     the id of what is shown (e.g. an image id)
     * @return "prefix:id", just "id" without prefix, null without id
     */
    public static String transitionName(String prefix, String id) {
        if (id == null) {
            return null;
        }
        // ("ooi1", "img7") gives "ooi1:img7". Both screens need the same prefix, or the names
        // differ and the pair is not found.
        return prefix == null ? id : prefix + ":" + id;
    }

    /**
     * The name of an image, e.g. of an ooi's primary image with the ooi's id as prefix.
     */
    public static String forImage(String prefix, Identifiable image) {
        return transitionName(prefix, image != null ? image.getId() : null);
    }

    /**
     * The name of the category icon shown for an ooi.
     */
    public static String forCategoryImage(OoiSnippet ooi) {
        // The "category" prefix keeps the icon's name apart from an image whose id equals the ooi
        // id.
        return ooi == null ? null : transitionName("category", ooi.getId());
    }
}
