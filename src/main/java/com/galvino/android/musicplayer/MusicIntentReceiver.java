package com.galvino.android.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Receives headphone disconnect and media button broadcasts and forwards
 * them to MusicService as intents.
 */
public class MusicIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Toast.makeText(ctx, "Headphones disconnected.",
			        Toast.LENGTH_SHORT).show();
			
			// send an intent to our MusicService to telling it to pause the audio
			Intent pintent =new Intent(ctx,MusicService.class);
			pintent.setAction(MusicService.ACTION_PAUSE);
			// The reason is sent as the enum ordinal, so reordering PauseReason changes the value
			// the service reads.
			pintent.putExtra("Reason", MusicService.PauseReason.HeadPhone.ordinal());
			ctx.startService(pintent);
		} else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = (KeyEvent) intent.getExtras().get(
					Intent.EXTRA_KEY_EVENT);
			// One button press delivers both a down and an up event. Acting only on ACTION_DOWN
			// keeps a press from firing twice.
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return;

			switch (event.getKeyCode()) {
			// The single headset button is handled the same as play/pause and toggles playback.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
				// send an intent to our MusicService to telling it to toggle
				// the play/pause state
				Intent serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
				ctx.startService(serviceIntent);

				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			{
				// send an intent to our MusicService to telling it to play
				Intent serviceIntent = new Intent(ctx, MusicService.class);
				serviceIntent.setAction(MusicService.ACTION_PLAY);
				ctx.startService(serviceIntent);
				
				break;
			}

			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			{
				// send an intent to our MusicService to telling it to pause the audio
				Intent serviceIntent = new Intent(ctx,MusicService.class);
				serviceIntent.setAction(MusicService.ACTION_PAUSE);
				// This key pause uses the FocusLoss reason, the same as a focus loss. Only
				// unplugging headphones sends HeadPhone.
				serviceIntent.putExtra("Reason", MusicService.PauseReason.FocusLoss.ordinal());
				ctx.startService(serviceIntent);
				
				break;
			}

			case KeyEvent.KEYCODE_MEDIA_STOP:
			{
				// send an intent to our MusicService to telling it to stop
				// the audio
				Intent serviceIntent = new Intent(ctx,MusicService.class);
				serviceIntent.setAction(MusicService.ACTION_STOP);
				ctx.startService(serviceIntent);
				
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			{
				// send an intent to our MusicService to telling it to skip to next
				Intent serviceIntent = new Intent(ctx,MusicService.class);
				serviceIntent.setAction(MusicService.ACTION_SKIP);
				ctx.startService(serviceIntent);
				
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			{
				// send an intent to our MusicService to telling it to rewind
				Intent serviceIntent = new Intent(ctx,MusicService.class);
				serviceIntent.setAction(MusicService.ACTION_REWIND);
				ctx.startService(serviceIntent);
				
				break;
			}
			default:
				break;
			}
		}
	}
}
