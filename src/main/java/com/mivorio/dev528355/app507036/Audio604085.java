package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604085: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604085 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604085_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604085_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604085_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604085_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604085_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604085;
    }

    @Override
    protected String getScreenId() {
        return "Audio604085";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604085/playlist_113";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604085_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604085_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604085_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604085_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604085_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604085_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604085_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604085_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604085_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio604085$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604085$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio604085$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio604085$19(this);
    }
}
