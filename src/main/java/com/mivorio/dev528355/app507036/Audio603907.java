/*
 * Plugs the Audio603907 playlist screen into MivorioAudioActivity. Its title, track arrays, row
 * layout, screen id and playlist path come from the getters. Playlist status, busy state and the
 * current playlist are all read or written through static calls on Audio603907_PlaylistManager.
 * For each track-info request the parent asks the factory methods for new callbacks. The nested
 * classes keep this activity in outer, write lastBadHtml or the trackInfo fields, and finish by
 * removing dialog 3 and then showing dialog 2 or a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603907: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603907 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603907_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603907_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603907_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603907_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603907_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603907;
    }

    @Override
    protected String getScreenId() {
        return "Audio603907";
    }

    @Override
    protected String getPlaylistPath() {
        // Starts with the same "Audio603907" string as getScreenId.
        return "Audio603907/playlist_42";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Given as a Class object, while the remaining manager hooks call its static methods.
        return Audio603907_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603907_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603907_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and busy queries pass this activity, but the playlist getter and setter need
        // no context.
        return Audio603907_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603907_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603907_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603907_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio603907_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603907_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each factory builds a new object around the given item, so a result lands on the item it
        // was requested for.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Stores the error message only for codes -3 and -1; other codes are ignored.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		final Audio603907 outer;
		final AudioItem item;

		StreamInfoListener(Audio603907 ref, AudioItem item) {
			outer = ref;
			this.item = item;
		}

		@Override
		public void onResult(TrackInfo2 result) {
			// The item fixed in the constructor is passed along with the result.
			outer.showTrackInfo(item, result);
		}

		@Override
		public void onError(String url, int code) {
			if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
				// lastBadHtml is a single activity field, so a later error replaces an earlier
				// one.
				outer.lastBadHtml = url;
			}
		}
	}

	/**
	 * Per-item lookup callback that keeps the activity in outer and the requested item in item.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		final Audio603907 outer;
		final AudioItem item;

		FileTrackInfoListener(Audio603907 ref, AudioItem item) {
			outer = ref;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo value) {
			// Dialog 3 is removed before dialog 2 is shown. Null info gives empty strings, not nulls,
			// for artist, album and genre.
			outer.removeDialog(3);
			outer.resetTrackInfo();
			// The title always comes from the item, never from value.
			outer.trackInfoTitle = item.title;
			if (value != null) {
				outer.trackInfoArtist = value.artist;
				outer.trackInfoAlbum = value.album;
				outer.trackInfoGenre = value.genre;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoGenre = "";
			}
		
			outer.trackInfoShoutcast = "";
			// The URL field comes from the item in both branches.
			outer.trackInfoUrl = item.uri;
			outer.updateTrackLabels();
			outer.showingTrackInfo = true;
			// Called after the fields and showingTrackInfo have been set.
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	}

	/**
	 * No-info path tied to one item: the title and URL come from the item, and the tag fields are
	 * left empty.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {
		final Audio603907 outer;
		final AudioItem item;

		FallbackTrackInfoRunnable(Audio603907 ref, AudioItem item) {
			outer = ref;
			this.item = item;
		}
	
		@Override
		public void run() {
			// Same result as the track-info path but with empty metadata. Here the view refreshes
			// before the fields are filled.
			outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.prepareTrackInfoDialog();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoUrl = item.uri;
			outer.updateTrackLabels();
			outer.showingTrackInfo = true;
			// showingTrackInfo is already true when dialog 2 is requested, as in
			// FileTrackInfoListener.
			outer.showDialog(2);
		}
	}

	/**
	 * Failure runnable that holds only the activity as the toast context. The track fields and
	 * showingTrackInfo stay as they were.
	 */
	static final class TrackInfoFailureToast implements Runnable {
		final Audio603907 outer;

		TrackInfoFailureToast(Audio603907 ref) {
			outer = ref;
		}

		@Override
		public void run() {
			// Dismisses dialog 3 and only shows a toast; dialog 2 is not shown.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
