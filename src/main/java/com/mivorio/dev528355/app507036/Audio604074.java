/*
 * Configures one playlist screen on MivorioAudioActivity. It returns fixed resource ids, a screen
 * id and a playlist path, and hands every playlist operation to static methods of
 * Audio604074_PlaylistManager. Four factory overrides supply the track-info callbacks as nested
 * classes. Each holds this activity, and all but the failure toast also hold the AudioItem being
 * looked up. The callbacks write directly into the activity's trackInfo fields, call
 * updateTrackLabels, set showingTrackInfo and swap dialog 3 for dialog 2. On failure they only
 * close dialog 3 and show a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604074: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604074 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604074_activity_title;
    }

    /**
     * The tracks are described by four array resources: files, titles, descriptions and types.
     * Each getter returns a fixed id.
     */
    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604074_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604074_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604074_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604074_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604074;
    }

    /**
     * Screen id as a plain string. The playlist path below begins with the same text.
     */
    @Override
    protected String getScreenId() {
        return "Audio604074";
    }

    /**
     * Relative path that joins the screen id with the playlist name playlist_107.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604074/playlist_107";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604074_PlaylistManager.class;
    }

    /**
     * From here on, each playlist operation is a static call on Audio604074_PlaylistManager, and
     * the calls that take an argument pass this activity.
     */
    @Override
    protected String getActionPrefix() {
        return Audio604074_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604074_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604074_PlaylistManager.readStatus(this);
    }

    /**
     * The three state checks return the manager's answer unchanged.
     */
    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604074_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604074_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604074_PlaylistManager.isExpanding(this);
    }

    /**
     * The current playlist is read and written through the manager's static methods, not through
     * any field of this activity.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604074_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604074_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each track-info outcome gets a fresh nested object. The listener and the fallback are bound
     * to the item, and the failure toast to the activity only.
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
     * Stream-info callback for one item. A result is shown through showTrackInfo, and two error
     * codes store their text in lastBadHtml.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Audio604074 audio;
        final AudioItem item;

        StreamInfoListener (Audio604074 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackResult) {
            this.audio.showTrackInfo(this.item, trackResult);
        }

        @Override
        public final void onError(String url, int code) {
            // Only error codes -3 and -1 keep the text passed with the error in lastBadHtml. Other
            // codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // A later qualifying error overwrites the stored text.
                audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Lookup callback bound to one item. It reads title and description from the item and the
     * remaining details from the result.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio604074 audio;
        final AudioItem item;

        FileTrackInfoListener (Audio604074 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Closes dialog 3, fills the track info fields and opens dialog 2. A null trackInfo leaves
         * artist, album and year empty instead of failing.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.audio.removeDialog(3);

            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = item.title;
            // Each field tests trackInfo separately. With a null result all three become "" rather
            // than null.
            this.audio.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
            this.audio.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
            this.audio.trackInfoYear = trackInfo != null ? trackInfo.year : "";
            // Always cleared, so a value from a previously shown track does not carry over.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackLabels();
            // Set before prepareTrackInfoDialog and showDialog run.
            this.audio.showingTrackInfo = true;
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(2);
        }
    }

    /**
     * Fallback bound to one item, used to show the dialog without any lookup result.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio604074 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable (Audio604074 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Used when no details are available. Title and description come from the item, the other
         * fields are blanked, and dialog 2 is shown.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(3);

            this.audio.resetTrackInfo();
            // prepareTrackInfoDialog runs here before the fields are filled, which is the reverse
            // of FileTrackInfoListener.
            this.audio.prepareTrackInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackLabels();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Holds only the activity, because the failure message is the same for every item.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio604074 audio;

        TrackInfoFailureToast (Audio604074 audio) {
            this.audio = audio;
        }

        /**
         * Closes dialog 3 and tells the user the track info could not be fetched.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
