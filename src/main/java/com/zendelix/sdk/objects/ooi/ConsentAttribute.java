/*
 * Holds a user's consent settings as a tree of sections, options and settings, and makes changed
 * copies of it. withSetting walks down through Section.withSetting and Option.withSetting, and
 * each level builds a new object and a new list, so the original tree is left as it was.
 */
package com.zendelix.sdk.objects.ooi;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of consent settings of a user (e.g. "privacy"), in sections of options (JSON via
 * ObjectMappers).
 */
public class ConsentAttribute {

    /**
     * The name a ConnectedAccount gives in getConsentAttributesName to point at this group.
     */
    private String name;
    private String description;
    private List<Section> sections;

    private ConsentAttribute() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Section> getSections() {
        return sections;
    }

    /** @return a copy in which the settings with the key of the given one are replaced by it */
    public ConsentAttribute withSetting(ConsentSetting setting) {
        final ConsentAttribute copy = new ConsentAttribute();
        copy.name = name;
        copy.description = description;

        // A null section list stays null in the copy instead of becoming an empty list.
        if (sections != null) {
            copy.sections = new ArrayList<>();
            for (Section section : sections) {
                copy.sections.add(section.withSetting(setting));
            }
        }

        return copy;
    }

    /** A titled section of options. */
    public static class Section {

        private String title;
        private String description;
        private List<Option> options;

        private Section() {
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public List<Option> getOptions() {
            return options;
        }

        Section withSetting(ConsentSetting setting) {
            final Section copy = new Section();
            copy.title = title;
            copy.description = description;

            // As with sections, a null option list is copied as null.
            if (options != null) {
                copy.options = new ArrayList<>();
                for (Option option : options) {
                    copy.options.add(option.withSetting(setting));
                }
            }

            return copy;
        }
    }

    /** An option grouping the settings that are switched on or off. */
    public static class Option {

        private String title;
        private String description;
        private List<ConsentSetting> settings;

        private Option() {
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public List<ConsentSetting> getSettings() {
            return settings;
        }

        Option withSetting(ConsentSetting setting) {
            final Option copy = new Option();
            copy.title = title;
            copy.description = description;

            if (settings != null) {
                copy.settings = new ArrayList<>();
                for (ConsentSetting existing : settings) {
                    // Every setting whose key equals the given one's is replaced, even in several
                    // options. For example, keys [a, b] with a given b become [a, given]. A
                    // setting with a null key never matches, and a given setting with a null key
                    // replaces nothing. Settings that don't match go into the copy as the same
                    // objects.
                    copy.settings.add(existing.getKey() != null && existing.getKey().equals(setting.getKey()) ? setting : existing);
                }
            }

            return copy;
        }
    }
}
