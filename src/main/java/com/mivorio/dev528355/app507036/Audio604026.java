/*
 * Adapts MivorioAudioActivity to one playlist screen. The resource getters return this screen's
 * title, track array and row layout ids, and every playlist state call forwards to a static method
 * of Audio604026_PlaylistManager, passing this activity where a context is taken. Four nested
 * classes carry the track-info callbacks. The stream listener hands results to showTrackInfo or
 * records the url argument in lastBadHtml. The file listener and the fallback both write the
 * activity's trackInfo fields before swapping dialog 3 for dialog 2, and the failure runnable only
 * removes dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604026: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604026 extends MivorioAudioActivity {

    /**
     * All the resource getters return constant ids from R, so a renamed resource is caught at
     * build time.
     */
    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604026_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604026_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604026_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604026_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604026_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604026;
    }

    @Override
    protected String getScreenId() {
        return "Audio604026";
    }

    /**
     * Relative path made of the screen folder and a playlist file name, with no leading slash.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604026/playlist_86";
    }

    /**
     * A Class rather than an instance, because every manager call in this screen is static.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604026_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604026_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604026_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604026_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604026_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604026_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604026_PlaylistManager.isExpanding(this);
    }

    /**
     * No context argument, so the playlist is static manager state seen by every Audio604026
     * instance.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604026_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Writes the slot read by getCurrentPlaylist, and passes null through without a check.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604026_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory call builds a new object bound to this activity and, for all but the failure
     * runnable, to the given item.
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
	 * Forwards a stream lookup to the owning activity. A result is shown with the captured item,
	 * and an error only updates lastBadHtml.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		final Audio604026 owner;
		final AudioItem item;
	
		StreamInfoListener(Audio604026 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	
		/**
		 * Despite the comment below, the value stored is the url argument. Every other code
		 * returns without changing the owner.
		 */
		@Override
		public final void onError(String url, int code) {
	        // Keep the response text for these error codes
	        if (code == StreamInfoTask.ERROR_NO_STATUS || 
	        		code == StreamInfoTask.ERROR_UNREACHABLE) {
	        	owner.lastBadHtml = url;
	        }
		}
	
		/**
		 * No null check here: a null trackInfo is passed to showTrackInfo as is.
		 */
		@Override
		public final void onResult(final TrackInfo2 trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}
	}

	/**
	 * Fills the owner's track fields from a file lookup and shows dialog 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {

		final Audio604026 owner;
		final AudioItem item;
	
		FileTrackInfoListener(Audio604026 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	
		/**
		 * Dialog 3 is removed and the fields are reset before anything is written, so a null
		 * trackInfo still ends with dialog 2 shown.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
	        owner.removeDialog(3);
	        owner.resetTrackInfo();
	        // The title comes from the item, not the lookup, so it is present in both branches.
	        owner.trackInfoTitle = item.title;
	        // With no track info, artist, album and year become empty strings, so values from a
	        // previous track are not shown.
	        if (trackInfo != null) {
	        	owner.trackInfoArtist = trackInfo.artist;
	        	owner.trackInfoAlbum = trackInfo.album;
	        	owner.trackInfoYear = trackInfo.year;
	        }
	        else {
	        	owner.trackInfoArtist = "";
	        	owner.trackInfoAlbum = "";
	        	owner.trackInfoYear = "";
	        }
	    	// Shoutcast is always blank on this path, and the description is taken from the item.
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;
	        // The labels are refreshed from the fields just set, so this has to come after all of them
	        // and before showDialog(2).
	        owner.updateTrackLabels();
	        owner.showingTrackInfo = true;
	        owner.prepareTrackInfoDialog();
	        owner.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 from the item alone, with the same field values the file listener writes for
	 * a null trackInfo.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {

		final Audio604026 owner;
		final AudioItem item;
	
		FallbackTrackInfoRunnable(Audio604026 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Removal, reset and prepare all happen before any field is written.
		 */
		@Override
		public final void run() {
	        owner.removeDialog(3);
	        owner.resetTrackInfo();
	        // Called before the fields are filled and before showingTrackInfo is true, the
	        // opposite order to FileTrackInfoListener.
	        owner.prepareTrackInfoDialog();
	        // Title and description from the item; artist, album, year and shoutcast become empty
	        // strings.
	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;
	        owner.updateTrackLabels();
	        owner.showingTrackInfo = true;
	        owner.showDialog(2);
		}
	}

	/**
	 * Reports a failed lookup without touching any track field or showingTrackInfo.
	 */
	static final class TrackInfoFailureToast implements Runnable {

		final Audio604026 owner;
	
		TrackInfoFailureToast(Audio604026 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
	        // Dialog 3 is removed before the toast appears.
	        owner.removeDialog(3);
	        // The toast uses the owner as its context and the long duration.
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
