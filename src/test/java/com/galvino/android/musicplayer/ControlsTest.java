/*
 * Drives the music service through the outside events that control playback: media keys and the
 * noisy-audio broadcast, headset and charger plug broadcasts, audio focus callbacks, screen on and
 * off timing, volume setting changes, accelerometer shakes and equalizer intents. Each test starts
 * a phone over the three-song folder from PlaybackTest with shuffle off, so a skip moves from
 * alpha to bravo and a rewind moves back. Events go in as broadcasts, service intents or direct
 * listener calls. The tests then read the result from the application's player state, current item
 * and queue, or from fields of the running service. The pause tests check that a pause set by one
 * source is lifted only by that same source.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.galvino.android.musicplayer.MusicService.EqualizerAction;
import com.galvino.android.musicplayer.MusicService.PauseReason;
import com.galvino.android.musicplayer.MusicService.State;
import com.galvino.android.musicplayer.MusicRetriever.Item;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Jobs 24 to 31: buttons, headset, charger, focus, gestures and equalizer. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/**
	 * JUnit creates this folder for the song files before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Phone phone;
	MusicApplication app;
	Item alpha, bravo;
	/**
	 * A simulated accelerometer; it is the sensor the shake test sends its readings from.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void setUp() throws Exception {
		// The songs are written and the accelerometer is added before Phone().start(), so both are
		// present when the phone starts.
		MusicFolder music = PlaybackTest.threeSongs(tmp.getRoot());
		app = Phone.app();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		phone = new Phone().start();
		// Shuffle is turned off after start so that skip and rewind follow queue order, which the
		// tests rely on when they expect bravo after alpha.
		app.setShuffle(false);
		alpha = app.getItem(music.dir + "/A/alpha.mp3");
		bravo = app.getItem(music.dir + "/A/bravo.mp3");
	}

	/** Broadcasts the intent and returns the action (with any pause reason) it starts the service with. */
	String sent(Intent intent) {
		app.sendBroadcast(intent);
		// Runs the receivers queued by the broadcast before the started service is looked up.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).peekNextStartedService();
		phone.deliver();
		// Turns the started intent into a short label. The package action prefix is removed, and
		// when a "Reason" extra exists its int is used as an index into PauseReason.values() and
		// the name is appended after a space. For example, a PAUSE intent whose Reason indexes
		// FocusLoss gives "PAUSE FocusLoss". The result is null when the broadcast started no
		// service.
		return started == null ? null
				: started.getAction().replace("com.galvino.android.musicplayer.action.", "")
						+ (started.hasExtra("Reason") ? " " + PauseReason.values()[started.getIntExtra("Reason", 0)] : "");
	}

	String key(int keyCode) {
		return sent(Phone.mediaKey(keyCode));
	}

	void play() {
		phone.send(MusicService.ACTION_PLAY);
	}

	/**
	 * An EXTRA_PLUGGED of 0 is Android's reading for no charger; BATTERY_PLUGGED_USB and
	 * BATTERY_PLUGGED_AC mean a charger is plugged in.
	 */
	void battery(int plugged) {
		phone.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/**
	 * The "state" extra of ACTION_HEADSET_PLUG is 0 for unplugged and 1 for plugged.
	 */
	void headset(int state) {
		phone.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	/**
	 * Takes the listener from the service's last audio focus request, so a test can call focus
	 * changes on it directly.
	 */
	AudioManager.OnAudioFocusChangeListener focus() {
		return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
	}

	@Test
	public void mediaButtonsAndNoisyAudioReachTheService() {
		// HEADSETHOOK and MEDIA_PLAY_PAUSE both map to TOGGLE_PLAYBACK: the first starts playback
		// and the second pauses it.
		assertEquals("TOGGLE_PLAYBACK", key(KeyEvent.KEYCODE_HEADSETHOOK));
		assertEquals(State.Playing, app.getPlayerStatus());
		assertEquals("TOGGLE_PLAYBACK", key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertEquals(State.Paused, app.getPlayerStatus());
		assertEquals("PLAY", key(KeyEvent.KEYCODE_MEDIA_PLAY));
		assertEquals("SKIP", key(KeyEvent.KEYCODE_MEDIA_NEXT));
		assertSame(bravo, app.getCurrentPlayItem());
		assertEquals("REWIND", key(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		assertSame(alpha, app.getCurrentPlayItem());
		// A key-up event starts no service, so only key-down presses act.
		assertNull(sent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE))));
		// MEDIA_PAUSE carries the FocusLoss pause reason.
		assertEquals("PAUSE FocusLoss", key(KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertEquals(State.Paused, app.getPlayerStatus());
		assertEquals("STOP", key(KeyEvent.KEYCODE_MEDIA_STOP));
		assertEquals(State.Stopped, app.getPlayerStatus());

		play();
		// Noisy audio pauses with the HeadPhone reason and shows a toast.
		assertEquals("PAUSE HeadPhone", sent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
		assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
		assertEquals(State.Paused, app.getPlayerStatus());
	}

	@Test
	public void headsetUnplugPausesAndPlugResumes() {
		play();
		// Unplugging (state 0) while playing pauses; plugging back in (state 1) restarts playback.
		headset(0);
		assertEquals(State.Paused, app.getPlayerStatus());
		headset(1);
		assertEquals(State.Playing, app.getPlayerStatus());
	}

	@Test
	public void chargerUnplugPausesAndPlugResumes() {
		// Playback starts with the charger on USB. Unplugging pauses with reason PowerOff, and
		// plugging in on AC resumes, so either plug type counts.
		battery(BatteryManager.BATTERY_PLUGGED_USB);
		play();
		battery(0);
		assertEquals(State.Paused, app.getPlayerStatus());
		assertEquals(PauseReason.PowerOff, phone.service.mPauseReason);
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(State.Playing, app.getPlayerStatus());

		// Two unplug readings come in a row. The first arrives while the user has paused, the
		// second after ACTION_RESUME. Playback stays on, so a repeated 0 with no plug in between
		// does not pause.
		phone.send(MusicService.ACTION_TOGGLE_PLAYBACK);
		battery(0);
		phone.send(MusicService.ACTION_RESUME);
		battery(0);
		assertEquals(State.Playing, app.getPlayerStatus());
	}

	@Test
	public void focusLossPausesDuckingLowersAndGainResumes() {
		play();
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(State.Playing, app.getPlayerStatus());
		assertEquals(0.1f, shadowOf(phone.service.mPlayer).getLeftVolume(), 0);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(phone.service.mPlayer).getLeftVolume(), 0);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(State.Paused, app.getPlayerStatus());
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(State.Playing, app.getPlayerStatus());
	}

	@Test
	public void eachPauseResumesOnlyByItsOwnReason() {
		play();
		// After a user pause, a headset unplug and plug, a charger plug and a focus gain all leave
		// playback paused.
		phone.send(MusicService.ACTION_TOGGLE_PLAYBACK);
		headset(0);
		headset(1);
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(State.Paused, app.getPlayerStatus());

		// After resuming, a headset unplug pauses. A charger plug and a focus gain do not lift
		// that pause; only the headset plug does.
		phone.send(MusicService.ACTION_RESUME);
		headset(0);
		battery(BatteryManager.BATTERY_PLUGGED_USB);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(State.Paused, app.getPlayerStatus());
		headset(1);
		assertEquals(State.Playing, app.getPlayerStatus());

		// The charger was plugged on USB just before, so this unplug pauses, and a headset plug
		// then does not resume.
		battery(0);
		headset(1);
		assertEquals(State.Paused, app.getPlayerStatus());
	}

	@Test
	public void screenOnThenOffWithinFourSecondsSkips() {
		play();
		// Screen on followed at once by screen off counts as a gesture and skips from alpha to
		// bravo.
		phone.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertSame(bravo, app.getCurrentPlayItem());
		// Moving lastScreenOn back 5000 ms puts the last screen-on outside the four-second window,
		// so this screen off does not skip.
		phone.service.lastScreenOn -= 5000;
		phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertSame(bravo, app.getCurrentPlayItem());
	}

	@Test
	public void twoVolumeChangesWithScreenOffSkipToTheNextCellAndScreenGesturesFollow() throws Exception {
		play();
		phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// With the screen off, the speaker music volume setting changes twice, 3.2 s apart. The
		// first change is delivered by idling the looper before the real-time sleep.
		app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		ShadowLooper.idleMainLooper();
		Thread.sleep(3200);
		app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		phone.deliver();

		// The two changes set skipPlMode and move playback to the second cell, and the queue holds
		// exactly that cell's songs.
		assertTrue(phone.service.skipPlMode);
		MusicApplication.PlayList second = app.getPlayLists().get(1);
		assertSame(second, app.getPlayList(app.getCurrentPlayItem()));
		assertEquals(second.getCount(), app.getCurrentQueue().size());

		// In this mode the screen gesture changes cells instead of songs; here the current item
		// ends up in the first cell.
		phone.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertSame(app.getPlayLists().get(0), app.getPlayList(app.getCurrentPlayItem()));
	}

	@Test
	public void shakeSkipsUntilTheServiceIsDestroyed() {
		play();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Three readings with x and y going 0, 5, 0 and z at gravity make a shake, which skips to
		// bravo once delivered.
		for (float move : new float[] { 0, 5, 0 })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { move, move, 9.8f }).build());
		phone.deliver();
		assertSame(bravo, app.getCurrentPlayItem());
		// onDestroy is called directly and must take the service off the sensor manager's
		// listeners.
		phone.service.onDestroy();
		assertFalse(shadowOf(sensors).hasListener(phone.service));
	}

	@Test
	public void equalizerSettingsReachEveryPlayerAndANewPlayer() {
		play();
		// The settings are set on the application first. Each EQUALIZER intent names only the
		// setting that changed and, for Band, the band index.
		app.isEqualizerEnabled = true;
		app.bassBoost = 500;
		app.bands[1] = 300;
		app.leftVolume = 0.3f;
		equalizer(EqualizerAction.Enable, 0);
		equalizer(EqualizerAction.BassBoost, 0);
		equalizer(EqualizerAction.Band, 1);
		// Every Equalizer and BassBoost the service holds has the new values.
		for (Equalizer eq : phone.service.equalizers) {
			assertTrue(eq.getEnabled());
			assertEquals(300, eq.getBandLevel((short) 1));
		}
		for (BassBoost boost : phone.service.bassBoosters)
			assertEquals(500, boost.getRoundedStrength());
		ShadowMediaPlayer player = shadowOf(phone.service.mPlayer);
		assertEquals(0.3f, player.getLeftVolume(), 0);
		app.rightVolume = 0.6f;
		// Balance pushes the application's right volume of 0.6 to the player.
		equalizer(EqualizerAction.Balance, 0);
		assertEquals(0.6f, player.getRightVolume(), 0);
		// mPlayer is read again after the skip, and it keeps both the 0.3 left and 0.6 right
		// volumes.
		phone.send(MusicService.ACTION_SKIP);
		assertEquals(0.3f, shadowOf(phone.service.mPlayer).getLeftVolume(), 0);
		assertEquals(0.6f, shadowOf(phone.service.mPlayer).getRightVolume(), 0);

		// With isEqualizerInitialized set, stop and play again leave exactly one BassBoost, at the
		// new strength 700, and band 1 still at 300.
		app.isEqualizerInitialized = true;
		app.bassBoost = 700;
		phone.send(MusicService.ACTION_STOP);
		play();
		assertEquals(1, phone.service.bassBoosters.size());
		assertEquals(700, phone.service.bassBoosters.get(0).getRoundedStrength());
		assertEquals(300, phone.service.equalizers.get(0).getBandLevel((short) 1));
	}

	void equalizer(EqualizerAction action, int value) {
		// Value goes in as a short extra.
		phone.send(new Intent(MusicService.ACTION_EQUALIZER).putExtra("Action", action).putExtra("Value", (short) value));
	}
}
