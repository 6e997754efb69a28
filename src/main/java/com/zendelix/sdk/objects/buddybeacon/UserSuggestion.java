package com.zendelix.sdk.objects.buddybeacon;

import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A user suggested to share a buddy beacon with (JSON via ObjectMappers).
 */
public class UserSuggestion {

    /**
     * Built only by JSON reading; any name or id may be null when missing.
     */
    private String id;
    private String firstName;
    private String lastName;
    private Image primaryImage;

    private UserSuggestion() {
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** May be null. */
    public Image getPrimaryImage() {
        return primaryImage;
    }
}
