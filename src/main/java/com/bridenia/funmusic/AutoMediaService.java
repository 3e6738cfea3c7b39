/*
 * Runs a MediaBrowser service for media controllers such as Android Auto. Its browse tree is one
 * flat level of playable items built from MediaBus's song arrays. Transport commands from the
 * controller become text commands sent through MediaBus.dispatch to the WebView. The session is
 * created and its token published in onCreate, and released in onDestroy. The playback state that
 * controllers see is set right after each command by showState, not read back from the player.
 */
package com.bridenia.funmusic;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Android Auto / MediaBrowser service: MediaBus ki hard-coded song list browse
 * tree mein dikhata hai, aur transport controls MediaBus se WebView ko bhejta hai.
 */
public class AutoMediaService extends MediaBrowserServiceCompat {
    private static final String TAG = "AutoMedia";
    private static final String ROOT = "root";
    /**
     * Exists from onCreate until onDestroy; showState and the callbacks rely on it being non-null.
     */
    private MediaSessionCompat session;

    @Override public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "FunMusicAuto");
        session.setCallback(new MediaSessionCompat.Callback() {
            // The playing state is shown at once, even if dispatch drops the command because the
            // WebView is not set.
            @Override public void onPlay() { MediaBus.dispatch("play"); showState(PlaybackStateCompat.STATE_PLAYING); }
            @Override public void onPause() { MediaBus.dispatch("pause"); showState(PlaybackStateCompat.STATE_PAUSED); }
            @Override public void onPlayFromMediaId(String mediaId, Bundle extras) {
                MediaBus.dispatch("play:" + mediaId); showState(PlaybackStateCompat.STATE_PLAYING);
            }
            // Skip commands leave the shown state unchanged.
            @Override public void onSkipToNext() { MediaBus.dispatch("next"); }
            @Override public void onSkipToPrevious() { MediaBus.dispatch("prev"); }
            @Override public void onStop() { MediaBus.dispatch("stop"); showState(PlaybackStateCompat.STATE_STOPPED); }
        });
        // The action flags decide which buttons controllers offer. Playback starts out as paused
        // at position 0 with speed 1.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP)
            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f)
            .build());
        session.setActive(true);
        // Browser clients can only connect once the session token has been set.
        setSessionToken(session.getSessionToken());
    }

    /** Shows controllers the state that their command asked for, keeping the actions offered. */
    private void showState(int state) {
        // The builder copies the current state so the advertised actions stay the same. The
        // position is the last value that setState stored in MediaBus.
        session.setPlaybackState(new PlaybackStateCompat.Builder(session.getController().getPlaybackState())
            .setState(state, MediaBus.positionMs, 1f).build());
    }

    @Override public void onDestroy() {
        if (session != null) { session.setActive(false); session.release(); }
        super.onDestroy();
    }

    @Override public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller gets the same root id and no extras.
        return new BrowserRoot(ROOT, null);
    }

    @Override public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Any parent other than the root gets an empty list.
        if (ROOT.equals(parentId)) {
            // Media ids are "song-" plus the array index, so picking the third item sends
            // "play:song-2". SONG_ARTISTS must be at least as long as SONG_TITLES, or the loop
            // throws ArrayIndexOutOfBoundsException.
            for (int i=0;i<MediaBus.SONG_TITLES.length;i++) {
                MediaDescriptionCompat d = new MediaDescriptionCompat.Builder()
                    .setMediaId("song-"+i).setTitle(MediaBus.SONG_TITLES[i]).setSubtitle(MediaBus.SONG_ARTISTS[i]).build();
                items.add(new MediaBrowserCompat.MediaItem(d, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        result.sendResult(items);
    }

    @Override public void onLoadItem(String itemId, Result<MediaBrowserCompat.MediaItem> result) {
        // Lookup of a single item is not supported; it always answers null.
        result.sendResult(null);
    }
}
