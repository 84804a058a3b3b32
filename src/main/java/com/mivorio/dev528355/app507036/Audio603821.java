/*
 * Audio603821 fills in MivorioAudioActivity's hooks for one playlist screen. Resource getters
 * return this screen's IDs, playlist state and checks delegate to the static
 * Audio603821_PlaylistManager, and four factories build the nested track-info callbacks. Those
 * callbacks keep the activity and usually one AudioItem, remove dialog 3, write the activity's
 * trackInfo fields and show dialog 2. Instead of a description, they put the item's uri into
 * trackInfoUrl.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603821: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603821 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603821_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603821_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603821_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603821_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603821_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603821;
    }

    @Override
    protected String getScreenId() {
        // Returned as a literal string rather than derived from the class.
        return "Audio603821";
    }

    @Override
    protected String getPlaylistPath() {
        // Fixed playlist path built from the screen ID and playlist_14.
        return "Audio603821/playlist_14";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The manager class itself is returned, while the methods below call its static members
        // directly.
        return Audio603821_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603821_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603821_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // State queries pass this activity to the manager, while the current playlist below is
        // read and set with no activity argument.
        return Audio603821_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603821_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603821_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603821_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603821_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603821_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each call returns a new callback bound to this activity. All but the failure toast also
        // capture the item.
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
     * Stream-info callback whose fields are declared after its methods. They are final and set
     * once in the constructor.
     */
    static final class StreamInfoListener
        implements StreamInfoTask.ResultListener
    {

        StreamInfoListener(Audio603821 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackinfo2)
        {
            // Track info is forwarded together with the item this listener was created for.
            activity.showTrackInfo(item, trackinfo2);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only status codes -3 and -1 record the message; other codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
            {
                // A later matching error overwrites any url stored before it.
                activity.lastBadHtml = url;
            }
        }

        final Audio603821 activity;
        final AudioItem item;
    }

    /**
     * File track-info callback. A non-null result supplies track title, artist and album, and a
     * null one blanks them. The item always supplies the title and the uri.
     */
    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        FileTrackInfoListener(Audio603821 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // trackInfoTitle is the item's title, while the result's own title goes to
            // trackInfoTrackTitle.
            activity.trackInfoTitle = item.title;
            // With no track info, the fields are blanked so the dialog does not show a previous
            // track's values.
            if (trackinfo != null)
            {
                activity.trackInfoTrackTitle = trackinfo.title;
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
            } else
            {
                activity.trackInfoTrackTitle = "";
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
            }
            // The comment field is always cleared, even when track info is present.
            activity.trackInfoShoutcast = "";
            // The item's uri is recorded where other screens store a description.
            activity.trackInfoUrl = item.uri;
            activity.updateTrackLabels();
            // Set before showDialog so the pending flag is already true when the dialog is created.
            activity.showingTrackInfo = true;
            // Preparation follows the field updates here, whereas the fallback prepares straight
            // after the reset.
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }

        final Audio603821 activity;
        final AudioItem item;
    }

    /**
     * Fallback runnable whose field values match those of a null result in FileTrackInfoListener.
     */
    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        FallbackTrackInfoRunnable(Audio603821 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same dialog sequence as the track-info listener, but for when no info is available.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // Here the dialog is prepared before any field is assigned.
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            // All info fields are reset so nothing from an earlier item is shown.
            activity.trackInfoTrackTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoShoutcast = "";
            // As in the listener, the uri is stored rather than a description.
            activity.trackInfoUrl = item.uri;
            activity.updateTrackLabels();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio603821 activity;
        final AudioItem item;
    }

    /**
     * Failure runnable; it leaves all track-info fields and showingTrackInfo untouched.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {

        TrackInfoFailureToast(Audio603821 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // The dialog is removed before the message is shown.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio603821 activity;
    }
}
