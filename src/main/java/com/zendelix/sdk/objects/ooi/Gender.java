package com.zendelix.sdk.objects.ooi;

/**
 * A user's gender. The profile editor lists the constants in this order and maps the chosen index
 * back through {@link #values()}.
 */
public enum Gender {
    /**
     * Editor index 0; reordering changes which gender a chosen index maps to.
     */
    MALE,
    FEMALE,
    UNSPECIFIED
}
