/*
 * Models a knowledge page in full with no fields of its own: getType reports KNOWLEDGE_PAGE, and
 * apply hands the page to the matching handle overload.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A knowledge page in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class KnowledgePage extends OoiDetailed {

    private KnowledgePage() {
    }

    @Override
    public OoiType getType() {
        return OoiType.KNOWLEDGE_PAGE;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
