/*
 * Supplies the Audio604052 playlist screen to MivorioAudioActivity: its getters name this screen's
 * resources, screen id and playlist path, and its playlist methods delegate to static methods of
 * Audio604052_PlaylistManager. Track lookups report back through four nested static classes
 * created per request. Each holds this activity as owner and, except the failure toast, the item
 * being looked up. Success and fallback both remove dialog 3, fill the trackInfo fields, set
 * showingTrackInfo and show dialog 2, while failure ends in a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604052: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604052 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604052_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604052_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604052_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604052_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604052_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604052;
    }

    @Override
    protected String getScreenId() {
        return "Audio604052";
    }

    /**
     * Starts with the same string getScreenId returns, written out separately.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604052/playlist_97";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604052_PlaylistManager.class;
    }

    /**
     * Taken from the manager, so the activity and the manager share one prefix value.
     */
    @Override
    protected String getActionPrefix() {
        return Audio604052_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604052_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Status is fetched from the manager on every call, with this activity as context.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Audio604052_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604052_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604052_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604052_PlaylistManager.isExpanding(this);
    }

    /**
     * The current playlist is reached through static manager calls that take no activity, not
     * through a field of this activity.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604052_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604052_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new callback object is built per call, so each carries the item it was created for.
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

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        /**
         * The class is static, so owner is passed in explicitly rather than taken from an
         * enclosing instance.
         */
        final Audio604052 owner;
        final AudioItem item;
        StreamInfoListener(Audio604052 owner, AudioItem item) {
           this.owner = owner;
           this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 info) {
            // The result goes to showTrackInfo with the item, unchecked for null.
            owner.showTrackInfo(item, info);
        }

        /**
         * lastBadHtml is overwritten with the url on each matching code, so only the latest one
         * survives.
         */
        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the URL; other error codes are ignored.
            if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                owner.lastBadHtml = url;
            }

        }
    }

    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio604052 owner;
        final AudioItem item;
        FileTrackInfoListener(Audio604052 owner, AudioItem item) {
           this.owner = owner;
           this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            // The reset precedes every assignment, so the values below take precedence over it.
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            // With no track info, artist, album and genre become empty strings rather than null.
            if(trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoGenre = trackInfo.genre;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }

            // Notes are always cleared; title and description always come from the item.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackLabels();
            // Set before showDialog(2) so the details state is in place when the dialog is built.
            owner.showingTrackInfo = true;
            // Called after the fields and the flag are set; dialog 2 is shown right after.
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio604052 owner;
        final AudioItem item;
        FallbackTrackInfoRunnable(Audio604052 owner, AudioItem item) {
           this.owner = owner;
           this.item = item;
        }

        @Override
        public final void run() {
            // Used when no track info is available: only title and description are filled, and the
            // same dialog 2 is shown.
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // Here the dialog is prepared before the fields are assigned, the reverse of
            // FileTrackInfoListener.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackLabels();
            owner.showingTrackInfo = true;
            // Dialog 2 is shown with showingTrackInfo already true, as on the info path.
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailureToast implements Runnable {
        final Audio604052 owner;
        TrackInfoFailureToast(Audio604052 owner) {
           this.owner = owner;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and tells the user track info could not be fetched.
            owner.removeDialog(3);
            // Uses owner as the toast context; no track field or flag changes.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
