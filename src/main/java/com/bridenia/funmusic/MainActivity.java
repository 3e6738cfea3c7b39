/*
 * Registers the updater and background-audio plugins before super.onCreate, which builds the
 * Capacitor bridge that loads registered plugins.
 */
package com.bridenia.funmusic;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins ko super.onCreate se pehle register karo
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(BackgroundAudioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
