/*
 * Base class for receivers of offline download broadcasts. intentFilter builds a filter for the
 * four actions. onReceive reads the DownloadState extra and calls the abstract callback matching
 * the action. Subclasses implement the callbacks and register with intentFilter().
 */
package com.zendelix.showcase.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the local broadcasts of SaveOfflineService and hands on their download state.
 */
public abstract class DownloadStateReceiver extends BroadcastReceiver {

    /**
     * The senders must use these exact action strings, or the broadcasts never match the filter.
     */
    private static final String PROGRESS = "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE";
    private static final String SUCCESS = "com.zendelix.offline.DOWNLOAD_SUCCESS";
    private static final String FAIL = "com.zendelix.offline.DOWNLOAD_FAIL";
    private static final String CANCEL = "com.zendelix.offline.DOWNLOAD_CANCEL";

    public static IntentFilter intentFilter() {
        IntentFilter filter = new IntentFilter(PROGRESS);
        filter.addAction(SUCCESS);
        filter.addAction(FAIL);
        filter.addAction(CANCEL);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a state extra or without an action is ignored, with no callback.
        DownloadState state = (DownloadState) intent.getSerializableExtra("download_state");
        if (state == null || intent.getAction() == null) {
            return;
        }
        // The null check above is needed because a string switch throws on a null action; actions
        // other than the four give no callback.
        switch (intent.getAction()) {
            case PROGRESS:
                onProgress(state);
                break;
            case SUCCESS:
                onSuccess(state);
                break;
            case FAIL:
                onFailure(state);
                break;
            case CANCEL:
                onCancelled(state);
                break;
        }
    }

    protected abstract void onProgress(DownloadState downloadState);

    protected abstract void onSuccess(DownloadState downloadState);

    protected abstract void onCancelled(DownloadState downloadState);

    protected abstract void onFailure(DownloadState downloadState);
}
