package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A book or map in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Literature extends OoiDetailed {

    private String isbn;
    private PriceInfo priceInfo;
    private String shopUrl;
    /**
     * Starts empty, so the getter gives an empty list when the JSON leaves the contents out.
     */
    private List<RelatedOoi> oois = new ArrayList<>();

    /**
     * Private and without a builder, so instances come from deserialization.
     */
    private Literature() {
    }

    @Override
    public OoiType getType() {
        return OoiType.LITERATURE;
    }

    public String getIsbn() {
        return isbn;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    /** The page of a shop that sells the book or map; may be null. */
    public String getShopUrl() {
        return shopUrl;
    }

    /** The contents (tours ...) that the book describes. */
    public List<RelatedOoi> getOois() {
        return oois;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
