/*
 * Configures one playlist screen on MivorioAudioActivity, using fixed resource ids, a screen id
 * and a playlist path. Playlist loading, status and the current playlist are delegated to static
 * methods of Audio604076_PlaylistManager. The factory overrides return nested callbacks that write
 * into the activity's trackInfo fields and switch from dialog 3 to dialog 2. The failure callback
 * instead closes dialog 3 with a toast. Unlike Audio604074, these callbacks store a genre instead
 * of a year.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604076: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604076 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604076_activity_title;
    }

    /**
     * The four array getters give the resource ids for track files, titles, descriptions and
     * types.
     */
    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604076_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604076_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604076_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604076_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604076;
    }

    /**
     * Screen id string. It also prefixes the playlist path below.
     */
    @Override
    protected String getScreenId() {
        return "Audio604076";
    }

    /**
     * Relative path combining the screen id with playlist_108.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604076/playlist_108";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604076_PlaylistManager.class;
    }

    /**
     * Each manager call below is static, and the calls with an argument receive this activity.
     */
    @Override
    protected String getActionPrefix() {
        return Audio604076_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604076_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604076_PlaylistManager.readStatus(this);
    }

    /**
     * The three state checks return whatever the manager reports, without changing it.
     */
    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604076_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604076_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604076_PlaylistManager.isExpanding(this);
    }

    /**
     * The current playlist is kept through the manager's static accessors, not in this activity.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604076_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604076_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The item goes into each item-specific callback, so a late callback still refers to the item
     * that started it.
     */
    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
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
	 * Forwards download outcomes for the item captured at construction to its owner.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		/**
		 * Activity whose showTrackInfo and lastBadHtml this listener uses. It is fixed at
		 * construction.
		 */
		final Audio604076 owner;
	
		final AudioItem item;
	
		StreamInfoListener(Audio604076 parent, AudioItem item)
		{
			this.owner = parent;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 trackResult)
		{
			// Forwards the result together with the captured item.
			owner.showTrackInfo(this.item, trackResult);
		}

		@Override
		public final void onError(String url, int errCode)
		{
			// Only result codes -3 and -1 keep the reported url.
			if (	errCode == StreamInfoTask.ERROR_NO_STATUS ||
					errCode == StreamInfoTask.ERROR_UNREACHABLE )
			{ 
				// Other error codes are dropped without any effect on the owner.
				owner.lastBadHtml = url;
			}
		}

	}

	/**
	 * On track info, closes dialog 3, refreshes the track fields and shows dialog 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {

		/**
		 * Activity whose fields and dialogs this listener updates.
		 */
		final Audio604076 owner;
	
		final AudioItem item;
	
		FileTrackInfoListener(Audio604076 parent, AudioItem item)
		{
			this.owner = parent;
			this.item = item;
		}
	
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			owner.removeDialog(3);
			owner.resetTrackInfo();
			owner.trackInfoTitle = this.item.title;
			// A null result leaves the fields blank rather than null.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				// Genre is stored here, where the other screens' listeners store a year.
				owner.trackInfoGenre = trackInfo.genre;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoGenre = "";
			}
			// Shoutcast is blanked whether or not a result arrived.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;
			owner.updateTrackLabels();
			// Set only after the view has been updated.
			owner.showingTrackInfo = true;
			// Runs after the fields are filled and the flag is set.
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}

	/**
	 * Fallback with no track info; it ends in the same state as a null result.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {
		/**
		 * Activity whose fields and dialogs this fallback sets.
		 */
		final Audio604076 owner;
	
		final AudioItem item;
	
		FallbackTrackInfoRunnable(Audio604076 parent, AudioItem item)
		{
			this.owner = parent;
			this.item = item;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// Stops the task before filling the fields.
			owner.prepareTrackInfoDialog();
			// Only title and description come from the item. Artist, album, genre and shoutcast
			// are blanked.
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

	}

	/**
	 * Closes dialog 3 and tells the user track info failed.
	 */
	static final class TrackInfoFailureToast implements Runnable {
	
		/**
		 * Only the activity is needed, because the toast text is fixed.
		 */
		final Audio604076 owner;
	
		TrackInfoFailureToast(Audio604076 parent)
		{
			owner = parent;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(
					owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
