package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a shuffle order and the modes that decide what plays next.
 * A screen and the audio service may hold the same object, so index changes are seen by both.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * How the playlist came to be.
	 */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: a track that completed repeats itself under ONE_TRACK, a manual
	 * step always moves.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	private static final Random random = new Random();

	public final String id;
	public final String name;
	public String title = "";
	public String subtitle = "";
	public String description = "";
	public String imageUrl = "";
	public String author = "";
	public String album = "";
	public String genre = "";
	public String link = "";
	/**
	 * Asset folder the items' relative uris live in; empty for none.
	 */
	public String folder = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The service's state as last seen by a screen; kept with the list so its rows can show it.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/**
	 * Play order under SHUFFLE, a permutation of the item indexes; null until first shuffled.
	 */
	private int[] shuffleOrder;

	public Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	/**
	 * The screens call this before comparing their list with the service's. Comparisons here read
	 * only the two playlists, which are handed between threads through the main looper, so there is
	 * no shared state to bring up to date first.
	 */
	public static void sync() {
	}

	/**
	 * A playlist whose track types name a playlist link has to be expanded by the playlist manager
	 * before it can be played.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PlayerType.fromString(types[i]) == PlayerType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An invalid index leaves the current index as it is.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a new play order with the current track first, so the tracks after it come at random.
	 */
	public void shuffle() {
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order. Under ONE_TRACK a completed track plays again. After
	 * the last track, ALL_TRACKS and ONE_TRACK start over; OFF stays on the last and returns false.
	 * With no current track the first in play order becomes current.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && currentIndex != -1) {
			return true;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves to the previous track in play order. Before the first, repeat modes other than OFF go
	 * to the last; OFF stays and returns false.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex) - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF && currentIndex != -1) {
				return false;
			}
			position = order.length - 1;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * True only for this very object.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * The same playlist is one with the same id, whatever its tracks: a reloaded or expanded copy
	 * of a list is the same playlist.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True when both lists play their tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}
}
