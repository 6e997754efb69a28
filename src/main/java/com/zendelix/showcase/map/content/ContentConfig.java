package com.zendelix.showcase.map.content;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a screen puts on the map besides the base map: the snippet it is about, the selected one,
 * a detailed object and further snippets with markers. The screen takes the map's current config,
 * changes it and applies it (see {@code MapBoxFragment.MapInteraction#applyContentConfigFromUi}).
 */
public class ContentConfig {

    private String snippetId;
    private String selectedSnippetId;
    private OoiDetailed detailed;
    private final List<OoiSnippet> snippets;
    /**
     * Insertion order is kept. The set is replaced but never changed in place, so copies can share
     * it.
     */
    private java.util.Set<String> checkmarkSnippetIds = new java.util.LinkedHashSet<>();

    public ContentConfig() {
        this(null, null, null, Collections.emptyList());
    }

    private ContentConfig(String snippetId, String selectedSnippetId, OoiDetailed detailed, List<OoiSnippet> snippets) {
        this.snippetId = snippetId;
        this.selectedSnippetId = selectedSnippetId;
        this.detailed = detailed;
        // The snippet list is always copied, so a config never shares its list with another config
        // or with a caller.
        this.snippets = new ArrayList<>(snippets);
    }

    /**
     * The setters change this config in place, unlike the with methods, which return copies.
     */
    public ContentConfig setSnippetId(@Nullable String snippetId) {
        this.snippetId = snippetId;
        return this;
    }

    public ContentConfig setSelectedSnippetId(@Nullable String selectedSnippetId) {
        this.selectedSnippetId = selectedSnippetId;
        return this;
    }

    /** A copy that shows the detailed object (e.g. a tour with its track). */
    public ContentConfig withDetailed(@Nullable OoiDetailed detailed) {
        ContentConfig copy = new ContentConfig(snippetId, selectedSnippetId, detailed, snippets);
        copy.checkmarkSnippetIds = checkmarkSnippetIds;
        return copy;
    }

    /** A copy that also shows the snippet, in place of one with the same id. */
    public ContentConfig withSnippet(@Nullable OoiSnippet snippet) {
        ContentConfig copy = new ContentConfig(snippetId, selectedSnippetId, detailed, snippets);
        copy.checkmarkSnippetIds = checkmarkSnippetIds;
        if (snippet != null) {
            // Every snippet with that id is dropped, and the new one goes last. A null id matches
            // nothing, so that snippet is only appended.
            copy.remove(snippet.getId());
            copy.snippets.add(snippet);
        }
        return copy;
    }

    /** A copy that shows these snippets in place of the ones before. */
    public ContentConfig withSnippets(@Nullable List<? extends OoiSnippet> snippets) {
        ContentConfig copy = new ContentConfig(snippetId, selectedSnippetId, detailed,
                snippets != null ? new ArrayList<OoiSnippet>(snippets) : Collections.<OoiSnippet>emptyList());
        copy.checkmarkSnippetIds = new java.util.LinkedHashSet<>(checkmarkSnippetIds);
        return copy;
    }

    /** A copy whose markers carry a checkmark for these snippets (none: no checkmarks). */
    public ContentConfig withCheckmarkSnippetIds(String... ids) {
        // withSnippets copies both the list and the checkmarks; the ids then replace the
        // checkmarks. Duplicate ids count once.
        ContentConfig copy = withSnippets(snippets);
        copy.checkmarkSnippetIds = new java.util.LinkedHashSet<>(java.util.Arrays.asList(ids));
        return copy;
    }

    public java.util.Set<String> getCheckmarkSnippetIds() {
        return Collections.unmodifiableSet(checkmarkSnippetIds);
    }

    /** A copy whose marker for the snippet is the given one (a snippet shows as its marker). */
    public ContentConfig withMarker(@Nullable OoiSnippet snippet) {
        return withSnippet(snippet);
    }

    @Nullable
    public String getSnippetId() {
        return snippetId;
    }

    @Nullable
    public String getSelectedSnippetId() {
        return selectedSnippetId;
    }

    @Nullable
    public OoiDetailed getDetailed() {
        return detailed;
    }

    public List<OoiSnippet> getSnippets() {
        return Collections.unmodifiableList(snippets);
    }

    /** A copy that also shows the detailed object (the overlays drawn for it). */
    public ContentConfig overlaysFor(@Nullable OoiDetailed detailed) {
        return withDetailed(detailed);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /** Builds a copy of a config, keeping only the snippets of the given types. */
    public static class Builder {
        private final ContentConfig source;
        private java.util.Set<com.zendelix.sdk.objects.ooi.snippet.OoiType> types;

        Builder(ContentConfig source) {
            this.source = source;
        }

        /** Only snippets of these types stay; none given: no snippets stay. */
        public Builder withTypes(com.zendelix.sdk.objects.ooi.snippet.OoiType... types) {
            this.types = new java.util.HashSet<>(java.util.Arrays.asList(types));
            return this;
        }

        public ContentConfig build() {
            List<OoiSnippet> kept = new ArrayList<>();
            for (OoiSnippet snippet : source.snippets) {
                // Without withTypes every snippet stays, so build gives a plain copy.
                if (types == null || types.contains(snippet.getType())) {
                    kept.add(snippet);
                }
            }
            // Going through withSnippets keeps the ids, the detailed object and the checkmarks.
            return source.withSnippets(kept);
        }
    }

    private void remove(String id) {
        // Going backwards keeps the indexes not yet visited from shifting when one is removed.
        for (int i = snippets.size() - 1; i >= 0; i--) {
            if (snippets.get(i).getId() != null && snippets.get(i).getId().equals(id)) {
                snippets.remove(i);
            }
        }
    }
}
