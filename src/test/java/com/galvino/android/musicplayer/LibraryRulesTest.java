/*
 * Checks the library rules directly on MusicApplication, without scanning files. The tests cover
 * how tags and paths give a song's name, track and year, how folder names shorten to cell titles,
 * which cell a new song's folder gets, merging and deleting, and how saved files with bad fields
 * are read. setUp erases the configuration and lays out the folder cells before each test. Items
 * are built by hand with item(), and write() puts text into the app's private files.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvino.android.musicplayer.MusicApplication.PlayList;
import com.galvino.android.musicplayer.MusicRetriever.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** The rules that the library jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
	MusicApplication app;

	@Before
	public void setUp() {
		app = Phone.app();
		app.eraseConfiguration();
		app.prepareFolderPlayLists(0);
	}

	static Item item(String path, String title, String artist, int year, int track) {
		// Only path, title, artist, year and track vary; every other Item field is zero, empty or
		// null.
		return new Item(0, "", artist, title, "", path, "", 0, null, year, track);
	}

	Item add(String path) {
		Item item = item(path, "", "", 2004, 1);
		app.addSong(item);
		return item;
	}

	String named(String path, String title, String artist, int year, int track) {
		Item item = item(path, title, artist, year, track);
		app.processMetadata(item);
		// Joins the full name and the track with "#", as in "Song #7".
		return item.getFullName() + "#" + item.getTrack();
	}

	@Test
	public void metadataTakesTrackYearAndTokensOnce() {
		// With no track tag, the leading 07 of the file name gives track 7; a track tag of 2 wins
		// over it.
		assertEquals("Song #7", named("/m/07 song.mp3", "Song", "", 0, 0));
		assertEquals("Song #2", named("/m/07 song.mp3", "Song", "", 0, 2));
		// With no year tag, the 1999 in the folder name is used, and a tag of 2004 wins over it. A
		// tag of 1900 gives no year even with 1985 in the folder, and a tag of 3000 gives none
		// either.
		assertEquals("X - 1999 #0", named("/m/1999 Hits/x.mp3", "", "", 0, 0));
		assertEquals("X - 2004 #0", named("/m/1999 Hits/x.mp3", "", "", 2004, 0));
		assertEquals("X #0", named("/m/1985/x.mp3", "", "", 1900, 0));
		assertEquals("X #0", named("/m/x.mp3", "", "", 3000, 0));
		assertEquals("Band Live  Encore - 2004 #0", named("/m/band live 2004.mp3", "Live Encore", "Band", 2004, 0));
	}

	@Test
	public void longFolderNamesAreShortenedToTwelve() {
		// Names of up to twelve characters stay as they are. Longer ones are cut down to twelve,
		// as MyFavoriteSongs2019 becomes MyFavoritFS2, and a name made of single letters becomes
		// folder.
		assertEquals("Short", app.makeTitle("Short"));
		assertEquals("TwelveLetter", app.makeTitle("TwelveLetter"));
		assertEquals("MyFavoritFS2", app.makeTitle("MyFavoriteSongs2019"));
		assertEquals("folder", app.makeTitle("a b c d e f g h i j k l m n o"));
	}

	@Test
	public void songGoesToItsFolderThenSiblingRowThenFreeRowThenAnyCellThenAGrownGrid() {
		PlayList a = app.getPlayList(add("/m/A/1.mp3"));
		// A second song in /m/A joins the same cell. /m/B, a sibling under /m, takes the same row
		// at column 1, and /n/C, under another parent, starts row 1.
		assertSame(a, app.getPlayList(add("/m/A/2.mp3")));
		assertEquals(2, a.getCount());
		PlayList b = app.getPlayList(add("/m/B/3.mp3"));
		assertEquals(a.getRow(), b.getRow());
		assertEquals(1, b.getColumn());
		assertEquals(1, app.getPlayList(add("/n/C/4.mp3")).getRow());

		// Folders /p2/D to /p29/D fill rows 2 to 29, so /q/E finds no free row and takes the next
		// free cell, at row 0, column 2.
		for (int i = 2; i < 30; i++)
			add("/p" + i + "/D/s.mp3");
		PlayList any = app.getPlayList(add("/q/E/5.mp3"));
		assertEquals(0, any.getRow());
		assertEquals(2, any.getColumn());

		// Each empty cell gets a count, so none is free. The next folder grows the grid to 651
		// cells and lands in the new row 30, named by its folder path.
		for (PlayList cell : app.getPlayLists())
			if (cell.getCount() == 0)
				cell.increment();
		PlayList grown = app.getPlayList(add("/r/F/6.mp3"));
		assertEquals(651, app.getPlayLists().size());
		assertEquals(30, grown.getRow());
		assertEquals("/r/F", grown.getName());
	}

	@Test
	public void aNewSiblingFolderTakesTheIconOfTheCellsRestoredOnANewStart() {
		// Cell 1 is given the name /m/R/A, icon 44 and one song. After the cells are laid out
		// again, the sibling folder /m/R/C takes icon 44.
		PlayList restored = app.getPlayList(1);
		restored.setName("/m/R/A");
		restored.setIcon(44);
		restored.increment();
		app.prepareFolderPlayLists(0);
		assertEquals(44, app.getPlayList(add("/m/R/C/1.mp3")).getIcon());
	}

	@Test
	public void mergeCopiesOnlyReferencesTheTargetDoesNotHold() {
		Item x = add("/m/A/x.mp3");
		Item y = add("/m/B/y.mp3");
		PlayList target = app.getPlayList(x);
		PlayList source = app.getPlayList("List");
		// x already sits in target, so only y's reference is copied, and target counts x plus that
		// reference, 2.
		source.addSong(x.getPath());
		source.addSong(y.getPath());
		app.mergePlayLists(source, target);
		assertEquals("\"" + y.getPath(), target.getSongs());
		assertEquals(2, target.getCount());
	}

	@Test
	public void deletingMarkedSongsRecountsEveryCell() {
		Item a = add("/m/A/a.mp3");
		Item b = add("/m/A/b.mp3");
		Item c = add("/m/B/c.mp3");
		PlayList list = app.getPlayList("List");
		list.addSong(a.getPath());
		list.addSong(c.getPath());
		// Every song is marked, then only a is added again. Deletion keeps a, drops b and c,
		// recounts a's cell to 1, removes c's reference from List, and leaves cell 2 at 0.
		app.markAllForDeletion();
		app.addSong(item(a.getPath(), "", "", 0, 0));
		app.deleteAllMarkedForDeletion();
		assertEquals(Arrays.asList(a), app.getSongItems());
		assertEquals(1, app.getPlayList(a).getCount());
		assertEquals(1, list.getCount());
		assertEquals("\"" + a.getPath(), list.getSongs());
		assertEquals(0, app.getPlayList(2).getCount());
	}

	@Test
	public void savedListsWithMissingOrBadTokensReadAsDefaults() throws Exception {
		app.cells.clear();
		// .mydata gets a time 100 s ahead. The gridlist line's x reads as column 0 with row 2 and
		// an empty name, and the song line's empty and bad fields read as 0 with the date
		// 2015/01/01. Skin abc reads as 0 and band z as 0.
		write(".mydata", "" + (System.currentTimeMillis() + 100000));
		write(".gridlist", "5|x|2");
		write(".songlist", "5|/m/s.mp3|alb||||bad");
		write(".settings", "skin:abc\nbands:1|z|3");
		assertTrue(app.readSongList());

		PlayList cell = app.getPlayList(5);
		assertEquals(0, cell.getColumn());
		assertEquals(2, cell.getRow());
		assertEquals("", cell.getName());
		assertEquals(1, cell.getCount());
		Item song = app.getItem("/m/s.mp3");
		assertEquals("alb", song.getAlbum());
		assertEquals(0, song.getDuration());
		assertEquals(0, song.getYear());
		assertEquals(app.dateFormat.parse("2015/01/01"), song.getDate());
		assertEquals(0, app.skinBackground);
		assertEquals("[1, 0, 3]", Arrays.toString(app.bands));
	}

	/** Writes one of the app's private files. */
	static void write(String name, String text) throws Exception {
		FileWriter out = new FileWriter(new File(Phone.app().getFilesDir(), name));
		// A newline ends the written text, so the last field is followed by a line end.
		out.write(text + "\n");
		out.close();
	}
}
