package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * A user's account settings: private zones and how untranslated content is shown (JSON via
 * ObjectMappers).
 */
public class AccountSettings {

    private List<PrivateZone> privateZones;
    private TranslationPreference translationPreference;

    private AccountSettings() {
    }

    private AccountSettings(Builder builder) {
        this.privateZones = builder.privateZones;
        this.translationPreference = builder.translationPreference;
    }

    /** A builder holding these settings. */
    public Builder newBuilder() {
        Builder builder = new Builder();
        // The list is shared, not copied, so the new settings and these ones hold the same list.
        builder.privateZones = privateZones;
        // The builder has no setter for this, and builders come only from existing settings, so
        // the preference is always carried over unchanged.
        builder.translationPreference = translationPreference;
        return builder;
    }

    /** Null when the user has defined none. */
    public List<PrivateZone> getPrivateZones() {
        return privateZones;
    }

    public TranslationPreference getTranslationPreference() {
        return translationPreference;
    }

    public static final class Builder {

        private List<PrivateZone> privateZones;
        private TranslationPreference translationPreference;

        private Builder() {
        }

        public Builder privateZones(List<PrivateZone> privateZones) {
            this.privateZones = privateZones;
            return this;
        }

        public AccountSettings build() {
            return new AccountSettings(this);
        }
    }
}
