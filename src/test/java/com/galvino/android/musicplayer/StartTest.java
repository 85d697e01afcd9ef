/*
 * Starts the program on three songs in two folders and checks that the service exists, that
 * exactly two library cells hold songs, and that all three songs are queued. Pausing the activity
 * must then write .songlist into the files folder.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherStartsServiceLoadsLibraryQueuesAllAndSavesOnLeaving() throws Exception {
		MusicFolder music = new MusicFolder(tmp.getRoot());
		music.song("Rock/a.mp3", "A", "Band", "One");
		music.song("Rock/b.mp3", "B", "Band", "One");
		music.song("Jazz/c.mp3", "C", "Trio", "Two");

		Phone phone = new Phone().start();
		MusicApplication app = Phone.app();

		assertNotNull(phone.service);
		int cellsWithSongs = 0;
		for (MusicApplication.PlayList cell : app.getPlayLists())
			if (cell.getCount() > 0)
				cellsWithSongs++;
		// Rock and Jazz each give one cell with songs.
		assertEquals(2, cellsWithSongs);
		assertEquals(3, app.getCurrentQueue().size());

		phone.activity.pause();
		assertTrue(new File(app.getFilesDir(), ".songlist").exists());
	}
}
