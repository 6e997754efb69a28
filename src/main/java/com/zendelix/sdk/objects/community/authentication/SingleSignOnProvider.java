package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * The single sign-on providers; the raw value is the name the API and the login pages use.
 */
public enum SingleSignOnProvider {
    GOOGLE,
    FACEBOOK,
    APPLE;

    @JsonValue
    public final String mRawValue;

    SingleSignOnProvider() {
        // Locale.ROOT keeps the lowercase value independent of the device locale, giving "google",
        // "facebook" and "apple".
        mRawValue = name().toLowerCase(Locale.ROOT);
    }
}
