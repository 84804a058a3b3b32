/*
 * Configures the Audio603900 playlist screen for MivorioAudioActivity. The resource getters return
 * its title, track arrays and row layout, and the screen id and playlist path share the
 * "Audio603900" prefix. Every status, busy and current-playlist call forwards to a static method
 * of Audio603900_PlaylistManager, so this class keeps no playlist state. The four factory methods
 * give the parent a new callback for each track-info request.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 603900: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603900 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603900_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603900_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603900_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603900_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603900_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603900;
    }

    @Override
    protected String getScreenId() {
        return "Audio603900";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603900/playlist_39";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Handed over as a Class object, while the other manager hooks call its static methods
        // directly.
        return Audio603900_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603900_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603900_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and busy checks pass this activity to the manager, while the playlist getter
        // and setter take no argument.
        return Audio603900_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603900_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603900_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603900_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603900_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603900_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // The stream, file and fallback callbacks are each built around the given item, so a
        // result is tied to the item it was requested for.
        return new TrackDownloadListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoResultHandler(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        // Only the failure callback is built without an item.
        return new Audio603900TrackInfoErrorRunnable(this);
    }
}
