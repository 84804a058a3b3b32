/*
 * Checks Playlist's index bookkeeping, advance rules and identity tests on lists built by a helper
 * that gives track i the URI "t<i>.wav" and the title "Track <i>". Each test builds fresh lists,
 * so no state carries between them. The order tests first set repeatMode or shuffleMode, then move
 * with setCurrentIndex, next and previous, and read the index back. The shuffle checks call
 * shuffle() only after shuffleMode is set and the start index is chosen, because the expected
 * order starts from the current track.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest {
	/**
	 * The id string fills both leading constructor arguments, so lists built here differ only by
	 * that string and their track count.
	 */
	private static Playlist playlist(String id, int tracks) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks; i++) {
			items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", PlayerType.FILE));
		}
		return new Playlist(id, id, items);
	}

	@Test
	public void currentIndexIgnoresInvalidIndexes() {
		Playlist list = playlist("a", 3);
		// A new list has no current track (-1). Setting 3 on a three-track list is out of range
		// and leaves it at -1.
		assertEquals(-1, list.getCurrentIndex());
		assertFalse(list.isCurrentIndex(-1));
		list.setCurrentIndex(3);
		assertEquals(-1, list.getCurrentIndex());
		list.setCurrentIndex(2);
		assertTrue(list.isCurrentIndex(2));
		assertEquals("t2.wav", list.getCurrentItem().uri);
		assertEquals(1, list.indexOfUri("t1.wav"));
		// The same URI with another title gives -1, so unlike indexOfUri, indexOf matches on more
		// than the URI.
		assertEquals(-1, list.indexOf(new AudioItem("t1.wav", "Other title", "", PlayerType.FILE)));
	}

	@Test
	public void sequentialEndsUnlessRepeating() {
		Playlist list = playlist("a", 3);
		// With no current track, a manual next lands on index 0. Without repeat, previous from the
		// first track fails.
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertFalse(list.previous());
		list.setCurrentIndex(2);
		// At the last track a completed advance returns false and keeps index 2. With ALL_TRACKS
		// it wraps to 0, and previous wraps back to 2.
		assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void repeatOneTrackRepeatsOnlyCompletedTracks() {
		Playlist list = playlist("a", 3);
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(1);
		// ONE_TRACK keeps index 1 only for a COMPLETED advance; a MANUAL advance still moves on to
		// 2.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist list = playlist("a", 10);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(4);
		list.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(list.getCurrentIndex());
		// Each completed advance must give an index not seen before, and the loop ends when next
		// returns false, so ten distinct indexes prove each track played exactly once.
		while (list.next(Playlist.AdvanceReason.COMPLETED)) {
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertEquals(10, played.size());
		// previous walks back the same order
		int last = list.getCurrentIndex();
		assertTrue(list.previous());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(last, list.getCurrentIndex());
	}

	@Test
	public void samenessOfPlaylists() {
		Playlist list = playlist("a", 10);
		// The same id with a different track count counts as the same playlist but does not match,
		// so matches compares more than the id.
		Playlist reloaded = playlist("a", 4);
		assertTrue(list.isSamePlaylist(reloaded));
		assertFalse(list.isSamePlaylist(playlist("b", 10)));
		assertFalse(list.matches(reloaded));
		assertTrue(list.matches(list));

		Playlist other = playlist("a", 10);
		assertTrue(list.hasSameOrder(other));
		other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		other.shuffle();
		// hasSameOrder turns false once one side's order is shuffled, yet a list always has its
		// own order.
		assertFalse(list.hasSameOrder(other));
		assertTrue(other.hasSameOrder(other));
	}
}
