package com.bridenia.funmusic;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Process-wide shared playback state + WebView command bus.
 */
public final class MediaBus {
    private MediaBus() {}

    /** WebView pointer — command dispatch ke liye. null ho to commands drop hote hain. */
    public static volatile WebView webview = null;

    /** Foreground media bar chalu hai ya nahi. */
    public static volatile boolean active = false;

    // Current track state (BackgroundAudioPlugin.setState se set hota hai).
    public static volatile String title = "";
    public static volatile String artist = "";
    public static volatile Bitmap art = null;
    public static volatile long positionMs = 0L;
    public static volatile long durationMs = 0L;
    public static volatile boolean playing = false;
    public static volatile boolean shuffle = false;
    public static volatile int repeatMode = 0;

    /** State badalne par refresh hook — null ho sakta hai, isliye null check zaruri. */
    public static volatile Runnable onRefresh = null;

    /** Runs the refresh hook, read once since the service may clear it at any time. */
    public static void refresh() {
        // Read once into a local so a concurrent clear cannot null it between check and run.
        Runnable hook = onRefresh;
        if (hook != null) hook.run();
    }

    /** Auto browse tree ke liye hard-coded song list. */
    public static final String[] SONG_TITLES = {
        "Pal Pal with Talwiinder  (Official Visualiser) Prod. AliSoomroMusic - AFUSIC","Faded Piano Cover","Shelter (ft. Roxanne Emery) - 128K MP3","The Spectre","Fursat _ Feat. Sonal Chauhan _ Off","Pehli Dafa Song (Video)",
        "TALWIINDER, NDS, RIPPY (Official Visualizer) - Talwiinder","Mitraz  English Cover  ASteEzy - ASteEzy","T-Series","Sony Music India",
        "New Version  Lyric Video  Awarapan 2  Emraan  Mithoon, Mustafa, Sayeed, Subodhh - Sony Music India","Sony Music India","Amaal Mallik Version (From Awarapan 2) - Amaal Mallik" };
    /**
     * Must stay the same length and order as SONG_TITLES, index for index.
     */
    public static final String[] SONG_ARTISTS = {
        "Afusic","Alan Walker","Alan Walker","Alan Walker","Arjun Kanungo","Atif Aslam","HASEEN","Nadiyon Sa",
        "TU (Official Music Video) TALWIINDER  JACKIE SHROFF  NEELAM KOTHARI  SANJOY  BHUSHAN KUMAR",
        "Talwiinder   \u2013 Khayaal  NDS  Official Music Video  Viral Song","Toh Phir Aao",
        "Ve Junoon  Awarapan 2  Emraan Hashmi, Disha Patani  Vishesh Bhatt  Mithoon, Sayeed Q., Subodhh",
        "Yeh Awarapan" };

    /** Command ko WebView ke JS handler (window.fmOnAudioCommand) tak bhejo;
     * webview null ho to sirf log karke drop. */
    public static void dispatch(String cmd) {
        // Read once so a concurrent change cannot null it between the check and the call.
        WebView wv = webview;
        if (wv == null) { Log.d("FunMusic", "dispatch("+cmd+") dropped: webview null"); return; }
        // cmd ko JS string literal ke roop mein escape karo
        String quoted = JSONObject.quote(String.valueOf(cmd));
        // The && guard makes a missing handler a no-op instead of a JS error.
        wv.evaluateJavascript(
            "window.fmOnAudioCommand && window.fmOnAudioCommand("+quoted+")", null);
    }
}
