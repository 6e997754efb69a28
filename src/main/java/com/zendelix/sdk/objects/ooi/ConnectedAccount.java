package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * An outside account (e.g. a device maker's platform) a user can connect to their profile (JSON
 * via ObjectMappers).
 */
public class ConnectedAccount {

    private String title;
    private String description;
    private Image primaryImage;
    private String buttonUrl;
    private boolean connected;
    private String consentAttributesName;

    private ConnectedAccount() {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Image getPrimaryImage() {
        return primaryImage;
    }

    /** The web page that connects or disconnects the account. */
    public String getButtonUrl() {
        return buttonUrl;
    }

    public boolean isConnected() {
        // A primitive, so an account without this flag reads as not connected.
        return connected;
    }

    /**
     * The name of the user's {@link ConsentAttribute} that holds this account's settings, or null.
     */
    public String getConsentAttributesName() {
        // Find the attribute by matching this value to ConsentAttribute.getName() among the user's
        // attributes.
        return consentAttributesName;
    }
}
