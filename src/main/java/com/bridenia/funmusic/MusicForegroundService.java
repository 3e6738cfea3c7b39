package com.bridenia.funmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app process foreground and owns the playback notification.
 * Deliberately minimal: no WakeLock and no MediaSession.
 */
public class MusicForegroundService extends Service {

    public static final String CHAN_ID = "fun-music";
    public static final int NOTIF_ID = 3921;
    public static final String ACTION_STOP = "com.bridenia.funmusic.STOP_SERVICE";

    private NotificationManager nm;

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHAN_ID, "Fun Music", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // Subscribe to state changes so the notification stays current.
        MediaBus.onRefresh = this::render;
        // startForeground must run within the start window or the system stops the service; the
        // three-argument form, which takes the media playback type, exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF_ID, build());
    }

    // Opens the app (new task, reusing an existing instance) so the
    // notification is the way back in.
    private PendingIntent openAppIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Falls back to an explicit MainActivity intent when the package manager returns no launch
        // intent.
        if (launch == null) launch = new Intent(this, MainActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 200, launch, flags);
    }

    /**
     * Each control gets its own request code; with identical intents differing only in extras, a
     * shared code would let FLAG_UPDATE_CURRENT overwrite one button's command with another's.
     */
    private PendingIntent cmd(String command, int reqCode) {
        Intent i = new Intent(AudioCommandReceiver.ACTION);
        i.setPackage(getPackageName());
        i.putExtra("cmd", command);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(this, reqCode, i, flags);
    }

    private Notification build() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHAN_ID)
                .setContentTitle(MediaBus.title == null ? "Fun Music" : MediaBus.title)
                .setContentText(MediaBus.artist == null ? "" : MediaBus.artist)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(MediaBus.playing)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                // Tap body → open/restore the app.
                .setContentIntent(openAppIntent());
        // Album art as the large icon.
        Bitmap art = MediaBus.art;
        if (art != null) b.setLargeIcon(art);
        // Transport controls sent as audio command broadcasts. Action count is
        // fixed at four (prev/play-pause/next/stop) so indices never shift;
        // play/pause flips by state.
        b.addAction(android.R.drawable.ic_media_previous, "Previous", cmd("prev", 1));
        // The action at index 1 swaps icon, label and command together, so the button always
        // sends the opposite of the current state.
        b.addAction(MediaBus.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                MediaBus.playing ? "Pause" : "Play", cmd(MediaBus.playing ? "pause" : "play", 2));
        b.addAction(android.R.drawable.ic_media_next, "Next", cmd("next", 3));
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", cmd("stop", 4));
        return b.build();
    }

    private void render() {
        // Reposts under the same id, replacing the foreground notification instead of adding a
        // second one; setOnlyAlertOnce keeps updates silent.
        nm.notify(NOTIF_ID, build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, so it is treated as a
        // normal start.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Explicit stop: dismiss the notification and end the service.
            stopForeground(true);
            stopSelf();
            // Cleared after stopSelf as well as in onDestroy, so the flag drops as soon as the
            // stop is requested.
            MediaBus.active = false;
            return START_NOT_STICKY;
        }
        render();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        MediaBus.active = false;
        // Dropping the callback keeps MediaBus from calling render on a destroyed service.
        MediaBus.onRefresh = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
