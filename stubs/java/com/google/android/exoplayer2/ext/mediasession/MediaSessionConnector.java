/*
 * Stand-in for ExoPlayer's media session extension (extension-mediasession is not served for the
 * ExoPlayer 2.14 line this app uses). Own code, only the members the app calls: it mirrors the
 * player's state into the media session and hands the session's transport controls (play, pause,
 * seek, stop, skip) to the player and the queue navigator.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

public final class MediaSessionConnector {

    /** Handles the session's queue: publishes it and skips within it. */
    public interface QueueNavigator {

        void onTimelineChanged(Player player);

        void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher);

        void onSkipToNext(Player player, ControlDispatcher controlDispatcher);
    }

    /**
     * The actions are fixed here, while the library's connector works them out from the player's
     * state and the queue navigator's supported actions, so this stub offers seek and skip even
     * with no queue or an item that cannot be seeked.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    private final MediaSessionCompat mediaSession;
    private final ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (player != null && queueNavigator != null) {
                queueNavigator.onTimelineChanged(player);
            }
            updatePlaybackState();
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            updatePlaybackState();
        }
    };

    @Nullable
    private Player player;
    @Nullable
    private QueueNavigator queueNavigator;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                if (player != null) {
                    controlDispatcher.dispatchSetPlayWhenReady(player, true);
                }
            }

            @Override
            public void onPause() {
                if (player != null) {
                    controlDispatcher.dispatchSetPlayWhenReady(player, false);
                }
            }

            @Override
            public void onSeekTo(long position) {
                if (player != null) {
                    controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), position);
                }
            }

            @Override
            public void onStop() {
                if (player != null) {
                    controlDispatcher.dispatchStop(player, false);
                }
            }

            @Override
            public void onSkipToNext() {
                if (player != null && queueNavigator != null) {
                    queueNavigator.onSkipToNext(player, controlDispatcher);
                }
            }

            @Override
            public void onSkipToPrevious() {
                if (player != null && queueNavigator != null) {
                    queueNavigator.onSkipToPrevious(player, controlDispatcher);
                }
            }
        });
    }

    /** Connects the player (null disconnects it); the session follows its state from now on. */
    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            if (queueNavigator != null) {
                queueNavigator.onTimelineChanged(player);
            }
        }
        updatePlaybackState();
    }

    public void setQueueNavigator(@Nullable QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        if (player != null && queueNavigator != null) {
            queueNavigator.onTimelineChanged(player);
        }
    }

    private void updatePlaybackState() {
        int state = PlaybackStateCompat.STATE_NONE;
        long position = 0;
        if (player != null) {
            position = player.getCurrentPosition();
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_READY:
                    state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_ENDED:
                    state = PlaybackStateCompat.STATE_STOPPED;
                    break;
                default:
                    break;
            }
        }
        // This stub always reports speed 1 and never sets STATE_ERROR, metadata or an active queue
        // item, whereas the library's connector reports the player's playback speed and its
        // errors.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, position, 1f)
                .build());
    }
}
