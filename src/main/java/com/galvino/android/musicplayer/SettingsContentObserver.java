/*
 * Watches for settings change notifications and turns two of them, three to five seconds apart,
 * into a skip request started on MusicService. Only the time of the last unmatched change is kept
 * between calls.
 */
package com.galvino.android.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {
    long lastchangeTime  = 0;
    Context context;
    int previousVolume;
    public SettingsContentObserver(Context c, Handler handler) {
        super(handler);
        context = c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        long now = System.currentTimeMillis();
        // A change 4000 ms after the stored one triggers a skip, while one 1000 ms after it just
        // replaces the stored time.
        if (now - lastchangeTime < 5000 && now - lastchangeTime > 3000){
            // This is second change
            // Skip song detection
            Intent pintent  = new Intent(context,MusicService.class);
            pintent.setAction(MusicService.ACTION_SKIPPLMODE);
            context.startService(pintent);
            // Clearing the time makes the next change start a new pair.
            lastchangeTime = 0;
        }else {
            lastchangeTime = now;
        }

    }
}
