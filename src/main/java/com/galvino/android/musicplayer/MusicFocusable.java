package com.galvino.android.musicplayer;

/**
 * Interface that describes an object with "music focusable" capabilities,
 * which allows an object to react to audio focus changes.
 */
public interface MusicFocusable {
	/**
	 * Signals that audio focus was gained.
	 */
	public void onGainedAudioFocus();

	/**
	 * Signals that audio focus was lost.
	 *
	 * @param canDuck If true, audio can continue in "ducked" mode (low volume). 
	 * Otherwise, all audio must stop.
	 */
	public void onLostAudioFocus(boolean canDuck);
}
