/*
 * Supplies the screen-specific resources, the fixed screen id and playlist path, and playlist
 * operations delegated to Audio603836_PlaylistManager. MivorioAudioActivity asks for these through
 * its hooks. The nested callbacks each capture this activity, and usually one AudioItem. They fill
 * its title, artist, album, year, shoutcast and description fields, update the labels and replace
 * dialog 3 with dialog 2, or show a toast on failure.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603836: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603836 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603836_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603836_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603836_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603836_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603836_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603836;
    }

    @Override
    protected String getScreenId() {
        return "Audio603836";
    }

    @Override
    protected String getPlaylistPath() {
        // The path is the screen id, a slash and playlist_22.
        return "Audio603836/playlist_22";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603836_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603836_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // This activity and the filename go straight to the manager, which builds the Intent.
        return Audio603836_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603836_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // Each status check hands this activity to the manager and returns its answer unchanged.
        return Audio603836_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603836_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603836_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603836_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is handed to the manager with no activity argument.
        Audio603836_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each call builds a new listener bound to this activity and the given item.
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
        // Only the activity is captured, since the failure path reads no item.
        return new TrackInfoFailureToast(this);
    }

	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		final Audio603836 owner;
		final AudioItem item;

		StreamInfoListener(Audio603836 audioPlayer, AudioItem audioItem) {
			owner = audioPlayer;
			item = audioItem;
		}

		@Override
		public final void onResult(TrackInfo2 trackInfo) {
			// The captured item, not one derived from the result, is passed to showTrackInfo.
			owner.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String url, int code) {
			// Only codes -3 and -1 record the URL; any other value leaves
			// lastBadHtml unchanged.
			if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
				owner.lastBadHtml = url;
			}
		}
	}

	static final class FileTrackInfoListener implements TrackInfoListener {
		final Audio603836 owner;
		final AudioItem item;

		FileTrackInfoListener(Audio603836 audioPlayer, AudioItem audioItem) {
			owner = audioPlayer;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// Title and description always come from the item; only artist, album and year depend
			// on trackInfo.
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Shoutcast is emptied on both branches. For example, a null trackInfo leaves title =
			// item.title, description = item.description, and artist, album, year and shoutcast
			// empty.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackLabels();
			// This is set after the info fields are filled and before dialog 2 is shown.
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}

	static final class FallbackTrackInfoRunnable implements Runnable {
		final Audio603836 owner;
		final AudioItem item;

		FallbackTrackInfoRunnable(Audio603836 audioPlayer, AudioItem audioItem) {
			owner = audioPlayer;
			item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// Unlike the track-info path, prepareTrackInfoDialog runs here before the info fields and
			// showingTrackInfo are set.
			owner.prepareTrackInfoDialog();
			// The item's title and description are written here, and every other field is emptied,
			// so nothing from an earlier track remains.
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The labels are updated after all fields are set, so they show this item's values.
			owner.updateTrackLabels();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	static final class TrackInfoFailureToast implements Runnable {
		final Audio603836 owner;

		TrackInfoFailureToast(Audio603836 audioPlayer) {
			owner = audioPlayer;
		}

		@Override
		public final void run() {
			// Only dialog 3 is touched; the track fields and showingTrackInfo keep their values.
			owner.removeDialog(3);
			// Dialog 3 is removed before the toast shows.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
