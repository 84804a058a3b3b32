/*
 * Binds MivorioAudioActivity to screen 604146's resources and to Audio604146_PlaylistManager. It
 * also supplies four nested callbacks, which the base class receives through the create methods.
 * Each callback keeps this activity and, where needed, one AudioItem. It writes straight into the
 * activity's track info fields before showing dialog 2, or shows a toast on failure. These
 * callbacks fill genre and the item's uri, where Audio604149's callbacks fill year and
 * description.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604146: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604146 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604146_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604146_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604146_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604146_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604146_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604146;
    }

    @Override
    protected String getScreenId() {
        return "Audio604146";
    }

    @Override
    protected String getPlaylistPath() {
        // The first path segment equals the value returned by getScreenId().
        return "Audio604146/playlist_134";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604146_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // The prefix comes from the manager, so it is defined only in the manager class.
        return Audio604146_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604146_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604146_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604146_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604146_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604146_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The playlist is read from the manager class; this class keeps no copy of it.
        return Audio604146_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604146_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each request gets a new listener bound to this activity and the item the info is for.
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

    /**
     * The failure callback takes no item, so it holds only the activity.
     */
    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    /**
     * Receives a StreamInfoTask outcome for one item. As a static nested class, it reaches the
     * activity only through the audio field.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final AudioItem item;
        final Audio604146 audio;

        StreamInfoListener(Audio604146 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            // The result goes on as received, paired with the item the request was made for.
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 record the URL. Every other error code is ignored here.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // Stores the url argument on the activity; a later error with one of these codes
                // replaces it.
                audio.lastBadHtml = url;
            }
        }

    }

    /**
     * Fills the activity's track info fields from a TrackInfo result and from the item, then opens
     * dialog 2.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final AudioItem item;
        final Audio604146 audio;

        FileTrackInfoListener(Audio604146 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Title and location always come from the item. A null trackInfo leaves artist, album and
            // genre empty. All fields are filled before showDialog(2).
            audio.removeDialog(3);
            // Called before any field below is assigned, so every later assignment overrides
            // whatever it leaves.
            audio.resetTrackInfo();

            audio.trackInfoTitle = item.title;

            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoGenre = trackInfo.genre;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoGenre = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoUrl = item.uri;

            // Comes after all info fields are assigned; keep that order when adding a field.
            audio.updateTrackLabels();

            audio.showingTrackInfo = true;

            // Here the dialog is prepared after the fields and labels are set, while
            // FallbackTrackInfoRunnable prepares it right after resetTrackInfo.
            audio.prepareTrackInfoDialog();

            audio.showDialog(2);
        }

    }

    /**
     * Shows dialog 2 for an item without reading any TrackInfo. It takes the same item fields as
     * FileTrackInfoListener and leaves the rest blank.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Audio604146 audio;

        FallbackTrackInfoRunnable(Audio604146 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback when no track info is available: only title and location come from the item,
            // and every other info field is empty.
            audio.removeDialog(3);
            audio.resetTrackInfo();

            audio.prepareTrackInfoDialog();

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
            audio.trackInfoShoutcast = "";
            // On this screen the url field is filled from the item's uri, as in
            // FileTrackInfoListener, not from a description.
            audio.trackInfoUrl = item.uri;

            audio.updateTrackLabels();

            audio.showingTrackInfo = true;

            audio.showDialog(2);
        }

    }

    /**
     * The failure path holds only the activity, since it shows no item data.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio604146 audio;

        TrackInfoFailureToast(Audio604146 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // Removes dialog 3 and shows a long toast in place of dialog 2. No info fields change.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
