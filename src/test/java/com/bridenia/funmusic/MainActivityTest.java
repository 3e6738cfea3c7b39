/*
 * Launches MainActivity through Page as the launcher would and inspects its Capacitor bridge. The
 * bridge's private plugins map is read reflectively to confirm AppUpdater and BackgroundAudio are
 * registered. The WebView's last loaded URL confirms that the local page was opened.
 */
package com.bridenia.funmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The start: the launcher brings up MainActivity, its bridge holds both plugins and loads the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsBridgeWithBothPluginsOnLocalPage() throws Exception {
        Bridge bridge = Page.open().activity.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) plugins.get(bridge);
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("MainActivity started: loaded " + url + ", plugins " + registered.keySet());
        assertTrue(registered.keySet().containsAll(List.of("AppUpdater", "BackgroundAudio")));
        assertEquals("https://localhost", url);
    }
}
