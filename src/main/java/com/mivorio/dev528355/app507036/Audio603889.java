/*
 * Supplies the base activity with playlist screen 603889's resource ids, row layout, screen id and
 * playlist path. It also forwards status checks and the current playlist to static methods of
 * Audio603889_PlaylistManager. The four factory methods return per-request callbacks that write
 * the activity's track-info fields, remove dialog 3 and then show dialog 2 or a toast. On this
 * screen the callbacks fill trackInfoGenre, where the other screens fill a year field.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603889: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603889 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603889_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603889_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603889_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603889_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603889_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603889;
    }

    @Override
    protected String getScreenId() {
        return "Audio603889";
    }

    @Override
    protected String getPlaylistPath() {
        // The path begins with the same id that getScreenId returns.
        return "Audio603889/playlist_34";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603889_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // Shared with the manager, so the action names built on each side agree.
        return Audio603889_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603889_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603889_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603889_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603889_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603889_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // This is a static lookup with no instance passed in, so the playlist is not tied to this
        // activity object.
        return Audio603889_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603889_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener is made for each item, so concurrent requests don't mix up their items.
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
     * Forwards download results for one audio item to the activity, and records some error messages on
     * it.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        /**
         * The listener writes into this activity's showTrackInfo and lastBadHtml.
         */
        final Audio603889                       activity;
        final AudioItem                         item;

        StreamInfoListener(final Audio603889 audio, final AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackInfo2 trackResult) {
            // The result is passed on unchanged, paired with the item given at construction.
            this.activity.showTrackInfo(this.item, trackResult);
        }

        @Override
        public final void onError(final String url, final int code) {
            // Only the codes -3 and -1 keep the URL.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // Any other status code leaves lastBadHtml unchanged.
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * When track info arrives, closes dialog 3, resets the track info and fills the info fields, then
     * shows dialog 2.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603889                         activity;
        final AudioItem                           item;

        FileTrackInfoListener(final Audio603889 audio, final AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 goes first, so it is closed before dialog 2 appears.
            this.activity.removeDialog(3);
            // The reset runs before the assignments, so it can't erase them.
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            // With null info, artist, album and genre become empty strings, not stale values from an
            // earlier track.
            if (info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoGenre = info.genre;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoGenre = "";
            }
            // Cleared whatever the lookup returned.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // Labels are refreshed only once every field holds this item's value.
            this.activity.updateTrackLabels();
            // Set before showDialog, so the dialog is built showing track info.
            this.activity.showingTrackInfo = true;
            // Prepared after the fields are filled and the flag is set.
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description. Unlike the track-info
     * listener, it prepares the track-info dialog before filling the fields.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio603889                       activity;
        final AudioItem                         item;

        FallbackTrackInfoRunnable(final Audio603889 audio, final AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // As in the listener, dialog 3 is removed and the fields are reset first.
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // By this point every field holds a value for this item, so the labels are consistent.
            this.activity.updateTrackLabels();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoFailureToast implements Runnable {
        /**
         * Used as the toast's context and to remove dialog 3.
         */
        final Audio603889 activity;

        TrackInfoFailureToast(final Audio603889 audio) {
            this.activity = audio;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // The track-info fields and showingTrackInfo stay unchanged.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
