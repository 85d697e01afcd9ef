package com.galvino.android.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone around the program, run by Robolectric: it registers the media store
 * stand-in, launches MainActivity as the launcher does and hands every started-service intent to
 * one MusicService (Robolectric only records them). Run as a test it lists the library's cells,
 * presses the media keys named in the system property keys and lists the saved files.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	public MediaStoreProvider mediaStore;
	public ActivityController<MainActivity> activity;
	public MusicService service;
	int startId = 0;

	public static MusicApplication app() {
		return (MusicApplication) RuntimeEnvironment.getApplication();
	}

	/** Registers the media store stand-in, launches MainActivity and waits for the library. */
	public Phone start() throws InterruptedException {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		deliver();
		waitForLibrary();
		return this;
	}

	/** Hands each intent given to startService to the one MusicService. */
	public void deliver() {
		Intent intent;
		ShadowLooper.idleMainLooper();
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(MusicService.class, intent).create().get();
			service.onStartCommand(intent, 0, ++startId);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Sends the action to the service as the program's screens and the notification do. */
	public void send(Intent intent) {
		app().startService(intent.setClass(app(), MusicService.class));
		deliver();
	}

	public void send(String action) {
		send(new Intent(action));
	}

	public void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		deliver();
	}

	/** Lets the given time of play pass on the main looper's clock. */
	public void play(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		deliver();
	}

	/** Waits for the background load or scan, then for its result on the main thread. */
	public void waitForLibrary() throws InterruptedException {
		for (int i = 0; i < 1000 && app().isMusicRetrieving; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		deliver();
	}

	public static Intent mediaKey(int keyCode) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	static String name(MusicRetriever.Item item) {
		return item == null ? "none" : item.getFullName();
	}

	@Test
	public void run() throws Exception {
		start();
		MusicApplication app = app();
		for (MusicApplication.PlayList cell : app.getPlayLists()) {
			if (cell.getCount() == 0)
				continue;
			System.out.println("cell \"" + cell.getTitle() + "\" " + cell.getName() + " (" + cell.getCount() + ")");
			for (MusicRetriever.Item item : app.prepareSongList(new ArrayList<MusicApplication.PlayList>(Arrays.asList(cell))))
				System.out.println("    " + item.getFullName());
		}
		String keys = System.getProperty("keys", "");
		for (String key : keys.split(",")) {
			if (key.trim().length() == 0)
				continue;
			broadcast(mediaKey(KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + key.trim())));
			String now = name(app.getCurrentPlayItem());
			play(1000);
			Notification notification = shadowOf(service).getLastForegroundNotification();
			System.out.println(key.trim() + ": song " + now + "; a second later: " + app.getPlayerStatus()
					+ ", song: " + name(app.getCurrentPlayItem())
					+ ", notification: " + (notification == null || shadowOf(service).isForegroundStopped() ? "none"
							: notification.extras.getCharSequence(Notification.EXTRA_TEXT))
					+ ", toast: " + ShadowToast.getTextOfLatestToast());
		}
		activity.pause();
		System.out.println("saved: " + Arrays.toString(app.getFilesDir().list()));
	}
}
