/*
 * Models an organization in full, adding its contact data and web profile to the shared detailed
 * fields. Neither field has a default, and the only constructor is private and empty. Either
 * getter returns null when reading left the field unset.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An organization in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Organization extends OoiDetailed {

    private Contact contact;
    private WebProfile webProfile;

    private Organization() {
    }

    @Override
    public OoiType getType() {
        return OoiType.ORGANIZATION;
    }

    public Contact getContact() {
        return contact;
    }

    public WebProfile getWebProfile() {
        return webProfile;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
