package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604146: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604146 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604146_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604146_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604146_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604146_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604146_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604146;
    }

    @Override
    protected String getScreenId() {
        return "Audio604146";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604146/playlist_134";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604146_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604146_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604146_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604146_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604146_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604146_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604146_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604146_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604146_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio604146$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604146$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio604146$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio604146$19(this);
    }
}
