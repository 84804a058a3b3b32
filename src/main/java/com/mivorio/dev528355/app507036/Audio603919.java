/*
 * Configures the shared MivorioAudioActivity for one playlist screen. Each override either returns
 * a fixed resource ID or string, or delegates to a static method of Audio603919_PlaylistManager.
 * The four factory methods give the base class fresh callback objects, each bound to this activity
 * and, where needed, to one AudioItem. Those callbacks write the activity's trackInfo fields and
 * open or close dialogs 2 and 3, so the displayed track info is always rebuilt from scratch by
 * whichever callback fires.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603919: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603919 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603919_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603919_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603919_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603919_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603919_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603919;
    }

    @Override
    protected String getScreenId() {
        return "Audio603919";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603919/playlist_47";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603919_PlaylistManager.class;
    }

    /**
     * The action prefix, load intent and status queries all come from the class that
     * getPlaylistManagerClass returns. Changing one without the others would split this screen
     * across two managers.
     */
    @Override
    protected String getActionPrefix() {
        return Audio603919_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603919_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603919_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603919_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603919_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603919_PlaylistManager.isExpanding(this);
    }

    /**
     * Both playlist accessors are static calls that take no context, so the current playlist is
     * not tied to this activity instance.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603919_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603919_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call makes a new listener bound to this activity and the given item, so a result is
     * always shown against the item it was created for.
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

    /**
     * The failure Runnable needs no item because it only closes dialog 3 and shows a fixed toast.
     */
    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    /**
     * Result listener tied to one Audio603919 and one AudioItem; each result is passed on to
     * showTrackInfo.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
      final Audio603919 activity;
      final AudioItem item;

      StreamInfoListener(final Audio603919 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
      }

      @Override
      public final void onResult(final TrackInfo2 result) {
        activity.showTrackInfo(item, result);
      }

      @Override
      public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml; other codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_STATUS)
          activity.lastBadHtml = url;
        else if (code == StreamInfoTask.ERROR_UNREACHABLE)
          activity.lastBadHtml = url;
      }
    }

    /**
     * Listener for one item's looked-up file info. It writes artist, album and year from the
     * result and always blanks the shoutcast field.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
      final Audio603919 activity;
      final AudioItem item;

      FileTrackInfoListener(final Audio603919 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
      }

      /**
       * Removes dialog 3, fills the track fields from item and the fetched info, then shows dialog 2.
       * A null info blanks artist, album and year instead of keeping the previous track's values.
       */
      @Override
      public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        // The reset comes first, so any field not assigned below holds only what resetTrackInfo
        // leaves.
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;

        if (info != null) {
          activity.trackInfoArtist = info.artist;
          activity.trackInfoAlbum = info.album;
          activity.trackInfoYear = info.year;
        } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The labels are refreshed only after all six fields are written, and showingTrackInfo is
        // raised and the dialog prepared before showDialog(2).
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
      }
    }

    /**
     * Fallback Runnable for when no info could be fetched. Unlike the listener, it calls
     * prepareTrackInfoDialog right after the reset, before any field is written.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
      final Audio603919 activity;
      final AudioItem item;

      FallbackTrackInfoRunnable(final Audio603919 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
      }

      /**
       * Same display as FileTrackInfoListener without fetched info. Artist, album, year and shoutcast are
       * blanked so values from an earlier track do not show.
       */
      @Override
      public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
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
     * Failure Runnable for this screen. It holds only the activity because it shows no item data.
     */
    static final class TrackInfoFailureToast implements Runnable {
      final Audio603919 activity;

      TrackInfoFailureToast(final Audio603919 audio) {
        activity = audio;
      }

      /**
       * Removes dialog 3 and tells the user with a long toast that the track info could not be
       * obtained.
       */
      @Override
      public final void run() {
        activity.removeDialog(3);
        // The activity doubles as the toast's Context, and the string resource is the same one the
        // other screens' failure toasts use.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
