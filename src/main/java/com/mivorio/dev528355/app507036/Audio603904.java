/*
 * Binds the Audio603904 playlist screen to its resources and to Audio603904_PlaylistManager
 * through MivorioAudioActivity hooks. The resource getters return its title, track arrays and row
 * layout. The status, busy and current-playlist calls forward to the manager's static methods, so
 * this class holds no playlist state. Each track-info request gets new nested callbacks from the
 * four factory methods. The stream listener hands results to showTrackInfo, the file listener and
 * the fallback fill the trackInfo fields and replace dialog 3 with dialog 2, and the failure
 * runnable replaces dialog 3 with a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603904: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603904 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603904_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603904_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603904_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603904_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603904_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603904;
    }

    @Override
    protected String getScreenId() {
        return "Audio603904";
    }

    @Override
    protected String getPlaylistPath() {
        // Shares the "Audio603904" prefix with getScreenId.
        return "Audio603904/playlist_41";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Returned as a Class object, while the other manager hooks call its static methods
        // directly.
        return Audio603904_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603904_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603904_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and busy checks take this activity as context, but the playlist getter and
        // setter do not.
        return Audio603904_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603904_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603904_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603904_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603904_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603904_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Callbacks are created for each request and keep the given item, so a result is applied
        // to the item it was asked for.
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
     * Tied to one item. Status messages are stored on audio, and results are passed on together with
     * that item.
     */
    static final class StreamInfoListener
        implements StreamInfoTask.ResultListener
    {

        @Override
        public final void onError(String url, int code)
        {
            // Codes -3 and -1 carry a message worth keeping
            if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                audio.lastBadHtml = url;
        }

        @Override
        public final void onResult(TrackInfo2 trackresult)
        {
            // Passes the captured item along with the result, so showTrackInfo receives the item
            // the lookup was started for.
            audio.showTrackInfo(item, trackresult);
        }

        final Audio603904 audio;
        final AudioItem item;

        StreamInfoListener(Audio603904 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    /**
     * Holds the activity and the item the lookup was started for.
     */
    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        /**
         * Every info field is filled before showingTrackInfo is set and dialog 2 is shown. Null
         * trackinfo gives empty strings, never null.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed first and dialog 2 is shown last, so within this method the info
            // dialog opens only after its fields are filled.
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoGenre = trackinfo.genre;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoGenre = "";
            }
            audio.trackInfoShoutcast = "";
            // The item's uri fills the URL field, whatever the lookup returned.
            audio.trackInfoUrl = item.uri;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            // Here prepareTrackInfoDialog follows the field writes, whereas in
            // FallbackTrackInfoRunnable it comes before them.
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }

        final Audio603904 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio603904 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    /**
     * Shows the info dialog with only title and source. The other fields are set to empty strings so
     * none stays from an earlier track.
     */
    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // Runs before this item's fields are assigned, unlike in FileTrackInfoListener.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoUrl = item.uri;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        /**
         * The fallback is tied to the item it was created for, just like the listeners.
         */
        final Audio603904 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio603904 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    /**
     * Failure runnable that holds only the activity, which serves as the toast context.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Dialog 3 is removed first, then the user is told no track info is available.
            Toast.makeText(audio, com.mivorio.dev528355.app507036.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio603904 audio;

        TrackInfoFailureToast(Audio603904 audio)
        {
            this.audio = audio;
        }
    }
}
