package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604054: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604054 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604054_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604054_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604054_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604054_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604054_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604054;
    }

    @Override
    protected String getScreenId() {
        return "Audio604054";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604054/playlist_98";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604054_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604054_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604054_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604054_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604054_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604054_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604054_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604054_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604054_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio604054$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604054$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio604054$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio604054$19(this);
    }
}
