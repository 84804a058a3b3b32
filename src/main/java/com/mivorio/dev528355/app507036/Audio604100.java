/*
 * Binds MivorioAudioActivity to the string, array and layout resources of screen Audio604100 and
 * to Audio604100_PlaylistManager, and supplies track info callbacks defined as nested classes.
 * Each create method returns a new callback holding this activity and, where one is given, the
 * item. Stream results go through showTrackInfo. The tag listener and the fallback write the
 * activity's trackInfo fields, including genre rather than year, and then swap dialog 3 for dialog
 * 2. The failure runnable swaps dialog 3 for a toast. Playlist state goes through static manager
 * calls.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604100: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604100 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604100_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604100_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604100_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604100_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604100_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604100;
    }

    @Override
    protected String getScreenId() {
        return "Audio604100";
    }

    @Override
    protected String getPlaylistPath() {
        // Begins with the screen id from getScreenId.
        return "Audio604100/playlist_120";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604100_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604100_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604100_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // readStatus and the three state checks take this activity as an argument;
        // getCurrentPlaylist and setCurrentPlaylist take none.
        return Audio604100_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604100_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604100_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604100_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604100_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604100_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call returns a fresh listener bound to item, so two requests never share one.
     */
    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    /**
     * The fallback and failure runnables do nothing until run; creating them leaves the dialogs as
     * they are.
     */
    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Holds the activity and item of one stream info request.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		final AudioItem item;
		final Audio604100 outer;
	StreamInfoListener(Audio604100 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
	  }

	  @Override
	  public final void onResult(TrackInfo2 info) {
	    // The result and the captured item are passed on unchanged.
	    this.outer.showTrackInfo(this.item, info);
	  }

	  @Override
	  public final void onError(String url, int code) {
	    // Only error types -3 and -1 store the message on the outer activity; other errors are
	    // dropped.
	    if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
	      this.outer.lastBadHtml = url;
	    }
	  }
	}

	/**
	 * Turns a tag result for one item into the activity's track info fields and dialog 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {

		final AudioItem item;
		final Audio604100 outer;
	FileTrackInfoListener(Audio604100 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackinfo) {
	    // Dialog 3 is removed first, and every info field is set before showDialog(2) is called.
	    this.outer.removeDialog(3);
	    this.outer.resetTrackInfo();
	    // The title is taken from the item on both branches below, so the dialog has a title even
	    // when trackinfo is null.
	    this.outer.trackInfoTitle = this.item.title;
	    // Without track info, artist, album and genre are set to empty strings rather than null.
	    if (trackinfo != null) {
	      this.outer.trackInfoArtist = trackinfo.artist;
	      this.outer.trackInfoAlbum = trackinfo.album;
	      this.outer.trackInfoGenre = trackinfo.genre;
	    } else {
	      this.outer.trackInfoArtist = "";
	      this.outer.trackInfoAlbum = "";
	      this.outer.trackInfoGenre = "";
	    }
	    // Set empty whether or not trackinfo is null.
	    this.outer.trackInfoShoutcast = "";
	    this.outer.trackInfoDescription = this.item.description;
	    this.outer.updateTrackLabels();
	    // Set before prepareTrackInfoDialog runs, while FallbackTrackInfoRunnable sets it only
	    // afterwards.
	    this.outer.showingTrackInfo = true;
	    this.outer.prepareTrackInfoDialog();
	    this.outer.showDialog(2);
	  }
	}

	/**
	 * Shows dialog 2 from the item alone, when no tag result is used.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {

		final AudioItem item;
		final Audio604100 outer;
	FallbackTrackInfoRunnable(Audio604100 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    // Only the item's title and description are used; the other fields are cleared so none remain
	    // from an earlier item.
	    this.outer.removeDialog(3);
	    this.outer.resetTrackInfo();
	    // Called before the fields are filled and before showingTrackInfo is set.
	    this.outer.prepareTrackInfoDialog();
	    this.outer.trackInfoTitle = this.item.title;
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoGenre = "";
	    this.outer.trackInfoShoutcast = "";
	    this.outer.trackInfoDescription = this.item.description;
	    this.outer.updateTrackLabels();
	    this.outer.showingTrackInfo = true;
	    // This is the last step, after the labels and the flag are updated.
	    this.outer.showDialog(2);
	  }
	}

	/**
	 * Holds only the activity, since no item data is shown on failure.
	 */
	static final class TrackInfoFailureToast implements Runnable {

		final Audio604100 outer;
	TrackInfoFailureToast(Audio604100 outer) {
	    this.outer = outer;
	  }

	  @Override
	  public final void run() {
	    this.outer.removeDialog(3);
	    // Dialog 3 is removed first.
	    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
}
