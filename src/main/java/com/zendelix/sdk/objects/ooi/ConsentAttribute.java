package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * A named group of consent settings of a user (e.g. "privacy"), in sections of options (JSON via
 * ObjectMappers).
 */
public class ConsentAttribute {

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
    }
}
