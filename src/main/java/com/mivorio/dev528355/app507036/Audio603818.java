/*
 * Audio603818 fills in MivorioAudioActivity's hooks for one playlist screen. Each resource getter
 * returns this screen's string, array or layout ID. Playlist calls delegate to the static
 * Audio603818_PlaylistManager, and four factory methods build the nested track-info callbacks.
 * Those callbacks hold the activity and, where needed, one AudioItem; they write the activity's
 * trackInfo fields and show dialog 2 after removing dialog 3.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603818: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603818 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603818_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603818_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603818_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603818_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603818_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603818;
    }

    @Override
    protected String getScreenId() {
        // Returned as a fixed literal rather than derived from the class.
        return "Audio603818";
    }

    @Override
    protected String getPlaylistPath() {
        // Fixed playlist path built from this screen's ID and playlist_13.
        return "Audio603818/playlist_13";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The manager class itself is returned, while the methods below call its static members
        // directly.
        return Audio603818_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603818_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603818_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and state checks pass this activity to the manager.
        return Audio603818_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603818_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603818_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603818_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is read and set through static manager calls that take no activity.
        return Audio603818_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603818_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory call builds a new callback bound to this activity. All but the failure
        // toast also capture the given item.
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
	 * Stream-info callback: a result goes to showTrackInfo with the captured item, and the url
	 * from two named error codes is kept in lastBadHtml.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		final Audio603818 owner;
		final AudioItem item;

		StreamInfoListener(Audio603818 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 info) {
			// The item is the one captured at construction.
			owner.showTrackInfo(item, info);
		}

		@Override
		public final void onError(java.lang.String url, int code) {
			// Only codes -3 and -1 keep the URL; any other code is ignored.
			if (code == StreamInfoTask.ERROR_NO_STATUS
			|| code == StreamInfoTask.ERROR_UNREACHABLE) {
				owner.lastBadHtml = url;
			}
		}
	}

	/**
	 * File track-info callback. Title and description come from the item. Artist, track title and
	 * album come from the result when it is non-null and are blanked otherwise.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		final Audio603818 owner;
		final AudioItem item;

		FileTrackInfoListener(Audio603818 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// trackInfoTitle takes the item's title, while trackInfoTrackTitle below takes the
			// title carried by the result.
			owner.trackInfoTitle = item.title;
			// Every field is reset on each call so values from an earlier item never show with this
			// one.
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoTrackTitle = info.title;
				owner.trackInfoAlbum = info.album;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoTrackTitle = "";
				owner.trackInfoAlbum = "";
			}
			// trackInfoShoutcast is blanked on every call.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackLabels();
			// The dialog is shown only after all fields are set and showingTrackInfo is true.
			owner.showingTrackInfo = true;
			// Preparation happens after the fields are set, unlike in FallbackTrackInfoRunnable.
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}

	/**
	 * Runnable for when no track info is available; it leaves the fields with the same values as a
	 * null result.
	 */
	static final class FallbackTrackInfoRunnable implements java.lang.Runnable {

		final Audio603818 owner;
		final AudioItem item;

		FallbackTrackInfoRunnable(Audio603818 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same outcome as a null TrackInfo: only the item's name and description are filled in,
			// and the rest is blank.
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// Here prepareTrackInfoDialog runs before any field is assigned.
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoTrackTitle = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackLabels();
			owner.showingTrackInfo = true;
			// Shown only after the fields are filled and showingTrackInfo is set.
			owner.showDialog(2);
		}
	}

	/**
	 * Failure runnable: it removes dialog 3 and shows unable_to_get_track_info as a long toast.
	 * The fields and showingTrackInfo are left as they were.
	 */
	static final class TrackInfoFailureToast implements java.lang.Runnable {

		final Audio603818 owner;

		TrackInfoFailureToast(Audio603818 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// The owner activity is the toast's Context.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
	}
}
