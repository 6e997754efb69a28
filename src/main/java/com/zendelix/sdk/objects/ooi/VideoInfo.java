package com.zendelix.sdk.objects.ooi;

/**
 * The video an image stands for: a YouTube video or a video file on the web (JSON via
 * ObjectMappers).
 */
public class VideoInfo {

    /**
     * Either field may be null; nothing here checks that one of them is set.
     */
    private String youtubeId;
    private String externalVideoUrl;

    private VideoInfo() {
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getExternalVideoUrl() {
        return externalVideoUrl;
    }
}
