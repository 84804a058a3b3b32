/*
 * Configures MivorioAudioActivity for one playlist screen: the getters return this screen's fixed
 * resource ids and names, and every playlist query or change is forwarded to the static methods of
 * Audio603803_PlaylistManager. The four create methods give the base class a new callback on each
 * call for the track info flow, one each for stream lookups, tag lookups, the no-lookup case and
 * failure. All four callbacks write into this activity's trackInfo fields and managed dialogs 2
 * and 3, so those fields hold the values of whichever callback ran last.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603803: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603803 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603803_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603803_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603803_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603803_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603803_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603803;
    }

    @Override
    protected String getScreenId() {
        // The same name opens the playlist path below.
        return "Audio603803";
    }

    @Override
    protected String getPlaylistPath() {
        // Path under the screen's own folder; the folder name matches getScreenId.
        return "Audio603803/playlist_5";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Handed over as a Class rather than an instance; the methods below call the same manager
        // statically.
        return Audio603803_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603803_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the intent with this activity as its Context.
        return Audio603803_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603803_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // The status checks pass the activity as Context; getCurrentPlaylist and
        // setCurrentPlaylist pass none, so the current playlist is not held in a field of this
        // activity.
        return Audio603803_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603803_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603803_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603803_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603803_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener per call, so each lookup result returns with the item it was asked for.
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
     * Holds strong references to the activity and item for as long as the caller keeps this
     * listener.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Audio603803 activity;
        final AudioItem item;
    
        StreamInfoListener(final Audio603803 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        /**
         * Hands the fetched stream info on together with the item this listener was created for.
         */
        @Override
        public final void onResult(final TrackInfo2 trackInfo2) {
            this.activity.showTrackInfo(this.item, trackInfo2);
        }
    
        /**
         * Only codes -3 and -1 keep the URL in lastBadHtml; any other code is dropped.
         */
        @Override
        public final void onError(final String url, final int code) {
            if (StreamInfoTask.ERROR_NO_STATUS == code || StreamInfoTask.ERROR_UNREACHABLE == code) {
                // Stores the url argument; a later matching error overwrites it.
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Tag-lookup callback for this screen, whose fields are track title, artist and album; the
     * item's title goes to trackInfoTitle and the tag's title to trackInfoTrackTitle, so both can
     * show.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603803 activity;
        final AudioItem item;
    
        FileTrackInfoListener(final Audio603803 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        /**
         * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks title, artist and
         * album so values from an earlier track are never shown.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            // Reset comes before any write, so the assignments below decide what the dialog shows.
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                // Tag values are copied without a null check of their own.
                this.activity.trackInfoTrackTitle = trackInfo.title;
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
            }
            else {
                this.activity.trackInfoTrackTitle = "";
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
            }
            // Cleared on both paths.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackLabels();
            this.activity.showingTrackInfo = true;
            // Prepared after the labels and flag are set, so it sees this track's values.
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * No-lookup callback; it runs prepareTrackInfoDialog before the fields are written, the
     * reverse of FileTrackInfoListener.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio603803 activity;
        final AudioItem item;
    
        FallbackTrackInfoRunnable(final Audio603803 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        /**
         * Shows the info dialog with every track field blanked; only the item's own title and
         * description are filled.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoTrackTitle = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackLabels();
            // Set just before showDialog(2), after the labels are refreshed.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Failure callback; showingTrackInfo and the trackInfo fields are left untouched.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio603803 activity;
    
        TrackInfoFailureToast(final Audio603803 activity) {
            this.activity = activity;
        }
    
        /**
         * Removes dialog 3 and shows a long toast in place of the info dialog.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
