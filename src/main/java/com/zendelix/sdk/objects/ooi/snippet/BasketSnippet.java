package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.IdObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A basket (a user's list of content objects) as lists and maps show it (JSON via ObjectMappers).
 */
public class BasketSnippet extends OoiSnippet {

    private String backgroundColor;
    /**
     * Starts empty, so a basket whose JSON has no items still has a list.
     */
    private List<IdObject> items = new ArrayList<>();

    protected BasketSnippet() {
    }

    /** The list color, e.g. "#4A90E2". */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /** The entries of the list. Never null. */
    public List<IdObject> getItems() {
        // Covers items set to null by the JSON. The replacement is a new list on each call, so
        // adding to it does not change the basket.
        return items != null ? items : new ArrayList<>();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the basket overload of handle.
        action.handle(this);
    }
}
