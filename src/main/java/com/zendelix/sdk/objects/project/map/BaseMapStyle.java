package com.zendelix.sdk.objects.project.map;

/**
 * A style of a base map. Its fields come with the map configuration model.
 */
public class BaseMapStyle {

    /** The style variants; the raw value is the name the API and intents use. */
    public enum Name {
        SUMMER("summer"),
        WINTER("winter"),
        HYBRID("hybrid");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }
    }
}
