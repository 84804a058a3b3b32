/*
 * Configures one playlist screen on MivorioAudioActivity with fixed resources, a screen id and a
 * playlist path. All playlist operations go to static methods of Audio604077_PlaylistManager. The
 * factory overrides hand out the top-level callback classes Audio604077TrackDownloadListener,
 * Audio604077TrackInfoCallback, ShowTrackRunnable and Audio604077TrackInfoErrorRunnable. The ones
 * that take an item are built for that item.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604077: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604077 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604077_activity_title;
    }

    /**
     * The four array getters give the ids for track files, titles, descriptions and types.
     */
    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604077_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604077_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604077_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604077_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604077;
    }

    @Override
    protected String getScreenId() {
        return "Audio604077";
    }

    /**
     * Relative path made of the screen id and playlist_109.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio604077/playlist_109";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604077_PlaylistManager.class;
    }

    /**
     * From here on, every playlist call is static on the manager, and the calls with an argument
     * pass this activity.
     */
    @Override
    protected String getActionPrefix() {
        return Audio604077_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604077_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604077_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604077_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604077_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604077_PlaylistManager.isExpanding(this);
    }

    /**
     * The current playlist is kept through the manager, not in this activity.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604077_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604077_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio604077TrackDownloadListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604077TrackInfoCallback(this, item);
    }

    /**
     * The fallback for an item with no lookup result is a ShowTrackRunnable built for that item.
     */
    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio604077TrackInfoErrorRunnable(this);
    }
}
