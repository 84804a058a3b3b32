/*
 * Plugs one playlist screen into MivorioAudioActivity with this screen's resource ids, screen id
 * and playlist path, and hands playlist status, loading and the current playlist to the static
 * Audio604039_PlaylistManager. Its track-info factories return separate classes: a download
 * listener and a metadata callback for each AudioItem, plus a fallback runnable and a failure
 * runnable.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604039: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604039 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604039_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604039_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604039_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604039_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604039_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604039;
    }

    @Override
    protected String getScreenId() {
        return "Audio604039";
    }

    @Override
    protected String getPlaylistPath() {
        // Starts with the same text that getScreenId returns.
        return "Audio604039/playlist_90";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604039_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604039_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the load Intent from this activity and the filename, and the activity
        // adds nothing to it.
        return Audio604039_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604039_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604039_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604039_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604039_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Read and written through static manager calls that take no context, so the current
        // playlist is held outside this activity.
        return Audio604039_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604039_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each call makes a new listener bound to the item, so lookups for different rows each
        // keep their own item.
        return new Audio604039TrackDownloadListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604039TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new ClearTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        // Unlike the fallback, it is built without an item.
        return new ToastRunnable(this);
    }
}
