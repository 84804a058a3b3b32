/*
 * Fills in one playlist screen of MivorioAudioActivity. The getters return this screen's string,
 * array and layout resource ids, its screen id and its playlist path. The playlist methods forward
 * to static methods of Audio604045_PlaylistManager and pass this activity wherever a context is
 * taken. The four factory methods give the base activity new callback objects from the nested
 * classes, each bound to this activity and, except the failure toast, to one AudioItem. Those
 * callbacks write into the activity's trackInfo fields, showingTrackInfo and lastBadHtml, and both
 * success paths swap dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604045: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604045 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604045_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604045_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604045_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604045_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604045_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604045;
    }

    /**
     * Matches the class name and the first segment of the path from getPlaylistPath, so a rename
     * touches both strings.
     */
    @Override
    protected String getScreenId() {
        return "Audio604045";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604045/playlist_93";
    }

    /**
     * Every playlist method below calls this same manager class directly, so moving the screen to
     * another manager means changing all of them, not just this return.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604045_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604045_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604045_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Status and the three busy checks are queried from the manager on each call; this activity
     * caches none of them.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Audio604045_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604045_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604045_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604045_PlaylistManager.isExpanding(this);
    }

    /**
     * Read and written through manager calls that take no activity argument, so the current
     * playlist is not kept in this activity's own fields.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604045_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604045_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new listener holding this activity and the given item, so every lookup
     * reports back the item it was started for.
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
     * This listener receives the stream info for one item and passes it back to the activity.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener
    {

        /**
         * Held explicitly because the class is static and has no implicit reference to an
         * enclosing activity.
         */
        final Audio604045 activity;
        final AudioItem item;

        @Override
        public final void onResult(TrackInfo2 streamInfo)
        {

            // The result goes to showTrackInfo unchecked, so a null result reaches it as null.
            activity.showTrackInfo(item, streamInfo);
            return;
        }

        /**
         * Stores the url argument itself, so lastBadHtml keeps only the url of the latest matching
         * error and replaces any earlier one.
         */
        @Override
        public final void onError(String url, int code)
        {
             // Only codes -3 and -1 keep the URL. Other error codes are ignored.
             if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
               activity.lastBadHtml = url;
        
        }

        StreamInfoListener(Audio604045 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
       
        }
    }

    /**
     * When track info arrives, this closes dialog 3, fills the track fields, and opens dialog 2.
     */
    static final class FileTrackInfoListener implements TrackInfoListener
    {

        final Audio604045 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            // resetTrackInfo runs before any field is assigned, so every assignment below
            // overrides what it set; the title comes from the item on both branches.
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and genre left empty.
            if(trackinfo != null)
            {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoGenre = trackinfo.genre;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }
            // Cleared on both branches: this listener never fills the shoutcast field.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackLabels();
            // The ready flag and all fields are set before showDialog(2) runs.
            activity.showingTrackInfo = true;
            // Called after the fields and the flag are set, so it runs with this track's values in
            // place.
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }

        FileTrackInfoListener(Audio604045 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * This path has no track info: it fills the same fields as the info path, with artist, album and
     * genre empty.
     */
    static final class FallbackTrackInfoRunnable implements Runnable
    {

        final Audio604045 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // Unlike FileTrackInfoListener, prepareTrackInfoDialog runs here before this track's
            // values are assigned.
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackLabels();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        FallbackTrackInfoRunnable(Audio604045 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
       
        }
    }

    /**
     * On failure, this closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoFailureToast implements Runnable
    {

        final Audio604045 activity;

        @Override
        public final void run()
        {
            // Leaves every trackInfo field and showingTrackInfo unchanged; only dialog 3 is
            // affected before the toast.
            activity.removeDialog(3);
            // The message is the shared unable_to_get_track_info string, not a resource specific
            // to this screen.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailureToast(Audio604045 activity)
        {
            this.activity = activity;
       
        }
    }
}
