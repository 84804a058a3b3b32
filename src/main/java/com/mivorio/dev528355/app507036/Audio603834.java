/*
 * Supplies the screen-specific pieces that MivorioAudioActivity asks for through overridden hooks.
 * These are the resource ids for the title, the four track arrays and the row layout, plus fixed
 * screen-id and playlist-path strings. Every playlist operation is delegated to a static method of
 * Audio603834_PlaylistManager. The four create methods return nested callbacks that capture this
 * activity, and usually one AudioItem, so a later result updates this activity's track fields and
 * dialogs. One callback handles a stream result, one a file's track info, one a fallback with no
 * info and one a failure toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603834: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603834 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603834_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio603834_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603834_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603834_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603834_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603834;
    }

    @Override
    protected String getScreenId() {
        return "Audio603834";
    }

    @Override
    protected String getPlaylistPath() {
        // The path is the screen id, a slash and playlist_20.
        return "Audio603834/playlist_20";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The class object itself is returned; the other playlist hooks call static methods on
        // that same class.
        return Audio603834_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603834_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio603834_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status hooks pass this activity to the manager and return its answer unchanged.
        return Audio603834_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603834_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603834_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603834_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Unlike the status hooks, getCurrentPlaylist and setCurrentPlaylist pass no activity to
        // the manager.
        return Audio603834_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603834_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // A new listener is built on every call, bound to this activity and the given item. A
        // result that arrives later is then shown against the item it was requested for.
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
        // The failure callback captures only the activity, since it reads no item data.
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Forwards a resolved stream result for the captured item back to the activity.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		/**
		 * The activity whose fields, dialogs and lastBadHtml every callback below writes.
		 */
		final Audio603834 activity;
		final AudioItem item;
	
		StreamInfoListener(Audio603834 audioactivity, AudioItem item)
		{
			activity = audioactivity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 trackresult)
		{
			// The captured item is passed, not one derived from trackresult.
			activity.showTrackInfo(item, trackresult);
		}

		@Override
		public final void onError(String url, int code)
		{
			// Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
			if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
				activity.lastBadHtml = url;
		}
	}

	/**
	 * Shows track details for the captured item once track info arrives.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		final Audio603834 activity;
		final AudioItem item;
	
		FileTrackInfoListener(Audio603834 audioactivity, AudioItem item)
		{
			activity = audioactivity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// Dialog 3 is removed at the start, so it is gone before dialog 2 opens at the end.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			// Title and description always come from the item, never from the track info.
			activity.trackInfoTitle = item.title;
			if (trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			} else
			{
				// Cleared to empty when no info arrived, so values from a previous track are not
				// shown.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Shoutcast is emptied on both branches. For example, a null trackinfo leaves title =
			// item.title, description = item.description, and artist, album, year and shoutcast
			// empty.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackLabels();
			// The fields and the flag are all set before prepareTrackInfoDialog runs; the fallback
			// below prepares the dialog before filling them.
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
		}
	}

	/**
	 * Shows the item's details with artist, album, year and shoutcast cleared, without any track info.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {
		final Audio603834 activity;
		final AudioItem item;
	
		FallbackTrackInfoRunnable(Audio603834 audioactivity, AudioItem item)
		{
			activity = audioactivity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.resetTrackInfo();
			// The dialog is prepared on the freshly reset state. The item values written next
			// reach the labels through updateTrackLabels.
			activity.prepareTrackInfoDialog();
			// Title and description come from the captured item. The other fields are reset so earlier
			// values do not show.
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackLabels();
			// The flag becomes true only after the labels reflect this item.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Removes dialog 3 and tells the user track info could not be fetched.
	 */
	static final class TrackInfoFailureToast implements Runnable {
		final Audio603834 activity;
	
		TrackInfoFailureToast(Audio603834 audioactivity)
		{
			activity = audioactivity;
		}

		@Override
		public final void run()
		{
			// Only dialog 3 is touched; the track fields and showingTrackInfo keep their values.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
