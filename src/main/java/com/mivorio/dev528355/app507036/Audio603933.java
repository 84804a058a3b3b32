/*
 * Binds the shared MivorioAudioActivity screen to one playlist by overriding its hooks. The hooks
 * supply resource ids for the title, the four track arrays and the row layout, a screen id and
 * playlist path, and calls into Audio603933_PlaylistManager for loading, status and the current
 * playlist. Four nested callbacks carry this activity and an item into the track-info flow:
 * StreamInfoListener passes results to showTrackInfo, FileTrackInfoListener and
 * FallbackTrackInfoRunnable fill the trackInfo fields and show dialog 2, and TrackInfoFailureToast
 * closes dialog 3 with a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603933: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603933 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603933_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603933_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603933_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603933_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603933_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603933;
    }

    /**
     * A plain string rather than a resource, equal to this class's simple name and to the prefix
     * of its resource names.
     */
    @Override
    protected String getScreenId() {
        return "Audio603933";
    }

    /**
     * Starts with the same text that getScreenId returns, followed by the playlist name.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio603933/playlist_54";
    }

    /**
     * Returns the manager's Class object, while the methods below call that same manager's static
     * methods directly.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603933_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603933_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603933_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * readStatus and the three is* checks pass this activity to the manager. getCurrentPlaylist
     * and setCurrentPlaylist pass no activity, so the current playlist is read and written without
     * reference to this instance.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Audio603933_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603933_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603933_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603933_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603933_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603933_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new listener is built on every call and captures the item, so its result is shown for the
     * item it was requested for.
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
     * Forwards a StreamInfoTask outcome for one item to its activity.
     */
    static final class StreamInfoListener implements com.mivorio.dev528355.app507036.StreamInfoTask.ResultListener
    {
        final Audio603933 activity;
        final AudioItem item;

        StreamInfoListener(Audio603933 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackResult)
        {
            activity.showTrackInfo(item, trackResult);
        }

        /**
         * Only codes -3 and -1 keep the URL; other codes are ignored.
         */
        @Override
        public final void onError(String url, int code)
        {
            if((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE))
            {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the trackInfo fields from a lookup result for one item and shows dialog 2.
     */
    static final class FileTrackInfoListener implements TrackInfoListener
    {
        final Audio603933 activity;
        final AudioItem item;

        FileTrackInfoListener(Audio603933 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            activity.removeDialog(3);

            // The reset runs before the assignments below, so the values set afterwards replace
            // whatever it leaves.
            activity.resetTrackInfo();

            activity.trackInfoTitle = item.title;

            // With a null result, artist, album and year become empty strings, so none keeps the
            // value of an earlier track.
            if(trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            // Always blank here, because TrackInfo is never read for this field; the description
            // likewise always comes from the item.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.updateTrackLabels();

            activity.showingTrackInfo = true;

            // Prepared only after the fields, labels and flag are set, then shown.
            activity.prepareTrackInfoDialog();

            activity.showDialog(2);
        }
    }

    /**
     * Used instead of FileTrackInfoListener when no lookup result exists: it sets the same fields,
     * but only title and description are non-empty.
     */
    static final class FallbackTrackInfoRunnable
        implements Runnable
    {
        final Audio603933 activity;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio603933 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);

            activity.resetTrackInfo();

            // Runs before the fields are assigned, the reverse of FileTrackInfoListener's order.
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
     * Closes dialog 3 and shows a long toast in place of dialog 2 when track info can't be had.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {
        final Audio603933 activity;

        TrackInfoFailureToast(Audio603933 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);

            Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);

            toast.show();
        }
    }
}
