/*
 * Configures MivorioAudioActivity for the Audio603924 playlist screen. Each override returns a
 * fixed resource ID or string, or forwards to a static method of Audio603924_PlaylistManager. The
 * four factories return nested callback classes, each bound to this activity and, where needed,
 * one AudioItem. Whichever callback fires resets the activity's trackInfo fields and then shows
 * dialog 2 or a failure toast, so no values from an earlier track survive.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603924: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603924 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603924_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603924_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603924_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603924_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603924_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603924;
    }

    @Override
    protected String getScreenId() {
        return "Audio603924";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603924/playlist_50";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603924_PlaylistManager.class;
    }

    /**
     * All playlist operations delegate to Audio603924_PlaylistManager, the same class
     * getPlaylistManagerClass returns, so keep these in step when changing managers.
     */
    @Override
    protected String getActionPrefix() {
        return Audio603924_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603924_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603924_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603924_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603924_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603924_PlaylistManager.isExpanding(this);
    }

    /**
     * Both accessors are static manager calls with no context, so the current playlist is not held
     * by this activity instance.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603924_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603924_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Every call builds a new callback capturing this activity and the given item, so each result
     * or fallback acts on the item it was created for.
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
     * The failure Runnable carries no item, and each call still returns a new instance.
     */
    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    /**
     * Result listener bound to one activity and one item. A result is forwarded to showTrackInfo
     * together with that item.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Audio603924 audio;
        final AudioItem item;

        StreamInfoListener(Audio603924 audio, AudioItem item) {
            // The explicit super() call only invokes Object's constructor.
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 info) {
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int code) {
            // Only error codes -3 and -1 record the URL. Any other code is dropped with no
            // feedback.
            if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
                audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Listener for one item's looked-up file info on this screen. It writes artist, album and year
     * from the result and blanks the shoutcast field.
     */
    static final class FileTrackInfoListener implements TrackInfoListener {
        final Audio603924 audio;
        final AudioItem item;

        FileTrackInfoListener(Audio603924 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Resets all fields before filling them, so values from a previously shown track never
            // carry over. A null info leaves artist, album and year blank.
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // updateTrackLabels runs only after every field has its new value.
            audio.updateTrackLabels();
            // Title and description always come from the item itself. The flag is set before the
            // dialog is shown.
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    /**
     * Fallback used when no info is available. The fully qualified types refer to the same
     * Runnable and AudioItem used elsewhere.
     */
    static final class FallbackTrackInfoRunnable implements java.lang.Runnable {
        final Audio603924 audio;
        final com.mivorio.dev528355.app507036.AudioItem item;

        FallbackTrackInfoRunnable(Audio603924 audio, com.mivorio.dev528355.app507036.AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback that shows only the item's own title and description, with every other field
            // blank. prepareTrackInfoDialog runs before the fields are filled.
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // At this point the fields hold only what resetTrackInfo left.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            // The flag is raised just before showDialog(2), after the labels are updated.
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Failure Runnable that needs no item, since it shows only a fixed string resource.
     */
    static final class TrackInfoFailureToast implements java.lang.Runnable {
        final Audio603924 audio;

        TrackInfoFailureToast(Audio603924 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Closes the dialog first, so the failure toast is not hidden behind it.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
