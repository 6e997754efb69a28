package com.zendelix.sdk.objects.ooi;

/**
 * What the current user may do with a content object ({@link Meta#getPermissions()}) or with a
 * content type ({@code CREATE_OF}).
 */
public enum Permission {
    /**
     * This one applies to a content type. The other three apply to a single object.
     */
    CREATE_OF,
    UPDATE,
    PUBLISH,
    DELETE
}
