/*
 * Lets the web layer start and stop the foreground music service and push the current track state
 * into the shared MediaBus fields. Starting also stores the WebView in MediaBus, so commands from
 * the media session and the broadcast receiver can reach JS. On Android 13+ it asks for
 * notification permission first and finishes starting in the permission callback. Each state or
 * start change ends with MediaBus.refresh, so the refresh hook, when set, can redraw.
 */
package com.bridenia.funmusic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** WebView se foreground service (media bar) ka control + state plugin. */
@CapacitorPlugin(name = "BackgroundAudio", permissions = {
    @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
})
public class BackgroundAudioPlugin extends Plugin {
    private static final String TAG = "BackgroundAudio";
    // The last art string that decoded into a bitmap; sending the same string again skips
    // decoding.
    private String lastArtUrl = null;

    @PluginMethod
    public void startBar(PluginCall call) {
        // Set on every call, even when the permission prompt delays the start.
        MediaBus.webview = bridge.getWebView();
        // On API 33+ without POST_NOTIFICATIONS, the user is prompted and notificationsGranted
        // finishes the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission("android.permission.POST_NOTIFICATIONS")) {
            requestAllPermissions(call, "notificationsGranted");
            return;
        }
        doStartBar();
        JSObject r = new JSObject(); r.put("started", true); call.resolve(r);
    }

    @PermissionCallback
    private void notificationsGranted(PluginCall call) {
        // The service is started whether the permission was granted or denied; the result reports
        // which one.
        try { doStartBar(); } catch (Throwable t) { Log.e(TAG, "startBar after grant failed: "+t); }
        JSObject r = new JSObject(); r.put("started", true);
        r.put("permission", hasPermission("android.permission.POST_NOTIFICATIONS") ? "granted" : "denied"); call.resolve(r);
    }

    private void doStartBar() {
        // Set before the service starts so that refresh sees it, and set back to false if the
        // system refuses the start.
        MediaBus.active = true;
        Intent i = new Intent(getContext(), MusicForegroundService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(i);
            else getContext().startService(i);
        } catch (Throwable t) {
            MediaBus.active = false;
            Log.e(TAG, "doStartBar failed: "+t);
            MediaBus.refresh();
            return;
        }
        MediaBus.refresh();
    }

    @PluginMethod
    public void stopBar(PluginCall call) {
        Intent i = new Intent(getContext(), MusicForegroundService.class);
        // Stopping is sent to the service as an intent with ACTION_STOP. active is cleared even if
        // that send fails.
        i.setAction(MusicForegroundService.ACTION_STOP);
        try { getContext().startService(i); } catch (Throwable t) { Log.e(TAG, "stopBar startService failed: "+t); }
        MediaBus.active = false;
        JSObject r = new JSObject(); r.put("stopped", true); call.resolve(r);
    }

    @PluginMethod
    public void setState(PluginCall call) {
        MediaBus.title = call.getString("title", "");
        MediaBus.artist = call.getString("artist", "");
        MediaBus.playing = call.getBoolean("playing", false);
        MediaBus.shuffle = call.getBoolean("shuffle", false);
        MediaBus.repeatMode = call.getInt("repeatMode", 0);
        // The longs are read from the raw data, and a missing key gives 0.
        MediaBus.positionMs = call.getData().optLong("positionMs", 0L);
        MediaBus.durationMs = call.getData().optLong("durationMs", 0L);
        String art = call.getString("art", "");
        // Decoding happens only when the string differs from the last one that decoded. Only PNG
        // data URLs are decoded; an empty or other string clears the art.
        if (art != null && !art.equals(lastArtUrl)) {
            // The art is cleared first, so a failed decode leaves no old image and the same string
            // is tried again on the next call.
            MediaBus.art = null; lastArtUrl = null;
            if (art.startsWith("data:image/png;base64,")) {
                try {
                    byte[] d = Base64.decode(art.substring("data:image/png;base64,".length()), Base64.DEFAULT);
                    Bitmap bm = BitmapFactory.decodeByteArray(d, 0, d.length);
                    if (bm != null) { MediaBus.art = bm; lastArtUrl = art; }
                } catch (Exception e) { Log.d(TAG, "art decode failed", e); }
            }
        }
        MediaBus.refresh();
        call.resolve();
    }

    @PluginMethod
    public void isActive(PluginCall call) {
        // Reports the flag that doStartBar and stopBar set, not whether the service is actually
        // running.
        JSObject r = new JSObject(); r.put("active", MediaBus.active); call.resolve(r);
    }
}
