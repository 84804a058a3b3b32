/*
 * Binds the shared MivorioAudioActivity screen to its own playlist: resource ids, screen id and
 * playlist path, plus calls into Audio603937_PlaylistManager for loading, status and the current
 * playlist. The factory methods create one nested callback per request, each holding this activity
 * and, where given, the item. Here the track-info callbacks differ from Audio603933: the result's
 * title goes to trackInfoTrackTitle instead of a year field, and onError uses a switch over the
 * error codes. Failures close dialog 3 and show a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603937: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603937 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603937_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603937_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603937_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603937_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603937_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603937;
    }

    @Override
    protected String getScreenId() {
        return "Audio603937";
    }

    /**
     * Begins with the same text that getScreenId returns.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio603937/playlist_56";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603937_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603937_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603937_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The status and loading checks take this activity as an argument, while the current playlist
     * is read and written through calls that take none.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Audio603937_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603937_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603937_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603937_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603937_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603937_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call returns a new listener holding the item, so a result is always paired with the
     * item it was requested for.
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
     * Forwards stream info to Audio603937 through showTrackInfo.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Audio603937 audio;
        final AudioItem item;

        StreamInfoListener(Audio603937 audioActivity, AudioItem audioItem) {
            audio = audioActivity;
            item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 trackInfo) {
            audio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Codes -1 and -3 store the URL in lastBadHtml. Code -2 and any other code leave
            // the previous value untouched.
            switch (code) {
                // Same effect as the ERROR_NO_STATUS case below; both store the reported string.
                case StreamInfoTask.ERROR_UNREACHABLE :
                audio.lastBadHtml = url;
                return;

                // Grouped with default, so a cancelled task returns without touching the activity.
                case StreamInfoTask.ERROR_CANCELLED :
                default:
                return;

                // Listed after default, but a switch matches by value, so ERROR_NO_STATUS still
                // reaches this case.
                case StreamInfoTask.ERROR_NO_STATUS :
                audio.lastBadHtml = url;
                return;
            }
        }
    }

    /**
     * Fills the info fields, blanking title, artist and album when trackInfo is null, then shows dialog
     * 2.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603937 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio603937 audioActivity, AudioItem audioItem) {
            audio = audioActivity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // The activity title field always comes from the item; the result's own title goes to
            // trackInfoTrackTitle.
            audio.trackInfoTitle = item.title;
            // With a null result, the three fields become empty strings, so nothing from an
            // earlier track survives.
            if (trackInfo != null) {
                audio.trackInfoTrackTitle = trackInfo.title;
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
            } else {
                audio.trackInfoTrackTitle = "";
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
            }
            // Never read from TrackInfo; the description likewise comes only from the item.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            // Prepared after the fields, labels and flag are set.
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    /**
     * Sets the same fields as the track info callback with title, artist and album always blank. Here
     * prepareTrackInfoDialog runs before the fields are set.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio603937 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio603937 audioActivity, AudioItem audioItem) {
            audio = audioActivity;
            item = audioItem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // Runs before the fields below are assigned, the reverse of FileTrackInfoListener's
            // order.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            // Empty here because there is no result to take a title from.
            audio.trackInfoTrackTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio603937 audio;

        TrackInfoFailureToast(Audio603937 audioActivity) {
            audio = audioActivity;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
