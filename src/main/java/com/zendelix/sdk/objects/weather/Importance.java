package com.zendelix.sdk.objects.weather;

/**
 * How strongly a weather risk (thunderstorm, wind) applies.
 */
public enum Importance {
    /**
     * Declared from weaker to stronger, so ordinal() and compareTo rank them.
     */
    HIGH,
    EXTREME
}
