package com.zendelix.sdk.objects.buddybeacon;

/**
 * A buddy's beacon: its id and the latest message it sent (JSON via ObjectMappers).
 */
public class BuddyBeacon {

    private String id;
    private BuddyBeaconMessage message;

    private BuddyBeacon() {
    }

    /** A builder that starts from this beacon's values. */
    public Builder newBuilder() {
        // Only the message can be changed this way; the id always comes from this beacon.
        return new Builder(this);
    }

    public String getId() {
        return id;
    }

    /** The latest message; may be null. */
    public BuddyBeaconMessage getMessage() {
        return message;
    }

    public static class Builder {

        private final String id;
        private BuddyBeaconMessage message;

        private Builder(BuddyBeacon beacon) {
            // The message is shared with this beacon, not copied.
            this.id = beacon.id;
            this.message = beacon.message;
        }

        public Builder message(BuddyBeaconMessage message) {
            this.message = message;
            return this;
        }

        public BuddyBeacon build() {
            // Builds a new beacon, so this one keeps its values.
            BuddyBeacon beacon = new BuddyBeacon();
            beacon.id = id;
            beacon.message = message;
            return beacon;
        }
    }
}
