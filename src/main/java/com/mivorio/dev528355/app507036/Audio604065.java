/*
 * Supplies the base MivorioAudioActivity with this screen's resource ids, playlist path and screen
 * id. It forwards status, busy checks and current-playlist access to Audio604065_PlaylistManager.
 * The four create methods return new callback objects of this screen's own types, each built with
 * this activity and, where given, the item the request is for.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 604065: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604065 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604065_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604065_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604065_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604065_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604065_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604065;
    }

    @Override
    protected String getScreenId() {
        // The same text starts the playlist path below.
        return "Audio604065";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604065/playlist_103";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // This Class object and the static calls below all name Audio604065_PlaylistManager and
        // must change together.
        return Audio604065_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604065_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604065_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and the busy checks pass this activity as context; the playlist getter and setter
        // pass none.
        return Audio604065_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604065_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604065_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604065_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604065_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604065_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new DownloadResultListener is built per request, with this activity and the requested
        // item.
        return new DownloadResultListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio604065TrackInfoLoadListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // The fallback task also gets the item, while the failure task below gets only the
        // activity.
        return new LoadFallbackTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new ToastFailureTask(this);
    }
}
