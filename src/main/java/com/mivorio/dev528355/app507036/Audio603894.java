/*
 * Provides playlist screen 603894's resource ids, row layout, screen id and playlist path to the
 * base activity. It also delegates playlist state and the current playlist to static methods of
 * Audio603894_PlaylistManager. The nested per-request callbacks write the activity's track-info
 * fields, remove dialog 3 and then show dialog 2 or a toast. Unlike the other screens, they copy
 * the item's uri into trackInfoUrl and never assign trackInfoDescription.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603894: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603894 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603894_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603894_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603894_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603894_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603894_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603894;
    }

    @Override
    protected String getScreenId() {
        return "Audio603894";
    }

    @Override
    protected String getPlaylistPath() {
        // The first segment of the path matches getScreenId.
        return "Audio603894/playlist_36";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603894_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // Delegated so that the prefix comes from the manager.
        return Audio603894_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603894_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603894_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603894_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603894_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603894_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // This is a static call, so the current playlist is held by the manager class and not by
        // this instance.
        return Audio603894_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603894_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // One listener per request, bound to the item it was created for.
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

    static final class StreamInfoListener implements StreamInfoTask.ResultListener {

        /**
         * Activity whose showTrackInfo and lastBadHtml this listener uses.
         */
        final Audio603894 outer;
        final AudioItem item;

        StreamInfoListener(Audio603894 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * The result goes to the activity together with the stored item.
         */
        @Override
        public final void onResult(TrackInfo2 trackResult) { outer.showTrackInfo(item, trackResult); }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 replace the stored URL. All other codes are ignored.
            if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
                outer.lastBadHtml = url;
            }
        }
    }

    static final class FileTrackInfoListener
      implements TrackInfoListener
    {
      final Audio603894 outer;
      final AudioItem item;

      FileTrackInfoListener(Audio603894 outer, AudioItem item)
      {
        this.outer = outer;
        this.item = item;
      }
  
      @Override
      public final void onTrackInfo (TrackInfo trackInfo)
      {
        // Dialog 3 is removed before the fields change and before dialog 2 is requested.
        this.outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = this.item.title;
        if(trackInfo != null)
        {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	// This screen takes genre from the result, where other screens take the year.
        	outer.trackInfoGenre = trackInfo.genre;
        }
        else
        {
        	outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
    	
            // Always cleared, whatever the lookup returned.
            outer.trackInfoShoutcast = "";
            // The item's uri is copied here, and trackInfoDescription is not assigned, so it keeps
            // whatever resetTrackInfo leaves.
            outer.trackInfoUrl = this.item.uri;
            outer.updateTrackLabels();
            // This is set before showDialog(2), which follows on the next line.
            outer.showingTrackInfo = true;
            // The dialog is prepared after every field and the flag are set.
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
      }
    }

    static final class FallbackTrackInfoRunnable
      implements Runnable
    {
      final Audio603894 outer;
      final AudioItem item;

      FallbackTrackInfoRunnable(Audio603894 outer, AudioItem item)
      {
        this.outer = outer;
        this.item = item;
      }
  
      @Override
      public final void run()
      {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Prepared before the fields are filled, which is the reverse of the order in
        // FileTrackInfoListener.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoShoutcast = "";
        // Like the listener, this copies the uri and leaves trackInfoDescription as the reset left
        // it.
        this.outer.trackInfoUrl = item.uri;
        this.outer.updateTrackLabels();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
      }
    }

    static final class TrackInfoFailureToast
      implements Runnable
    {
      final Audio603894 outer;

      TrackInfoFailureToast(Audio603894 outer)
      {
        this.outer = outer;
      }
  
      @Override
      public final void run()
      {
        this.outer.removeDialog(3);
        // Only dialog 3 and the toast are affected; all track-info fields keep their earlier
        // values.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
