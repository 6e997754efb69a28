/*
 * Full task or inspection as an OoiDetailed subtype: open flag, due and inspection dates as
 * strings, closing time and closing user, assignees and related objects. Builder sets everything
 * except closedAt and closedBy, which the private constructor takes from the source of a
 * newBuilder() builder. So tasks from builder() have both null, and rebuilt tasks keep them.
 * Getters return empty lists in place of null ones, and JSON leaves out empty lists and a false
 * open flag.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import java.util.Collections;
import java.util.List;

/**
 * A task or inspection in full (JSON via ObjectMappers). Dates are ISO 8601 strings.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Task extends OoiDetailed {

    private boolean open;
    private String dueAt;
    private String dateOfInspection;
    private String closedAt;
    private UserSnippet closedBy;
    private List<UserSnippet> assignees;
    private List<RelatedOoi> forContentList;

    private Task() {
    }

    private Task(Builder builder) {
        super(builder);
        open = builder.open;
        dueAt = builder.dueAt;
        dateOfInspection = builder.dateOfInspection;
        // These do not depend on the open flag: changing it on a copy leaves closedAt and closedBy
        // as the source had them.
        closedAt = builder.source != null ? builder.source.closedAt : null;
        closedBy = builder.source != null ? builder.source.closedBy : null;
        assignees = builder.assignees;
        forContentList = builder.forContentList;
    }

    @Override
    public OoiType getType() {
        return OoiType.TASK;
    }

    /**
     * On a property, NON_DEFAULT leaves the flag out of JSON when it is false.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isOpen() {
        return open;
    }

    public String getDueAt() {
        return dueAt;
    }

    public String getDateOfInspection() {
        return dateOfInspection;
    }

    public String getClosedAt() {
        return closedAt;
    }

    public UserSnippet getClosedBy() {
        return closedBy;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<UserSnippet> getAssignees() {
        return assignees != null ? assignees : Collections.emptyList();
    }

    /** The objects the task is about. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedOoi> getForContentList() {
        return forContentList != null ? forContentList : Collections.emptyList();
    }

    /**
     * Only tests for null; the string's content is not parsed.
     */
    public boolean hasInspectionDate() {
        return dateOfInspection != null;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a task; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Task> {

        /**
         * Null for builder(); used only to carry closedAt and closedBy into the built task.
         */
        private final Task source;
        private boolean open;
        private String dueAt;
        private String dateOfInspection;
        private List<UserSnippet> assignees;
        private List<RelatedOoi> forContentList;

        public Builder() {
            source = null;
        }

        /**
         * Copies every settable field plus the common ones through super(source); the lists are
         * shared, not copied.
         */
        Builder(Task source) {
            super(source);
            this.source = source;
            open = source.open;
            dueAt = source.dueAt;
            dateOfInspection = source.dateOfInspection;
            assignees = source.assignees;
            forContentList = source.forContentList;
        }

        /**
         * The setter is named isOpen, after the getter.
         */
        public Builder isOpen(boolean open) {
            this.open = open;
            return this;
        }

        public Builder dueAt(String dueAt) {
            this.dueAt = dueAt;
            return this;
        }

        public Builder dateOfInspection(String dateOfInspection) {
            this.dateOfInspection = dateOfInspection;
            return this;
        }

        public Builder assignees(List<UserSnippet> assignees) {
            this.assignees = assignees;
            return this;
        }

        public Builder forContentList(List<RelatedOoi> forContentList) {
            this.forContentList = forContentList;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Task build() {
            return new Task(this);
        }
    }
}
