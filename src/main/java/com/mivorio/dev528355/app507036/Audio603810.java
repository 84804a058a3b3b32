/*
 * Configures MivorioAudioActivity for one playlist screen: fixed resource ids and names, with
 * every playlist query or change forwarded statically to Audio603810_PlaylistManager. The four
 * create methods give the base class new callbacks on each call for stream lookups, tag lookups,
 * the no-lookup case and failure, all sharing this activity's trackInfo fields and dialogs 2 and
 * 3. This screen's dialog shows artist, album and genre, and it fills trackInfoUrl from the item's
 * uri where the other screens set trackInfoDescription.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603810: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603810 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603810_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603810_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603810_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603810_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603810_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603810;
    }

    @Override
    protected String getScreenId() {
        // The same name is the first folder of the playlist path below.
        return "Audio603810";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603810/playlist_9";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Handed over as a Class; the methods below call the same manager statically.
        return Audio603810_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603810_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the intent with this activity as Context and the given file name.
        return Audio603810_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603810_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // Status checks pass this activity as Context.
        return Audio603810_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603810_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603810_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // No Context is passed, so the current playlist is not kept in a field of this activity.
        return Audio603810_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603810_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener per call, so each result returns paired with the item it was requested
        // for.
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
     * This listener is bound to one AudioItem and forwards each track result for it to the owning
     * Audio603810.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener
    {
        /**
         * Strong references held as long as the caller keeps the listener.
         */
        final Audio603810 activity;
        final AudioItem item;

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 store the message. Other codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
            {
                // Stores the url argument; a later matching error overwrites it.
                activity.lastBadHtml = url;
            }
        }

        @Override
        public final void onResult(TrackInfo2 trackresult)
        {
            // Passed on unchecked, null included.
            activity.showTrackInfo(item, trackresult);
        }

        StreamInfoListener(Audio603810 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Tag-lookup callback for this screen; prepareTrackInfoDialog runs only after every field, the
     * labels and the flag are set.
     */
    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        final Audio603810 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown. The title and
            // URL always come from the item, not from trackinfo.
            activity.removeDialog(3);
            // Reset before any write, so the assignments below decide what the dialog shows.
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            if (trackinfo != null)
            {
                // Copied without a null check of their own.
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoGenre = trackinfo.genre;
            } else
            {
                // With no track info, blanks are used so the dialog never shows null.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }
            // Cleared on both paths.
            activity.trackInfoShoutcast = "";
            activity.trackInfoUrl = item.uri;
            activity.updateTrackLabels();
            // This is set before showDialog so dialog 2 sees it as shown.
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }

        FileTrackInfoListener(Audio603810 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * No-lookup callback; prepareTrackInfoDialog runs before the fields are written, the reverse
     * of FileTrackInfoListener.
     */
    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        final Audio603810 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            // Same steps as the track-info listener, but without lookup: artist, album, genre and
            // comment are always blank.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoShoutcast = "";
            // The item's uri, not the description, fills the URL field on this screen as well.
            activity.trackInfoUrl = item.uri;
            activity.updateTrackLabels();
            // Set after the labels are refreshed and just before showDialog(2).
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        FallbackTrackInfoRunnable(Audio603810 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }

    static final class TrackInfoFailureToast
        implements Runnable
    {

        /**
         * Failure callback; showingTrackInfo and the trackInfo fields are left as they were.
         */
        final Audio603810 activity;

        @Override
        public final void run()
        {
            // removeDialog drops dialog 3 from the managed dialogs, so a later showDialog(3)
            // builds it anew.
            activity.removeDialog(3);
            // Dialog 3 is closed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailureToast(Audio603810 activity)
        {
            this.activity = activity;
        }
    }
}
