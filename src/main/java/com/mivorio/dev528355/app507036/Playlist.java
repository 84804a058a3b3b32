/*
 * Holds a fixed track list with a current index and works out what plays next: next and previous
 * walk a play order that is either the identity or a cached shuffle permutation, so
 * setCurrentIndex, shuffle and the mode fields together decide the path. PlaylistLoader writes one
 * playlist as JSON to app storage and rebuilds a Playlist from that JSON, with a state that keeps
 * a cancel from another thread. PlaylistExpander builds a Playlist from a screen's resource
 * arrays, fetching .pls and .m3u links over HTTP and splicing in their entries, and yields null
 * once it has failed or been cancelled. Both rely on readAll, which reads a whole stream as UTF-8
 * and closes it.
 */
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

	/**
	 * One generator shared by all playlists, used only by shuffle.
	 */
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

	/**
	 * Copied and wrapped as unmodifiable in the constructor, so later changes to the caller's list
	 * never reach it and the size stays fixed.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; every path that sets it stores either a valid index or leaves it
	 * unchanged.
	 */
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
		// Only positions present in both arrays count, so a type with no matching file is ignored;
		// an unknown type reads as FILE and never makes the list expandable.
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
		// Out-of-range indexes, -1 included, give null rather than throwing, which getUri and
		// getCurrentItem rely on.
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
		// The shuffle order is left as it is, so under SHUFFLE the next track is whatever follows
		// the new index in the existing order.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// Checking for -1 keeps the no-current-track value from counting as a match.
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
			// First exact, case-sensitive match wins; -1 when no uri matches.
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
		// Fisher–Yates shuffle of the identity order: each position from the end swaps with a
		// random one at or before it, so every permutation is equally likely.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Swaps the current index to the front, e.g. [3,1,0,2] with current 0 becomes [0,1,3,2];
		// with no current track nothing matches and the order stays fully random.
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
		// Repeating one track leaves the index unchanged and reports success, so the same item
		// plays again; a MANUAL step falls through and moves on.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && currentIndex != -1) {
			return true;
		}
		int[] order = playOrder();
		// With no current track positionOf gives -1, so position 0 picks the first in play order.
		// Example: order [2,0,1] with current 1 gives position 3, past the end; OFF returns false
		// with 1 still current, the other modes wrap to 2.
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
		// With no current track this is -2, so even under OFF the last track in play order becomes
		// current; only a real first track makes OFF stop.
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
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True when both lists play their tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Compares whole play orders: two sequential lists of equal size always match, and calling
		// this on a SHUFFLE list may create its order through playOrder.
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	/**
	 * SEQUENTIAL builds a fresh identity array on each call; SHUFFLE returns the cached
	 * permutation itself, making one on first use or when its length no longer fits the items.
	 */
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

	/**
	 * Linear search; the -1 for an absent index is what next and previous turn into the first or
	 * last position.
	 */
	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A playlist file in the app's files dir, written as JSON. load opens and reads the file and takes
	 * its modification time as the timestamp; read makes the playlist from what load read; save writes
	 * the playlist given to the constructor. Another thread may set state to CANCELLED at any time.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so a cancel written on one thread is seen by the isCancelled checks on the
		 * loading thread.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was last written, in milliseconds since the epoch; 0 until load.
		 */
		public long timestamp;

		private Playlist playlist;
		/**
		 * Set only by a load that parsed fully; read needs it.
		 */
		private org.json.JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. Unreadable content leaves the loader
		 * FAILED.
		 */
		public void load(Context context, String filename) throws java.io.IOException {
			// setState keeps CANCELLED, so a loader cancelled beforehand stays cancelled but still
			// opens and reads the file.
			setState(LoaderState.RUNNING);
			java.io.File file = new java.io.File(context.getFilesDir(), filename);
			try {
				// Taken before opening: File.lastModified gives 0 for a missing file, and
				// openFileInput then throws FileNotFoundException, leaving the timestamp at 0 and
				// the loader FAILED.
				timestamp = file.lastModified();
				String text = readAll(context.openFileInput(filename));
				// A cancel during the read skips parsing, so json keeps any earlier value and the
				// state stays CANCELLED.
				if (isCancelled()) {
					return;
				}
				json = new org.json.JSONObject(text);
				setState(LoaderState.FINISHED);
			} catch (org.json.JSONException e) {
				// Bad JSON is not rethrown; it shows only through hasFailed.
				setState(LoaderState.FAILED);
			} catch (java.io.IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		public Playlist read(Context context) throws java.io.IOException {
			if (json == null) {
				throw new java.io.IOException("no playlist loaded");
			}
			try {
				// A missing "items", "source", "shuffleMode" or "repeatMode" throws JSONException,
				// and an unknown enum name throws IllegalArgumentException; both become one
				// IOException. Fields read with optString come back empty when absent.
				org.json.JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					org.json.JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
							PlayerType.fromString(o.optString("type")));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					items.add(item);
				}
				// id and name stay null when their keys are absent; org.json drops a key put with
				// a null value, so a null id written by save reads back as null.
				Playlist result = new Playlist(json.has("id") ? json.getString("id") : null,
						json.has("name") ? json.getString("name") : null, items);
				result.title = json.optString("title");
				result.subtitle = json.optString("subtitle");
				result.description = json.optString("description");
				result.imageUrl = json.optString("imageUrl");
				result.author = json.optString("author");
				result.album = json.optString("album");
				result.genre = json.optString("genre");
				result.link = json.optString("link");
				result.folder = json.optString("folder");
				result.source = PlaylistSource.valueOf(json.getString("source"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				return result;
			} catch (org.json.JSONException | IllegalArgumentException e) {
				throw new java.io.IOException("unreadable playlist", e);
			}
		}

		public void save(Context context, String filename) throws java.io.IOException {
			// Only the constructor that takes a playlist gives save something to write.
			if (playlist == null) {
				throw new java.io.IOException("no playlist to save");
			}
			setState(LoaderState.RUNNING);
			try {
				org.json.JSONObject o = new org.json.JSONObject();
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("title", playlist.title);
				o.put("subtitle", playlist.subtitle);
				o.put("description", playlist.description);
				o.put("imageUrl", playlist.imageUrl);
				o.put("author", playlist.author);
				o.put("album", playlist.album);
				o.put("genre", playlist.genre);
				o.put("link", playlist.link);
				o.put("folder", playlist.folder);
				// Enums are written by name so that read can restore them with valueOf.
				o.put("source", playlist.source.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				org.json.JSONArray array = new org.json.JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					org.json.JSONObject a = new org.json.JSONObject();
					a.put("uri", item.uri);
					a.put("title", item.title);
					a.put("description", item.description);
					a.put("type", item.type.name());
					a.put("artist", item.artist);
					a.put("album", item.album);
					a.put("year", item.year);
					array.put(a);
				}
				o.put("items", array);
				// MODE_PRIVATE replaces any existing file of that name; the bytes are UTF-8,
				// matching what readAll decodes.
				java.io.OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				setState(LoaderState.FINISHED);
			} catch (org.json.JSONException e) {
				setState(LoaderState.FAILED);
				throw new java.io.IOException("playlist not written", e);
			} catch (java.io.IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * A cancel from another thread is not overwritten.
		 */
		private synchronized void setState(LoaderState newState) {
			// Once CANCELLED, this method never changes the state again, so later RUNNING,
			// FINISHED or FAILED values are dropped.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}
	}

	/**
	 * Builds a playlist from a screen's four track arrays. An entry of type PLAYLIST is a playlist
	 * link (.m3u or .pls): it is fetched and replaced by the tracks it lists, entries of length -1
	 * being live streams. A link that cannot be fetched fails the expansion, and build then returns
	 * null, as it does after cancel.
	 */
	public static class PlaylistExpander {
		/**
		 * When null, build uses name as the playlist id.
		 */
		public String id;
		public String name;
		public String title = "";
		public String subtitle = "";
		public String description = "";
		public String imageUrl = "";
		public String author = "";
		public String album = "";
		public String genre = "";
		public String link = "";
		public String folder = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Class name of the screen that built the playlist.
		 */
		public String ownerClass;

		/**
		 * Volatile so a cancel from another thread stops the expand loop at its next entry.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Collects tracks across calls; nothing clears it, so a second expand appends to the
		 * first.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * The screens' form: the arrays are read from resources.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			setState(PlaylistLoader.LoaderState.RUNNING);
			try {
				// Cancel is checked before each entry, not during a fetch, so a link already being
				// read finishes first.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// Shorter titles, descriptions or type arrays are tolerated: missing titles
					// and descriptions become empty, and a missing type becomes FILE through
					// fromString(null).
					String title = i < titles.length ? titles[i] : "";
					String description = i < descriptions.length ? descriptions[i] : "";
					PlayerType type = PlayerType.fromString(i < trackTypes.length ? trackTypes[i] : null);
					if (type == PlayerType.PLAYLIST) {
						// Any IOException here, whether from a malformed link, a status other than
						// 200 or a timeout, ends the loop; tracks already added stay in items, but
						// build returns null.
						addLinkedTracks(files[i], title, description);
					} else {
						items.add(new AudioItem(files[i], title, description, type));
					}
				}
				setState(PlaylistLoader.LoaderState.FINISHED);
			} catch (java.io.IOException e) {
				setState(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			// A screen's expander is known by its name alone, which then also serves as the id.
			Playlist playlist = new Playlist(id != null ? id : name, name, items);
			playlist.title = title;
			playlist.subtitle = subtitle;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.album = album;
			playlist.genre = genre;
			playlist.link = link;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/**
		 * Reads a .pls ([playlist] with FileN, TitleN, LengthN) or an .m3u (#EXTINF:length,title
		 * before each uri). Relative uris are resolved against the link.
		 */
		private void addLinkedTracks(String link, String title, String description) throws java.io.IOException {
			java.net.URL url = new java.net.URL(link);
			java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
			// Connecting and reading may each wait up to 15 seconds before failing with a timeout
			// IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String text;
			try {
				// Any status other than 200 fails the whole expansion.
				if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
					throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + link);
				}
				text = readAll(connection.getInputStream());
			} finally {
				// Disconnect runs whether or not the read succeeded; readAll has already closed
				// the stream.
				connection.disconnect();
			}
			String[] lines = text.split("\r?\n");
			// A body whose trimmed text begins with [playlist], in any case, is read as .pls;
			// anything else is read as .m3u.
			if (text.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]")) {
				java.util.Map<String, String> values = new java.util.HashMap<String, String>();
				for (String line : lines) {
					int eq = line.indexOf('=');
					// eq > 0 skips lines with no key, such as the [playlist] header; keys are
					// lowercased so File1 and file1 agree, and a repeated key keeps its last
					// value.
					if (eq > 0) {
						values.put(line.substring(0, eq).trim().toLowerCase(java.util.Locale.US), line.substring(eq + 1).trim());
					}
				}
				// Numbering starts at 1 and stops at the first gap, so File1, File2, File4 give
				// two tracks. A LengthN of exactly -1 marks a live stream.
				for (int n = 1; values.containsKey("file" + n); n++) {
					addLinkedTrack(url, values.get("file" + n), values.get("title" + n), "-1".equals(values.get("length" + n)),
							title, description);
				}
			} else {
				String entryTitle = null;
				boolean live = false;
				for (String line : lines) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:" is 8 characters, so the duration is the text from there to
						// the first comma; "#EXTINF:-1,Radio" gives live true and the title Radio.
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
						entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// The title and live flag apply only to the next uri line and are reset
						// after it, so a uri without its own #EXTINF becomes a file titled by the
						// link.
						addLinkedTrack(url, line, entryTitle, live, title, description);
						entryTitle = null;
						live = false;
					}
				}
			}
		}

		private void addLinkedTrack(java.net.URL link, String uri, String entryTitle, boolean live, String title,
				String description) throws java.io.IOException {
			String resolved = new java.net.URL(link, uri).toString();
			// An empty or missing entry title falls back to the link's own title, and every track
			// takes the link's description.
			items.add(new AudioItem(resolved, entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
					description, live ? PlayerType.STREAM : PlayerType.FILE));
		}

		private void setState(PlaylistLoader.LoaderState newState) {
			// Locks on the expander and keeps CANCELLED, the same rule PlaylistLoader.setState
			// keeps.
			synchronized (this) {
				if (state != PlaylistLoader.LoaderState.CANCELLED) {
					state = newState;
				}
			}
		}
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks and decodes the whole body as UTF-8 at once,
	 * so a multibyte character split across chunks stays intact; the stream is closed even when
	 * reading throws.
	 */
	private static String readAll(java.io.InputStream in) throws java.io.IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
