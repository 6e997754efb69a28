package com.zendelix.sdk.objects.project;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A content type of the project: the kind of content and its title in the project (JSON via
 * ObjectMappers).
 */
public class ContentType {

    /**
     * Read into OoiType, so the JSON name must map to one of its constants.
     */
    private OoiType name;
    private String title;

    private ContentType() {
    }

    public OoiType getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
