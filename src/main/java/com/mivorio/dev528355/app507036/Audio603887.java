/*
 * Fills in the base activity's screen-specific hooks for playlist screen 603887: resource ids, row
 * layout, screen id and a playlist path. It also delegates playlist state and the current playlist
 * to static methods of Audio603887_PlaylistManager. The nested classes are per-request callbacks.
 * Each one removes dialog 3 first. A result or fallback then rebuilds the activity's track-info
 * fields and opens dialog 2, while a failure only shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603887: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603887 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603887_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603887_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603887_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603887_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603887_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603887;
    }

    @Override
    protected String getScreenId() {
        return "Audio603887";
    }

    @Override
    protected String getPlaylistPath() {
        // The first path segment matches getScreenId.
        return "Audio603887/playlist_33";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603887_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // Taken from the manager, so actions sent here match the ones the manager expects.
        return Audio603887_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603887_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603887_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603887_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603887_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603887_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // This is a static call with no argument, so the current playlist is shared through the
        // manager class and not stored per activity instance.
        return Audio603887_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603887_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // One listener per request keeps the item bound to its own result.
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
         * Stores the activity and the item so that onResult can pass both to showTrackInfo.
         */
        StreamInfoListener(Audio603887 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackresult)
        {
            // The item stored at construction is passed along with the result, so the activity
            // knows which row the result belongs to.
            owner.showTrackInfo(item, trackresult);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 keep the text in lastBadHtml; other codes are dropped.
            if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                owner.lastBadHtml = url;
        }

        /**
         * The owner's lastBadHtml and track-info fields are written directly by these callbacks.
         */
        final Audio603887 owner;
        final AudioItem item;
    }

    static final class FileTrackInfoListener
        implements TrackInfoListener
    {

        FileTrackInfoListener(Audio603887 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Removing dialog 3 first means it is gone before dialog 2 is requested at the end.
            owner.removeDialog(3);
            // The reset runs before any field is set, so every value assigned below survives.
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            // A null trackinfo still shows dialog 2, with blank artist, album and year. Title and
            // description always come from the item.
            if (trackinfo != null)
            {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Shoutcast is always blank here, whatever the lookup returned.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Called only after all fields are set, so the labels never show a half-updated track.
            owner.updateTrackLabels();
            // Set only after every field is filled, just before the dialog is shown.
            owner.showingTrackInfo = true;
            // Here the dialog is prepared after the fields are filled. The fallback below prepares
            // it before filling them.
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

        final Audio603887 owner;
        final AudioItem item;
    }

    static final class FallbackTrackInfoRunnable
        implements Runnable
    {

        FallbackTrackInfoRunnable(Audio603887 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // Prepared before the fields are assigned, which is the reverse of the order in
            // FileTrackInfoListener.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Every field has a value for this item by this point.
            owner.updateTrackLabels();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        final Audio603887 owner;
        final AudioItem item;
    }

    static final class TrackInfoFailureToast
        implements Runnable
    {

        TrackInfoFailureToast(Audio603887 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Only the dialog is dismissed; track-info fields and showingTrackInfo are left as
            // they were.
            owner.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
        }

        /**
         * Kept only as the toast's context and to remove dialog 3.
         */
        final Audio603887 owner;
    }
}
