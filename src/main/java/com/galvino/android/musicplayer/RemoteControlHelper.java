package com.galvino.android.musicplayer;

import android.media.AudioManager;

/**
 * Registers the lock-screen controls with the audio manager.
 */
public class RemoteControlHelper {
	public static void registerRemoteControlClient(AudioManager audioManager,
			RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient);
	}
}
