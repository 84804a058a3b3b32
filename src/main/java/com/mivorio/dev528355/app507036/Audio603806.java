/*
 * Configures MivorioAudioActivity for one playlist screen: fixed resource ids and names, with
 * every playlist query or change forwarded statically to Audio603806_PlaylistManager. The four
 * create methods hand the base class new callbacks on each call for stream lookups, tag lookups,
 * the no-lookup case and failure; those callbacks share this activity's trackInfo fields and
 * dialogs 2 and 3. On this screen the tag fields shown are artist, album and genre.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603806: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603806 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603806_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603806_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603806_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603806_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603806_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603806;
    }

    @Override
    protected String getScreenId() {
        // This name is also the first folder of the playlist path.
        return "Audio603806";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603806/playlist_7";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Handed over as a Class; the methods below call the same manager statically.
        return Audio603806_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603806_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603806_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status checks pass this activity as Context.
        return Audio603806_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603806_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603806_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603806_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // No Context is passed, so the current playlist is not kept in a field of this activity.
        return Audio603806_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603806_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener per call, so the result comes back paired with the item it was asked for.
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
         * Strong references kept for as long as the caller holds the listener.
         */
        final Audio603806 audio;
        final AudioItem item;

        @Override
        public final void onResult(TrackInfo2 trackinfo)
        {
            // Passed on unchecked, null included.
            audio.showTrackInfo(item, trackinfo);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only error codes -3 and -1 are kept in lastBadHtml; other codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
            {
                // Stores the url argument; a later matching error overwrites it.
                audio.lastBadHtml = url;
            }
        }

        StreamInfoListener(Audio603806 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    /**
     * Tag-lookup callback: title and description come from the item, while artist, album and genre
     * come from the tags.
     */
    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        final Audio603806 audio;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            // Reset before any write, so the assignments below decide what the dialog shows.
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            if (trackinfo != null)
            {
                // Copied without a null check of their own.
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
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            // Prepared after the fields, labels and flag are set, so it sees this track's values.
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }

        FileTrackInfoListener(Audio603806 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    /**
     * No-lookup callback; prepareTrackInfoDialog runs before the fields are written, the reverse
     * of FileTrackInfoListener.
     */
    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        final Audio603806 audio;
        final AudioItem item;

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            // Set after the labels are refreshed and just before showDialog(2).
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        FallbackTrackInfoRunnable(Audio603806 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    /**
     * Failure callback; showingTrackInfo and the trackInfo fields stay as they were.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {

        final Audio603806 audio;

        @Override
        public final void run()
        {
            // removeDialog drops dialog 3 from the managed dialogs, so a later showDialog(3)
            // builds it anew.
            audio.removeDialog(3);
            // Removes dialog 3 first.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailureToast(Audio603806 audio)
        {
            this.audio = audio;
        }
    }
}
