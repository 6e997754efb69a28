/*
 * Stand-in for ExoPlayer's media session extension (see MediaSessionConnector): a queue navigator
 * that publishes the player's playlist (its timeline's windows) as the session's queue and skips
 * between them. Own code, only the members the app uses.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

public abstract class TimelineQueueNavigator implements MediaSessionConnector.QueueNavigator {

    private final MediaSessionCompat mediaSession;

    public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /** The description of the playlist item at the window index, as the session shows it. */
    public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

    @Override
    public void onTimelineChanged(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            queue.add(new MediaSessionCompat.QueueItem(getMediaDescription(player, i), i));
        }
        mediaSession.setQueue(queue);
    }

    @Override
    public void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher) {
        // Always goes to the previous item; the library's navigator restarts the current one when
        // more than three seconds in.
        int previous = player.getPreviousWindowIndex();
        if (previous != C.INDEX_UNSET) {
            controlDispatcher.dispatchSeekTo(player, previous, C.TIME_UNSET);
        }
    }

    @Override
    public void onSkipToNext(Player player, ControlDispatcher controlDispatcher) {
        int next = player.getNextWindowIndex();
        if (next != C.INDEX_UNSET) {
            controlDispatcher.dispatchSeekTo(player, next, C.TIME_UNSET);
        }
    }
}
