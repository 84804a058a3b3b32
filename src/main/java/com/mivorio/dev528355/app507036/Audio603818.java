package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 603818: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603818 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603818_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603818_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603818_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603818_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603818_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603818;
    }

    @Override
    protected String getScreenId() {
        return "Audio603818";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603818/playlist_13";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603818_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603818_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603818_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603818_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603818_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603818_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603818_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603818_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603818_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio603818$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio603818$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio603818$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio603818$19(this);
    }
}
