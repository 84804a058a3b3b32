package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604030: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604030 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604030_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604030_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604030_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604030_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604030_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604030;
    }

    @Override
    protected String getScreenId() {
        return "Audio604030";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604030/playlist_87";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604030_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604030_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604030_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604030_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604030_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604030_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604030_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604030_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604030_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio604030$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604030$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio604030$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio604030$19(this);
    }
}
