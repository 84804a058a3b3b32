/*
 * Configures one playlist screen on top of MivorioAudioActivity. The getters return this screen's
 * title, four track arrays, row layout, screen id and playlist path. The playlist calls forward to
 * static methods of Audio603871_PlaylistManager, and four factory methods build the nested
 * callbacks. Each callback holds this activity and, except the toast, one AudioItem. It then does
 * one of three things: fills the activity's trackInfo fields and shows dialog 2, stores a failing
 * url in lastBadHtml, or shows a toast. Every path that ends in dialog 2 or the toast removes
 * dialog 3 first.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603871: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603871 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603871_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // Files, titles, descriptions and types are four separate array ids, all named with this
        // screen's Audio603871_ prefix.
        return R.array.Audio603871_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603871_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603871_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603871_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603871;
    }

    @Override
    protected String getScreenId() {
        // A plain literal, not taken from the class, so renaming the class leaves this value
        // unchanged.
        return "Audio603871";
    }

    @Override
    protected String getPlaylistPath() {
        // The path repeats the screen id as a separate literal rather than building it from
        // getScreenId, so changing one needs the same change in the other.
        return "Audio603871/playlist_25";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Every delegate below calls this same manager class statically. Returning a different
        // class here would make the class and the static calls refer to different managers.
        return Audio603871_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603871_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Passes this activity and the filename to the manager and returns the Intent it builds
        // without changes.
        return Audio603871_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // readStatus and the three busy checks each pass this activity to the manager and return
        // its answer as is.
        return Audio603871_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603871_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603871_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603871_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // No activity is passed, so the current playlist is held by the manager class rather than
        // by this activity instance.
        return Audio603871_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603871_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener per call, bound to the item it was made for, so answers for two items
        // never share a listener.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // The fallback still shows dialog 2 from the item alone; the failure runnable below shows
        // only a toast.
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        // Takes no item, because the toast text is the same for every track.
        return new TrackInfoFailureToast(this);
    }

    /**
     * Receives the outcome of one StreamInfoTask request made for item.
     */
    static final class StreamInfoListener
    implements StreamInfoTask.ResultListener {
        final Audio603871 audio;
        final AudioItem item;

        StreamInfoListener(Audio603871 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 trackResult) {
            // The captured item goes along with the result, so the activity shows it against the
            // track that was asked about.
            this.audio.showTrackInfo(this.item, trackResult);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the URL. Other codes leave any earlier URL in place.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                this.audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Rebuilds every trackInfo field on the activity from item and an optional TrackInfo, then
     * opens dialog 2.
     */
    static final class FileTrackInfoListener
    implements TrackInfoListener {
        final Audio603871 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio603871 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.audio.removeDialog(3);
            // Reset comes before the writes below, so the values assigned here are the ones
            // updateTrackLabels reads.
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // A null result still opens the dialog. Artist, album and year become empty strings so
            // nothing from the previous track remains.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // Cleared on both branches. For example, a null info leaves artist, album, year and
            // shoutcast as empty strings, with only title and description taken from the item.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackLabels();
            // Set before showDialog(2), so it is already true when the dialog is shown.
            this.audio.showingTrackInfo = true;
            // Runs after the labels and the flag are set, so it sees this item's values.
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 from item alone, with no TrackInfo involved.
     */
    static final class FallbackTrackInfoRunnable
    implements Runnable {
        final Audio603871 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio603871 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Fills the same fields as the null-info path of FileTrackInfoListener, but calls prepareTrackInfoDialog
            // before the fields are set rather than after.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.prepareTrackInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // The labels refresh only after every field is written, so they show this item even
            // though prepareTrackInfoDialog ran before the writes.
            this.audio.updateTrackLabels();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Failure path without an item: none of the activity's trackInfo fields are changed.
     */
    static final class TrackInfoFailureToast
    implements Runnable {
        final Audio603871 audio;

        TrackInfoFailureToast(Audio603871 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // Dismisses dialog 3 first.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
