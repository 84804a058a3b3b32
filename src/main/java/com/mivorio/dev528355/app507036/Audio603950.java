/*
 * Configures the shared MivorioAudioActivity for playlist screen 603950. It returns this screen's
 * resource ids, screen id and playlist path, and delegates playlist status and current-playlist
 * storage to static methods of Audio603950_PlaylistManager. Four factory overrides create the
 * nested track-info callbacks: StreamInfoListener for stream results, FileTrackInfoListener for
 * file metadata, FallbackTrackInfoRunnable when no metadata exists and TrackInfoFailureToast on
 * failure. Each callback holds this activity, and all but the toast hold one AudioItem. Each one
 * writes the activity's trackInfo fields or lastBadHtml before swapping dialog 3 for dialog 2, or
 * else shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603950: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603950 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603950_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603950_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603950_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603950_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603950_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603950;
    }

    @Override
    protected String getScreenId() {
        // Returned as a literal equal to the class name, so renaming the class does not change
        // this id.
        return "Audio603950";
    }

    @Override
    protected String getPlaylistPath() {
        // The path begins with the same literal as the screen id.
        return "Audio603950/playlist_62";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Returns the manager class itself, while the methods below call its static members
        // directly, so both must name the same manager.
        return Audio603950_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603950_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603950_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // readStatus, the three status checks and the current-playlist accessors all delegate to
        // Audio603950_PlaylistManager, so this class adds no playlist fields of its own.
        return Audio603950_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603950_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603950_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603950_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is read through a static getter that takes no Context, unlike
        // readStatus and the status checks.
        return Audio603950_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603950_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each call returns a new listener bound to this activity and the given item, so
        // concurrent lookups for different items do not share a listener.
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
        // The failure callback captures no item, because it only removes dialog 3 and shows a
        // toast.
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Passes a stream-info result for this item to Audio603950.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		/**
		 * Activity whose showTrackInfo and lastBadHtml receive this listener's callbacks.
		 */
		private final Audio603950 audio;

		private final AudioItem item;

		StreamInfoListener(final Audio603950 audio,
				final AudioItem item) {
			this.audio = audio;
			this.item = item;

		}

		@Override
		public final void onResult(TrackInfo2 trackInfo) {
			// Forwards the result together with the item captured at construction.
			this.audio.showTrackInfo(this.item, trackInfo);
		}


		@Override
		public final void onError(String url, int code) {
			// Only codes -3 and -1 store the URL in lastBadHtml. Other codes are ignored.
			if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE))
				this.audio.lastBadHtml = url;
		}
	}

	/**
	 * When track info arrives, fills the info fields from the item and the result, then shows dialog
	 * 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		private final Audio603950 audio;

		private final AudioItem item;

		FileTrackInfoListener(final Audio603950 audio,
				final AudioItem item) {
			this.audio = audio;
			this.item = item;

		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this.audio.removeDialog(3);
			this.audio.resetTrackInfo();
			// The title always comes from the AudioItem, never from the TrackInfo, even when one
			// is present.
			this.audio.trackInfoTitle = this.item.title;
			// A null result still shows the dialog. Artist, album and genre are blanked so values from
			// an earlier track do not remain.
			if ( trackInfo != null ) {
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				// This screen fills genre from the TrackInfo, where the year-based screens fill
				// year.
				this.audio.trackInfoGenre = trackInfo.genre;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoGenre = "";
			}
			// Shoutcast is never filled by this listener, and the description is always the
			// item's.
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.updateTrackLabels();
			this.audio.showingTrackInfo = true;
			// Unlike FallbackTrackInfoRunnable, prepareTrackInfoDialog runs here only after all
			// fields and showingTrackInfo are set.
			this.audio.prepareTrackInfoDialog();
			this.audio.showDialog( 2 );
		}
	}

    /**
     * Ends in the same state as a null TrackInfo: title and description come from the item, the other
     * fields are blank, and dialog 2 is shown.
     */
    static final class FallbackTrackInfoRunnable implements Runnable
    {
      final Audio603950 audio;

      final AudioItem item;

      FallbackTrackInfoRunnable(Audio603950 audio, AudioItem item)
      {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void run()
      {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Here the dialog is prepared right after the reset, before the title and description are
        // written.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoShoutcast = "";
        // Only the title and description carry item data; artist, album, genre and shoutcast are
        // empty strings.
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackLabels();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
      }
    }

    /**
     * Closes dialog 3, then shows a long toast saying track info could not be obtained.
     */
    static final class TrackInfoFailureToast implements Runnable
    {
      final Audio603950 audio;

      TrackInfoFailureToast(Audio603950 audio)
      {
        this.audio = audio;
      }

      @Override
      public final void run()
      {
        this.audio.removeDialog(3);
        // The toast uses the activity as its Context, after dialog 3 has been removed.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
