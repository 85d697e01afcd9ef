/*
 * Drives MusicService end to end through Phone, using a temporary folder of three songs. setUp
 * fills the folder before Phone.start, whose media store reads the songs when it is created. It
 * then turns shuffle off, so the play order is alpha, bravo, charlie. Each test sends intents with
 * phone.send, which starts the service and runs onStartCommand before returning, so the next
 * assert already sees the result. Results are read from the application (player status, current
 * item), the last broadcast action, the last foreground notification and fields of the service.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.galvino.android.musicplayer.MusicRetriever.Item;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/** Jobs 18 to 23 and 32: MusicService reached by the intents the program and notification send. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * JUnit gives each test a fresh root and deletes it afterwards, so no test sees another's
	 * songs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MusicFolder music;
	Phone phone;
	MusicApplication app;
	/**
	 * These are the library's own Item objects looked up in setUp, so assertSame checks identity
	 * with what the application returns.
	 */
	Item alpha, bravo, charlie;

	/** Alpha and Bravo in folder A, Charlie with album art and lyrics in folder B; no shuffle. */
	static MusicFolder threeSongs(File dir) throws Exception {
		MusicFolder music = new MusicFolder(dir);
		music.song("A/alpha.mp3", "Alpha", "Band", "One");
		music.song("A/bravo.mp3", "Bravo", "Band", "One");
		// The picture bytes come from the launcher icon in the source tree, read relative to the
		// working directory, so the tests must run from the project root or readAllBytes throws.
		music.song("B/charlie.mp3", "Charlie", "Trio", "Two", "la la la",
				Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath()));
		return music;
	}

	@Before
	public void setUp() throws Exception {
		music = threeSongs(tmp.getRoot());
		phone = new Phone().start();
		app = Phone.app();
		// Without shuffle, PLAY starts with alpha and SKIP moves to bravo, which the identity
		// asserts depend on.
		app.setShuffle(false);
		// Items are found by their full path, which is the folder root joined with the relative
		// path given to song().
		alpha = app.getItem(music.dir + "/A/alpha.mp3");
		bravo = app.getItem(music.dir + "/A/bravo.mp3");
		charlie = app.getItem(music.dir + "/B/charlie.mp3");
	}

	String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// With no broadcast sent yet, size() - 1 is -1 and get throws, so call this only after an
		// action that broadcasts.
		return sent.get(sent.size() - 1).getAction();
	}

	Notification notification() {
		return shadowOf(phone.service).getLastForegroundNotification();
	}

	void playThis(Item item) {
		// The song is named by its absolute path in the SongPath extra.
		phone.send(new Intent(MusicService.ACTION_PLAYTHIS).putExtra("SongPath", item.getPath()));
	}

	@Test
	public void playPauseResumeToggleAndStopWithNotificationAndLockScreen() {
		phone.send(MusicService.ACTION_PLAY);
		assertEquals(MusicService.State.Playing, app.getPlayerStatus());
		assertSame(alpha, app.getCurrentPlayItem());
		assertEquals(MusicService.PLAYING, lastBroadcast());
		assertEquals(alpha.getFullName(), notification().extras.getCharSequence(Notification.EXTRA_TEXT));
		// The lock-screen metadata is a private field of the client, so it is read through
		// ReflectionHelpers.
		MediaMetadata lockScreen = ReflectionHelpers.getField(phone.service.mRemoteControlClientCompat, "mMediaMetadata");
		assertEquals(alpha.getFullName(), lockScreen.getString(MediaMetadata.METADATA_KEY_TITLE));

		// The Reason extra carries the enum's ordinal, which the service turns back into
		// HeadPhone, as mPauseReason shows.
		phone.send(new Intent(MusicService.ACTION_PAUSE).putExtra("Reason", MusicService.PauseReason.HeadPhone.ordinal()));
		assertEquals(MusicService.State.Paused, app.getPlayerStatus());
		assertEquals(MusicService.PauseReason.HeadPhone, phone.service.mPauseReason);
		assertEquals(MusicService.PAUSED, lastBroadcast());
		phone.send(MusicService.ACTION_RESUME);
		assertEquals(MusicService.State.Playing, app.getPlayerStatus());
		// Toggle flips the state each time: Playing to Paused, then Paused back to Playing.
		phone.send(MusicService.ACTION_TOGGLE_PLAYBACK);
		assertEquals(MusicService.State.Paused, app.getPlayerStatus());
		phone.send(MusicService.ACTION_TOGGLE_PLAYBACK);
		assertEquals(MusicService.State.Playing, app.getPlayerStatus());
		// Checks that the media player itself runs, not only the status the application reports.
		assertTrue(phone.service.mPlayer.isPlaying());

		phone.send(MusicService.ACTION_STOP);
		assertEquals(MusicService.State.Stopped, app.getPlayerStatus());
		assertEquals(MusicService.STOPPED, lastBroadcast());
		// Stopping also takes the service out of the foreground and clears the current item.
		assertTrue(shadowOf(phone.service).isForegroundStopped());
		assertNull(app.getCurrentPlayItem());
	}

	@Test
	public void notificationButtonsSendRewindToggleSkipAndStop() {
		phone.send(MusicService.ACTION_PLAY);
		// The notification's remote views are inflated into a throwaway FrameLayout so that its
		// buttons can be clicked like real views.
		View buttons = notification().contentView.apply(app, new FrameLayout(app));
		buttons.findViewById(R.id.ff).performClick();
		// deliver() runs the main looper and passes any queued started-service intents to the
		// service, so each click takes effect before the assert.
		phone.deliver();
		assertSame(bravo, app.getCurrentPlayItem());
		buttons.findViewById(R.id.rew).performClick();
		phone.deliver();
		assertSame(alpha, app.getCurrentPlayItem());
		buttons.findViewById(R.id.pause).performClick();
		phone.deliver();
		assertEquals(MusicService.State.Paused, app.getPlayerStatus());
		buttons.findViewById(R.id.stop).performClick();
		phone.deliver();
		assertEquals(MusicService.State.Stopped, app.getPlayerStatus());
	}

	@Test
	public void emptyQueueEndsPlayAndTheLockScreenKeepsStopped() {
		phone.send(MusicService.ACTION_PLAY);
		phone.send(MusicService.ACTION_STOP);
		// After a stop, the queue is rebuilt from a newly added play list, and the next PLAY shows
		// the end-of-play toast and stays stopped.
		app.setForPlay(GridTest.cells(app.addPlayList(40, 40)));
		phone.send(MusicService.ACTION_PLAY);
		assertEquals("End of Play...", ShadowToast.getTextOfLatestToast());
		assertEquals(MusicService.State.Stopped, app.getPlayerStatus());
		// getField returns a generic value; the cast unboxes it to compare with the int constant.
		assertEquals(RemoteControlClient.PLAYSTATE_STOPPED,
				(int) ReflectionHelpers.getField(phone.service.mRemoteControlClientCompat, "mPlaybackState"));
	}

	/** Gives each timer thread started since those given a moment to end, and counts those still alive. */
	static int newTimersAlive(Set<Thread> before) throws InterruptedException {
		int alive = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Names starting with "Timer-" are the default names of java.util.Timer threads;
			// threads from the snapshot are left out, so only timers started during the test
			// count.
			if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
				// Waits up to 200 ms for each such thread, so a timer that was just cancelled has
				// time to end before it is counted.
				thread.join(200);
				alive += thread.isAlive() ? 1 : 0;
			}
		}
		return alive;
	}

	@Test
	public void skipIgnoredWhileStoppedRewindGoesBackCompletionPlaysNextAndOneTimerWatches() throws Exception {
		// Snapshot taken before any action, so the timer count below excludes threads from earlier
		// tests.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// SKIP while nothing plays is ignored and leaves the current item null.
		phone.send(MusicService.ACTION_SKIP);
		assertNull(app.getCurrentPlayItem());
		phone.send(MusicService.ACTION_PLAY);
		phone.send(MusicService.ACTION_SKIP);
		assertSame(bravo, app.getCurrentPlayItem());
		phone.send(MusicService.ACTION_REWIND);
		assertSame(alpha, app.getCurrentPlayItem());
		// Lets 12000 ms pass on the looper clock; alpha's completion moves play on to bravo.
		phone.play(12000);
		assertSame(bravo, app.getCurrentPlayItem());
		// While playing, exactly one new timer thread is alive; after STOP none is.
		assertEquals(1, newTimersAlive(before));
		phone.send(MusicService.ACTION_STOP);
		assertEquals(0, newTimersAlive(before));
	}

	@Test
	public void playGivenSongByPathOrUrlPassingOverOneTheMediaStoreLacks() {
		String gone = music.dir + "/A/gone.mp3";
		// This song is known to the application but has no file and no media store row, so loading
		// it fails.
		app.addSong(new Item(0, "", "", "Gone", "", gone, "", 0, null, 0, 0));
		phone.send(new Intent(MusicService.ACTION_PLAYTHIS).putExtra("SongPath", gone));
		assertEquals("Failed to load Song : " + gone + ". Consider doing a scan to update library.",
				ShadowToast.getTextOfLatestToast());
		// After the failure the player keeps its previous song, alpha.
		assertSame(alpha, app.getCurrentPlayItem());

		playThis(charlie);
		assertSame(charlie, app.getCurrentPlayItem());
		// ACTION_URL names the song by the intent's data URI instead of an extra.
		phone.send(new Intent(MusicService.ACTION_URL, Uri.parse(bravo.getPath())));
		assertSame(bravo, app.getCurrentPlayItem());
	}

	@Test
	public void whenNoQueuedSongIsInTheMediaStorePlayEndsUnderRepeatOneAndAll() {
		Item gone = LibraryRulesTest.item(music.dir + "/C/gone.mp3", "Gone", "", 0, 0);
		app.addSong(gone);
		app.addSong(LibraryRulesTest.item(music.dir + "/C/lost.mp3", "Lost", "", 0, 0));
		String failed = "Failed to open media files. Check your storage and consider doing a scan to update library.";
		// The queue is cleared first, so repeat ONE has only the requested missing song to try.
		app.setForPlay(null);
		app.setRepeatMode(MusicApplication.RepeatMode.ONE);
		playThis(gone);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		// Clearing the toasts ensures the second assert sees a new toast, not the one from the
		// repeat ONE case.
		ShadowToast.reset();
		app.setRepeatMode(MusicApplication.RepeatMode.All);
		app.setForPlay(GridTest.cells(app.getPlayList(gone)));
		phone.send(MusicService.ACTION_PLAY);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seekAndAutoJump() {
		phone.send(MusicService.ACTION_PLAY);
		assertEquals(500, phone.service.getCurrentPlayingPosition());
		// SeekAmount is an absolute position: from 500 it lands at 3000, not 3500.
		phone.send(new Intent(MusicService.ACTION_SEEK).putExtra("SeekAmount", 3000));
		assertEquals(3000, phone.service.getCurrentPlayingPosition());
		phone.send(MusicService.ACTION_PAUSE);
		phone.send(MusicService.ACTION_PLAY);
		// PAUSE then PLAY resumes at 3000 rather than starting the song again.
		assertEquals(3000, phone.service.getCurrentPlayingPosition());
		app.setAutoJump(4);
		phone.send(MusicService.ACTION_SKIP);
		// With auto-jump set to 4, the song reached by SKIP starts at 2000 ms instead of 500.
		assertEquals(2000, phone.service.getCurrentPlayingPosition());
	}

	@Test
	public void crossFadeStartsTheNextSongOnTheOtherPlayer() throws Exception {
		app.setCrossFade(12);
		phone.send(MusicService.ACTION_PLAY);
		// Polls up to 100 times with 50 ms sleeps, idling the main looper each round, until the
		// crossfade moves play to bravo; the wait is on wall time.
		for (int i = 0; i < 100 && app.getCurrentPlayItem() == alpha; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertSame(bravo, app.getCurrentPlayItem());
		// During the fade alpha still plays on the old player while bravo plays on the current
		// one.
		assertTrue(phone.service.mOldPlayer.isPlaying());
		assertTrue(phone.service.mPlayer.isPlaying());
	}

	@Test
	public void albumArtAndLyricsOfThePlayingSongOrTheLauncherIcon() {
		playThis(charlie);
		assertNotNull(app.getCurrentAlbumArt());
		// The lyrics text begins with the quoted title, artist and album, two blank lines, then
		// the song's own lyrics.
		assertTrue(app.getCurrentLyrics().startsWith("\"Charlie\"\nTrio\nTwo\n\n\nla la la\n"));
		// The notification's large icon is the very bitmap of the album art; for alpha, which has
		// none, the service's dummy art is used.
		assertSame(app.getCurrentAlbumArt(), notification().getLargeIcon().getBitmap());
		playThis(alpha);
		assertNull(app.getCurrentAlbumArt());
		assertNull(app.getCurrentLyrics());
		assertSame(phone.service.mDummyAlbumArt, notification().getLargeIcon().getBitmap());
	}

	@Test
	public void boundClientGetsServiceAndPositionAndUnlockIsBroadcast() {
		phone.send(MusicService.ACTION_PLAY);
		// The binder hands back the same service instance, whose position a bound client can read.
		MusicService.LocalBinder binder = (MusicService.LocalBinder) phone.service.onBind(new Intent());
		assertSame(phone.service, binder.getService());
		assertEquals(500, binder.getService().getCurrentPlayingPosition());
		// An ACTION_USER_PRESENT broadcast makes the application broadcast SCREENON.
		phone.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(MusicService.SCREENON, lastBroadcast());
	}
}
