package com.bridenia.funmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast se aaye audio commands ("cmd" extra) MediaBus ke through
 * WebView ko bhejta hai.
 */
public class AudioCommandReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.bridenia.funmusic.AUDIO_COMMAND";
    @Override public void onReceive(Context context, Intent intent) {
        // Null intents and other actions are ignored. A missing cmd extra still goes on and
        // reaches JS as "null".
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String cmd = intent.getStringExtra("cmd");
        Log.d("FunMusic", "audio command: " + cmd);
        MediaBus.dispatch(cmd);
    }
}
