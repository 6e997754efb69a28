package com.zendelix.sdk.objects.navigation;

/**
 * A crossing on a route and what is announced there (JSON via ObjectMappers).
 */
public class Crossing {

    private Announcement announcement;

    private Crossing() {
    }

    /** May be null. */
    public Announcement getAnnouncement() {
        return announcement;
    }

    /** What navigation announces at a crossing. */
    public static class Announcement {

        private Sign sign;

        private Announcement() {
        }

        /** May be null. */
        public Sign getSign() {
            return sign;
        }
    }

    /** The sign shown for an announcement. */
    public static class Sign {

        private String text;

        private Sign() {
        }

        /** May be null. */
        public String getText() {
            return text;
        }
    }
}
