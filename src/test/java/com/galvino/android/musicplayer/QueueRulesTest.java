/*
 * Tests MusicApplication's queue rules directly, without the service. setUp clears the saved
 * settings, adds five songs a to e, and clears the play queue. next(count) calls getNextItem(null)
 * count times and collects what it returns. A path given to getNextItem plays that song,
 * addNextRequest queues a song ahead of the round, and processRewindRequest steps back depending
 * on the player status.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galvino.android.musicplayer.MusicApplication.RepeatMode;
import com.galvino.android.musicplayer.MusicRetriever.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The queue rules that playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
	MusicApplication app;
	Item a, b, c, d, e;

	@Before
	public void setUp() {
		app = Phone.app();
		app.eraseConfiguration();
		app.prepareFolderPlayLists(0);
		a = add("a");
		b = add("b");
		c = add("c");
		d = add("d");
		e = add("e");
		app.setForPlay(null);
	}

	Item add(String name) {
		Item item = new Item(1, "", "", name, "", "/m/A/" + name + ".mp3", "", 0, null, 2004, 1);
		app.addSong(item);
		return item;
	}

	List<Item> next(int count) {
		List<Item> played = new ArrayList<Item>();
		for (int i = 0; i < count; i++)
			played.add(app.getNextItem(null));
		return played;
	}

	@Test
	public void shuffledRoundPlaysEachSongOnceThenEndsWithoutRepeatEvenAfterASongFromOutside() {
		app.setRepeatMode(RepeatMode.NONE);
		// Five draws with no duplicates means the shuffled round gave each of the five songs once.
		assertEquals(5, new HashSet<Item>(next(5)).size());
		Item outside = add("f");
		// A path picks that song even when it was added after the round began; the next draw is
		// null because the round is over and repeat is NONE.
		assertSame(outside, app.getNextItem(outside.getPath()));
		assertNull(app.getNextItem(null));
	}

	@Test
	public void repeatAllGoesOnInOrderWhenShuffleIsOff() {
		app.setShuffle(false);
		assertEquals(Arrays.asList(a, b, c, d, e, a, b), next(7));
	}

	@Test
	public void repeatAllRestartsTheRoundAfterSongsPickedByPathOrRequest() {
		app.setShuffle(false);
		next(1);
		for (Item item : Arrays.asList(b, c, d, e))
			app.getNextItem(item.getPath());
		// After a, the other four were all played by path, so the round is complete and the next
		// draw starts again at a.
		assertSame(a, app.getNextItem(null));
		for (Item item : Arrays.asList(b, c, d, e))
			app.addNextRequest(item);
		assertEquals(Arrays.asList(b, c, d, e), next(4));
		assertSame(a, app.getNextItem(null));
	}

	@Test
	public void repeatOneReplaysTheLastSong() {
		app.setShuffle(false);
		next(2);
		app.setRepeatMode(RepeatMode.ONE);
		assertEquals(Arrays.asList(b, b), next(2));
	}

	@Test
	public void requestsComeFirstAndAPlayedPathIsRotatedOut() {
		app.setShuffle(false);
		app.addNextRequest(d);
		// The requested d plays before the round's own first song, a.
		assertEquals(Arrays.asList(d, a), next(2));
		assertSame(c, app.getNextItem(c.getPath()));
		assertEquals(Arrays.asList(e, d), next(2));
	}

	@Test
	public void rewindReturnsTheSongBeforeOnlyWhilePlayingOrPaused() {
		app.setShuffle(false);
		next(3);
		// The player status is not yet Paused or Playing, so rewind gives null.
		assertNull(app.processRewindRequest());
		app.setPlayerStatus(MusicService.State.Paused);
		assertSame(b, app.processRewindRequest());
		// After rewinding to b, the queue is rotated so that c comes first and b last.
		assertEquals(Arrays.asList(c, d, e, a, b), app.getCurrentQueue());
	}

	@Test
	public void bandFrequenciesAreLabelled() {
		MusicService service = new MusicService();
		assertEquals("", service.milliHzToString(999));
		assertEquals("60Hz", service.milliHzToString(60000));
		// 1500000 mHz is 1500 Hz and is shown as 1kHz, so the kHz value is cut down to whole
		// units; below 1000 mHz the label is empty.
		assertEquals("1kHz", service.milliHzToString(1500000));
		assertEquals("14kHz", service.milliHzToString(14000000));
	}
}
