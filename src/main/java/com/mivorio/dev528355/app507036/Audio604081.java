/*
 * Configures the shared MivorioAudioActivity for this playlist screen. The overrides return its
 * string, array and layout resources, its screen id and its playlist path, and they pass every
 * playlist query to static methods of Audio604081_PlaylistManager. The four factory methods hand
 * out the nested callbacks, each bound to this activity and, where needed, to one item. The file
 * listener and the fallback both close dialog 3 and end with showDialog(2), while the failure
 * runnable only closes dialog 3 and shows a toast. Here the dialog carries a genre field rather
 * than a year.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604081: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604081 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604081_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604081_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604081_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604081_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604081_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604081;
    }

    @Override
    protected String getScreenId() {
        return "Audio604081";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604081/playlist_111";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604081_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604081_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604081_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // These manager calls take this activity as their context; getCurrentPlaylist and
        // setCurrentPlaylist below take none.
        return Audio604081_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604081_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604081_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604081_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604081_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604081_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Makes a new listener per call, bound to the given item, so a result that arrives later
        // is still paired with the item that started the lookup.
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
        // Takes no item because the failure path writes no track info fields.
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Download listener for one audio item. It hands the result to the outer activity.
	 */
	static final class StreamInfoListener
		implements StreamInfoTask.ResultListener
	{

		StreamInfoListener(Audio604081 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 trackresult)
		{
			// Pairs the result with the item fixed at construction.
			audio.showTrackInfo(item, trackresult);
		}

		@Override
		public final void onError(String url, int code)
		{
			// Only codes -3 and -1 update the status message; any other code is ignored.
			if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
				audio.lastBadHtml = url;
		}

		private final Audio604081 audio;
		private final AudioItem item;
	}

	/**
	 * Fills the track info fields for one item and shows dialog 2.
	 */
	static final class FileTrackInfoListener
		implements TrackInfoListener
	{

		FileTrackInfoListener(Audio604081 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			audio.removeDialog(3);
			// Runs before the assignments below, so the values written here are the ones left in
			// place.
			audio.resetTrackInfo();
			audio.trackInfoTitle = item.title;
			// A null result clears artist, album and genre, so values from a previously shown track
			// are not displayed.
			if(trackinfo != null)
			{
				audio.trackInfoArtist = trackinfo.artist;
				audio.trackInfoAlbum = trackinfo.album;
				audio.trackInfoGenre = trackinfo.genre;
			} else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoGenre = "";
			}
			// Blank on both branches, because trackinfo never supplies a Shoutcast value here.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateTrackLabels();
			// The flag is set before showDialog(2) is called.
			audio.showingTrackInfo = true;
			// Runs after the fields, labels and flag are set, whereas FallbackTrackInfoRunnable
			// calls it before any of them.
			audio.prepareTrackInfoDialog();
			audio.showDialog(2);
		}

		private final Audio604081 audio;
		private final AudioItem item;
	}

	/**
	 * Shows the same info dialog as the track info listener, using only the item's title and
	 * description. Artist, album, genre and details are left empty.
	 */
	static final class FallbackTrackInfoRunnable
		implements Runnable
	{

		FallbackTrackInfoRunnable(Audio604081 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			audio.resetTrackInfo();
			// Called straight after the reset, so it returns before any of the field writes below;
			// the file listener calls it last.
			audio.prepareTrackInfoDialog();
			// Worked case: an item with title T and description D ends with title T, description D
			// and every other field an empty string, the same result a null trackinfo gives in
			// FileTrackInfoListener.
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateTrackLabels();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}

		private final Audio604081 audio;
		private final AudioItem item;
	}

	/**
	 * Failure path for a track info lookup: it closes dialog 3 and shows a long toast, setting no
	 * track info fields and leaving showingTrackInfo as it was.
	 */
	static final class TrackInfoFailureToast
		implements Runnable
	{

		TrackInfoFailureToast(Audio604081 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		private final Audio604081 audio;
	}
}
