/*
 * Playlist screen built on MivorioAudioActivity. Its overrides supply this screen's string, array
 * and layout resource ids, its screen id and its playlist path. Playlist loading, status checks
 * and current-playlist access go to static methods on Audio603987_PlaylistManager. Four factory
 * methods give the base class the nested track-info callbacks, which write the activity's
 * trackInfo fields and lastBadHtml directly. The file listener and the fallback both close dialog
 * 3 and open dialog 2. The failure runnable only closes dialog 3 and shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 603987: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio603987 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio603987_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        // The files, titles, descriptions and types are four separate array resources, each named
        // with this screen's prefix.
        return R.array.Audio603987_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio603987_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio603987_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio603987_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio603987;
    }

    @Override
    protected String getScreenId() {
        // The screen id and the first part of the playlist path use the same literal as the class
        // and resource names.
        return "Audio603987";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio603987/playlist_75";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Every playlist method below is a static call on this manager class, so this activity
        // keeps no playlist state of its own.
        return Audio603987_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio603987_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The manager builds the load Intent from this activity and the given filename.
        return Audio603987_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio603987_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio603987_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio603987_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio603987_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // getCurrentPlaylist and setCurrentPlaylist pass no context, unlike the status checks that
        // take this.
        return Audio603987_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio603987_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // Each request gets a new listener that holds the item, so the result is shown for the
        // item that was asked about.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // The fallback is built per item, like the track-info listener, while the failure runnable
        // needs only the activity.
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Listens for the track result of an audio item
	 */

	static final class StreamInfoListener implements StreamInfoTask.ResultListener
	{

		/**
		 * Activity whose showTrackInfo method and lastBadHtml field this listener uses.
		 */
		final Audio603987 outer;
		/**
		 * Item passed to showTrackInfo together with the lookup result.
		 */
		final AudioItem item;

		StreamInfoListener( Audio603987 outer, AudioItem item )
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onError( String url, int code )
		{
			// Any other code leaves the previously kept lastBadHtml unchanged.
			if ( code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE )
			{
				//Keep the response for these status codes
				outer.lastBadHtml = url;
			}
		}

		@Override
		public final void onResult( TrackInfo2 result )
		{
			// The stored item travels with the result, so the activity does not have to remember
			// which item was looked up.
			outer.showTrackInfo( item, result );
		}

	}

	/**
	 * Fills the outer activity's info fields from a track-info result, then swaps dialog 3 for dialog
	 * 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener
	{

		final Audio603987 outer;
	    final AudioItem item;

	    FileTrackInfoListener( Audio603987 outer, AudioItem item )
		{
			this.outer = outer;
			this.item = item;
		}

	    @Override public final void onTrackInfo( TrackInfo trackInfo )
	    {
	        outer.removeDialog( 3 );
	        // resetTrackInfo comes before every assignment below, so it cannot undo them.
	        outer.resetTrackInfo();
	        outer.trackInfoTitle = item.title;
	        // With no track info, artist, album and year are blanked so values from an earlier item
	        // never show.
	        if ( trackInfo != null )
	        {
	            outer.trackInfoArtist = trackInfo.artist;
	            outer.trackInfoAlbum = trackInfo.album;
	            outer.trackInfoYear = trackInfo.year;
	        }
	        else
	        {
	            outer.trackInfoArtist = "";
	            outer.trackInfoAlbum = "";
	            outer.trackInfoYear = "";
	        }
	        // Shoutcast text is always empty on this path, even when trackInfo is present.
	        outer.trackInfoShoutcast = "";
	        outer.trackInfoDescription = item.description;
	        outer.updateTrackLabels();
	        // showingTrackInfo is already true when prepareTrackInfoDialog and showDialog(2) run.
	        outer.showingTrackInfo = true;
	        outer.prepareTrackInfoDialog();
	        outer.showDialog( 2 );
	    }
	}

    /**
     * Shows dialog 2 with only the item's title and description. Every other info field is blank.
     */
    static final class FallbackTrackInfoRunnable implements Runnable
    {
        final Audio603987 outer;

        final AudioItem item;

        FallbackTrackInfoRunnable( Audio603987 outer, AudioItem item )
        {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Unlike the track-info listener, prepareTrackInfoDialog runs here before the info fields are
         * set.
         */
        public final void run()
        {
            // Dialog 3 is closed first, the same as in the listener and the failure runnable.
            outer.removeDialog( 3 );
            outer.resetTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // updateTrackLabels runs only after all six fields have their final values.
            outer.updateTrackLabels();
            outer.showingTrackInfo = true;
            outer.showDialog( 2 );
        }
    }

	/**
	 * Closes dialog 3 and reports that track info could not be fetched.
	 */
	static final class TrackInfoFailureToast implements Runnable
	{

		final Audio603987 outer;

		TrackInfoFailureToast( Audio603987 outer )
		{
			this.outer = outer;
		}

		public final void run()
		{
			// Only dialog 3 is affected; the trackInfo fields and showingTrackInfo keep their
			// current values.
			outer.removeDialog( 3 );
			// The activity serves as the toast's Context, and the text comes from the
			// unable_to_get_track_info string resource.
			Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		}
	}
}
