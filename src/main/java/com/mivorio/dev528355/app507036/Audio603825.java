/*
 * Audio603825 supplies MivorioAudioActivity with this screen's resource IDs, screen ID and
 * playlist path. Playlist state goes through the static Audio603825_PlaylistManager. The
 * track-info callbacks are built from TrackResultListener, Audio603825TrackInfoCallback,
 * EmptyTrackInfoRunnable and TrackInfoFailureRunnable, each given this activity.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;

/**
 * Playlist screen 603825: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603825 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603825_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603825_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603825_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603825_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603825_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603825;
    }

    @Override
    protected String getScreenId() {
        return "Audio603825";
    }

    @Override
    protected String getPlaylistPath() {
        // Fixed playlist path built from the screen ID and playlist_16.
        return "Audio603825/playlist_16";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The manager class itself is returned, while the other playlist methods call its static
        // members.
        return Audio603825_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603825_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603825_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and state checks pass this activity, while the current-playlist calls below take
        // none.
        return Audio603825_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603825_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603825_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603825_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603825_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603825_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory returns a new object bound to this activity. The first three also capture
        // the item.
        return new TrackResultListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        // Audio603825TrackInfoCallback fills trackInfoGenre and trackInfoUrl rather than a year or
        // a description.
        return new Audio603825TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureRunnable(this);
    }
}
