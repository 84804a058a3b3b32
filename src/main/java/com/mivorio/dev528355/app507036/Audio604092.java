/*
 * Configures the shared MivorioAudioActivity for this playlist screen. The overrides return its
 * string, array and layout resources, its screen id and its playlist path, and they pass every
 * playlist query to static methods of Audio604092_PlaylistManager. The four factory methods hand
 * out the nested callbacks, each bound to this activity and, where needed, to one item. This
 * screen keeps two titles: trackInfoTitle always comes from the item, while trackInfoTrackTitle
 * comes from the fetched info and is empty when there is none. A result or a fallback ends in
 * showDialog(2), and the failure runnable only closes dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604092: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604092 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604092_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604092_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604092_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604092_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604092_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604092;
    }

    @Override
    protected String getScreenId() {
        return "Audio604092";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604092/playlist_116";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604092_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604092_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604092_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and the three busy checks below take this activity as context; getCurrentPlaylist
        // and setCurrentPlaylist take none.
        return Audio604092_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604092_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604092_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604092_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604092_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604092_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Makes a new listener per lookup, bound to the given item, so a late result still goes
        // with the item that started it.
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
     * Bound to one item; results are passed to showTrackInfo for that item.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final AudioItem item;
        final Audio604092 activity;

        StreamInfoListener(Audio604092 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the URL in lastBadHtml; other codes are dropped.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // Overwrites any earlier URL, so only the latest such failure is kept.
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the activity's track info fields from one item and its fetched info, then shows dialog
     * 2. A null info gives an empty track title, artist and album.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final AudioItem item;
        final Audio604092 activity;

        FileTrackInfoListener(Audio604092 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            // Runs before the assignments below, so the values written here are the ones left in
            // place.
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                // The fetched title goes to trackInfoTrackTitle, while trackInfoTitle above keeps
                // the item's own title. Worked case: an item titled A whose info carries title B
                // shows A as trackInfoTitle and B as trackInfoTrackTitle.
                this.activity.trackInfoTrackTitle = trackInfo.title;
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
            } else {
                this.activity.trackInfoTrackTitle = "";
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
            }
            // Blank on both branches, because trackInfo never supplies a Shoutcast value here.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackLabels();
            // showingTrackInfo is set and the text fields are filled before dialog 2 is shown.
            this.activity.showingTrackInfo = true;
            // Runs after the fields, labels and flag are set, whereas FallbackTrackInfoRunnable
            // calls it before any of them.
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback with no fetched info: it shows dialog 2 with the item's title and description, and
     * with the track title, artist, album and Shoutcast empty, the same fields a null trackInfo
     * gives in FileTrackInfoListener.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Audio604092 activity;

        FallbackTrackInfoRunnable(Audio604092 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            // Returns before any field below is written, which is the reverse of
            // FileTrackInfoListener.
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoTrackTitle = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackLabels();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Failure path: it closes dialog 3 and shows the unable_to_get_track_info string as a long
     * toast, setting no track info fields and leaving showingTrackInfo as it was.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio604092 activity;

        TrackInfoFailureToast(Audio604092 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
