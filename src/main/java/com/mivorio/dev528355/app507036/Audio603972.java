/*
 * Configures the shared MivorioAudioActivity for screen Audio603972. The overrides return its
 * title, track array and row layout resource ids, a screen id and a playlist path. They pass
 * playlist state and status checks through to static methods of Audio603972_PlaylistManager. The
 * four factory methods return the nested per-item track info callbacks. The stream listener
 * forwards results or keeps error text. The file listener and the fallback fill this activity's
 * trackInfo fields, with artist, album and genre, and show dialog 2. The failure runnable closes
 * dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603972: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603972 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603972_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // Files, titles, descriptions and types are four separate array resources, all under this
        // screen's prefix.
        return R.array.Audio603972_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603972_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603972_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603972_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603972;
    }

    @Override
    protected String getScreenId() {
        return "Audio603972";
    }

    @Override
    protected String getPlaylistPath() {
        // Relative path made of the screen id and the playlist name playlist_72.
        return "Audio603972/playlist_72";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603972_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // Taken from the manager, so both always return the same prefix.
        return Audio603972_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the load intent from this activity as context and the given file
        // name.
        return Audio603972_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and busy checks all pass this activity to the manager. The playlist getter
        // and setter below take no context.
        return Audio603972_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603972_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603972_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603972_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is read and written only through static manager methods.
        return Audio603972_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603972_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory call builds a new callback bound to this activity and the given item.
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
     * StreamInfoTask callback bound to one item of this screen. The item is captured at
     * construction and passed back with the result.
     */
    static final class StreamInfoListener
    implements StreamInfoTask.ResultListener {
        final AudioItem item;
        final Audio603972 outer;

        StreamInfoListener( Audio603972 outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 trackResult) {
            // Hands the result and its item to the outer activity.
            this.outer.showTrackInfo(this.item, trackResult);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 replace lastBadHtml; all other codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // A later matching error overwrites the stored text, so it holds the most recent
                // one.
                this.outer.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows a TrackInfo result for one item in dialog 2. This screen copies artist, album and
     * genre, where other screens use year.
     */
    static final class FileTrackInfoListener
    implements TrackInfoListener {
        final AudioItem item;
        final Audio603972 outer;

        FileTrackInfoListener( Audio603972 outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 goes away and the fields are reset before any new value is written.
            this.outer.removeDialog(3);
            this.outer.resetTrackInfo();
            this.outer.trackInfoTitle = this.item.title;
            // With no track info, artist, album and genre are blanked instead of keeping old values.
            if (trackInfo != null) {
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoGenre = trackInfo.genre;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoGenre = "";
            }
            // The comment is always cleared, and title and description always come from the item.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            // All fields are set before the labels are refreshed and dialog 2 is shown, so the dialog
            // shows this item.
            this.outer.updateTrackLabels();
            this.outer.showingTrackInfo = true;
            // Prepared after showingTrackInfo is set, the reverse of the fallback below.
            this.outer.prepareTrackInfoDialog();
            this.outer.showDialog(2);
        }
    }

    /**
     * Fallback when no TrackInfo is used: dialog 3 is replaced by dialog 2 showing only the item's
     * own text.
     */
    static final class FallbackTrackInfoRunnable
    implements Runnable {
        final AudioItem item;
        final Audio603972 outer;

        FallbackTrackInfoRunnable( Audio603972 outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Fallback without track info: only the item's title and description are filled.
            this.outer.removeDialog(3);
            this.outer.resetTrackInfo();
            // The dialog is prepared before the fields are set here, and the labels are refreshed
            // afterwards.
            this.outer.prepareTrackInfoDialog();
            this.outer.trackInfoTitle = this.item.title;
            // For example, artist, album, genre and shoutcast all become empty strings, whatever
            // the previous item showed.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.updateTrackLabels();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Failure runnable used when track info can't be shown.
     */
    static final class TrackInfoFailureToast
    implements Runnable {
        final Audio603972 outer;

        TrackInfoFailureToast( Audio603972 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast so it does not stay open over the message.
            this.outer.removeDialog(3);
            // outer serves as the Context for the long toast.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
