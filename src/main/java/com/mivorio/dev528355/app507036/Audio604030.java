/*
 * Binds MivorioAudioActivity to one playlist screen. The resource getters return this screen's
 * title, track array and row layout ids, and the playlist state calls forward to static methods of
 * Audio604030_PlaylistManager, passing this activity where a context is taken. Four nested classes
 * carry the track-info callbacks. Unlike the other screens shown, the file and fallback paths here
 * write trackInfoGenre instead of trackInfoYear, so a year value is never set by this screen. The
 * stream listener either forwards to showTrackInfo or stores the url argument in lastBadHtml, and
 * the failure runnable only removes dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604030: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604030 extends MivorioAudioActivity {

    /**
     * Every resource getter returns a constant R id, so a missing resource shows up as a build
     * error.
     */
    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604030_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604030_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604030_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604030_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604030_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604030;
    }

    @Override
    protected String getScreenId() {
        return "Audio604030";
    }

    /**
     * Relative path of the screen folder plus a playlist file name, with no leading slash.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604030/playlist_87";
    }

    /**
     * Handed out as a Class, since every manager call here is static.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604030_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604030_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604030_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604030_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604030_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604030_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604030_PlaylistManager.isExpanding(this);
    }

    /**
     * No context is passed, so the playlist lives in static manager state shared by every
     * Audio604030 instance.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604030_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Writes the slot read by getCurrentPlaylist, and a null argument goes through unchecked.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604030_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A fresh listener per call, so each result is shown against the item it was created for.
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

    /**
     * Only this factory takes no item, since the failure path shows no track fields.
     */
    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604030, AudioItem

    static final class StreamInfoListener implements StreamInfoTask.ResultListener
    {

        /**
         * Both fields are final and set once in the constructor.
         */
        final Audio604030 activity;
        final AudioItem item;

        /**
         * The constructor parameter is named audio but is stored in activity.
         */
        StreamInfoListener(Audio604030 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackresult)
        {
            // Passes the captured item and the result on to the owning Audio604030.
            activity.showTrackInfo(item, trackresult);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
            if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                activity.lastBadHtml = url;
        }
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604030, AudioItem

    static final class FileTrackInfoListener implements TrackInfoListener
    {

        /**
         * Set once by the constructor, so the listener always writes to the same activity for the
         * same item.
         */
        final Audio604030 activity;
        final AudioItem item;

        FileTrackInfoListener(Audio604030 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }

        /**
         * Writes title, artist, album, genre, shoutcast and description, then shows dialog 2;
         * trackInfoYear is not written here.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before the reset and before any field is written.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // The title comes from the item, so it is filled even when trackinfo is null.
            activity.trackInfoTitle = item.title;
            // A null trackinfo still opens dialog 2, with artist, album and genre left blank.
            if(trackinfo != null)
            {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoGenre = trackinfo.genre;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }
            // Shoutcast is blanked in both branches, and the description is taken from the item.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Runs only after all six fields have been written, so the labels read the new values.
            activity.updateTrackLabels();
            // Set before prepareTrackInfoDialog and showDialog(2) are called, so both run with
            // showingTrackInfo already true.
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604030, AudioItem

    static final class FallbackTrackInfoRunnable implements Runnable
    {

        /**
         * Same two final fields as FileTrackInfoListener, set once by the constructor.
         */
        final Audio604030 activity;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604030 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed and the fields are reset before anything is filled.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // Called before any field is written, the reverse of FileTrackInfoListener, which
            // calls it after setting showingTrackInfo.
            activity.prepareTrackInfoDialog();
            // Shows only the item's title and description; artist, album, genre and details stay
            // empty.
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackLabels();
            // Here prepareTrackInfoDialog has already run before showingTrackInfo is set to true.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604030

    static final class TrackInfoFailureToast implements Runnable
    {

        /**
         * Only the activity is kept, because this path reads no item.
         */
        final Audio604030 activity;

        TrackInfoFailureToast(Audio604030 audio)
        {
            activity = audio;
        }

        /**
         * Removes dialog 3 before the toast and writes no track field.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // No track fields are changed, so showingTrackInfo stays as it was.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
