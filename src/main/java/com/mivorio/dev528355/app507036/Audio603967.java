/*
 * Configures the shared MivorioAudioActivity for screen Audio603967. The overrides return its
 * title, track array and row layout resource ids, a screen id and a playlist path. They delegate
 * playlist state and status checks to static methods of Audio603967_PlaylistManager. The four
 * factory methods return the per-item track info callbacks nested below: a StreamInfoTask
 * listener, a TrackInfoListener, a fallback runnable and a failure runnable. The first records
 * results or error text, the middle two fill this activity's trackInfo fields and show dialog 2,
 * and the last shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603967: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603967 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603967_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // The four track array ids are this screen's own resources, all under the Audio603967
        // prefix.
        return R.array.Audio603967_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603967_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603967_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603967_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603967;
    }

    @Override
    protected String getScreenId() {
        return "Audio603967";
    }

    @Override
    protected String getPlaylistPath() {
        // Relative path made of the screen id and the playlist name playlist_70.
        return "Audio603967/playlist_70";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603967_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // Taken from the manager, so this screen and its manager always return the same prefix.
        return Audio603967_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the intent, with this activity as context and the given file name.
        return Audio603967_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // This and the three busy checks below pass this activity to the manager. The playlist
        // getter and setter take no context.
        return Audio603967_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603967_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603967_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603967_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is read and written only through static manager methods.
        return Audio603967_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603967_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory call creates a new callback bound to this activity and the given item.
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
     * Hands a finished download for bufferedItem back to outer.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        /**
         * Activity that receives the result or the error text.
         */
        final Audio603967 outer;
        final AudioItem bufferedItem;

        StreamInfoListener(final Audio603967 outer, final AudioItem bufferedItem) {
            this.outer = outer;
            this.bufferedItem = bufferedItem;
        }

        @Override
        public final void onResult(final TrackInfo2 trackResult) {
            // The item passed on is the one captured at construction, not anything taken from the
            // result.
            outer.showTrackInfo(this.bufferedItem, trackResult);
        }

        @Override
        public final void onError(final String url, final int code) {
            // Only these two codes record the URL. All other codes are ignored here.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // Stores the first argument in lastBadHtml; a later matching error overwrites it.
                outer.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows a TrackInfo result for one item in dialog 2. It copies artist, title and genre from
     * the result. The item's own title still goes to trackInfoTitle, while the result's title goes
     * to trackInfoTrackTitle.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603967 outer;
        final AudioItem item;

        FileTrackInfoListener(final Audio603967 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfoResult) {
            // Replaces dialog 3 with dialog 2. A null result gives empty strings instead of null.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.trackInfoTitle = this.item.title;
            if (trackInfoResult != null) {
                outer.trackInfoArtist = trackInfoResult.artist;
                outer.trackInfoTrackTitle = trackInfoResult.title;
                outer.trackInfoGenre = trackInfoResult.genre;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoTrackTitle = "";
                outer.trackInfoGenre = "";
            }
            // Shoutcast is always cleared, and the description always comes from the item.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            outer.updateTrackLabels();
            outer.showingTrackInfo = true;
            // prepareTrackInfoDialog runs after the fields are set.
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    /**
     * Fallback when no TrackInfo is used: dialog 3 is replaced by dialog 2 showing only the item's
     * title and description.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio603967 outer;
        final AudioItem item;

        FallbackTrackInfoRunnable(final Audio603967 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Same as the track info listener but with no info: artist, title and genre are blank.
         * prepareTrackInfoDialog runs before the fields are set.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = this.item.title;
            // For example, artist, track title, genre and shoutcast all become empty strings,
            // whatever the previous item showed.
            outer.trackInfoArtist = "";
            outer.trackInfoTrackTitle = "";
            outer.trackInfoGenre = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            outer.updateTrackLabels();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Failure runnable: closes dialog 3 and shows a long toast with unable_to_get_track_info,
     * using outer as the Context.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio603967 outer;

        TrackInfoFailureToast(final Audio603967 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
