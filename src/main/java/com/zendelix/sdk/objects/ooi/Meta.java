package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * What is known about a content object beside its content (JSON via ObjectMappers).
 */
public class Meta {

    private WorkflowState workflow;

    public WorkflowState getWorkflow() {
        return workflow;
    }

    /**
     * The publishing state of a content object, written as its lower-case name.
     */
    public enum WorkflowState {
        NEW,
        PUBLISHED,
        DELETED;

        @JsonValue
        public final String mRawValue;

        WorkflowState() {
            mRawValue = name().toLowerCase(Locale.ROOT);
        }

        /**
         * @return the state with the given raw value, or null
         */
        @JsonCreator
        public static WorkflowState from(String rawValue) {
            for (WorkflowState state : values()) {
                if (state.mRawValue.equals(rawValue)) {
                    return state;
                }
            }

            return null;
        }
    }
}
