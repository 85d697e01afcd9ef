/*
 * Runs the library from a full phone start over a temporary folder: the first scan of two album
 * folders and an .m3u list, the cells they get, saving on pause and reading back after a restart,
 * and a rescan after files change. setUp writes the songs before Phone().start(), so the first
 * scan sees them. restart() empties the application's cells and song maps and clears the retrieved
 * flag, so the next start has to read the saved files.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvino.android.musicplayer.MusicApplication.PlayList;
import com.galvino.android.musicplayer.MusicRetriever.Item;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Jobs 2 to 5: first scan, playlists import, saved library and rescan, from the start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MusicFolder music;
	String rock;
	Phone phone;
	MusicApplication app;

	@Before
	public void setUp() throws Exception {
		music = new MusicFolder(tmp.newFolder("music"));
		rock = new File(music.dir, "Rock").getPath();
		music.song("Rock/Album1/03 hello world.mp3", "Hello World", "Band", "Disc");
		music.song("Rock/Album1/b.mp3", "Bee", "Band", "Disc");
		music.song("Rock/Album2/c.mp3", "Sea", "Other", "Second");
		music.playlist("Rock/Favourites.m3u", "Album1/b.mp3", "Album2/c.mp3");
		phone = new Phone().start();
		app = Phone.app();
	}

	/** Forgets what the process held and starts again. */
	static Phone restart() throws Exception {
		MusicApplication app = Phone.app();
		app.cells.clear();
		app.songs.clear();
		app.mSongItems.clear();
		// With the flag cleared, the new start does not treat the library as already loaded.
		app.isMusicAlreadyRetrieved = false;
		return new Phone().start();
	}

	@Test
	public void firstScanNamesSongsAndGivesSiblingFoldersCellsOnOneRow() {
		Item hello = app.getItem(rock + "/Album1/03 hello world.mp3");
		// The full name joins title, artist, album and the 2004 year tag, and the leading 03 of
		// the file name gives track 3.
		assertEquals("Hello World - Band - Disc - 2004 ", hello.getFullName());
		assertEquals(3, hello.getTrack());
		assertEquals(3, app.getSongItems().size());

		PlayList album1 = app.getPlayList(rock + "/Album1");
		PlayList album2 = app.getPlayList(rock + "/Album2");
		assertEquals("Album1", album1.getTitle());
		assertEquals(2, album1.getCount());
		assertEquals(1, album2.getCount());
		// Album1 and Album2 share the parent Rock, so they sit on one row with the same icon, in a
		// grid of 600 cells.
		assertEquals(album1.getRow(), album2.getRow());
		assertEquals(album1.getIcon(), album2.getIcon());
		assertEquals(600, app.getPlayLists().size());
	}

	@Test
	public void playlistClaimsACellByNameWithPathReferences() {
		PlayList favourites = app.getPlayList("Favourites");
		// The cell keeps each path after a quote, and no song is mapped to it, so the songs stay
		// in their folder cells.
		assertEquals(2, favourites.getCount());
		assertEquals("\"" + rock + "/Album1/b.mp3\"" + rock + "/Album2/c.mp3", favourites.getSongs());
		assertFalse(app.songs.containsValue(favourites));
	}

	@Test
	public void savedLibraryAndSettingsComeBackWithoutTheMediaStore() throws Exception {
		assertTrue(app.checksum > 0);
		// Settings are changed and Album1's files deleted before the pause saves. The fields are
		// then reset and the process restarted, so every value checked afterwards comes from the
		// saved files. Album1 still counts 2 songs although its files are gone.
		app.skinBackground = 5;
		app.resetHelp(app.mainHelp, true);
		app.isEqualizerEnabled = true;
		app.bassBoost = 300;
		app.leftVolume = 0.5f;
		app.bands = new short[] { 1, 2, 3, 4, 5 };
		for (File file : new File(rock, "Album1").listFiles())
			file.delete();

		phone.activity.pause();
		app.skinBackground = 0;
		app.resetHelp(app.mainHelp, false);
		app.isEqualizerEnabled = false;
		app.bassBoost = 0;
		app.leftVolume = 1;
		app.bands = new short[5];
		restart();

		assertEquals(3, app.getSongItems().size());
		assertEquals("Hello World - Band - Disc - 2004 ", app.getItem(rock + "/Album1/03 hello world.mp3").getFullName());
		assertEquals(2, app.getPlayList(rock + "/Album1").getCount());
		assertEquals(2, app.getPlayList("Favourites").getCount());
		assertEquals(5, app.skinBackground);
		assertNull(app.getHelp(app.mainHelp));
		assertTrue(app.isEqualizerEnabled);
		assertEquals(300, app.bassBoost);
		assertEquals(0.5f, app.leftVolume, 0);
		assertEquals("[1, 2, 3, 4, 5]", Arrays.toString(app.bands));
		assertEquals(2, app.checksum);
	}

	@Test
	public void rescanKeepsAddsAndDropsSongsAndIsIgnoredWhileRunning() throws Exception {
		// b.mp3 is deleted and Pop/d.mp3 added, then the media store is scanned again.
		new File(rock, "Album1/b.mp3").delete();
		music.song("Pop/d.mp3", "Dee", "Singer", "Third");
		phone.mediaStore.scan();
		app.isMusicJustScanned = false;
		// While isMusicRetrieving is set, ACTION_SCAN does nothing, so isMusicJustScanned stays
		// false.
		app.isMusicRetrieving = true;
		phone.send(MusicService.ACTION_SCAN);
		assertFalse(app.isMusicJustScanned);

		app.isMusicRetrieving = false;
		// Once the flag is cleared the scan runs. b leaves its folder cell and Favourites, d gets
		// a new Pop cell, and three songs are queued.
		phone.send(MusicService.ACTION_SCAN);
		phone.waitForLibrary();

		assertTrue(app.isMusicJustScanned);
		assertEquals(3, app.getSongItems().size());
		assertNull(app.getItem(rock + "/Album1/b.mp3"));
		assertNotNull(app.getItem(music.dir + "/Pop/d.mp3"));
		assertEquals(1, app.getPlayList(rock + "/Album1").getCount());
		assertEquals(1, app.getPlayList(music.dir + "/Pop").getCount());
		assertEquals(1, app.getPlayList("Favourites").getCount());
		assertEquals(3, app.getCurrentQueue().size());
	}
}
