package com.bridenia.funmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: launches MainActivity as the launcher does, with the device's WebView package set,
 * and calls plugins as the page does, through the "androidBridge" object and Capacitor's replies.
 */
final class Page {
    /**
     * Every reply script starts with this prefix and ends with ")"; the JSON in between is the
     * reply.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";
    final MainActivity activity;
    final WebView webView;
    /** Every script the app evaluated in the WebView, in order. */
    final List<String> scripts = new ArrayList<>();
    /**
     * Ids start at cb1 for each Page, so ids from different Pages may be equal.
     */
    private int nextId;

    private Page(MainActivity activity) {
        this.activity = activity;
        webView = activity.getBridge().getWebView();
    }

    static Page open() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher's intent, so MainActivity starts the way a user opening the app starts it;
        // setup() also runs create, start and resume.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return new Page(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    String send(String plugin, String method, JSObject options) {
        String id = "cb" + (++nextId);
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", id);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Calls a plugin method and returns Capacitor's reply: {success, data} or {success, error}. */
    JSObject call(String plugin, String method, JSObject options) {
        return reply(send(plugin, method, options));
    }

    /** Runs the main looper until the first reply for the callback id reaches the page. */
    JSObject reply(String callbackId) {
        // Wall-clock polling every 5 ms for up to 20 s, because plugin work runs on another thread
        // and may post its reply later.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            List<JSObject> replies = replies(callbackId);
            // Only the first reply is returned; later ones, such as listener events, are left for
            // replies().
            if (!replies.isEmpty()) return replies.get(0);
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply for " + callbackId + " in " + scripts);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every reply the page has received so far for a callback id (listeners get several). */
    List<JSObject> replies(String callbackId) {
        pump();
        List<JSObject> out = new ArrayList<>();
        for (String js : scripts) {
            if (!js.startsWith(REPLY)) continue;
            try {
                // Removes the prefix and the closing ")" to leave the JSON argument.
                JSObject r = new JSObject(js.substring(REPLY.length(), js.length() - 1));
                if (callbackId.equals(r.getString("callbackId"))) out.add(r);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    /** Waits until Capacitor's plugin thread has run every call sent so far, then runs the main looper. */
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind every call already sent, so its countdown means they
        // have all run.
        activity.getBridge().execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("plugin thread still busy");
        pump();
    }

    /** Runs the main looper's due tasks one at a time, recording each script evaluated. */
    void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Strings are compared by reference, not equals, so equal text evaluated again as a new
        // string is still recorded.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            // Tasks run one at a time because the shadow keeps only the last script; each one is
            // captured before the next overwrites it.
            main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != last && js != null) scripts.add(js);
            last = js;
        }
    }
}
