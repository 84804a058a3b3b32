/*
 * Binds this playlist screen to its own resources and to Audio604063_PlaylistManager. Status,
 * loading, busy checks and the current playlist are forwarded to static methods of that manager.
 * For each track-info request the base class gets a new callback that keeps this activity and
 * writes its trackInfo fields. The info listener and the fallback fill title, artist, album, year,
 * shoutcast and description, refresh the labels and show dialog 2. The failure callback removes
 * dialog 3 and shows a toast without touching any field.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import com.mivorio.dev528355.app507036.StreamInfoTask.ResultListener;
import android.widget.Toast;

/**
 * Playlist screen 604063: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604063 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604063_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604063_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604063_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604063_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604063_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604063;
    }

    @Override
    protected String getScreenId() {
        // The same text starts the playlist path below.
        return "Audio604063";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604063/playlist_102";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // This Class object and the static calls below name one manager, so they must change
        // together.
        return Audio604063_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604063_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // filename is handed to the manager unchanged, with this activity as the context.
        return Audio604063_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and the busy checks take this activity as context; the playlist getter and setter
        // below do not.
        return Audio604063_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604063_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604063_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604063_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604063_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is stored through the manager rather than in this activity.
        Audio604063_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener is made per request, so its item stays the one that was asked for.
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

    // Forwards track lookup results for an audio item to Audio604063
    static final class StreamInfoListener
       implements ResultListener
    {

        StreamInfoListener(Audio604063 owner, AudioItem item)
        {
            audio = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackresult)
        {
            // The result is passed to the owner together with the audio item captured at construction.
            audio.showTrackInfo(item, trackresult);
        }

        /**
         * Any other error code is dropped, and the owner is not changed.
         */
        @Override
        public final void onError(String url, int code)
        {
            // Only these error codes keep the message
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                audio.lastBadHtml = url;
        }

        /**
         * audio is the owner whose fields the callbacks write; item is the track the request was
         * for.
         */
        final Audio604063 audio;
        final AudioItem item;
    }

    // Fills in the track info dialog from the looked-up info and shows it
    static final class FileTrackInfoListener
       implements TrackInfoListener
    {

        FileTrackInfoListener(Audio604063 owner, AudioItem item)
        {
            audio = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(3);
            // The reset runs before any field is written, so the values below are the ones that
            // stay.
            audio.resetTrackInfo();
            // The title comes from the item, not from the info, on both branches.
            audio.trackInfoTitle = item.title;
            // With no info, artist, album and year are set to empty strings, so values from an earlier
            // track are not shown.
            if(trackinfo != null)
            {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoYear = trackinfo.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // This listener never fills the shoutcast field.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // The labels are updated once all six text fields hold this item's values.
            audio.updateTrackLabels();
            // The flag is set before showDialog(2) is called.
            audio.showingTrackInfo = true;
            // prepareTrackInfoDialog comes after the fields and the flag, whereas the fallback
            // calls it before filling them.
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }

        final Audio604063 audio;
        final AudioItem item;
    }

    // Shows the track info dialog with only the audio item's own details
    static final class FallbackTrackInfoRunnable
       implements Runnable
    {

        FallbackTrackInfoRunnable(Audio604063 owner, AudioItem item)
        {
            audio = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // This call runs right after the reset, before any field below is written.
            audio.prepareTrackInfoDialog();
            // The fields are filled the same way as for a lookup with no info. Empty strings clear any
            // values from an earlier track.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            // showDialog(2) runs only after showingTrackInfo is set.
            audio.showDialog(2);
        }

        final Audio604063 audio;
        final AudioItem item;
    }

    // Reports that the track info could not be retrieved
    static final class TrackInfoFailureToast
       implements Runnable
    {

        TrackInfoFailureToast(Audio604063 owner)
        {
            audio = owner;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed on this path too, as on the success and fallback paths.
            audio.removeDialog(3);
            // Dialog 3 has already been removed.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio604063 audio;
    }
}
