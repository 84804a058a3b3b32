/*
 * Playlist screen built on MivorioAudioActivity. Its overrides give this screen's resource ids,
 * screen id and playlist path, and route playlist work to static methods on
 * Audio604001_PlaylistManager. Its nested track-info callbacks fill a different set of activity
 * fields from the other screens: genre and URL (from item.uri) in place of year and description. A
 * lookup result goes to showTrackInfo. The file listener and fallback swap dialog 3 for dialog 2,
 * and the failure runnable closes dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604001: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604001 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604001_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // The files, titles, descriptions and types are four separate array resources named with
        // this screen's prefix.
        return R.array.Audio604001_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604001_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604001_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604001_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604001;
    }

    @Override
    protected String getScreenId() {
        // The screen id and the first part of the playlist path use the same literal as the class
        // and resource names.
        return "Audio604001";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604001/playlist_79";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Every playlist method below is a static call on this manager; the activity holds no
        // playlist state of its own.
        return Audio604001_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604001_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the load Intent from this activity and the given filename.
        return Audio604001_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604001_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604001_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604001_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604001_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // getCurrentPlaylist and setCurrentPlaylist take no context, unlike the status checks
        // above.
        return Audio604001_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604001_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener is made per request and holds the item, so each result is shown for the
        // item that was asked about.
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
	 * Lookup listener bound to one activity and one item. A result goes to showTrackInfo with that
	 * item, and two error codes store the URL in lastBadHtml.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		final Audio604001 outer;
		final AudioItem item;
		StreamInfoListener(Audio604001 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}
		@Override
		public final void onResult(TrackInfo2 result) {
			// The stored item is passed with the result, so the activity need not remember which
			// item was looked up.
			outer.showTrackInfo(item, result);
		}
		@Override
		public final void onError(String url, int code) {
			// Only error codes -3 and -1 keep the URL on the activity; other codes are ignored.
			if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) outer.lastBadHtml = url;
		}
	}

	/**
	 * Track-info listener that rebuilds the activity's title, artist, album, genre, shoutcast and
	 * URL fields and then opens dialog 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		final Audio604001 outer;
		final AudioItem item;
		FileTrackInfoListener(Audio604001 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}
		@Override
		public void onTrackInfo(TrackInfo track) {
			// Dialog 3 is removed before the track fields are rebuilt.
			outer.removeDialog(3);
			// resetTrackInfo runs before every assignment below, so it cannot undo them.
			outer.resetTrackInfo();
			outer.trackInfoTitle = item.title;
			// Null track info leaves artist, album and genre empty instead of null. Title and URL
			// always come from the item.
			if(track != null) {
				outer.trackInfoArtist = track.artist;
				outer.trackInfoAlbum = track.album;
				outer.trackInfoGenre = track.genre;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoGenre = "";
			}
			// Shoutcast is cleared on both branches.
			outer.trackInfoShoutcast = "";
			outer.trackInfoUrl = item.uri;
			outer.updateTrackLabels();
			// This is set only after the view is refreshed, just before dialog 2 opens.
			outer.showingTrackInfo = true;
			// The dialog is prepared only after the fields and showingTrackInfo are set, the
			// reverse of the fallback's order.
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	}

	/**
	 * This fills the same fields as the TrackInfo callback but without metadata. Only title and URL
	 * come from the item; the other fields are empty.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {
		final Audio604001 outer;
		final AudioItem item;
		FallbackTrackInfoRunnable(Audio604001 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.resetTrackInfo();
			// prepareTrackInfoDialog is called here before any field is assigned.
			outer.prepareTrackInfoDialog();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
			outer.trackInfoShoutcast = "";
			// The URL comes from the item's uri, the same as in the file listener.
			outer.trackInfoUrl = item.uri;
			outer.updateTrackLabels();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	/**
	 * This only closes dialog 3 and shows a toast, leaving the track fields unchanged.
	 */
	static final class TrackInfoFailureToast implements Runnable {
		final Audio604001 outer;
		TrackInfoFailureToast(Audio604001 audio) {
			this.outer = audio;
		}
		@Override
		public final void run() {
			// Only dialog 3 is removed; showingTrackInfo is left as it was.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
