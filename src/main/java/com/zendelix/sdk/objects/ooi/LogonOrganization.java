package com.zendelix.sdk.objects.ooi;

/**
 * An organization (user group) a user can work for in the editing system (JSON via
 * ObjectMappers).
 */
public class LogonOrganization {

    private String id;
    private String title;
    /**
     * An image id, not a URL; the logo must be looked up by it.
     */
    private String logoId;

    private LogonOrganization() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Image id of the logo, or null. */
    public String getLogoId() {
        return logoId;
    }
}
