package com.zendelix.sdk.objects.ooi;

/**
 * One consent of a user, switched on or off (JSON via ObjectMappers).
 */
public class ConsentSetting {

    private String key;
    private String title;
    private Boolean value;

    private ConsentSetting() {
    }

    private ConsentSetting(Builder builder) {
        this.key = builder.key;
        this.title = builder.title;
        this.value = builder.value;
    }

    /** A builder holding this setting's values. */
    public Builder newBuilder() {
        // Typical use: newBuilder().value(true).build(), then pass the result to
        // ConsentAttribute.withSetting.
        return new Builder(this);
    }

    /** E.g. "consent.privacy.autoPublishTracks". */
    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    /** Null when the user has not decided yet. */
    public Boolean getValue() {
        return value;
    }

    public static final class Builder {

        /**
         * Key and title are final, so a setting rebuilt from newBuilder() keeps its identity and
         * only its value can change.
         */
        private final String key;
        private final String title;
        private Boolean value;

        private Builder(ConsentSetting setting) {
            this.key = setting.key;
            this.title = setting.title;
            this.value = setting.value;
        }

        /**
         * Null is allowed and means undecided, as in getValue().
         */
        public Builder value(Boolean value) {
            this.value = value;
            return this;
        }

        public ConsentSetting build() {
            return new ConsentSetting(this);
        }
    }
}
