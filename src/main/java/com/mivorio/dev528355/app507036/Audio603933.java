package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 603933: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603933 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603933_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603933_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603933_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603933_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603933_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603933;
    }

    @Override
    protected String getScreenId() {
        return "Audio603933";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603933/playlist_54";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603933_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603933_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603933_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603933_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603933_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603933_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603933_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603933_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603933_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio603933$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio603933$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio603933$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio603933$19(this);
    }
}
