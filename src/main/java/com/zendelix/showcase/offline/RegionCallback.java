package com.zendelix.showcase.offline;

/**
 * What a region download tells the task that runs it, and asks it.
 *
 * @param <R> the region type
 */
interface RegionCallback<R> {

    /** The region exists and starts downloading. */
    void onRegionReady(R region);

    /**
     * requiredResourceCount may be 0 before the download's size is known.
     */
    void onProgress(long requiredResourceCount, long completedResourceCount, long completedResourceSize);

    /** Whether the download is to stop. */
    boolean isCancelled();
}
