/*
 * Connects one playlist screen to the shared base activity by returning its own string and array
 * resources, row layout, screen id and playlist path. Playlist state queries and the current
 * playlist are passed straight to static methods of Audio603884_PlaylistManager, so that state is
 * held by the manager class rather than by this instance. Four factory methods give the base
 * activity a new callback for each request. Each callback holds this activity and, where it needs
 * one, the item. When it runs, it writes the activity's track-info fields, removes dialog 3 and
 * then shows either dialog 2 or a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603884: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603884 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603884_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603884_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603884_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603884_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603884_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603884;
    }

    @Override
    protected String getScreenId() {
        return "Audio603884";
    }

    @Override
    protected String getPlaylistPath() {
        // The path begins with the same id that getScreenId returns, followed by the playlist
        // name.
        return "Audio603884/playlist_31";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Names the same manager class that every static call below uses, so the class the base
        // activity gets and the delegated state stay consistent.
        return Audio603884_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // Taken from the manager, so this activity and the manager build actions with the same
        // prefix.
        return Audio603884_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603884_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603884_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603884_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603884_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603884_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // This is a static call with no instance argument, so the playlist returned does not
        // depend on which Audio603884 instance asks.
        return Audio603884_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603884_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener is made for each request, so every result is paired with the item it was
        // requested for, even when several requests overlap.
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
     * Download callback tied to one item, so a ready track is handed on together with the item it was
     * requested for.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener
    {
        /**
         * The activity whose public track-info fields and lastBadHtml the callbacks below write.
         */
        final Audio603884 audio;
        final AudioItem    item;
    
        StreamInfoListener(Audio603884 audio, AudioItem item)
        {
            this.audio = audio;
            this.item  = item;
        }

        @Override
        public final void onResult(TrackInfo2 result)
        {
           audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only the messages for these status codes are kept for display.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // Stores the url argument. Any later matching error overwrites it, and any other
                // code leaves the previous value in place.
                audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Callback for a TrackInfo lookup on one item. It turns the result, plus the item's own title
     * and description, into the fields that dialog 2 shows.
     */
    static final class FileTrackInfoListener implements TrackInfoListener
    {
        final Audio603884 audio;
        final AudioItem    item;
    
        FileTrackInfoListener(Audio603884 audio, AudioItem item)
        {
            this.audio = audio;
            this.item  = item;
        }

        /**
         * A null info leaves artist, album and year as empty strings rather than null. Title and
         * description always come from the item, and the comment is always blank.
         */
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed before anything else, so it is gone by the time dialog 2 opens
            // at the end.
            audio.removeDialog(3);
            // The reset comes before every assignment below, so it cannot wipe the values set for
            // this item.
            audio.resetTrackInfo();
            audio.trackInfoTitle  = item.title;
        
            if (info != null) {
                audio.trackInfoArtist  = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear  = info.year;
            }
            else {
                audio.trackInfoArtist  = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear  = "";
            }

            // Blanked whether or not info is null.
            audio.trackInfoShoutcast  = "";
            audio.trackInfoDescription      = item.description;
        
            // Labels are refreshed only after every field has been assigned, so they show this
            // item's values and not a mix of old and new values.
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    /**
     * Fills the info fields from the item alone, leaving artist, album, year and comment empty, then
     * shows dialog 2 as the lookup callback does.
     */
    static final class FallbackTrackInfoRunnable implements Runnable
    {
        final Audio603884 audio;
        final AudioItem    item;
    
        FallbackTrackInfoRunnable(Audio603884 audio, AudioItem item)
        {
            this.audio = audio;
            this.item  = item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // Here prepareTrackInfoDialog runs before the fields are filled. The lookup callback
            // above runs it after the fields are filled.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle  = item.title;
            audio.trackInfoArtist  = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear  = "";
            audio.trackInfoShoutcast  = "";
            audio.trackInfoDescription      = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            // As in the lookup callback, showingTrackInfo is set just before dialog 2 is
            // requested.
            audio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows the unable_to_get_track_info toast instead of dialog 2.
     */
    static final class TrackInfoFailureToast implements Runnable
    {
        final Audio603884 audio;
    
        TrackInfoFailureToast(Audio603884 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // No track-info field or flag is touched, so showingTrackInfo and the stored values
            // stay as they were before the request.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
