/*
 * Drives the AppUpdater plugin the way the page does, by posting calls through Page over
 * MainActivity's WebView bridge and reading each reply as {success, data} or {success, error}.
 * Before each test, a local HTTP server starts serving a patterned byte body, the FileProvider
 * root cache is cleared and a fresh activity is launched. Files in the activity's cache directory
 * and started intents are then checked directly. The install tests also act as the system settings
 * screen by feeding an activity result back to the pending call.
 */
package com.bridenia.funmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.WindowInsetsController;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** AppUpdater's jobs, called from the page through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * 300,000 bytes sent in 10,000-byte chunks gives 30 writes, which is enough for several
     * progress events.
     */
    private final byte[] body = new byte[300_000];
    private HttpServer updateHost;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // Each byte is its index truncated to 8 bits, so index 256 holds 0 and index 257 holds 1.
        // A truncated or shifted download then fails the array comparison.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the OS pick a free port, which url() reads back. A backlog of 0 means the
        // system default.
        updateHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /app.apk is mapped, so any other path, such as /missing.apk, gets the server's 404
        // reply.
        updateHost.createContext("/app.apk", exchange -> {
            // A fixed Content-Length tells the client the full size before any bytes arrive.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing after each 10,000-byte write sends the body in pieces. 300,000 divides
                // evenly, so the last write ends exactly at the array's end.
                for (int i = 0; i < body.length; i += 10_000) { out.write(body, i, 10_000); out.flush(); }
            }
        });
        updateHost.start();
        // FileProvider keeps each authority's roots in a static cache, which outlives the
        // per-test data directory of Robolectric's shared sandbox.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        page = Page.open();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges.
        updateHost.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + updateHost.getAddress().getPort() + path;
    }

    private static JSObject options(String key, String value) {
        JSObject o = new JSObject();
        o.put(key, value);
        return o;
    }

    /**
     * Writes three bytes so the file exists and is non-empty. The name update.apk matches the
     * content URI that assertInstaller expects.
     */
    private File apk() throws Exception {
        File f = new File(page.activity.getCacheDir(), "update.apk");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        return f;
    }

    private JSObject install(File f) {
        return page.call("AppUpdater", "install", options("path", f.getPath()));
    }

    /**
     * The package installer must receive a VIEW of the APK MIME type on the FileProvider content
     * URI, with read permission granted so it can open a file in the app's private cache.
     */
    private static void assertInstaller(Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content://com.bridenia.funmusic.fileprovider/cache/update.apk", i.getData().toString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadSavesUpdateIntoCacheWithProgressEvents() throws Exception {
        // The listener is registered with send, not call, because its replies are progress events
        // collected after the download with replies(listener).
        String listener = page.send("AppUpdater", "addListener", options("eventName", "update-progress"));
        JSObject o = options("url", url("/app.apk"));
        o.put("name", "new.apk");
        // call blocks until the first reply for this callback, which is the download's final
        // result.
        JSObject data = page.call("AppUpdater", "download", o).getJSObject("data");

        File saved = new File(page.activity.getCacheDir(), "new.apk");
        assertEquals(saved.getAbsolutePath(), data.getString("path"));
        assertEquals(body.length, data.getInt("size"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        List<JSObject> events = page.replies(listener);
        // More than three events shows progress is reported along the way, not only at the start
        // and end.
        assertTrue(events.size() > 3);
        JSObject last = events.get(events.size() - 1).getJSObject("data");
        assertEquals(100, last.getInt("pct"));
        assertTrue(last.getBool("done"));
        // The first event reports done as false, and only the last reports 100 percent and done.
        assertFalse(events.get(0).getJSObject("data").getBool("done"));
    }

    @Test
    public void downloadRejectsMissingUrlAndFailedStatus() throws Exception {
        // Without a url the plugin rejects before any request. An unmapped path comes back as the
        // server's 404 status text.
        assertEquals("url zaroori hai",
                page.call("AppUpdater", "download", new JSObject()).getJSObject("error").getString("message"));
        assertEquals("HTTP 404", page.call("AppUpdater", "download", options("url", url("/missing.apk")))
                .getJSObject("error").getString("message"));
    }

    @Test
    public void installOpensPackageInstaller() throws Exception {
        // Install permission is granted up front, so install opens the installer directly without
        // the settings detour.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(install(apk()).getJSObject("data").getBool("opened"));
        assertInstaller(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void installRejectsMissingOrEmptyApk() throws Exception {
        File f = new File(page.activity.getCacheDir(), "update.apk");
        // A missing file is rejected with its path in the message.
        assertEquals("APK file nahi mila: " + f.getPath(), install(f).getJSObject("error").getString("message"));
        assertTrue(f.createNewFile());
        // An empty file is also rejected; only the success flag is checked here.
        assertFalse(install(f).getBoolean("success"));
    }

    @Test
    public void installAsksForUnknownSourcesThenOpensInstallerOnlyWhenAllowed() throws Exception {
        File f = apk();
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The first pass denies on the settings screen and the second allows. Each pass starts
        // from the same denied state.
        for (boolean allowed : new boolean[] {false, true}) {
            // send is used instead of call because the reply comes only after the settings
            // activity returns a result.
            String id = page.send("AppUpdater", "install", options("path", f.getPath()));
            // settle waits for the plugin thread to handle the call, so the settings intent has
            // been started before it is read.
            page.settle();
            Intent settings = shadowOf(page.activity).getNextStartedActivity();
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
            assertEquals("package:com.bridenia.funmusic", settings.getData().toString());
            // Changing the permission before returning the result stands for the user's choice on
            // the settings screen.
            shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
            // Returning the result resumes the pending call, which checks the permission again.
            shadowOf(page.activity).receiveResult(settings, Activity.RESULT_OK, null);
            JSObject data = page.reply(id).getJSObject("data");
            assertEquals(allowed, data.getBool("permissionGranted"));
            // The opened key appears only when permission was granted.
            assertEquals(allowed, data.has("opened"));
        }
        // Each pass consumed its settings intent. Had the denied pass also started the installer,
        // the second pass would have read that instead of settings, so this next intent comes from
        // the allowed pass.
        assertInstaller(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void systemBarInsetsAreTheWindowsBarsInDp() throws Exception {
        // Robolectric's window has no system bars by default; its package-private SystemUi adds a
        // 24dp status bar and a 48dp three-button navigation bar (48px and 96px at xhdpi).
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        // SystemUi is package-private, so each member is looked up by name and made accessible
        // before use.
        Method of = ui.getMethod("systemUiForDefaultDisplay");
        of.setAccessible(true);
        Object bars = of.invoke(null);
        Method set = ui.getMethod("setBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                Class.forName("org.robolectric.shadows.SystemUi$NavigationBarBehavior"));
        set.setAccessible(true);
        Field status = ui.getField("STANDARD_STATUS_BAR"), navigation = ui.getField("THREE_BUTTON_NAVIGATION");
        status.setAccessible(true);
        navigation.setAccessible(true);
        // Installs the standard status bar and the three-button navigation bar on the default
        // display.
        set.invoke(bars, status.get(null), navigation.get(null));
        // Reopened so the activity is created after the bars exist and its window reports them.
        page = Page.open();
        JSObject data = page.call("AppUpdater", "systemBarInsets", new JSObject()).getJSObject("data");
        // At xhdpi the density is 2, so 48px becomes 24dp on top and 96px becomes 48dp at the
        // bottom.
        assertEquals(24, data.getInt("top"));
        assertEquals(48, data.getInt("bottom"));
    }

    @Test
    public void setSystemBarBgColoursWebViewAndStatusBarWithContrastingIcons() throws Exception {
        // Each case gives the input, the colour expected on screen and the icon style. nope cannot
        // be parsed, so the plugin falls back to #F3F6FB, a light colour that needs light-bar
        // appearance.
        String[][] cases = {{"#FFFFFF", "#FFFFFF", "light"}, {"#101820", "#101820", "dark"}, {"nope", "#F3F6FB", "light"}};
        for (String[] c : cases) {
            page.call("AppUpdater", "setSystemBarBg", options("color", c[0]));
            int rgb = Color.parseColor(c[1]);
            assertEquals(rgb, shadowOf(page.webView).getBackgroundColor());
            assertEquals(rgb, page.activity.getWindow().getStatusBarColor());
            int appearance = page.activity.getWindow().getInsetsController().getSystemBarsAppearance();
            // APPEARANCE_LIGHT_STATUS_BARS set means dark icons for a light bar. It must be clear
            // for #101820.
            assertEquals(c[2].equals("light"), (appearance & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
        }
    }

    @Test
    public void appInfoReportsManifestVersionAndPackage() throws Exception {
        JSObject data = page.call("AppUpdater", "appInfo", new JSObject()).getJSObject("data");
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
        assertEquals("com.bridenia.funmusic", data.getString("package"));
    }

    @Test
    public void cleanRemovesTheFileOnce() throws Exception {
        File f = apk();
        // The first clean deletes the file and reports removed. The second finds nothing and
        // reports false rather than an error.
        assertTrue(page.call("AppUpdater", "clean", options("path", f.getPath())).getJSObject("data").getBool("removed"));
        assertFalse(f.exists());
        assertFalse(page.call("AppUpdater", "clean", options("path", f.getPath())).getJSObject("data").getBool("removed"));
    }
}
