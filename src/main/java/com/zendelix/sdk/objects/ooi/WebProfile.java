/*
 * Carries a user's or organization's profile links as plain strings read from JSON. The class
 * offers no setters or builder, and each getter returns its field as stored, null when that link
 * was absent.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * Links to the social network profiles of a user or an organization (JSON via ObjectMappers).
 */
public class WebProfile {

    private String facebook;
    private String google;
    private String instagram;
    private String linkedIn;
    private String twitter;
    private String xing;
    private String youtube;

    /**
     * Kept empty and private so that outside code cannot create instances.
     */
    private WebProfile() {
    }

    public String getFacebook() {
        return facebook;
    }

    public String getGoogle() {
        return google;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getXing() {
        return xing;
    }

    public String getYoutube() {
        return youtube;
    }
}
