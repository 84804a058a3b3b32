package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604042: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604042 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604042_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604042_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604042_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604042_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604042_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604042;
    }

    @Override
    protected String getScreenId() {
        return "Audio604042";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604042/playlist_91";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604042_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604042_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604042_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604042_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604042_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604042_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604042_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604042_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604042_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio604042$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604042$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio604042$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio604042$19(this);
    }
}
