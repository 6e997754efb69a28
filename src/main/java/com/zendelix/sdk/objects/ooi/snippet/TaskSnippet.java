package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.RelatedOoi;

import java.util.List;

/**
 * A task as lists and maps show it (JSON via ObjectMappers).
 */
public class TaskSnippet extends OoiSnippet {

    private String dateOfInspection;
    private List<RelatedOoi> forContentList;

    protected TaskSnippet() {
    }

    /** Set for inspection tasks (ISO 8601); may be null. */
    public String getDateOfInspection() {
        return dateOfInspection;
    }

    /** The objects the task is about. */
    public List<RelatedOoi> getForContentList() {
        // Not defaulted: null when the JSON has no list.
        return forContentList;
    }

    /**
     * Dispatches to handle(TaskSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
