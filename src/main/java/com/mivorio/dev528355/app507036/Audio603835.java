/*
 * Supplies the screen-specific resources, the fixed screen id and playlist path, and playlist
 * operations delegated to Audio603835_PlaylistManager. MivorioAudioActivity reaches these through
 * its hooks. The nested callbacks capture this activity and an AudioItem, and they write its track
 * fields before dialog 2 opens. Unlike screens that show year and description, this screen fills
 * trackInfoGenre from the track info and trackInfoUrl from item.uri. The fallback and failure
 * callbacks follow the same dialog 3 then dialog 2 order as the track-info path.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603835: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603835 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603835_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603835_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603835_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603835_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603835_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603835;
    }

    @Override
    protected String getScreenId() {
        return "Audio603835";
    }

    @Override
    protected String getPlaylistPath() {
        // The path is the screen id, a slash and playlist_21.
        return "Audio603835/playlist_21";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603835_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603835_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // This activity and the filename go straight to the manager, which builds the Intent.
        return Audio603835_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603835_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // Each status check hands this activity to the manager and returns its answer as is.
        return Audio603835_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603835_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603835_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603835_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is handed to the manager with no activity argument.
        Audio603835_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each call builds a new listener bound to this activity and the given item.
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
        // Only the activity is captured, since the failure path uses no item data.
        return new TrackInfoFailureToast(this);
    }

    /**
     * Download listener bound to one owner and AudioItem.
     */
    static final class StreamInfoListener
        implements StreamInfoTask.ResultListener
    {

        StreamInfoListener(Audio603835 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackresult)
        {
            // The captured item is forwarded with the result, so details match the item that was
            // requested.
            owner.showTrackInfo(item, trackresult);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 record the message as the owner's lastBadHtml; other codes are
            // ignored.
            if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                owner.lastBadHtml = url;
        }

        /**
         * The owner and item are fixed at construction, and every callback acts on this owner.
         */
        final Audio603835 owner;
        final AudioItem item;
    }

    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        FileTrackInfoListener(Audio603835 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown with this track's details.
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // The title always comes from the item, whether or not track info arrived.
            owner.trackInfoTitle = item.title;
            // Null track info clears artist, album and genre, so values from a previously shown track
            // never remain. The comment is always cleared.
            if(trackinfo != null)
            {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoGenre = trackinfo.genre;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }
            // Shoutcast is emptied and url comes from item.uri on both branches. For example, a
            // null trackinfo gives title = item.title, url = item.uri, and artist, album, genre
            // and shoutcast empty.
            owner.trackInfoShoutcast = "";
            owner.trackInfoUrl = item.uri;
            owner.updateTrackLabels();
            // The flag and all fields are set before prepareTrackInfoDialog and showDialog(2) run.
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

        final Audio603835 owner;
        final AudioItem item;
    }

    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        FallbackTrackInfoRunnable(Audio603835 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Shows the same dialog 2 as the track-info path, but with only title and location filled;
            // every other field is emptied.
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // The dialog is prepared on the reset state. The title and url set afterwards reach
            // the labels through updateTrackLabels.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoUrl = item.uri;
            owner.updateTrackLabels();
            // The flag is set only after the labels reflect this item.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        final Audio603835 owner;
        final AudioItem item;
    }

    static final class TrackInfoFailureToast
        implements Runnable
    {

        TrackInfoFailureToast(Audio603835 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Nothing else on the owner changes; the track fields and showingTrackInfo keep their
            // values.
            owner.removeDialog(3);
            // Closes dialog 3 and shows a toast.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio603835 owner;
    }
}
