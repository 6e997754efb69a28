package com.zendelix.sdk.objects.navigation;

/**
 * Where navigation announcements are given.
 */
public enum OutputChannel {
    /**
     * The only channel defined, so a switch over this enum has one case.
     */
    UI
}
