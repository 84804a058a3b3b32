/*
 * Connects MivorioAudioActivity to screen 604149's string, array and layout resources and to
 * Audio604149_PlaylistManager, which handles load intents, status checks and the current playlist.
 * The four nested callbacks reach the activity only through their audio field. StreamInfoListener
 * passes results to showTrackInfo. FileTrackInfoListener and FallbackTrackInfoRunnable fill title,
 * artist, album, year, comment and description and open dialog 2. TrackInfoFailureToast removes
 * dialog 3 and shows a toast. Each create method returns a new callback bound to this activity and
 * the given item.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604149: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604149 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604149_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604149_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604149_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604149_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604149_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604149;
    }

    @Override
    protected String getScreenId() {
        return "Audio604149";
    }

    @Override
    protected String getPlaylistPath() {
        // The first path segment equals the value returned by getScreenId().
        return "Audio604149/playlist_135";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604149_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // The prefix comes from the manager, so it is defined in one place.
        return Audio604149_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604149_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604149_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604149_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604149_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604149_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Read from the manager class, not from a field of this activity; setCurrentPlaylist
        // writes through the same manager.
        return Audio604149_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604149_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each request gets a new listener tied to this activity and item.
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
     * A static nested class, so it holds the activity explicitly in audio rather than as an outer
     * instance.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Audio604149 audio;
        final AudioItem item;

        StreamInfoListener(Audio604149 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            // showTrackInfo receives the item recorded at creation, which is the item the request
            // was made for.
            this.audio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 record the message. Other error codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // The stored value is the url argument; each later matching error replaces it.
                this.audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Handles a TrackInfo result for one item; trackInfo may be null.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio604149 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio604149 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before any field changes, on both this path and the fallback
            // path.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // A null trackInfo blanks artist, album and year, so values from an earlier track are not
            // shown.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // The comment is always cleared, whatever trackInfo contains.
            this.audio.trackInfoShoutcast = "";
            // The description comes from the item on both branches, never from trackInfo.
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackLabels();
            // The flag is set before showDialog(2) is called.
            this.audio.showingTrackInfo = true;
            // Here prepareTrackInfoDialog follows the field and label updates;
            // FallbackTrackInfoRunnable calls it before them.
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 for an item without reading any TrackInfo.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio604149 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604149 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same steps as the TrackInfoListener path, but with no track info. Artist, album, year
            // and comment are always blanked.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            // Called here before the info fields are set, not after them.
            this.audio.prepareTrackInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            // Apart from the title, this is the only field taken from the item.
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackLabels();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Needs no item, since it changes no info fields.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio604149 audio;

        TrackInfoFailureToast(Audio604149 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // A long toast with the activity as its Context; no dialog is opened.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
