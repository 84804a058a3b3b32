/*
 * Configures the shared MivorioAudioActivity behaviour for one playlist screen. The resource
 * getters pick this screen's title, track arrays and row layout, and the playlist getters forward
 * to static methods of Audio604009_PlaylistManager, passing this activity where a context is
 * taken. Track-info display is split over four nested callback objects built by the create
 * methods, each holding this activity and, where needed, the chosen AudioItem. A file lookup or
 * the fallback fills the activity's trackInfo fields, refreshes labels, sets showingTrackInfo and
 * swaps dialog 3 for dialog 2, while the failure runnable only removes dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604009: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604009 extends MivorioAudioActivity {

    /**
     * Each resource getter returns a constant id from R, so renaming or removing one of these
     * resources breaks the build instead of failing at run time.
     */
    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604009_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604009_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604009_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604009_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604009_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604009;
    }

    /**
     * The string equals the class name and the first segment of getPlaylistPath, so renaming the
     * screen means changing both strings.
     */
    @Override
    protected String getScreenId() {
        return "Audio604009";
    }

    /**
     * Relative path made of the screen folder and a playlist file name, with no leading slash.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604009/playlist_81";
    }

    /**
     * Returned as a Class rather than an instance, because every manager call in this screen is
     * static.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604009_PlaylistManager.class;
    }

    /**
     * From here through setCurrentPlaylist each method forwards to the manager unchanged and adds
     * no checks or caching, so every call asks the manager again.
     */
    @Override
    protected String getActionPrefix() {
        return Audio604009_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604009_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604009_PlaylistManager.readStatus(this);
    }

    /**
     * The three busy checks each receive this activity as context and return the manager's answer
     * as is.
     */
    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604009_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604009_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604009_PlaylistManager.isExpanding(this);
    }

    /**
     * No context is passed, so the playlist comes from static manager state and is shared by every
     * Audio604009 instance rather than kept on this one.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604009_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Writes the same slot that getCurrentPlaylist reads, and passes a null argument through
     * without a check.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604009_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new listener is built per call and bound to the given item, so each result is always shown
     * against the item it was created for.
     */
    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    /**
     * Only the fallback needs the item; the failure runnable below is built from the activity
     * alone because it shows no track fields.
     */
    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604009, AudioItem

    static final class StreamInfoListener
        implements com.mivorio.dev528355.app507036.StreamInfoTask.ResultListener
    {

        /**
         * Passes the captured item and the result to showTrackInfo with no null check on
         * trackresult.
         */
        @Override
        public final void onResult(TrackInfo2 trackresult)
        {
            audio.showTrackInfo(item, trackresult);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 keep the failure text in lastBadHtml. Every other code is ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                audio.lastBadHtml = url;
        }

        /**
         * Both fields are final and set once by the constructor, so one listener always reports to
         * the same activity and item.
         */
        final Audio604009 audio;
        final AudioItem item;

        StreamInfoListener(Audio604009 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604009, AudioItem

    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Replaces dialog 3 with dialog 2. A null trackinfo still shows the dialog, with artist,
            // album and year left blank.
            audio.removeDialog(3);
            // The reset comes first, and the lines below then set title, artist, album, year,
            // shoutcast and description explicitly.
            audio.resetTrackInfo();
            // The title comes from the playlist item, not from the lookup, so it is filled even
            // when trackinfo is null.
            audio.trackInfoTitle = item.title;
            if (trackinfo != null)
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
            // Shoutcast is blanked on this file path whichever branch ran, and the description
            // again comes from the item.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // Runs only after every track-info field has been assigned.
            audio.updateTrackLabels();
            // Raised before prepareTrackInfoDialog is called, so that call sees the flag already
            // true; FallbackTrackInfoRunnable below does these two steps in the opposite order.
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            // The same dialog id 2 that the fallback path shows after removing dialog 3.
            audio.showDialog(2);
        }

        final Audio604009 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio604009 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604009, AudioItem

    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Shows dialog 2 using only the item's title and description, with every other field
            // blank. Updates restart before the fields are filled.
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // Called before any field is written and before showingTrackInfo is set, the reverse
            // of the order in FileTrackInfoListener.
            audio.prepareTrackInfoDialog();
            // These six values equal what FileTrackInfoListener writes for a null trackinfo, so
            // both paths show the same text for an item that has no info.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // Labels refresh only after all six fields have been written.
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        final Audio604009 audio;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604009 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

    // Referenced classes of package com.mivorio.dev528355.app507036:
    //            Audio604009

    static final class TrackInfoFailureToast
        implements Runnable
    {

        @Override
        public final void run()
        {
            // There is no resetTrackInfo call and no field write here, so the activity keeps
            // whatever track fields it held before.
            audio.removeDialog(3);
            // Dialog 3 closes before the toast appears.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        /**
         * Only the activity is kept, because this path never reads an item.
         */
        final Audio604009 audio;

        TrackInfoFailureToast(Audio604009 audio)
        {
            this.audio = audio;
        }
    }
}
