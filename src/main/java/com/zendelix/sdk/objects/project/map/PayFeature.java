package com.zendelix.sdk.objects.project.map;

/**
 * A purchasable feature that unlocks a map; its name names the product (JSON via ObjectMappers).
 */
public class PayFeature {

    /**
     * Set only through deserialization; the class has no setter or other constructor.
     */
    private String name;

    private PayFeature() {
    }

    public String getName() {
        return name;
    }
}
