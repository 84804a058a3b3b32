package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 603950: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603950 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603950_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603950_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603950_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603950_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603950_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603950;
    }

    @Override
    protected String getScreenId() {
        return "Audio603950";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603950/playlist_62";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603950_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603950_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603950_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603950_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603950_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603950_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603950_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603950_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603950_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio603950$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio603950$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio603950$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio603950$19(this);
    }
}
