/*
 * Configures the shared MivorioAudioActivity for one playlist screen by returning its resource
 * ids, screen id and playlist path, and forwards every playlist state query and load to the static
 * Audio604038_PlaylistManager. Four nested classes tie the activity and one AudioItem to the
 * track-info flow: a stream lookup listener, a file metadata listener, a fallback that shows only
 * the item's own text, and a failure toast. Each track-info handler removes dialog 3 first. The
 * metadata and fallback handlers then fill the activity's trackInfo fields, call
 * updateTrackLabels, set showingTrackInfo and show dialog 2.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604038: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604038 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604038_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604038_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604038_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604038_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604038_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604038;
    }

    @Override
    protected String getScreenId() {
        return "Audio604038";
    }

    @Override
    protected String getPlaylistPath() {
        // Starts with the same text that getScreenId returns.
        return "Audio604038/playlist_89";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The base class gets the manager class from here, while the methods below call the same
        // manager directly, so both places must name Audio604038_PlaylistManager.
        return Audio604038_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604038_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the load Intent from this activity and the filename, and the activity
        // adds nothing to it.
        return Audio604038_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the three busy checks each ask the manager with this activity as context,
        // and nothing is cached here.
        return Audio604038_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604038_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604038_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604038_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Read and written through static manager calls that take no context, so the current
        // playlist is not held by this activity.
        return Audio604038_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604038_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory call returns a new object bound to this activity and, where one is given,
        // to the item, so a callback always writes to the screen that asked for it.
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
     * Lookup listener bound to one AudioItem. Results go back to the Audio604038 that created it.
     */
    static final class StreamInfoListener
        implements StreamInfoTask.ResultListener
    {

        final Audio604038 activity;
        final AudioItem item;

        StreamInfoListener(Audio604038 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 result)
        {
            // The result is paired with the item that was captured at construction.
            activity.showTrackInfo(item, result);
        }

        /**
         * For example, an error with any other code returns without changing lastBadHtml, so a
         * value stored earlier stays.
         */
        @Override
        public final void onError(String url, int code)
        {
            // Keep the response only for codes -3 and -1
            if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                activity.lastBadHtml = url;
        }
    }

    /**
     * Metadata listener for one AudioItem. Its result is shown in dialog 2 of the Audio604038 that
     * created it.
     */
    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        final Audio604038 activity;
        final AudioItem item;

        FileTrackInfoListener(Audio604038 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is dropped before any field changes, so it is gone whether or not metadata
            // arrived.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            // A null trackinfo still shows the dialog, with artist, album and year blank. Title and
            // description always come from the item.
            if(trackinfo != null)
            {
                // Example: metadata with artist "A", album "B" and year "2001" fills those fields,
                // while the title still comes from item.title.
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Blank on both branches.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackLabels();
            // The flag is set and the dialog prepared before showDialog(2).
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Runnable used when no metadata is available. It shows the item's own title and description
     * in dialog 2.
     */
    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        final Audio604038 activity;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604038 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Shows the info dialog with only the item's title and description. Here
            // prepareTrackInfoDialog runs before the fields are filled.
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
     * Failure runnable that changes no trackInfo field and does not set showingTrackInfo.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {

        final Audio604038 activity;

        TrackInfoFailureToast(Audio604038 audio)
        {
            activity = audio;
        }

        @Override
        public final void run()
        {
            // Closes dialog 3, then reports the failure in a toast.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
