/*
 * Ties one playlist screen to its own resource ids and to Audio603896_PlaylistManager by
 * overriding MivorioAudioActivity hooks. The int getters return string, array and layout ids, and
 * the string getters return the screen id and playlist path. The status, busy and current-playlist
 * methods forward to the manager's static methods, so this class keeps no playlist state of its
 * own. The four factory methods supply new callbacks for each track-info request. Each nested
 * callback writes directly into the activity's trackInfo fields, lastBadHtml or showingTrackInfo,
 * then replaces dialog 3 with dialog 2 or with a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603896: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603896 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603896_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603896_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603896_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603896_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603896_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603896;
    }

    @Override
    protected String getScreenId() {
        return "Audio603896";
    }

    @Override
    protected String getPlaylistPath() {
        // Uses the same "Audio603896" prefix as getScreenId, followed by this screen's playlist
        // name.
        return "Audio603896/playlist_37";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The manager is handed over as a Class object, while every other manager hook here calls
        // its static methods directly.
        return Audio603896_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603896_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603896_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and busy checks pass this activity to the manager, but the playlist getter
        // and setter below take no context.
        return Audio603896_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603896_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603896_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603896_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603896_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603896_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory returns a new callback that holds the given item, so a late result is still
        // applied to the item it was requested for.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Per-item stream lookup callback: results go to showTrackInfo together with the item captured
	 * here.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		private final Audio603896 owner;
		private final AudioItem item;

		StreamInfoListener(final Audio603896 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(final TrackInfo2 result) {
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onError(final String url, final int code) {
			// Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
			if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
				owner.lastBadHtml = url;
			}
		}
	}

	/**
	 * Per-item file lookup callback that fills the activity's track fields and replaces dialog 3
	 * with dialog 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		private final Audio603896 owner;
		private final AudioItem item;

		FileTrackInfoListener(final Audio603896 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is dropped before any field is written, and dialog 2 is shown only as the
			// last step.
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// Clear out the old values just in case
			owner.trackInfoTitle = item.title;
			// A null trackInfo blanks artist, album and genre, so values from the previous track never
			// remain.
			if ((trackInfo != null)) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoGenre = trackInfo.genre;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoGenre = "";
			}
			// The path and URL are set before updateTrackLabels and before showingTrackInfo becomes true.
			owner.trackInfoShoutcast = "";
			owner.trackInfoUrl = item.uri;
			owner.updateTrackLabels();
			owner.showingTrackInfo = true;
			// Here prepareTrackInfoDialog runs after the fields and the flag are set, whereas
			// FallbackTrackInfoRunnable calls it before filling them.
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}

	}

	/**
	 * No-info path: shows dialog 2 with the item's title and URL while the other fields stay
	 * empty.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {
		private final Audio603896 owner;
		private final AudioItem item;

		FallbackTrackInfoRunnable(final Audio603896 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// Called before this item's fields are assigned, the reverse of the order in
			// FileTrackInfoListener.
			owner.prepareTrackInfoDialog();
			// Clear out the old values just in case
			owner.trackInfoTitle = item.title;
			// No track info is available on this path, so only the title and URL come from the item
			// and the other fields are blanked.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoUrl = item.uri;
			owner.updateTrackLabels();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

	}

	/**
	 * Failure runnable that needs no item, because it only uses the activity as the toast context.
	 */
	static final class TrackInfoFailureToast implements Runnable {
		private final Audio603896 owner;

		TrackInfoFailureToast(final Audio603896 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// This only removes dialog 3 and shows the toast. The track fields and showingTrackInfo are
			// left unchanged.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
