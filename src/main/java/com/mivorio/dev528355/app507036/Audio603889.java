package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 603889: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603889 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603889_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603889_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603889_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603889_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603889_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603889;
    }

    @Override
    protected String getScreenId() {
        return "Audio603889";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603889/playlist_34";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio603889_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603889_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603889_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603889_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603889_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603889_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603889_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603889_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603889_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new Audio603889$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio603889$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio603889$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio603889$19(this);
    }
}
