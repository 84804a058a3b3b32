/*
 * Configures the shared MivorioAudioActivity for screen Audio604108. Each resource getter returns
 * this screen's title string, track arrays and row layout. Every playlist query, load intent and
 * read or write of the current playlist is forwarded to static methods of
 * Audio604108_PlaylistManager. The four factory methods give the base class per-request callbacks:
 * a stream-info listener, a file track-info listener, a fallback runnable and a failure runnable.
 * All of them act on this activity's trackInfo fields or dialogs, and every path that shows dialog
 * 2 or the toast removes dialog 3 first.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604108: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604108 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604108_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604108_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604108_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604108_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604108_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604108;
    }

    @Override
    protected String getScreenId() {
        // The playlist path below begins with this same screen id, so changing one without the
        // other makes them differ.
        return "Audio604108";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604108/playlist_125";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604108_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // Taken from this screen's own manager, so actions and load intents all come from the same
        // class.
        return Audio604108_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604108_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604108_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604108_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604108_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604108_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // No argument is passed, so the current playlist is obtained from the manager class rather
        // than from this activity instance.
        return Audio604108_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604108_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory call builds a new object that holds this activity and the given item, so
        // every callback writes the title and description of the item it was created for.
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

    static final class StreamInfoListener
        implements StreamInfoTask.ResultListener
    {

        /**
         * Both fields are final and set once: the activity receives results and error URLs, and
         * the item is the one the request was made for.
         */
        final Audio604108 audio;
        final AudioItem item;

        StreamInfoListener(Audio604108 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackinfo2)
        {
            // This listener changes no fields itself; showTrackInfo gets the result together with
            // the captured item.
            audio.showTrackInfo(item, trackinfo2);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 record the URL; other error codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
            {
                // Each matching error overwrites the earlier value, so lastBadHtml holds only the
                // most recent URL.
                audio.lastBadHtml = url;
            }
        }
    }

    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        final Audio604108 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio604108 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before any field changes, so dialog 2 is never opened while it
            // is still present.
            audio.removeDialog(3);
            // The reset runs before every assignment below, so it cannot clear the new values.
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            // A null result blanks artist, album and genre, so no values from a previous track remain.
            // All fields are set before showingTrackInfo and showDialog(2), so the dialog shows this
            // track.
            if (trackinfo != null)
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
            // On both branches shoutcast is blank and the description comes from the item, not
            // from the TrackInfo.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // Labels are refreshed only after every field holds this item's values.
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    /**
     * Fallback used without any TrackInfo; it ends in the same dialog 2 as FileTrackInfoListener
     * given a null result.
     */
    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        final Audio604108 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604108 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // This is the fallback with no track info. It blanks artist, album and genre so stale
            // values never show, then opens dialog 2 the same way as the info path.
            audio.removeDialog(3);
            // prepareTrackInfoDialog runs here before the fields are filled, whereas
            // FileTrackInfoListener calls it after them.
            audio.resetTrackInfo();
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Failure callback: it sets no track fields and does not open dialog 2, so the user sees only
     * the toast.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {

        final Audio604108 audio;

        TrackInfoFailureToast(Audio604108 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
