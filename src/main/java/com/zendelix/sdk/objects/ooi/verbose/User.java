/*
 * Holds a full user profile with names, contact, regions, favored sports, qualifications,
 * consents, account settings, membership, publishing counts and per-type permissions.
 * Deserialization fills the fields directly, and Builder makes new users or, through newBuilder(),
 * edited copies. Only some fields have builder setters: webProfile, achievements, logonOrgs,
 * membership, stats, facilityResponsible and typePermissions are taken from the source user when
 * there is one, and are null or false for a user made with builder(). List and map getters return
 * empty collections in place of null, and NON_EMPTY leaves both null and empty values out of the
 * JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.AccountSettings;
import com.zendelix.sdk.objects.ooi.Achievement;
import com.zendelix.sdk.objects.ooi.ConsentAttribute;
import com.zendelix.sdk.objects.ooi.ConsentSetting;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.Gender;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Subscription;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user profile in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class User extends OoiDetailed {

    private String firstName;
    private String lastName;
    private Gender gender;
    /**
     * Kept as the string given; nothing here checks the ISO 8601 format named by the builder's
     * comment.
     */
    private String birthday;
    private Contact contact;
    private WebProfile webProfile;
    private RelatedRegion primaryRegion;
    private List<RelatedRegion> regions;
    private List<Category> favoredSports;
    private List<OutdoorQualification> outdoorQualifications;
    private List<Achievement> achievements;
    private List<ConsentAttribute> consentAttributes;
    private AccountSettings accountSettings;
    private List<LogonOrganization> logonOrgs;
    private Membership membership;
    private Stats stats;
    /**
     * Stays false when the JSON has no value for it.
     */
    private boolean facilityResponsible;
    /**
     * Maps each content type to the set of permissions granted for it; only taken over from a
     * source user.
     */
    private Map<OoiType, Set<Permission>> typePermissions;

    private User() {
    }

    private User(Builder builder) {
        super(builder);
        firstName = builder.firstName;
        lastName = builder.lastName;
        gender = builder.gender;
        birthday = builder.birthday;
        contact = builder.contact;
        // With no source user these fields stay null, so a user made with builder() never has
        // them.
        webProfile = builder.source != null ? builder.source.webProfile : null;
        primaryRegion = builder.primaryRegion;
        regions = builder.regions;
        favoredSports = builder.favoredSports;
        outdoorQualifications = builder.outdoorQualifications;
        achievements = builder.source != null ? builder.source.achievements : null;
        consentAttributes = builder.consentAttributes;
        accountSettings = builder.accountSettings;
        logonOrgs = builder.source != null ? builder.source.logonOrgs : null;
        membership = builder.source != null ? builder.source.membership : null;
        stats = builder.source != null ? builder.source.stats : null;
        // Falls back to false, the primitive default, when there is no source.
        facilityResponsible = builder.source != null ? builder.source.facilityResponsible : false;
        typePermissions = builder.source != null ? builder.source.typePermissions : null;
    }

    @Override
    public OoiType getType() {
        return OoiType.USER;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Gender getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public Contact getContact() {
        return contact;
    }

    public WebProfile getWebProfile() {
        return webProfile;
    }

    public RelatedRegion getPrimaryRegion() {
        return primaryRegion;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedRegion> getRegions() {
        return regions != null ? regions : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Category> getFavoredSports() {
        return favoredSports != null ? favoredSports : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<OutdoorQualification> getOutdoorQualifications() {
        return outdoorQualifications != null ? outdoorQualifications : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Achievement> getAchievements() {
        return achievements != null ? achievements : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ConsentAttribute> getConsentAttributes() {
        return consentAttributes != null ? consentAttributes : Collections.emptyList();
    }

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<LogonOrganization> getLogonOrgs() {
        return logonOrgs != null ? logonOrgs : Collections.emptyList();
    }

    public Membership getMembership() {
        return membership;
    }

    public Stats getStats() {
        return stats;
    }

    /**
     * NON_DEFAULT leaves the property out of the JSON when it is false.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isFacilityResponsible() {
        return facilityResponsible;
    }

    /** What the user may do with each content type, e.g. create ({@link Permission#CREATE_OF}); empty when nothing is granted. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<OoiType, Set<Permission>> getTypePermissions() {
        return typePermissions != null ? typePermissions : Collections.emptyMap();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Calls the handle overload for User on the action.
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a user; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, User> {

        /**
         * Kept so build() can carry over the fields that have no setter.
         */
        private final User source;
        private String firstName;
        private String lastName;
        private Gender gender;
        private String birthday;
        private Contact contact;
        private RelatedRegion primaryRegion;
        private List<RelatedRegion> regions;
        private List<Category> favoredSports;
        private List<OutdoorQualification> outdoorQualifications;
        private List<ConsentAttribute> consentAttributes;
        private AccountSettings accountSettings;

        public Builder() {
            source = null;
        }

        /**
         * Reached through newBuilder(); lists and other values are taken over by reference, not
         * copied.
         */
        Builder(User source) {
            super(source);
            this.source = source;
            firstName = source.firstName;
            lastName = source.lastName;
            gender = source.gender;
            birthday = source.birthday;
            contact = source.contact;
            primaryRegion = source.primaryRegion;
            // The builder and the source share these list objects until a setter or
            // updateConsentSetting replaces them.
            regions = source.regions;
            favoredSports = source.favoredSports;
            outdoorQualifications = source.outdoorQualifications;
            consentAttributes = source.consentAttributes;
            accountSettings = source.accountSettings;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder gender(Gender gender) {
            this.gender = gender;
            return this;
        }

        /** The birthday as an ISO 8601 date. */
        public Builder birthday(String birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder contact(Contact contact) {
            this.contact = contact;
            return this;
        }

        public Builder primaryRegion(RelatedRegion primaryRegion) {
            this.primaryRegion = primaryRegion;
            return this;
        }

        public Builder regions(List<RelatedRegion> regions) {
            this.regions = regions;
            return this;
        }

        public Builder favoredSports(List<Category> favoredSports) {
            this.favoredSports = favoredSports;
            return this;
        }

        public Builder outdoorQualifications(List<OutdoorQualification> outdoorQualifications) {
            this.outdoorQualifications = outdoorQualifications;
            return this;
        }

        public Builder accountSettings(AccountSettings accountSettings) {
            this.accountSettings = accountSettings;
            return this;
        }

        /** Replaces the user's consent setting of the same key. */
        public Builder updateConsentSetting(ConsentSetting setting) {
            // Does nothing when the builder has no consent attributes, so a setting is never added
            // to a null list.
            if (consentAttributes != null) {
                // Each attribute goes through withSetting into a new list of the same size and
                // order, for example three attributes give three results; the list the builder
                // held, which may be the source user's, is not modified.
                final List<ConsentAttribute> updated = new ArrayList<>();
                for (ConsentAttribute attribute : consentAttributes) {
                    updated.add(attribute.withSetting(setting));
                }
                consentAttributes = updated;
            }
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public User build() {
            // Each call makes a new user; the builder can be reused, and users built from it share
            // its lists.
            return new User(this);
        }
    }

    /**
     * The user's membership level and subscriptions.
     */
    public static class Membership {

        private String title;
        private int level;
        private int businessLevel;
        private boolean proUser;
        private boolean proPlusMember;
        private List<Subscription> subscriptions;

        /**
         * The only constructor is private and nothing here sets the fields, so instances come from
         * deserialization; absent numbers stay 0 and absent flags false.
         */
        private Membership() {
        }

        public String getTitle() {
            return title;
        }

        public int getLevel() {
            return level;
        }

        public int getBusinessLevel() {
            return businessLevel;
        }

        public boolean isProUser() {
            return proUser;
        }

        public boolean isProPlusMember() {
            return proPlusMember;
        }

        /**
         * An empty list stands in for null, and NON_EMPTY leaves both out of the JSON.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public List<Subscription> getSubscriptions() {
            return subscriptions != null ? subscriptions : Collections.emptyList();
        }
    }

    /**
     * Counts of what the user has published.
     */
    public static class Stats {

        private int publishedToursCount;
        private int publishedListsCount;

        /**
         * Private, so instances come only from deserialization; a count missing from the JSON
         * reads as 0.
         */
        private Stats() {
        }

        public int getPublishedToursCount() {
            return publishedToursCount;
        }

        public int getPublishedListsCount() {
            return publishedListsCount;
        }
    }
}
