package com.zendelix.sdk.objects;

import com.zendelix.sdk.objects.ooi.Subscription;

/**
 * A subscription button of the paywall {@link Carousel} (JSON via ObjectMappers).
 */
public class CarouselButton {

    /**
     * Built only by JSON reading.
     */
    private String buttonText;
    private Subscription subscription;
    /**
     * False when the JSON leaves it out.
     */
    private boolean highlighted;

    private CarouselButton() {
    }

    public String getButtonText() {
        return buttonText;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
