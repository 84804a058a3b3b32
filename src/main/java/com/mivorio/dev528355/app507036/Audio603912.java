/*
 * Sets up the Audio603912 playlist screen on top of MivorioAudioActivity. The getters return its
 * resource ids, screen id and playlist path. Every status, busy and current-playlist call is
 * forwarded to a static method of Audio603912_PlaylistManager, so no playlist state lives in this
 * class. The four factory methods create new nested callbacks for each track-info request. These
 * write into this activity's fields and end either with dialog 2 replacing dialog 3 or with a
 * toast, and both info callbacks put the item's description, not its uri, into the activity.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603912: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603912 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603912_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603912_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603912_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603912_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603912_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603912;
    }

    @Override
    protected String getScreenId() {
        return "Audio603912";
    }

    @Override
    protected String getPlaylistPath() {
        // Shares the "Audio603912" prefix with getScreenId.
        return "Audio603912/playlist_44";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Returned as a Class object, while the other manager hooks call static methods directly.
        return Audio603912_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603912_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603912_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and busy checks take this activity as context, but the playlist getter and
        // setter take none.
        return Audio603912_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603912_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603912_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603912_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603912_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603912_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // New callbacks are made for each request around the given item, so each result applies to
        // the item it was requested for.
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
     * Download callback bound to a single AudioItem, and every result is passed on with that item.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Audio603912 audio;
        final AudioItem item;

        StreamInfoListener(Audio603912 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            // The item fixed at construction is passed along with the result.
            this.audio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the URL, and all other codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // lastBadHtml is one shared activity field, so a later error replaces an earlier
                // one.
                this.audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Per-item lookup callback that fills the activity's fields and replaces dialog 3 with dialog
     * 2.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603912 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio603912 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 goes first and dialog 2 comes last, after every field is written.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // When no info came back the tag fields are set to empty strings. The comment field is
            // cleared in both cases.
            if (info != null) {
                this.audio.trackInfoArtist = info.artist;
                this.audio.trackInfoAlbum = info.album;
                this.audio.trackInfoGenre = info.genre;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoGenre = "";
            }
            this.audio.trackInfoShoutcast = "";
            // The description comes from the item whether or not info is null.
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackLabels();
            // showingTrackInfo is set before showDialog(2).
            this.audio.showingTrackInfo = true;
            // Runs after the fields and the flag are set, while the fallback calls it before
            // setting them.
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(2);
        }
    }

    /**
     * No-info path bound to the item it was created for.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio603912 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio603912 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        /**
         * Used when no track info is available. It fills the same fields with only the item's title
         * and description and leaves the rest empty.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            // Called before any field below is written, the reverse of the order in
            // FileTrackInfoListener.
            this.audio.prepareTrackInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackLabels();
            // Set before showDialog(2), matching FileTrackInfoListener.
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Failure runnable that holds only the activity, used as the toast context. No track field or
     * showingTrackInfo changes.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio603912 audio;

        TrackInfoFailureToast(Audio603912 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
