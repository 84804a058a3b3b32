/*
 * Plugs the Audio604054 playlist screen into MivorioAudioActivity by returning its resource ids,
 * screen id and playlist path, and by forwarding playlist state and load requests to
 * Audio604054_PlaylistManager. Per-request callbacks come from four static nested classes. Each
 * declares its fields after its methods and receives this activity, plus the item for the three
 * item-based ones. They update the activity's trackInfo fields, showingTrackInfo and lastBadHtml,
 * and swap dialog 3 for dialog 2 or for a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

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

    /**
     * The leading segment duplicates getScreenId's string; the two are kept as separate literals.
     */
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

    /**
     * Hands this activity and the unmodified filename to the manager, which builds the intent.
     */
    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604054_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio604054_PlaylistManager.readStatus(this);
    }

    /**
     * Busy checks are asked of the manager on each call, with this activity as the argument.
     */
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

    /**
     * Writes to the manager, which also answers getCurrentPlaylist; no copy is kept here.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604054_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    /**
     * The fallback and failure runnables are new objects per call; only the fallback is tied to an
     * item.
     */
    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

	static final class StreamInfoListener
		implements StreamInfoTask.ResultListener
	{

		@Override
		public final void onResult(TrackInfo2 trackresult)
		{
			// Forwards the item together with the result; null is passed through unchanged.
			activity.showTrackInfo(item, trackresult);
		}

		/**
		 * The url replaces lastBadHtml on each matching code, so earlier values are lost.
		 */
		@Override
		public final void onError(String url, int code)
		{
			// Only message codes -3 and -1 update the status text; all others are dropped.
			if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
				activity.lastBadHtml = url;
		}

		StreamInfoListener(Audio604054 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Declared after the methods but assigned once in the constructor.
		 */
		final Audio604054 activity;
		final AudioItem item;
	}

	static final class FileTrackInfoListener
		implements TrackInfoListener
	{

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// Dialog 3 is removed first. When no info arrives, artist, album and genre become empty
			// strings rather than staying stale.
			activity.removeDialog(3);
			// resetTrackInfo precedes every assignment, so the values here win; the title never
			// comes from the lookup.
			activity.resetTrackInfo();
			activity.trackInfoTitle = item.title;
			if (trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoGenre = trackinfo.genre;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoGenre = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackLabels();
			// showingTrackInfo is set before dialog 2 is shown.
			activity.showingTrackInfo = true;
			// Runs after the fields and the flag are set, just before dialog 2.
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
		}

		FileTrackInfoListener(Audio604054 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		final Audio604054 activity;
		final AudioItem item;
	}

	static final class FallbackTrackInfoRunnable
		implements Runnable
	{

		@Override
		public final void run()
		{
			// Used when no track info is available: same steps as the info callback, with every
			// metadata field cleared.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			// Prepared before the fields are filled, the reverse of FileTrackInfoListener's order.
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
			activity.trackInfoShoutcast = "";
			// The description still comes from the item, as on the info path.
			activity.trackInfoDescription = item.description;
			activity.updateTrackLabels();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}

		FallbackTrackInfoRunnable(Audio604054 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		final Audio604054 activity;
		final AudioItem item;
	}

	static final class TrackInfoFailureToast
		implements Runnable
	{

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// Dismisses dialog 3 and shows a long toast.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoFailureToast(Audio604054 activity)
		{
			this.activity = activity;
		}

		/**
		 * The only state this class needs; it carries no item.
		 */
		final Audio604054 activity;
	}
}
