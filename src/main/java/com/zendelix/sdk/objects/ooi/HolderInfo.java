package com.zendelix.sdk.objects.ooi;

/**
 * Who holds a hut: the alpine club and its section (JSON via ObjectMappers).
 */
public class HolderInfo {

    private Club alpineClub;
    /**
     * Same Club shape as alpineClub; here name and url describe the local section, not the whole
     * club.
     */
    private Club section;

    private HolderInfo() {
    }

    public Club getAlpineClub() {
        return alpineClub;
    }

    public Club getSection() {
        return section;
    }

    /** A club or club section with its web page. */
    public static class Club {

        private String name;
        private String url;

        private Club() {
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
