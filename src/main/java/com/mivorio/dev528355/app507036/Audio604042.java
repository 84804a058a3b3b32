/*
 * Configures MivorioAudioActivity for one playlist screen with this screen's resource ids, screen
 * id and playlist path, and forwards playlist state, status and loading to the static
 * Audio604042_PlaylistManager. The nested classes carry the track-info flow, and each holds the
 * activity and, except for the failure toast, one AudioItem. A stream lookup result goes to
 * showTrackInfo, and two error codes record the URL in lastBadHtml. A metadata result or the
 * fallback drops dialog 3, fills title, track title, artist, album, shoutcast and description, and
 * then shows dialog 2. This screen shows a track title from the metadata instead of a year.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604042: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604042 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604042_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604042_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604042_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604042_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604042_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604042;
    }

    @Override
    protected String getScreenId() {
        return "Audio604042";
    }

    @Override
    protected String getPlaylistPath() {
        // Starts with the same text that getScreenId returns.
        return "Audio604042/playlist_91";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The base class gets the manager class from here, while the methods below call the same
        // manager directly, so both places must name Audio604042_PlaylistManager.
        return Audio604042_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604042_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604042_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the three busy checks each ask the manager with this activity as context,
        // and nothing is cached here.
        return Audio604042_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604042_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604042_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604042_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Both accessors use static manager calls that take no context, so the current playlist is
        // held outside this activity.
        return Audio604042_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604042_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory call returns a new object bound to this activity, so results land on the
        // screen that started them.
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
     * Lookup listener bound to one AudioItem of the Audio604042 that created it.
     */
    static final class StreamInfoListener
      implements StreamInfoTask.ResultListener
    {
      final Audio604042 activity;
      final AudioItem item;
  
      StreamInfoListener(Audio604042 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void onResult(TrackInfo2 result)
      {
        // The result is paired with the item that was captured at construction.
        activity.showTrackInfo(item, result);
      }
  
      @Override
      public final void onError(String url, int code)
      {
        // Only codes -3 and -1 store the message for display. Any other error code is dropped
        // silently.
        if ((code != StreamInfoTask.ERROR_NO_STATUS) && (code != StreamInfoTask.ERROR_UNREACHABLE)) {
          return;
        }
        // Example: an error with ERROR_UNREACHABLE overwrites lastBadHtml with url, and a later
        // error with another code leaves that value in place.
        activity.lastBadHtml = url;
      }
    }

    /**
     * Metadata listener whose result fills dialog 2 with the item's text plus the track's own
     * title, artist and album.
     */
    static final class FileTrackInfoListener
      implements TrackInfoListener
    {
      final Audio604042 activity;
      final AudioItem item;
  
      FileTrackInfoListener(Audio604042 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        // Dialog 3 is removed before the info dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null info leaves the track fields as empty strings, so the display never shows the previous
        // item's values.
        if (trackInfo != null)
        {
          // Example: metadata titled "Intro" sets trackInfoTrackTitle to "Intro", while
          // trackInfoTitle stays item.title.
          activity.trackInfoTrackTitle = trackInfo.title;
          activity.trackInfoArtist = trackInfo.artist;
          activity.trackInfoAlbum = trackInfo.album;
        }
        else
        {
          activity.trackInfoTrackTitle = "";
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
        }
        // Blank on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        // showingTrackInfo is set only after the display has been refreshed with the new values.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
      }
    }

    /**
     * Runnable used when no metadata is available.
     */
    static final class FallbackTrackInfoRunnable
      implements Runnable
    {
      final Audio604042 activity;
      final AudioItem item;
  
      FallbackTrackInfoRunnable(Audio604042 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void run()
      {
        // This follows the same path as a successful lookup but has no track info. Every track field
        // is blanked and only the item's own title and description are shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // prepareTrackInfoDialog runs here before any field is set, while the metadata listener
        // calls it after updateTrackLabels.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoTrackTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
      }
    }

    /**
     * Failure runnable that changes no trackInfo field and does not set showingTrackInfo.
     */
    static final class TrackInfoFailureToast
      implements Runnable
    {
      final Audio604042 activity;
  
      TrackInfoFailureToast(Audio604042 activity)
      {
        this.activity = activity;
      }
  
      @Override
      public final void run()
      {
        activity.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
