/*
 * Binds one playlist screen to its own string, array and layout resources and to
 * Audio604057_PlaylistManager. The getters return fixed resource ids and paths. The status,
 * busy-check and current-playlist overrides forward to static methods of that manager, passing
 * this activity where a context is needed. For track info, the four create methods hand out a new
 * callback object per request; each nested class keeps this activity and writes its trackInfo
 * fields directly. Every callback removes dialog 3 first; the success and fallback paths then fill
 * the fields and show dialog 2, while the failure path only shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604057: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604057 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604057_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604057_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604057_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604057_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604057_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604057;
    }

    @Override
    protected String getScreenId() {
        // The same text starts the path returned by getPlaylistPath.
        return "Audio604057";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604057/playlist_99";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // This Class object and every static call below name the same manager, so switching
        // managers means changing all of them together.
        return Audio604057_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604057_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // filename is passed on unchanged, with this activity as the context for building the
        // intent.
        return Audio604057_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604057_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604057_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604057_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604057_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // No context is passed here, unlike readStatus and the busy checks; the playlist is held
        // by the manager, not by a field of this activity.
        return Audio604057_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604057_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener is made for each request, so each result is reported against the item it
        // was created for even if another request starts later.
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
     * Hands a stream-info result for one item to showTrackInfo; on error it only records the url,
     * and only for ERROR_NO_STATUS and ERROR_UNREACHABLE.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {

        StreamInfoListener
                (Audio604057 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep url in lastBadHtml. Any other failure code is dropped.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                // Each matching error overwrites the earlier url, and nothing in this class clears
                // it.
                audio.lastBadHtml = url;
            }
        }

        final Audio604057 audio;
        final AudioItem item;

    }

    /**
     * Fills the owner's track-info fields from a TrackInfo, taking title and description from the
     * item, then opens dialog 2.
     */
    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        FileTrackInfoListener
                (Audio604057 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;

        }

        /**
         * A null info still marks the track ready, with artist, album and year set to empty strings
         * instead of null. showingTrackInfo is set after every field is filled and before dialog 2
         * opens.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed on every path: success, fallback and failure alike.
            audio.removeDialog(3);
            // The reset runs before any field is written, so the assignments below are the values
            // that stay.
            audio.resetTrackInfo();
            // The title always comes from the item and never from info, so a non-null info changes
            // only artist, album and year.
            audio.trackInfoTitle = item.title;
            if(info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The shoutcast field is blanked on both branches; this listener never fills it.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // updateTrackLabels runs only after all six text fields hold this item's values.
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }

        final Audio604057 audio;
        final AudioItem item;

    }

    /**
     * Used when no track info is available. Fills the same fields as a null result in the info
     * listener, but calls prepareTrackInfoDialog before setting them rather than after.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // Here prepareTrackInfoDialog runs while the fields still hold whatever resetTrackInfo
            // left in them.
            audio.prepareTrackInfoDialog();
            // Title and description come from the item, and the other four text fields are blank.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        FallbackTrackInfoRunnable(Audio604057 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;

        }

        final Audio604057 audio;
        final AudioItem item;

    }

    /**
     * Holds only the activity, because this path shows no item data.
     */
    static final class
            TrackInfoFailureToast implements Runnable {

        @Override
        public final void run() {
            audio.removeDialog(3);
            // Dialog 3 closes here and dialog 2 is not
            // opened.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailureToast(Audio604057 audio) {
            this.audio = audio;

        }

        final Audio604057 audio;

    }
}
