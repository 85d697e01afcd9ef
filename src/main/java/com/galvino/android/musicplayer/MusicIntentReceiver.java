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
			// These action strings must match the ones MusicService checks for.
			pintent.setAction("com.galvino.android.musicplayer.action.PAUSE");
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
				Intent intent1 = new Intent(ctx, MusicService.class);
				intent1.setAction("com.galvino.android.musicplayer.action.TOGGLE_PLAYBACK");
				ctx.startService(intent1);

				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			{
				// send an intent to our MusicService to telling it to play
				Intent intent1 = new Intent(ctx, MusicService.class);
				intent1.setAction("com.galvino.android.musicplayer.action.PLAY");
				ctx.startService(intent1);
				
				break;
			}

			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			{
				// send an intent to our MusicService to telling it to pause the audio
				Intent intent1 = new Intent(ctx,MusicService.class);
				intent1.setAction("com.galvino.android.musicplayer.action.PAUSE");
				// This key pause uses the FocusLoss reason, the same as a focus loss. Only
				// unplugging headphones sends HeadPhone.
				intent1.putExtra("Reason", MusicService.PauseReason.FocusLoss.ordinal());
				ctx.startService(intent1);
				
				break;
			}

			case KeyEvent.KEYCODE_MEDIA_STOP:
			{
				// send an intent to our MusicService to telling it to stop
				// the audio
				Intent intent1 = new Intent(ctx,MusicService.class);
				intent1.setAction("com.galvino.android.musicplayer.action.STOP");
				ctx.startService(intent1);
				
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			{
				// send an intent to our MusicService to telling it to skip to next
				Intent intent1 = new Intent(ctx,MusicService.class);
				intent1.setAction("com.galvino.android.musicplayer.action.SKIP");
				ctx.startService(intent1);
				
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			{
				// send an intent to our MusicService to telling it to rewind
				Intent intent1 = new Intent(ctx,MusicService.class);
				intent1.setAction("com.galvino.android.musicplayer.action.REWIND");
				ctx.startService(intent1);
				
				break;
			}
			default:
				break;
			}
		}
	}
}
