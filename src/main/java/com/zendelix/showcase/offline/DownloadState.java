package com.zendelix.showcase.offline;

import java.io.Serializable;

/**
 * What a running offline download reports: what is saved (a map area or an object with the area
 * around it), its texts for the notification and the progress dialog, and its progress in percent
 * (negative while the size is unknown). Sent with the service's local broadcasts.
 */
public class DownloadState implements Serializable {

    /**
     * Serializable so the state can travel as an intent extra. ooiId stays null for a map area;
     * regionId stays null until the region exists.
     */
    private final OfflineDownloadTask.TargetType targetType;
    private final String ooiId;
    private final Long regionId;
    private final String title;
    private final String subtitle;
    private final String text;
    private final String message;
    /**
     * Percent of resources done; -1 while the required count is unknown.
     */
    private final int progress;

    /**
     * Package-private, so states are created only inside this package.
     */
    DownloadState(OfflineDownloadTask.TargetType targetType, String ooiId, Long regionId, String title, String subtitle,
                  String text, String message, int progress) {
        this.targetType = targetType;
        this.ooiId = ooiId;
        this.regionId = regionId;
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.message = message;
        this.progress = progress;
    }

    public OfflineDownloadTask.TargetType getTargetType() {
        return targetType;
    }

    /** The id of what is downloaded (the object or the offline map). */
    public String getId() {
        return ooiId;
    }

    public String getOoiId() {
        return ooiId;
    }

    /** The Mapbox region being downloaded, null until it exists. */
    public Long getRegionId() {
        return regionId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getText() {
        return text;
    }

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }
}
