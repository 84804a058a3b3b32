/*
 * Ties this playlist screen to its own resources and to Audio604061_PlaylistManager, and gives the
 * base class four callback types for track info. The resource and path getters return constants.
 * Status, busy checks and the current playlist are forwarded to the manager's static methods. Each
 * callback keeps this activity as owner and writes its fields directly. The info listener and the
 * fallback fill title, artist, album, genre, shoutcast and description and then show dialog 2,
 * while the failure toast only removes dialog 3 and reports the error.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604061: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604061 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604061_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604061_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604061_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604061_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604061_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604061;
    }

    @Override
    protected String getScreenId() {
        return "Audio604061";
    }

    @Override
    protected String getPlaylistPath() {
        // The path begins with the same text that getScreenId returns.
        return "Audio604061/playlist_101";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // This is the same manager the static calls below use, so all of them must change
        // together.
        return Audio604061_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604061_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604061_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604061_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604061_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604061_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604061_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The playlist is read from the manager with no context, unlike readStatus.
        return Audio604061_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604061_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each request gets its own listener, tied to its item.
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
	 * Forwards fetch results to the owner for track info lookup.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		/**
		 * This is the item the result belongs to; it is fixed at construction, so later requests
		 * cannot change it.
		 */
		final AudioItem item;

		StreamInfoListener(Audio604061 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 trackresult) {
			// The result is passed on as received, with no null check here.
			owner.showTrackInfo(item, trackresult);
		}

		@Override
		public final void onError(String url, int code) {
			// Only codes -3 and -1 record the message; other errors are ignored.
			if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
				owner.lastBadHtml = url;
		}

		final Audio604061 owner;
	}

	static final class FileTrackInfoListener implements TrackInfoListener {
		final AudioItem item;

		FileTrackInfoListener(Audio604061 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// The title always comes from the item; only artist, album and genre depend on info.
			owner.trackInfoTitle = item.title;
			if (trackinfo != null) {
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoAlbum = trackinfo.album;
				// Genre is written here in place of a year field.
				owner.trackInfoGenre = trackinfo.genre;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoGenre = "";
			}
			// The shoutcast text is cleared on both branches.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackLabels();
			// Marked ready before the views are refreshed and dialog 2 is shown.
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}

		final Audio604061 owner;
	}

	static final class FallbackTrackInfoRunnable implements Runnable {
		final AudioItem item;

		FallbackTrackInfoRunnable(Audio604061 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// prepareTrackInfoDialog runs before the fields are written, while the listener calls
			// it after setting them.
			owner.prepareTrackInfoDialog();
			// These are the same values a null info gives in the listener: the item's title and
			// description, with the other fields blank.
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackLabels();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

		final Audio604061 owner;
	}

	static final class TrackInfoFailureToast implements Runnable {
		final Audio604061 owner;

		TrackInfoFailureToast(Audio604061 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// No dialog 2 follows the removal, so the toast, with the owner as its context, is the
			// only feedback.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
