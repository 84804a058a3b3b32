/*
 * Configures the shared MivorioAudioActivity for screen Audio604130. Resource getters return this
 * screen's title, track arrays and row layout. Playlist queries, load intents and the current
 * playlist go through static methods of Audio604130_PlaylistManager. The factory methods create
 * nested callbacks bound to this activity: stream results go to showTrackInfo, file track info and
 * the fallback both reset and refill the trackInfo fields before opening dialog 2, and failures
 * show a toast. Every path that shows dialog 2 or the toast removes dialog 3 first.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604130: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604130 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604130_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604130_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604130_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604130_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604130_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604130;
    }

    @Override
    protected String getScreenId() {
        return "Audio604130";
    }

    @Override
    protected String getPlaylistPath() {
        // The path begins with the screen id returned above, so the two must be kept in step.
        return "Audio604130/playlist_131";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604130_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604130_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604130_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604130_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // The three status checks differ only in the manager method they call; each passes this
        // activity.
        return Audio604130_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604130_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604130_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // No argument is passed, so the current playlist is held outside this activity instance.
        return Audio604130_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604130_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new nested listener is created for every request, so it keeps the item it was made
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
     * Download listener bound to one AudioItem of the activity.
     */
    static final class StreamInfoListener
    implements StreamInfoTask.ResultListener
    {
        /**
         * The activity receives results and error URLs; the item is the one the request was made
         * for, and both are final.
         */
        final Audio604130 activity;
        final AudioItem item;

        StreamInfoListener(Audio604130 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 result)
        {
            // The captured item is passed along with the result; this listener changes no fields
            // itself.
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS)
            {
                // Both branches store the URL in the same way, and a later matching error
                // overwrites it.
                this.activity.lastBadHtml = url;
            } else if (code == StreamInfoTask.ERROR_UNREACHABLE)
            {
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the activity's track fields for one item once track info arrives, then shows dialog 2.
     */
    static final class FileTrackInfoListener
    implements TrackInfoListener
    {
        final Audio604130 activity;
        final AudioItem item;

        FileTrackInfoListener(Audio604130 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed before any field changes and before dialog 2 is shown.
            this.activity.removeDialog(3);
            // The reset precedes every assignment, so none of the new values is cleared.
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            // A null info blanks artist, album and year so values from an earlier track do not remain.
            if (info != null)
            {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            } else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Shoutcast is always blank and the description always comes from the item, on both
            // branches.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // Labels are refreshed only once every field holds this item's values.
            this.activity.updateTrackLabels();
            // Set before prepareTrackInfoDialog and showDialog(2) run.
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback with the same result as a null TrackInfo: only title and description come from the
     * item.
     */
    static final class FallbackTrackInfoRunnable
    implements Runnable
    {
        final Audio604130 activity;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604130 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run()
        {
            // These are the same first two steps as in the listener: dialog 3 goes, then the
            // fields are reset.
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            // Unlike the listener, this calls prepareTrackInfoDialog before the fields are filled
            // and before showingTrackInfo is set.
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackLabels();
            // showingTrackInfo becomes true only after the labels update, right before dialog 2 is
            // requested.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Failure callback: it sets no track fields and does not open dialog 2.
     */
    static final class TrackInfoFailureToast
    implements Runnable
    {
        final Audio604130 activity;

        TrackInfoFailureToast(Audio604130 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            // Dialog 3 is removed before the toast appears.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
