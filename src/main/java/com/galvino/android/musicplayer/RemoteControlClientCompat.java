package com.galvino.android.musicplayer;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen controls: playback state, transport flags and metadata come from
 * RemoteControlClient itself.
 */
public class RemoteControlClientCompat extends RemoteControlClient {
	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		super(pendingIntent);
	}
}
