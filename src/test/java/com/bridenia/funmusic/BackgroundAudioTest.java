/*
 * Tests the media bar by reaching each part from where its user starts: page calls through Page,
 * notification PendingIntents, raw broadcasts, and a MediaBrowserCompat client that acts as a car.
 * The plugin, MusicForegroundService, AudioCommandReceiver and AutoMediaService share state
 * through MediaBus static fields, so setUp resets them before every test. The plugin only sends
 * start and stop intents; startedService and the stop test then run the service themselves with
 * those intents. Commands from the bar or the car come back as fmOnAudioCommand scripts evaluated
 * in the WebView, which lastScript reads after pumping the main looper.
 */
package com.bridenia.funmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The media bar, its buttons and Android Auto, each from where its user starts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioTest {
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * A data-URI image passed as track art. setState must turn it into MediaBus.art and the
     * notification's large icon.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void setUp() {
        // MediaBus is process-wide state; each test stands for a fresh process.
        MediaBus.webview = null;
        MediaBus.active = false;
        MediaBus.onRefresh = null;
        MediaBus.art = null;
        page = Page.open();
    }

    private JSObject call(String method, JSObject options) {
        return page.call("BackgroundAudio", method, options);
    }

    private boolean isActive() {
        return call("isActive", new JSObject()).getJSObject("data").getBool("active");
    }

    /** Does the system's part for the service that the plugin started. */
    private ServiceController<MusicForegroundService> startedService() {
        // Takes the intent the plugin sent and checks its target. Building the service from that
        // intent, then calling create and startCommand with flags 0 and startId 1, runs onCreate
        // and onStartCommand as the system would.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicForegroundService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MusicForegroundService.class, started).create().startCommand(0, 1);
    }

    private ServiceController<MusicForegroundService> startBar() {
        // Granting first means startBar skips the permission request and replies at once.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        JSObject data = call("startBar", new JSObject()).getJSObject("data");
        // The whole object is compared, so on this path the reply carries started and no
        // permission key.
        assertEquals("{\"started\":true}", data.toString());
        return startedService();
    }

    private Notification bar() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MusicForegroundService.NOTIF_ID);
    }

    private List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles;
    }

    private String lastScript() {
        // Pumping first records any scripts still queued on the main looper before the last one is
        // read.
        page.pump();
        return page.scripts.isEmpty() ? null : page.scripts.get(page.scripts.size() - 1);
    }

    private static String command(String cmd) {
        // The guard makes the script do nothing if the page has not defined fmOnAudioCommand.
        return "window.fmOnAudioCommand && window.fmOnAudioCommand(\"" + cmd + "\")";
    }

    @Test
    public void startBarWithPermissionPostsForegroundMediaBar() {
        assertFalse(isActive());
        MusicForegroundService service = startBar().get();
        assertSame(page.webView, MediaBus.webview);
        assertTrue(isActive());
        assertEquals(3921, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("fun-music", n.getChannelId());
        // The second button reads Play because no playing state has been set yet.
        assertEquals(List.of("Previous", "Play", "Next", "Stop"), actions(n));
    }

    @Test
    public void startBarAsksForNotificationsFirstAndReportsTheAnswer() throws Exception {
        for (boolean grant : new boolean[] {false, true}) {
            page = Page.open(); // a new activity, with no permission request pending
            // send is used because the reply waits for the permission answer.
            String id = page.send("BackgroundAudio", "startBar", new JSObject());
            // settle lets the plugin thread reach the permission request before it is read from
            // the activity.
            page.settle();
            ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
            assertEquals(List.of(NOTIFICATIONS), List.of(request.requestedPermissions));
            // The shadow's permission is set before the result arrives, so the plugin's own check
            // agrees with the answer.
            if (grant) shadowOf(app).grantPermissions(NOTIFICATIONS);
            page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            JSObject data = page.reply(id).getJSObject("data");
            // The bar starts whether or not notifications are allowed; only the permission field
            // differs.
            assertTrue(data.getBool("started"));
            assertEquals(grant ? "granted" : "denied", data.getString("permission"));
            assertNotNull(startedService());
        }
    }

    @Test
    public void setStateStoresTrackAndRepostsTheBar() throws Exception {
        startBar();
        JSObject state = new JSObject();
        state.put("title", "Faded Piano Cover");
        state.put("artist", "Alan Walker");
        state.put("playing", true);
        // The non-default repeat mode and duration are checked as copied into MediaBus.
        state.put("repeatMode", 2);
        state.put("positionMs", 5000);
        state.put("durationMs", 200000);
        state.put("art", PNG);
        assertTrue(call("setState", state).getBool("success"));
        assertEquals(2, MediaBus.repeatMode);
        assertEquals(200000L, MediaBus.durationMs);
        assertNotNull(MediaBus.art);
        Notification n = bar();
        assertEquals("Faded Piano Cover", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alan Walker", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        // While playing, the second action is Pause.
        assertEquals("Pause", actions(n).get(1));

        state.put("playing", false);
        call("setState", state);
        assertEquals("Play", actions(bar()).get(1));
        // Only one notification exists, so reposting replaces the bar under the same id instead of
        // adding another.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void stopBarEndsTheServiceAndItsNotification() {
        ServiceController<MusicForegroundService> service = startBar();
        // stopBar reports stopped and inactive at once, then sends a STOP_SERVICE intent. The
        // service stops only once that intent is delivered, here with startId 2.
        assertTrue(call("stopBar", new JSObject()).getJSObject("data").getBool("stopped"));
        assertFalse(isActive());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.bridenia.funmusic.STOP_SERVICE", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After the stop intent is handled, the notification is gone and MediaBus.active is
        // cleared.
        assertNull(bar());
        assertFalse(MediaBus.active);
    }

    @Test
    public void notificationButtonsSendCommandsToThePageAndBodyOpensApp() throws Exception {
        startBar();
        JSObject state = new JSObject();
        state.put("playing", true);
        call("setState", state);
        Notification n = bar();
        // While playing, the middle button is pause, so the four actions in order give prev,
        // pause, next and stop.
        String[] expected = {"prev", "pause", "next", "stop"};
        for (int i = 0; i < expected.length; i++) {
            n.actions[i].actionIntent.send();
            assertEquals(command(expected[i]), lastScript());
        }
        // Tapping the notification body opens MainActivity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commandsReachNothingForOtherActionsOrBeforeThePageIsKnown() throws Exception {
        startBar();
        int before = page.scripts.size();
        // This broadcast carries a cmd extra but a different action, so the receiver must not
        // forward it.
        app.sendBroadcast(new Intent("com.bridenia.funmusic.OTHER").setClass(app, AudioCommandReceiver.class).putExtra("cmd", "next"));
        page.pump();
        // Clearing the WebView stands for a page that is not yet known, so the Next button must
        // evaluate nothing.
        MediaBus.webview = null;
        bar().actions[2].actionIntent.send();
        page.pump();
        // The unchanged script count covers both cases.
        assertEquals(before, page.scripts.size());
    }

    @Test
    public void androidAutoBrowsesSongsAndItsControlsReachThePage() throws Exception {
        startBar();
        // The binder of the set-up service is registered for bindService, so MediaBrowserCompat
        // connects to it in-process.
        MediaBrowserServiceCompat service = Robolectric.setupService(AutoMediaService.class);
        ComponentName name = new ComponentName(app, AutoMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat car = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        car.connect();
        // Connection and subscription callbacks are posted to the main looper and run only when it
        // is pumped.
        page.pump();
        assertTrue(car.isConnected());
        assertEquals("root", car.getRoot());
        List<MediaBrowserCompat.MediaItem> songs = new ArrayList<>();
        car.subscribe("root", new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                songs.addAll(children);
            }
        });
        page.pump();
        // The car sees 13 playable songs, song-0 to song-12, with titles and artists taken from
        // MediaBus's arrays in order.
        assertEquals(13, songs.size());
        for (int i = 0; i < 13; i++) {
            MediaBrowserCompat.MediaItem song = songs.get(i);
            assertEquals("song-" + i, song.getMediaId());
            assertEquals(MediaBus.SONG_TITLES[i], song.getDescription().getTitle().toString());
            assertEquals(MediaBus.SONG_ARTISTS[i], song.getDescription().getSubtitle().toString());
            assertTrue(song.isPlayable());
        }

        // The private session field gives the framework MediaSession, whose hidden dispatch
        // methods act as a remote controller pressing buttons.
        Field field = AutoMediaService.class.getDeclaredField("session");
        field.setAccessible(true);
        Object session = ((MediaSessionCompat) field.get(service)).getMediaSession();
        MediaControllerCompat shown = new MediaControllerCompat(app, car.getSessionToken());
        // Advertising ACTION_PLAY_FROM_MEDIA_ID lets a car start a song chosen from the list.
        assertTrue((shown.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID) != 0);
        MediaSessionManager.RemoteUserInfo user = new MediaSessionManager.RemoteUserInfo("car", 1, 1000);
        // Each row holds the dispatch method, the command the page should get and the
        // PlaybackStateCompat state afterwards: 3 playing, 2 paused, 1 stopped. Next and previous
        // keep the paused state left by pause.
        String[][] controls = {{"dispatchPlay", "play", "3"}, {"dispatchPause", "pause", "2"}, {"dispatchNext", "next", "2"},
                {"dispatchPrevious", "prev", "2"}, {"dispatchStop", "stop", "1"}};
        for (String[] control : controls) {
            Method dispatch = session.getClass().getDeclaredMethod(control[0], MediaSessionManager.RemoteUserInfo.class);
            dispatch.setAccessible(true);
            dispatch.invoke(session, user);
            assertEquals(command(control[1]), lastScript());
            assertEquals(Integer.parseInt(control[2]), shown.getPlaybackState().getState());
        }
        Method choose = session.getClass().getDeclaredMethod("dispatchPlayFromMediaId",
                MediaSessionManager.RemoteUserInfo.class, String.class, Bundle.class);
        choose.setAccessible(true);
        // Choosing song-3 sends play:song-3 to the page and shows the session as playing.
        choose.invoke(session, user, "song-3", null);
        assertEquals(command("play:song-3"), lastScript());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, shown.getPlaybackState().getState());
    }
}
