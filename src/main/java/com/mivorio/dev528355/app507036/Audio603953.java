/*
 * Configures the shared MivorioAudioActivity for playlist screen 603953. It returns this screen's
 * resource ids, screen id and playlist path, and delegates playlist status and current-playlist
 * storage to static methods of Audio603953_PlaylistManager. Four factory overrides create the
 * nested track-info callbacks: StreamInfoListener for stream results, FileTrackInfoListener for
 * file metadata, FallbackTrackInfoRunnable when no metadata exists and TrackInfoFailureToast on
 * failure. The file and fallback paths write both trackInfoTitle, taken from the item, and
 * trackInfoTrackTitle, taken from the TrackInfo, before swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603953: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603953 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603953_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603953_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603953_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603953_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603953_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603953;
    }

    @Override
    protected String getScreenId() {
        // Returned as a literal equal to the class name, so renaming the class does not change
        // this id.
        return "Audio603953";
    }

    @Override
    protected String getPlaylistPath() {
        // The path begins with the same literal as the screen id.
        return "Audio603953/playlist_63";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Returns the manager class itself, while the methods below call its static members
        // directly, so both must name the same manager.
        return Audio603953_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603953_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603953_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // All status and playlist methods delegate to Audio603953_PlaylistManager, so this class
        // adds no playlist fields of its own.
        return Audio603953_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603953_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603953_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603953_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is read through a static getter that takes no Context, unlike the
        // status methods, which are given this activity.
        return Audio603953_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603953_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each call returns a new listener bound to this activity and the given item.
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
        // The failure callback takes only the activity, because it needs no item data.
        return new TrackInfoFailureToast(this);
    }

    /**
     * Passes a loaded result to the activity for this audio item.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        /**
         * Activity that receives results through showTrackInfo and errors through lastBadHtml.
         */
        final Audio603953 activity;
        final AudioItem item;

        StreamInfoListener(Audio603953 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            // Passes the item captured at construction, so the result stays paired with the
            // requested track.
            activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the URL. Other errors are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows the play-item dialog for this audio item with its fetched track info.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603953 activity;
        final AudioItem item;

        FileTrackInfoListener(Audio603953 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // trackInfoTitle holds the item's title, while trackInfoTrackTitle below holds the
            // TrackInfo's title, so the two can differ.
            activity.trackInfoTitle = this.item.title;
            // A null result clears title, artist and album to empty strings. Name and description
            // always come from the audio item.
            if (info != null) {
                activity.trackInfoTrackTitle = info.title;
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
            } else {
                activity.trackInfoTrackTitle = "";
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
            }
            // Shoutcast is always blank on this path; no TrackInfo field fills it.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.updateTrackLabels();
            // The flag and all fields are set before showDialog(2).
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Shows the play-item dialog with no track info. Unlike the info callback, prepareTrackInfoDialog
     * runs before the fields are reset.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio603953 activity;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio603953 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // The dialog is prepared right after the reset, before any field is written; the
            // listener path calls it last.
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = this.item.title;
            // Set to empty strings, the same values a null TrackInfo gives in
            // FileTrackInfoListener.
            activity.trackInfoTrackTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.updateTrackLabels();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Runs when a track-info lookup fails. It removes dialog 3 and then shows
     * unable_to_get_track_info as a long toast.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio603953 activity;

        TrackInfoFailureToast(Audio603953 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
