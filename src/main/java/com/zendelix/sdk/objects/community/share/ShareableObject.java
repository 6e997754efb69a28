package com.zendelix.sdk.objects.community.share;

/**
 * A content object prepared for sharing: the link to it (JSON via ObjectMappers).
 */
public class ShareableObject {

    /**
     * With no constructor declared, this class has a public default constructor, unlike the other
     * objects here.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
