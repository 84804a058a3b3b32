/*
 * Configures MivorioAudioActivity for one playlist screen with this screen's resource ids, screen
 * id and playlist path, and sends playlist state, status and loading to the static
 * Audio604043_PlaylistManager. Nested classes each capture the activity and, except for the
 * failure toast, one AudioItem. A stream result goes to showTrackInfo, and two error codes store
 * the URI in lastBadHtml. A metadata result or the fallback drops dialog 3, fills title, track
 * title, artist, album, shoutcast and description, and shows dialog 2. A failure only drops dialog
 * 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604043: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604043 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604043_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604043_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604043_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604043_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604043_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604043;
    }

    @Override
    protected String getScreenId() {
        return "Audio604043";
    }

    @Override
    protected String getPlaylistPath() {
        // Starts with the same text that getScreenId returns.
        return "Audio604043/playlist_92";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The base class gets the manager class from here, while the methods below call the same
        // manager directly, so both places must name Audio604043_PlaylistManager.
        return Audio604043_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604043_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604043_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the three busy checks each ask the manager with this activity as context,
        // and nothing is cached here.
        return Audio604043_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604043_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604043_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604043_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Both accessors use static manager calls that take no context, so the current playlist
        // lives outside this activity.
        return Audio604043_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604043_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory call returns a new object bound to this activity and, where given, to the
        // item.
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
	 * Lookup listener for one AudioItem. Its fields are declared after its methods, but they are
	 * final and set in the constructor, so they are assigned before any callback can run.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		@Override
		public final void onResult(TrackInfo2 result) {
			// The result is paired with the item that was captured at construction.
			outer.showTrackInfo(item, result);
		}
	
		@Override
		public final void onError(String uri, int returnCode) {
			// Only return codes -3 and -1 record the URI in lastBadHtml; every other code is ignored.
			switch (returnCode) {
			case StreamInfoTask.ERROR_NO_STATUS:
			case StreamInfoTask.ERROR_UNREACHABLE:
				// Both cases share this assignment. A code matching neither has no default branch
				// and leaves lastBadHtml unchanged.
				outer.lastBadHtml = uri;
				break;
			}
		}
	
		final Audio604043 outer;
	
		final AudioItem item;
	
		StreamInfoListener(Audio604043 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	}

	/**
	 * Metadata listener that shows the track's artist, title and album next to the item's title
	 * and description.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.trackInfoTitle = item.title;
			// A null trackInfo sets artist, track title and album to empty strings, not nulls. Title
			// and description always come from the item.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				// Example: metadata titled "Intro" fills trackInfoTrackTitle, while trackInfoTitle
				// stays item.title.
				outer.trackInfoTrackTitle = trackInfo.title;
				outer.trackInfoAlbum = trackInfo.album;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoTrackTitle = "";
				outer.trackInfoAlbum = "";
			}
			// Blank on both branches.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackLabels();
			outer.showingTrackInfo = true;
			// showingTrackInfo is set and the dialog is prepared only after updateTrackLabels has
			// used the new fields.
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	
		final Audio604043 outer;
	
		final AudioItem item;
	
		FileTrackInfoListener(Audio604043 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	}

	/**
	 * Runnable used when no metadata is available. It shows the item's own text in dialog 2.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {

		@Override
		public final void run() {
				outer.removeDialog(3);
				// Display the description info instead
				outer.resetTrackInfo();
				// Fills the same fields as the track info callback, but prepareTrackInfoDialog runs before the
				// fields are set rather than after.
				outer.prepareTrackInfoDialog();
				outer.trackInfoTitle = item.title;
				outer.trackInfoArtist = "";
				outer.trackInfoTrackTitle = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				outer.updateTrackLabels();
				outer.showingTrackInfo = true;
				outer.showDialog(2);
		}
	
		final Audio604043 outer;
	
		final AudioItem item;
	
		FallbackTrackInfoRunnable(Audio604043 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	}

	/**
	 * Failure runnable bound to the activity only, with no item.
	 */
	static final class TrackInfoFailureToast implements Runnable {

		@Override
		public final void run() {
			// Only closes dialog 3 and shows a toast, leaving the info fields as they were.
			outer.removeDialog(3);
			// Couldn't get the track info for some reason
			Toast.makeText(outer,
						R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
		final Audio604043 outer;
	
		TrackInfoFailureToast(Audio604043 outer)
		{
			this.outer = outer;
		}
	}
}
