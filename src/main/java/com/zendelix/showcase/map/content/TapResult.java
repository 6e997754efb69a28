package com.zendelix.showcase.map.content;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.Collections;
import java.util.List;

/**
 * The content under a tap on the map: one snippet, a segment, several snippets, or nothing.
 */
public class TapResult {

    private final List<OoiSnippet> snippets;
    private final Segment segment;

    public TapResult(List<OoiSnippet> snippets, @Nullable Segment segment) {
        // A null list is taken as no snippets, so isEmpty and the getters never meet a null list.
        this.snippets = snippets != null ? snippets : Collections.emptyList();
        this.segment = segment;
    }

    public boolean isEmpty() {
        return snippets.isEmpty() && segment == null;
    }

    /** The snippet when the tap hit exactly one. */
    @Nullable
    public OoiSnippet getSnippet() {
        return snippets.size() == 1 ? snippets.get(0) : null;
    }

    @Nullable
    public Segment getSegment() {
        return segment;
    }

    /** The snippets when the tap hit more than one. */
    @Nullable
    public List<OoiSnippet> getSnippets() {
        // One snippet goes to getSnippet instead, so at most one of getSnippet and getSnippets is
        // non-null.
        return snippets.size() > 1 ? snippets : null;
    }
}
