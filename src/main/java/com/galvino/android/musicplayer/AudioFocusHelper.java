package com.galvino.android.musicplayer;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Convenience class to deal with audio focus. This class deals with everything
 * related to audio focus: it can request and abandon focus, and will intercept
 * focus change events and deliver them to a MusicFocusable interface.
 */
public class AudioFocusHelper implements
		AudioManager.OnAudioFocusChangeListener {
	AudioManager mAM;
	MusicFocusable mFocusable; // focus listener

	/**
	 * Constructs an instance of the AudioFocusHelper class.
	 *
	 * @param ctx
	 *            Your Context, used to retrieve the AudioManager system service.
	 * @param focusable
	 *            The MusicFocusable that will receive focus events.
	 */
	public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/**
	 * Requests audio focus. You should call this method before doing any
	 * action that requires playing audio; e.g. playing a song or other sound.
	 *
	 * @return true if focus was granted, false otherwise
	 */
	public boolean requestFocus() {
		// Requests permanent focus on the music stream. The helper itself is registered as the
		// listener, so abandonFocus works only on this same instance.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
	}

	/** Abandons audio focus. Call this method when done playing audio. */
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.abandonAudioFocus(this);
	}

	/**
	 * Called by AudioManager on audio focus changes. We implement this by
	 * calling our MusicFocusable appropriately to relay the message.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.w("*******AudioFocusHelper", "Focus:" + focusChange);

		// Focus events are dropped when no listener was given.
		if (mFocusable == null)
			return;
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			mFocusable.onGainedAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			mFocusable.onLostAudioFocus(false);
			break;
		// Only a can-duck loss lets audio continue at low volume. Transient and permanent losses
		// both pass false, so the listener cannot tell them apart.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			mFocusable.onLostAudioFocus(true);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			mFocusable.onLostAudioFocus(false);
			break;
		// Other values, such as transient gains, are ignored.
		default:
			break;
		}
	}
}
