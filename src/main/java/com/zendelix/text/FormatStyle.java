package com.zendelix.text;

/**
 * Whether a formatted measure carries its unit.
 */
public enum FormatStyle {
    WITH_UNIT,
    /**
     * The bare number, e.g. "12.3" where WITH_UNIT gives "12.3 km".
     */
    VALUE_ONLY
}
