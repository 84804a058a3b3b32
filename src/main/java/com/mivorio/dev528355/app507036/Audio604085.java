/*
 * Configures the shared MivorioAudioActivity for this playlist screen. The overrides return its
 * string, array and layout resources, its screen id and its playlist path, and they pass every
 * playlist query to static methods of Audio604085_PlaylistManager. The four factory methods hand
 * out the nested callbacks, each bound to this activity and, where needed, to one item. A result
 * or a fallback closes dialog 3, fills the track info fields and shows dialog 2, and a stream
 * error may keep its URL in lastBadHtml. The failure runnable only closes dialog 3 and shows a
 * toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604085: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604085 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604085_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604085_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604085_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604085_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604085_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604085;
    }

    @Override
    protected String getScreenId() {
        return "Audio604085";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604085/playlist_113";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604085_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604085_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604085_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and the three busy checks below are read from the manager with this activity as
        // context.
        return Audio604085_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604085_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604085_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604085_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604085_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604085_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Makes a new listener per lookup, so a late result still goes with the item that started
        // it.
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
        // Takes no item because the failure path writes no track info fields.
        return new TrackInfoFailureToast(this);
    }

	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		final Audio604085 activity;
		final AudioItem item;

		StreamInfoListener(Audio604085 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(final TrackInfo2 trackInfo2) {
			// Hands the result over with the item captured at construction.
			activity.showTrackInfo(item, trackInfo2);
		}

		@Override
		public final void onError(final String url, final int code) {
			// Only error codes -3 and -1 record the URL. All other codes are ignored.
			if (code != StreamInfoTask.ERROR_NO_STATUS && code != StreamInfoTask.ERROR_UNREACHABLE) {
				// Leaves lastBadHtml holding whatever it had before.
				return;
			}
			// Overwrites rather than accumulates, so only the latest such URL is kept.
			activity.lastBadHtml = url;
		}
	}

	static final class FileTrackInfoListener implements TrackInfoListener {
		final Audio604085 activity;
		final AudioItem item;

		FileTrackInfoListener(Audio604085 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo track) {
			activity.removeDialog(3);
			// Runs before the assignments below, so the values written here are the ones left in
			// place.
			activity.resetTrackInfo();
			activity.trackInfoTitle = item.title;
			// A null track falls back to empty strings, so the dialog fields are never null. The title
			// and description always come from the item.
			if (track != null) {
				activity.trackInfoArtist = track.artist;
				activity.trackInfoAlbum = track.album;
				activity.trackInfoYear = track.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Blank on both branches, because track never supplies a Shoutcast value here.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackLabels();
			activity.showingTrackInfo = true;
			// Runs after the fields, labels and flag are set, whereas the fallback below calls it
			// before any of them.
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
		}
	}

	static final class FallbackTrackInfoRunnable implements Runnable {
		final Audio604085 activity;
		final AudioItem item;

		FallbackTrackInfoRunnable(Audio604085 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Shows the dialog with only the item's own title and description, leaving every other
			// field blank.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			// Here it returns before any field below is written, which is the reverse of
			// FileTrackInfoListener.
			activity.prepareTrackInfoDialog();
			// Worked case: an item with title T and description D ends with title T, description D
			// and artist, album, year and Shoutcast all empty, the same as a null track gives in
			// FileTrackInfoListener.
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackLabels();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Failure path: it closes dialog 3 and shows the unable_to_get_track_info string as a long
	 * toast, setting no fields and leaving showingTrackInfo unchanged.
	 */
	static final class TrackInfoFailureToast implements Runnable {
		final Audio604085 activity;

		TrackInfoFailureToast(Audio604085 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			// Dialog 3 is removed before the toast appears.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
