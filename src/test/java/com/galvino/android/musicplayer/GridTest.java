/*
 * Checks the playlist grid through MusicApplication calls: which songs a set of chosen cells
 * queues and in what order, moving, copying and merging songs between cells, growing the grid, the
 * trash cell, play-next requests, help screens, saved icons and album art, and search words. Each
 * test calls start(), which writes two albums and an .m3u list under Rock, starts a phone, and
 * looks up the three songs and four cells. The trial tests write the app's private .mydata or
 * .gridlist file before start(), so those files exist when the phone starts.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.galvino.android.musicplayer.MusicApplication.PlayList;
import com.galvino.android.musicplayer.MusicRetriever.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** Jobs 6 to 16, through MusicApplication as the program's screens call it. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MusicApplication app;
	Phone phone;
	String rock;
	Item alpha, beta, gamma;
	PlayList album1, album2, favourites, empty;

	void start() throws Exception {
		// The last-modified times (3,000,000, 2,000,000 and 1,000,000 ms) and the leading 2 and 1
		// in the file names give the songs distinct dates and track numbers for the sort tests.
		MusicFolder music = new MusicFolder(tmp.newFolder("music"));
		rock = new File(music.dir, "Rock").getPath();
		music.song("Rock/Album1/2 alpha.mp3", "Alpha", "Band", "Disc").setLastModified(3000000);
		music.song("Rock/Album1/1 beta.mp3", "Beta", "Band", "Disc").setLastModified(2000000);
		music.song("Rock/Album2/gamma.mp3", "Gamma", "Other", "Second").setLastModified(1000000);
		music.playlist("Rock/Favourites.m3u", "Album1/2 alpha.mp3", "Album2/gamma.mp3");
		phone = new Phone().start();
		app = Phone.app();
		alpha = app.getItem(rock + "/Album1/2 alpha.mp3");
		beta = app.getItem(rock + "/Album1/1 beta.mp3");
		gamma = app.getItem(rock + "/Album2/gamma.mp3");
		album1 = app.getPlayList(alpha);
		album2 = app.getPlayList(gamma);
		// Favourites is the cell claimed by the .m3u file; New is looked up by name and starts
		// with no songs.
		favourites = app.getPlayList("Favourites");
		empty = app.getPlayList("New");
	}

	static ArrayList<PlayList> cells(PlayList... cells) {
		// Copies the cells into a mutable ArrayList, the type setForPlay takes.
		return new ArrayList<PlayList>(Arrays.asList(cells));
	}

	void assertQueue(Item... expected) {
		assertEquals(Arrays.asList(expected), app.getCurrentQueue());
	}

	@Test
	public void playChosenCellsOnceEachInTheChosenOrder() throws Exception {
		start();
		// Favourites repeats alpha from album1, yet the queue holds each song once.
		app.setForPlay(cells(album1, favourites));
		assertQueue(alpha, beta, gamma);
		app.setSortOrder(1);
		assertQueue(beta, alpha, gamma);
		app.setSortOrder(2);
		assertQueue(gamma, beta, alpha);
		// An empty cell list still queues all three songs.
		app.setForPlay(cells());
		assertEquals(3, app.getCurrentQueue().size());
	}

	@Test
	public void moveReassignsCountsAndLeavesQueueAndRequests() throws Exception {
		start();
		// beta is requested to play next before it is moved. The move returns its old cell,
		// updates both counts, and drops beta from the queue and from the requests.
		app.addNextRequest(beta);
		assertSame(album1, app.moveToPlaylist(empty, beta));
		assertSame(empty, app.getPlayList(beta));
		assertEquals(1, album1.getCount());
		assertEquals(1, empty.getCount());
		assertFalse(app.getCurrentQueue().contains(beta));
		assertTrue(app.mRequests.isEmpty());

		// With nothing playing, moving the current song returns null. Once PLAYTHIS starts gamma,
		// the same call returns gamma's old cell, album2.
		assertNull(app.moveCurrentSongToPlaylist(empty));
		phone.send(new Intent(MusicService.ACTION_PLAYTHIS).putExtra("SongPath", gamma.getPath()));
		assertSame(album2, app.moveCurrentSongToPlaylist(empty));
		assertEquals(2, empty.getCount());
	}

	@Test
	public void copyAddsOnlyAReferenceWhileTheTrialHolds() throws Exception {
		start();
		// With isCopyItems on, gamma stays in album2. The empty cell gets only a reference, stored
		// as a quote followed by the path, and counts it.
		app.isCopyItems = true;
		app.moveToPlaylist(empty, gamma);
		assertSame(album2, app.getPlayList(gamma));
		assertEquals("\"" + gamma.getPath(), empty.getSongs());
		assertEquals(1, empty.getCount());
	}

	@Test
	public void expiredTrialStaysLockedAndCopyFallsBackToMove() throws Exception {
		// .mydata holds the time 1000, long past, so checksum is -1 and the copy turns into a move
		// with no reference kept.
		LibraryRulesTest.write(".mydata", "1000");
		start();
		assertEquals(-1, app.checksum);
		app.isCopyItems = true;
		app.moveToPlaylist(empty, gamma);
		assertSame(empty, app.getPlayList(gamma));
		assertEquals("", empty.getSongs());
	}

	@Test
	public void firstStartBeginsTheTrialOnACleanGrid() throws Exception {
		// A saved grid line with a cell named Old is written. The first start, with no .mydata,
		// writes a future time to .mydata, sets checksum to 1 or 2, and builds 600 fresh cells
		// without Old.
		LibraryRulesTest.write(".gridlist", "1|0|0|0|0|Old|||Old");
		start();
		assertTrue(app.checksum == 1 || app.checksum == 2);
		BufferedReader in = new BufferedReader(new FileReader(new File(app.getFilesDir(), ".mydata")));
		assertTrue(Long.parseLong(in.readLine()) > System.currentTimeMillis());
		in.close();
		assertEquals(600, app.getPlayLists().size());
		for (PlayList cell : app.getPlayLists())
			assertFalse(cell.getName().equals("Old"));
	}

	@Test
	public void mergeMovesSongsAndReferencesWithoutCountingTwice() throws Exception {
		start();
		// album1's two songs move into favourites, which already held alpha by reference. The cell
		// then counts 3 songs, and only gamma's reference is left, since alpha now belongs to the
		// cell itself.
		app.mergePlayLists(album1, favourites);
		assertEquals(0, album1.getCount());
		assertEquals(3, favourites.getCount());
		assertEquals("\"" + gamma.getPath(), favourites.getSongs());
		assertEquals(new HashSet<Item>(Arrays.asList(alpha, beta, gamma)),
				new HashSet<Item>(app.prepareSongList(cells(favourites))));
	}

	@Test
	public void gridGrowsByARowAndAColumn() throws Exception {
		start();
		// The 30-row by 20-column grid of 600 cells grows to 31 × 21 = 651, so the last added cell
		// is at row 30, column 20.
		PlayList last = app.addExtraPlayLists();
		assertEquals(651, app.getPlayLists().size());
		assertEquals(30, last.getRow());
		assertEquals(20, last.getColumn());
		// A cell added at row 31, column 2 gets the next id, 652, and the default name "PlayList
		// 31,2".
		PlayList added = app.addPlayList(31, 2);
		assertEquals(652, added.getId());
		assertEquals("PlayList 31,2", added.getName());
	}

	@Test
	public void trashIsOneCachedCellNamedTrash() throws Exception {
		start();
		// The same cell object comes back on each call.
		PlayList trash = app.getTrashPlayList();
		assertEquals("Trash", trash.getName());
		assertSame(trash, app.getTrashPlayList());
		// Trashing beta moves it out of album1; trashing it a second time does not count it twice.
		app.addToTrash(beta);
		assertSame(trash, app.getPlayList(beta));
		assertEquals(1, trash.getCount());
		assertEquals(1, album1.getCount());
		app.addToTrash(beta);
		assertEquals(1, trash.getCount());
	}

	@Test
	public void requestedSongPlaysNext() throws Exception {
		start();
		app.setShuffle(false);
		phone.send(new Intent(MusicService.ACTION_PLAYTHIS).putExtra("SongPath", alpha.getPath()));
		// gamma and beta are requested, then beta's request is removed, which clears its selected
		// flag. The skip plays gamma, clears its flag and empties the requests.
		app.addNextRequest(gamma);
		app.addNextRequest(beta);
		app.removeRequest(beta);
		assertFalse(beta.isSelected());
		phone.send(MusicService.ACTION_SKIP);
		assertSame(gamma, app.getCurrentPlayItem());
		assertFalse(gamma.isSelected());
		assertTrue(app.mRequests.isEmpty());
	}

	@Test
	public void helpScreensHideOnceMarked() throws Exception {
		start();
		assertEquals("Help - List View", app.getHelpTitle(app.listHelp));
		assertTrue(app.getHelp(app.listHelp).startsWith("PLAY : Click"));
		// Marking one help screen hides only that screen; marking it false shows it again.
		app.resetHelp(app.listHelp, true);
		assertNull(app.getHelp(app.listHelp));
		assertNull(app.getHelpTitle(app.listHelp));
		assertNotNull(app.getHelp(app.mainHelp));
		app.resetHelp(app.listHelp, false);
		assertNotNull(app.getHelp(app.listHelp));
	}

	@Test
	public void privateIconsComeBackAndRecentArtKeepsTwenty() throws Exception {
		start();
		// saveBitmap writes one .png to the private files. After privateIcons is cleared,
		// readSongList loads it again by file name.
		app.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertEquals("New icon is saved to your private collection.", ShadowToast.getTextOfLatestToast());
		String[] pngs = app.getFilesDir().list((dir, name) -> name.endsWith(".png"));
		assertEquals(1, pngs.length);
		app.privateIcons.clear();
		app.readSongList();
		assertNotNull(app.getBitmap(pngs[0]));

		Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Twenty-one bitmaps are added; the recent list keeps 20 and drops the first one.
		app.addArtBitmap(first);
		for (int i = 0; i < 20; i++)
			app.addArtBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertEquals(20, app.recentArtPics.size());
		assertFalse(app.recentArtPics.contains(first));
	}

	@Test
	public void searchWordsAreDistinctAndLongerThanTwo() throws Exception {
		start();
		// Words of two letters or fewer are dropped, the artist and album shared by both songs
		// appear once, and the year tag 2004 counts as a word.
		assertEquals(new HashSet<String>(Arrays.asList("Alpha", "Beta", "Band", "Disc", "2004")),
				app.prepareSearchTokens(new ArrayList<Item>(Arrays.asList(alpha, beta))));
	}
}
