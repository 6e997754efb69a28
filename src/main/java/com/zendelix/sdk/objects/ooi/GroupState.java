package com.zendelix.sdk.objects.ooi;

/**
 * Who can see and join a social group.
 */
public enum GroupState {
    PUBLIC,
    PRIVATE,
    HIDDEN
}
