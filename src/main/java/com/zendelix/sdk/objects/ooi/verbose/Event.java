/*
 * Models an event in full, adding its upcoming dates to the shared detailed fields. The only
 * constructor is private and empty, so the list is filled reflectively, as JSON reading does.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Collections;
import java.util.List;

/**
 * An event in full, with its next dates (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Event extends OoiDetailed {

    private List<NextDate> nextDates;

    private Event() {
    }

    @Override
    public OoiType getType() {
        return OoiType.EVENT;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<NextDate> getNextDates() {
        // Never returns null: an unset list reads as empty, and NON_EMPTY then drops the property
        // when writing.
        return nextDates != null ? nextDates : Collections.emptyList();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
