/*
 * Sets up another MivorioAudioActivity playlist screen: it returns the Audio604047 resource ids,
 * screen id and playlist path, and forwards playlist state, status and load-intent calls to
 * Audio604047_PlaylistManager. The base activity obtains its track-info callbacks through the four
 * create methods. Each nested class keeps this activity, plus the item where one is given, and
 * writes results back into the activity. Unlike the other screens' listeners, the success paths
 * here store the item's uri in trackInfoUrl and never assign trackInfoDescription, then show
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604047: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604047 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604047_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604047_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604047_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604047_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604047_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604047;
    }

    @Override
    protected String getScreenId() {
        return "Audio604047";
    }

    /**
     * The first segment repeats the value of getScreenId, but the two strings are written out
     * separately.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604047/playlist_94";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604047_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604047_PlaylistManager.getActionPrefix();
    }

    /**
     * The manager builds the intent from this activity as context and the given filename, which is
     * passed through unchanged.
     */
    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604047_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604047_PlaylistManager.readStatus(this);
    }

    /**
     * Each check is asked of the manager on every call; this activity keeps no copy of the result.
     */
    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604047_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604047_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604047_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604047_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Stored via the manager; this activity has no field of its own for the current playlist.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604047_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    /**
     * Each call creates a new runnable; the failure runnable is the only callback not tied to an
     * item.
     */
    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        /**
         * Set once in the constructor, so the result reaches showTrackInfo together with the item
         * it was requested for.
         */
        final Audio604047 activity;
        final AudioItem item;

        StreamInfoListener(Audio604047 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            this.activity.showTrackInfo(this.item, result);
        }

        /**
         * The url is stored as given, and a later matching error overwrites it.
         */
        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the URL on the activity; other codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                this.activity.lastBadHtml = url;
            }
        }
    }

    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio604047 activity;
        final AudioItem item;

        FileTrackInfoListener(Audio604047 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            // resetTrackInfo comes before every assignment below, so these values override
            // whatever it leaves; the title is taken from the item, never from the result.
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoGenre = trackInfo.genre;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoGenre = "";
            }
            this.activity.trackInfoShoutcast = "";
            // This screen stores the item's uri in trackInfoUrl and does not assign
            // trackInfoDescription on either path.
            this.activity.trackInfoUrl = this.item.uri;
            this.activity.updateTrackLabels();
            // Set before dialog 2 is shown, so the dialog sees the track info as loaded.
            this.activity.showingTrackInfo = true;
            // Runs after all fields and the flag are set; dialog 2 follows directly.
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio604047 activity;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604047 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            // Here prepareTrackInfoDialog is called before the title, blanks and uri are assigned,
            // the opposite order from the listener above.
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoUrl = this.item.uri;
            this.activity.updateTrackLabels();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailureToast implements Runnable {
        final Audio604047 activity;

        TrackInfoFailureToast(Audio604047 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // No trackInfo field or flag is touched; the toast uses the activity as its context.
            this.activity.removeDialog(3);
            // Closes dialog 3 first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
