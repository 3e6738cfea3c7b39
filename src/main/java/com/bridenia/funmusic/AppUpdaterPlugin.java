/*
 * Downloads an update APK over HTTP into the app's cache directory on a worker thread, sending
 * "update-progress" events to JS, and then opens it in the system package installer through a
 * FileProvider content URI. On API 30 and above, when the app may not request package installs,
 * install sends the user to the unknown-sources settings screen and installPermission continues
 * the same call once that screen returns. pendingDownload is the only state shared between the
 * calling thread and the download thread. The same plugin also reports system bar insets in dp,
 * sets the status-bar and WebView colour with matching icon contrast, returns version info and
 * deletes a file by path.
 */
package com.bridenia.funmusic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Capacitor plugin — FunMusic app updater.
 *
 * APK cache mein download hota hai; install() saved path wale APK ko
 * Android installer intent se open karta hai.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    /**
     * Holds the download call still waiting for a result, so that both the worker thread and
     * rejectPending can settle it. A second download overwrites it, and whichever worker finishes
     * first settles that latest call and clears it.
     */
    private PluginCall pendingDownload = null;

    /** url + name (local filename) -> { path, size } */
    @PluginMethod
    public void download(PluginCall call) {
        // An empty url is rejected at once. The name is used as a file name under the cache
        // directory, and an existing file with that name is truncated and overwritten.
        final String urlStr = call.getString("url", "");
        final String name = call.getString("name", "funmusic-update.apk");
        if (urlStr.isEmpty()) { call.reject("url zaroori hai"); return; }
        pendingDownload = call;

        // Network and file work run on a new thread, so this method returns at once and the call
        // is resolved or rejected later.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // Timeouts are 30 s to connect and 60 s for each read; a timeout is thrown as an
                // exception and ends in the catch below as a rejection.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("User-Agent", "FunMusic-Android");
                conn.connect();

                // Any status other than 200 rejects with text such as "HTTP 404", and no file is
                // written.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    rejectPending("HTTP " + conn.getResponseCode());
                    return;
                }

                // Content-Length se progress (total bytes)
                long total = conn.getContentLengthLong();
                File cacheRoot = getContext().getCacheDir();
                if (cacheRoot == null) { rejectPending("storage unavailable"); return; }
                // The result of mkdirs is not checked; if the directory still cannot be used, the
                // FileOutputStream throws and the catch rejects.
                if (!cacheRoot.exists()) cacheRoot.mkdirs();
                File out = new File(cacheRoot, name);

                // lastPct starts at -1, so the first chunk emits an event even when it rounds down
                // to 0%.
                long done = 0; int lastPct = -1;
                // try-with-resources closes both streams before the result is built, so
                // out.length() below sees every written byte.
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        fos.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // The arithmetic is done in long, so done*100 cannot overflow.
                            // Example: 3,000,000 of 12,000,000 bytes gives 25. Events fire only
                            // when the whole percent rises, so there are at most 101. When
                            // Content-Length is missing, total is -1 and no events are sent.
                            // "done" is true only when the byte count equals Content-Length
                            // exactly.
                            int pct = (int) ((done * 100) / total);
                            if (pct > lastPct) {
                                lastPct = pct;
                                JSObject ev = new JSObject();
                                ev.put("pct", pct); ev.put("done", done == total);
                                notifyListeners("update-progress", ev);
                            }
                        }
                    }
                }

                // This is null if the call was already settled, for example by a newer download's
                // worker.
                if (pendingDownload != null) {
                    saveCall(pendingDownload);
                    JSObject res = new JSObject();
                    // Resolves with the absolute path that install and clean expect, and with the
                    // size as measured on disk.
                    res.put("path", out.getAbsolutePath());
                    res.put("size", out.length());
                    pendingDownload.resolve(res);
                    pendingDownload = null;
                }
            } catch (Exception e) {
                // Covers a malformed URL, I/O errors and timeouts. If the exception has no
                // message, a fixed text is used instead.
                rejectPending(e.getMessage() != null ? e.getMessage() : "download fail");
            } finally {
                // Runs on every exit, including the early returns for a bad status or a missing
                // cache dir.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Settles only a call that is still pending and clears it, so the same call is never rejected
     * twice.
     */
    private void rejectPending(String msg) {
        if (pendingDownload != null) {
            saveCall(pendingDownload);
            pendingDownload.reject(msg);
            pendingDownload = null;
        }
    }

    /** path -> APK ko Android installer intent se open karo */
    @PluginMethod
    public void install(PluginCall call) {
        try {
            String p = call.getString("path", "");
            File f = new File(p);
            // A missing path becomes new File(""), which does not exist, so it is rejected here
            // just like a zero-length file.
            if (!f.exists() || f.length() == 0) { call.reject("APK file nahi mila: " + p); return; }
            // FileProvider.getUriForFile needs this authority to match a provider configured for
            // the app, or it throws IllegalArgumentException, which the outer Throwable catch
            // turns into "Install error".
            String authority = getContext().getApplicationContext().getPackageName() + ".fileprovider";

            // API 30+ : check install permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                    Intent permIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + getContext().getPackageName()));
                    // "installPermission" is the name of the @ActivityCallback method below that
                    // receives the result.
                    startActivityForResult(call, permIntent, "installPermission");
                    return;
                }
            }

            // Open installer
            try {
                Uri uri = FileProvider.getUriForFile(getContext(), authority, f);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                i.putExtra("android.intent.extra.NOT_AUTOSTART", true);
                // NEW_TASK allows the activity to start from any Context. The read grant lets the
                // installer open the content URI.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // Resolves once the installer screen is launched, not when installation
                    // finishes; the outcome of the install is not reported.
                    getContext().startActivity(i);
                    JSObject res = new JSObject();
                    res.put("opened", true);
                    call.resolve(res);
                } catch (Exception e) {
                    call.reject("Installer start nahi hua: " + e.getMessage());
                }
            } catch (ActivityNotFoundException e) {
                call.reject("Installer app nahi mila");
            }
        } catch (Throwable t) {
            // Catches anything thrown earlier, such as a FileProvider path error, so the call is
            // always settled.
            call.reject("Install error: " + t.getMessage());
        }
    }

    /** Install permission activity result */
    @ActivityCallback
    private void installPermission(PluginCall call, ActivityResult result) {
        // Recheck permission
        boolean granted = getContext().getPackageManager().canRequestPackageInstalls();
        // Permission is re-read from PackageManager, not taken from the activity result code. The
        // path comes from the original install call.
        if (granted && !call.getString("path", "").isEmpty()) {
            String p = call.getString("path", "");
            File f = new File(p);
            // If the file is gone or empty, control falls through and resolves with only
            // permissionGranted.
            if (f.exists() && f.length() > 0) {
                try {
                    String authority = getContext().getApplicationContext().getPackageName() + ".fileprovider";
                    Uri uri = FileProvider.getUriForFile(getContext(), authority, f);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "application/vnd.android.package-archive");
                    i.putExtra("android.intent.extra.NOT_AUTOSTART", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContext().startActivity(i);
                    JSObject res = new JSObject();
                    res.put("permissionGranted", true);
                    res.put("opened", true);
                    call.resolve(res);
                    return;
                } catch (Throwable t) {
                    // A launch failure here resolves instead of rejecting, so JS has to check the
                    // "error" field.
                    JSObject res = new JSObject();
                    res.put("permissionGranted", true);
                    res.put("error", t.getMessage());
                    call.resolve(res);
                    return;
                }
            }
        }
        // Reached when permission is still missing, the path is empty or the file is unusable.
        JSObject res = new JSObject();
        res.put("permissionGranted", granted);
        call.resolve(res);
    }

    /**
     * Resolves with the raw activity result code, for example -1 for RESULT_OK.
     */
    @ActivityCallback private void installResult(PluginCall call, ActivityResult result) {
        JSObject res = new JSObject();
        res.put("resultCode", result.getResultCode());
        call.resolve(res);
    }

    /* Status/nav bar ke insets (dp mein) — decor view ke RootWindowInsets se
     * padh ke JS ko dete hain. */
    @PluginMethod
    public void systemBarInsets(PluginCall call) {
        JSObject res = new JSObject();
        int top = 0, bottom = 0;
        try {
            // getRootWindowInsets returns null before the decor view is attached; the
            // NullPointerException that follows is caught and both values stay 0.
            WindowInsetsCompat in =
                ViewCompat.getRootWindowInsets(
                    bridge.getActivity().getWindow().getDecorView());
            top = in.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            bottom = in.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        } catch (Exception ignore) {
            // fallback: 0
        }
        // A non-positive density is treated as 1 so the division below stays finite.
        float density = bridge.getActivity().getResources().getDisplayMetrics().density;
        if (density <= 0) density = 1f;
        // Pixels are converted to dp and rounded, for example 63 px at density 2.625 gives 24 dp.
        res.put("top", Math.round(top / density));
        res.put("bottom", Math.round(bottom / density));
        call.resolve(res);
    }

    /* Theme-reactive status-bar + WEBVIEW background colour + status-bar icon ka
     * contrast (light bg -> dark icons). */
    @PluginMethod
    public void setSystemBarBg(PluginCall call) {
        // An unparsable colour makes parseColor throw IllegalArgumentException, and the default
        // colour is used instead.
        final String hex = call.getString("color", "#F3F6FB");
        int parsed;
        try { parsed = Color.parseColor(hex); }
        catch (Exception e) { parsed = Color.parseColor("#F3F6FB"); }
        final int rgb = parsed;
        final Activity act = bridge.getActivity();
        // With no activity, the call resolves without changing anything.
        if (act == null) { call.resolve(); return; }
        // View and window changes must run on the UI thread. The call is resolved at the end of
        // this method, before this block has run.
        act.runOnUiThread(() -> {
            try {
                WebView wv = bridge.getWebView();
                if (wv != null) wv.setBackgroundColor(rgb);
                // icons (light/dark) — luminance par
                boolean darkBg = (((rgb >> 16) & 0xFF) * 0.299
                               + ((rgb >> 8) & 0xFF) * 0.587
                               + (rgb & 0xFF) * 0.114) < 128;
                // darkBg above weights red, green and blue by 0.299, 0.587 and 0.114 and ignores
                // alpha. For #F3F6FB this gives 243*0.299 + 246*0.587 + 251*0.114 ≈ 245.7, which
                // is not below 128, so the background counts as light and the icons are dark.
                act.getWindow().setStatusBarColor(rgb);
                // light bg -> DARK icons; dark bg -> light icons
                boolean darkIcons = !darkBg;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController ic = act.getWindow().getInsetsController();
                    if (ic != null) {
                        // The mask limits the change to the light-status-bar bit; passing 0 as the
                        // value clears it and gives light icons.
                        int m = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
                        ic.setSystemBarsAppearance(darkIcons ? m : 0, m);
                    }
                } else {
                    View decor = act.getWindow().getDecorView();
                    int f = decor.getSystemUiVisibility();
                    // On the legacy path only the light-status-bar flag is toggled; other system
                    // UI flags are kept.
                    f = darkIcons ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                                  : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    decor.setSystemUiVisibility(f);
                }
            } catch (Throwable t) {
                // Errors are only logged, because the call has already been resolved.
                Log.e("AppUpdater", "setSystemBarBg failed: " + t);
            }
        });
        call.resolve();
    }

    /** Current app versionCode / versionName / package */
    @PluginMethod
    public void appInfo(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();
        JSObject res = new JSObject();
        try {
            PackageInfo p = pm.getPackageInfo(getContext().getPackageName(), 0);
            // The long version code needs API 28 (P); older devices report the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) res.put("versionCode", p.getLongVersionCode());
            else res.put("versionCode", p.versionCode);
            res.put("versionName", p.versionName == null ? "" : p.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the result is versionCode -1 and an empty
            // versionName.
            res.put("versionCode", -1); res.put("versionName", "");
        }
        res.put("package", getContext().getPackageName());
        call.resolve(res);
    }

    /** Purani updates clean karo (optional) */
    @PluginMethod
    public void clean(PluginCall call) {
        String p = call.getString("path", "");
        // An empty path gives false without touching storage; delete also returns false for a
        // missing file or a non-empty directory.
        boolean ok = !p.isEmpty() && new File(p).delete();
        JSObject res = new JSObject();
        res.put("removed", ok);
        call.resolve(res);
    }
}
