package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * A user's membership as the API reports it: the membership and business levels, whether the user
 * is a Pro member, and the subscriptions behind it (JSON via ObjectMappers).
 */
public class Membership {

    /**
     * A primitive, so a missing level reads as 0, the same as no membership.
     */
    private int level;
    private int businessLevel;
    /**
     * Sent by the server, not derived from level here; check this flag for Pro status.
     */
    private boolean proUser;
    private String title;
    private List<Subscription> subscriptions;

    private Membership() {
    }

    /** 0 for none; paid memberships are above 1. */
    public int getLevel() {
        return level;
    }

    /** The level of a business (editing system) membership; 0 for none. */
    public int getBusinessLevel() {
        return businessLevel;
    }

    /** True for Pro and Pro+ members. */
    public boolean isProUser() {
        return proUser;
    }

    /** The membership's display name, or null. */
    public String getTitle() {
        return title;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
