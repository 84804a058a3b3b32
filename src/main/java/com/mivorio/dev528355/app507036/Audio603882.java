/*
 * Configures one playlist screen on top of MivorioAudioActivity. The getters return this screen's
 * resource ids, screen id and playlist path, and the playlist operations are static calls on
 * Audio603882_PlaylistManager. Four factory methods create nested callbacks that write to this
 * activity's trackInfo fields, lastBadHtml and dialogs. The file listener and the fallback both
 * end by showing dialog 2. The failure runnable shows a toast instead. All three start by removing
 * dialog 3.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603882: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603882 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603882_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // The four track array ids (files, titles, descriptions, types) are separate resources,
        // all with this screen's Audio603882_ prefix.
        return R.array.Audio603882_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603882_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603882_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603882_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603882;
    }

    @Override
    protected String getScreenId() {
        // A literal rather than something derived from the class, so renaming the class does not
        // change it.
        return "Audio603882";
    }

    @Override
    protected String getPlaylistPath() {
        // The path repeats the screen id as a separate string; changing the id means changing this
        // path too.
        return "Audio603882/playlist_30";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Every static playlist call in this class names this same manager, so the class returned
        // here matches them.
        return Audio603882_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603882_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Passes this activity and the filename to the manager and returns the Intent it builds.
        return Audio603882_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // readStatus and the three expanding checks pass this activity and return the manager's
        // answer directly.
        return Audio603882_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603882_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603882_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603882_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // No activity argument, so the current playlist is kept by the manager class rather than
        // by this instance.
        return Audio603882_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603882_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // One new listener per request, each holding the item it was created for.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // The fallback still opens dialog 2 from the item; the failure runnable below shows only a
        // toast.
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        // No item is needed, since the toast text is the same for every track.
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Receives the outcome of one StreamInfoTask request for item.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		final AudioItem item;
		final Audio603882 activity;

		StreamInfoListener(Audio603882 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 info) {
			// The captured item goes with the result, so the activity shows it for the requested
			// track.
			this.activity.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int code) {
			// Only error codes -3 and -1 keep the URL. All other errors are ignored.
			if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
				this.activity.lastBadHtml = url;
			}
		}
	}

	/**
	 * Rebuilds the activity's track-info fields from item and an optional TrackInfo and opens
	 * dialog 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		final AudioItem item;
		final Audio603882 activity;


		FileTrackInfoListener(Audio603882 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Removes dialog 3 before dialog 2 is shown.
			this.activity.removeDialog(3);
			this.activity.resetTrackInfo();
			this.activity.trackInfoTitle = item.title;

			// A null info leaves artist, album and year empty rather than null.
			if (info != null) {
				this.activity.trackInfoArtist = info.artist;
				this.activity.trackInfoAlbum = info.album;
				this.activity.trackInfoYear = info.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			// Shoutcast is cleared whatever the info holds. For example, a null info shows only
			// the item's title and description, with the other four fields as empty strings.
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = item.description;
			// Fields are filled and views refreshed before the flag is set and dialog 2 is shown.
			this.activity.updateTrackLabels();
			this.activity.showingTrackInfo = true;
			// Unlike the fallback, this runs after the fields, labels and flag are set.
			this.activity.prepareTrackInfoDialog();
			this.activity.showDialog(2);
		}
	}

	static final class FallbackTrackInfoRunnable implements Runnable {
		final AudioItem item;
		final Audio603882 activity;


		FallbackTrackInfoRunnable(Audio603882 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// This fallback shows the item's title and description, with every other track field
			// empty.
			this.activity.removeDialog(3);
			this.activity.resetTrackInfo();
			// Runs right after the reset and before any field is written for this item.
			this.activity.prepareTrackInfoDialog();
			this.activity.trackInfoTitle = item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = item.description;
			// Views are refreshed after the fields are set, so the dialog shows them.
			this.activity.updateTrackLabels();
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

	/**
	 * Failure path with no item: none of the activity's trackInfo fields are changed.
	 */
	static final class TrackInfoFailureToast implements Runnable {
		final Audio603882 activity;


		TrackInfoFailureToast(Audio603882 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Removes dialog 3 and shows a long toast in place of track info.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
}
