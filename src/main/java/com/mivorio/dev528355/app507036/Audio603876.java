/*
 * Configures one playlist screen on top of MivorioAudioActivity. The getters return this screen's
 * resource ids, screen id and playlist path. Playlist state, status and busy checks go through
 * static calls on Audio603876_PlaylistManager. Four factory methods build nested callbacks that
 * share this activity's trackInfo fields, lastBadHtml and dialogs 2 and 3. The file callback and
 * the fallback both finish by showing dialog 2, and the failure toast replaces it. All three
 * remove dialog 3 first. The stream listener only forwards results or records a url.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603876: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603876 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603876_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // The four track arrays below (files, titles, descriptions, types) are separate ids, all
        // carrying this screen's Audio603876_ prefix.
        return R.array.Audio603876_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603876_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603876_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603876_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603876;
    }

    @Override
    protected String getScreenId() {
        // A literal, not derived from the class name, so a class rename does not change it.
        return "Audio603876";
    }

    @Override
    protected String getPlaylistPath() {
        // Repeats the screen id as its own literal, so the two strings must be edited together to
        // keep the path under this screen's id.
        return "Audio603876/playlist_27";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The static calls below all name this same manager class, so this return value and those
        // calls refer to one manager.
        return Audio603876_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603876_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Hands this activity and the filename to the manager and returns its Intent unchanged.
        return Audio603876_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and the three expanding checks each pass this activity to the manager and return
        // its result directly.
        return Audio603876_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603876_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603876_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603876_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Neither call takes the activity, so the current playlist belongs to the manager class
        // and not to this instance.
        return Audio603876_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603876_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A fresh listener per request, so each result is paired with the item it was asked for.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // Fallback and failure are alternatives: the first still shows dialog 2 built from the
        // item, the second only shows a toast.
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    /**
     * Result callback for one StreamInfoTask request; it holds the activity and the item that was
     * asked about.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
      final Audio603876 activity;
      final AudioItem item;
  
      StreamInfoListener(Audio603876 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void onResult(TrackInfo2 result) {
        // Passes the item captured at construction with the result, so the activity shows it for
        // the track that was asked about.
        this.activity.showTrackInfo(this.item, result);
      }
  
      @Override
      public final void onError(String url, int code) {
        // Only codes -3 and -1 record the returned string in lastBadHtml; other error codes are
        // ignored.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
          this.activity.lastBadHtml = url;
        }
      }
    }

    /**
     * Fills the activity's track-info fields from item and an optional TrackInfo, then opens
     * dialog 2 once the labels, flag and dialog state are updated.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
      final Audio603876 activity;
      final AudioItem item;
  
      FileTrackInfoListener(Audio603876 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Reset runs before the writes, so each value assigned below is what updateTrackLabels and
        // prepareTrackInfoDialog see.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog with the item's title and description. Artist, album
        // and year are set to empty strings rather than null.
        if (trackInfo != null) {
          this.activity.trackInfoArtist = trackInfo.artist;
          this.activity.trackInfoAlbum = trackInfo.album;
          this.activity.trackInfoYear = trackInfo.year;
        } else {
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
        }
        // Cleared whatever the info holds. For example, info with artist A, album B and year C
        // shows A, B and C with an empty shoutcast.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        // Called after the flag and labels are set, unlike the fallback, which calls it right
        // after the reset.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
      }
    }

    /**
     * Opens the same track-info dialog using only the item's title and description, with every other
     * field cleared to an empty string.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
      final Audio603876 activity;
  
      final AudioItem item;
  
      FallbackTrackInfoRunnable(Audio603876 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Runs before the item's fields are written; the label refresh below still happens after
        // all of them.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
      }
    }

    /**
     * Used when no track info can be fetched: it closes dialog 3 and shows a long toast instead of the
     * info dialog.
     */
    static final class TrackInfoFailureToast implements Runnable {
      final Audio603876 activity;
  
      TrackInfoFailureToast(Audio603876 activity) {
        this.activity = activity;
      }
  
      @Override
      public final void run() {
        // No trackInfo field is touched, so values from an earlier track stay on the activity.
        this.activity.removeDialog(3);
        Toast.makeText(activity,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
