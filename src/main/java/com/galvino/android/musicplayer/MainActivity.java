package com.galvino.android.musicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * The start: starts the music service, queues every song once the library is loaded and saves
 * the library when the screen is left.
 */
public class MainActivity extends Activity {
	MusicApplication mApp;

	private BroadcastReceiver mediaLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mApp.setForPlay(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MusicApplication) getApplication();
		registerReceiver(mediaLoadedReceiver, new IntentFilter(MusicService.MEDIA_LOADED));
		startService(new Intent(this, MusicService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mApp.saveIfRequired();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mediaLoadedReceiver);
		super.onDestroy();
	}
}
