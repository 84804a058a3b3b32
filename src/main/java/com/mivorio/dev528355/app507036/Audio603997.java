/*
 * Playlist screen built on MivorioAudioActivity. Its overrides supply this screen's string, array
 * and layout resource ids, its screen id and its playlist path. All loading, status and
 * current-playlist calls go to static methods on Audio603997_PlaylistManager. Four factory methods
 * give the base class the nested track-info callbacks, which hold this activity and write its
 * fields directly. A lookup result goes to showTrackInfo, and the file listener and fallback both
 * replace dialog 3 with dialog 2. The failure runnable only closes dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603997: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603997 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603997_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // The files, titles, descriptions and types come from four separate array resources named
        // with this screen's prefix.
        return R.array.Audio603997_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603997_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603997_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603997_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603997;
    }

    @Override
    protected String getScreenId() {
        // The screen id and the first part of the playlist path use the same literal as the class
        // and resource names.
        return "Audio603997";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603997/playlist_78";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The methods below are thin static calls on this manager class; the activity keeps no
        // playlist state itself.
        return Audio603997_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603997_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the load Intent from this activity as context and the given filename.
        return Audio603997_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603997_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // Each status check passes this activity, while getCurrentPlaylist and setCurrentPlaylist
        // take no context.
        return Audio603997_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603997_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603997_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603997_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603997_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener is made per request and holds the item, so each result is shown for the
        // item that was looked up.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // The fallback holds the item, since it fills title and description from it. The failure
        // runnable needs only the activity.
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    /**
     * Receives the track lookup for one audio item and shows the result for that item.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        /**
         * Activity whose showTrackInfo method and lastBadHtml field the callbacks use.
         */
        final Audio603997    activity;
        /**
         * The item this lookup was started for.
         */
        final AudioItem         item;
    
        StreamInfoListener(final Audio603997 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public final void onResult(final TrackInfo2 trackResult) {
            // The result is forwarded together with the stored item.
            this.activity.showTrackInfo(this.item, trackResult);
        }
    
        @Override
        public final void onError(final String url, final int code) {
            // Only error codes -3 and -1 store the URL; other codes leave lastBadHtml
            // unchanged.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // Each matching error overwrites the field, so only the latest such URL remains.
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * When track info arrives, fills the track fields for one item and shows dialog 2.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603997    activity;
        final AudioItem         item;
    
        FileTrackInfoListener(final Audio603997 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed and the fields are reset so values from an earlier item don't carry
            // over.
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            // Title always comes from the item, never from trackInfo.
            this.activity.trackInfoTitle = this.item.title;
            // A null trackInfo gives empty strings for artist, album and year. Title and description
            // always come from the item.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Shoutcast is cleared on both branches, even when trackInfo is present.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackLabels();
            // showingTrackInfo is already true when prepareTrackInfoDialog and showDialog(2) run.
            this.activity.showingTrackInfo = true;
            // The dialog is prepared only after the fields are filled, the reverse of
            // FallbackTrackInfoRunnable's order.
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, leaving every other field empty.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio603997    activity;
        final AudioItem         item;
    
        FallbackTrackInfoRunnable(final Audio603997 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            // Here the dialog is prepared before the fields are filled.
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // updateTrackLabels runs only once every field holds its final value.
            this.activity.updateTrackLabels();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio603997    activity;
    
        TrackInfoFailureToast(final Audio603997 activity) {
            this.activity = activity;
        }
    
        @Override
        public final void run() {
            // Only dialog 3 is touched; the trackInfo fields and showingTrackInfo keep their
            // current values.
            this.activity.removeDialog(3);
            // The activity serves as the toast's Context, and the text comes from the
            // unable_to_get_track_info string resource.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
