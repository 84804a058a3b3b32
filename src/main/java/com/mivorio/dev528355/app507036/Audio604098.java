/*
 * Binds MivorioAudioActivity to the resources of screen Audio604098 and to
 * Audio604098_PlaylistManager, and defines the four track info callbacks as nested classes. The
 * superclass gets each callback through a create method, and each callback holds this activity
 * and, where one is given, the item. StreamInfoListener passes results to showTrackInfo.
 * FileTrackInfoListener and FallbackTrackInfoRunnable write the trackInfo fields and replace
 * dialog 3 with dialog 2. TrackInfoFailureToast removes dialog 3 and shows a toast. Playlist state
 * is read and written through static manager methods.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604098: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604098 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604098_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604098_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604098_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604098_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604098_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604098;
    }

    @Override
    protected String getScreenId() {
        return "Audio604098";
    }

    @Override
    protected String getPlaylistPath() {
        // Starts with the screen id returned by getScreenId.
        return "Audio604098/playlist_119";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604098_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604098_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604098_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604098_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604098_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604098_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604098_PlaylistManager.isExpanding(this);
    }

    /**
     * No activity is passed here, unlike readStatus and the state checks.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604098_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604098_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new callback is made on every call; none is cached.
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

    /**
     * Holds the activity and item that one stream info request was made for.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Audio604098 owner;
        final AudioItem item;

        StreamInfoListener(Audio604098 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
            // Passes the item captured at creation along with the result.
            owner.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the URL on the owner. Other codes are ignored.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
                owner.lastBadHtml = url;
            }
        }
    }

    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio604098 owner;
        final AudioItem item;

        FileTrackInfoListener(Audio604098 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        /**
         * Unlike the Audio604095 and Audio604097 listeners, this one fills trackInfoGenre from the
         * result instead of a year.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);

            owner.resetTrackInfo();

            // Title and description always come from the item, so they show even when info is
            // null.
            owner.trackInfoTitle = this.item.title;

            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoGenre = info.genre;
            }
            else {
                // A null result gives empty strings, not null, for artist, album and genre.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }

            // Emptied on both branches, because this path sets no shoutcast value from either
            // source.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = this.item.description;

            owner.updateTrackLabels();

            // Set before prepareTrackInfoDialog runs. FallbackTrackInfoRunnable calls it before setting this.
            owner.showingTrackInfo = true;

            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 without any result, using only the item's title and description and emptying
     * artist, album, genre and shoutcast.
     */
    static final class FallbackTrackInfoRunnable implements Runnable {
        final Audio604098 owner;
        final AudioItem item;

        FallbackTrackInfoRunnable(Audio604098 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run(
                ) {
            owner.removeDialog(3);

            owner.resetTrackInfo();

            // Called right after the reset, before any field is set or showingTrackInfo becomes
            // true, which is the reverse of FileTrackInfoListener's order.
            owner.prepareTrackInfoDialog();

            owner.trackInfoTitle = this.item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = this.item.description;

            owner.updateTrackLabels();

            owner.showingTrackInfo = true;

            // Shown only after every field, the labels and the flag are updated.
            owner.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio604098 owner;

        TrackInfoFailureToast(Audio604098 owner) {
            super();
            this.owner = owner;
        }

        @Override
        public final void run(
                ) {
            owner.removeDialog(3);

            // The activity is the toast's Context, so no separate Context is held.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
