/*
 * Binds MivorioAudioActivity to the resources of screen Audio604105 and to
 * Audio604105_PlaylistManager, and defines its track info callbacks as nested classes. Unlike the
 * other screens, the tag listener and the fallback here fill trackInfoTrackTitle from the result's
 * title and trackInfoUrl from the item's uri, and set no description, year or genre. The create
 * methods each return a new callback holding this activity and, where one is given, the item.
 * Playlist state goes through static manager calls, some of which take this activity as an
 * argument.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604105: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604105 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604105_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604105_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604105_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604105_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604105_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604105;
    }

    @Override
    protected String getScreenId() {
        return "Audio604105";
    }

    @Override
    protected String getPlaylistPath() {
        // Starts with the screen id from getScreenId.
        return "Audio604105/playlist_123";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio604105_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604105_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604105_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // readStatus and the three state checks pass this activity to the manager; the playlist
        // getter and setter pass nothing.
        return Audio604105_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604105_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604105_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604105_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604105_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio604105_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each create method returns a new object per call, bound to the given item where there is
     * one.
     */
    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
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
	 * Request callback bound to one activity and item. Results are handed to
	 * Audio604105.showTrackInfo.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener 
	{
	        	/**
	        	 * Set once in the constructor; every callback reports to this activity and item.
	        	 */
	        	final Audio604105 activity;
	        	final AudioItem item;

	        	StreamInfoListener(Audio604105 activity, AudioItem item)
	        	{
	        		this.activity = activity;
	        		this.item = item;
	        	}

	        	@Override
	            public void onResult(TrackInfo2 newOnlineInfo)
	            {
	            	// The captured item is passed with the result; no dialog is removed here.
	            	activity.showTrackInfo(item, newOnlineInfo);
	        }

				@Override
				public void onError(final String url, final int code) {
					// Only error statuses -3 and -1 keep the URL on the activity; other errors are
					// ignored here.
					if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
						activity.lastBadHtml = url;
					}
				}
	        }

	/**
	 * Fills the activity's track fields from the tags read for item, then removes dialog 3 and shows
	 * dialog 2.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener
	        {
			    final Audio604105 activity;
			    final AudioItem item;

			    FileTrackInfoListener(Audio604105 activity, AudioItem item)
			    {
			    	this.activity = activity;
			    	this.item = item;
			    }

			    @Override
			    public void onTrackInfo(TrackInfo trackInfo)
			    {	
			    	// Removed before the fields are reset and filled.
			    	activity.removeDialog(3);
		    	
			    	activity.resetTrackInfo();
		    	
					// The screen title field always comes from the item, while trackInfoTrackTitle
					// below comes from the tags.
					activity.trackInfoTitle = item.title;
			    	// With no tags, title, artist and album become empty strings rather than null.
			    	if( trackInfo != null )
					{
						activity.trackInfoTrackTitle = trackInfo.title;
						activity.trackInfoArtist = trackInfo.artist;
						activity.trackInfoAlbum = trackInfo.album;
					}
			    	else
			    	{
			    		activity.trackInfoTrackTitle = "";
			    		activity.trackInfoArtist = "";
			    		activity.trackInfoAlbum = "";
			    	}
			    	// Empty on both branches, and trackInfoUrl takes the item's uri whether or not
			    	// trackInfo is null.
			    	activity.trackInfoShoutcast = "";
			    	activity.trackInfoUrl = item.uri;
		
					// Labels are refreshed once every field, including the uri, is set.
					activity.updateTrackLabels();
		    	
					// Set before the dialog is prepared and shown.
					activity.showingTrackInfo = true;
				
					// Runs after showingTrackInfo is true, whereas the fallback runs it before
					// filling anything.
					activity.prepareTrackInfoDialog();
					
			    	// Shown last, after the fields, labels and flag.
			    	activity.showDialog(2);
			    }
	        }

	/**
	 * Shows dialog 2 with the item's title and path but empty track fields, after removing dialog 3.
	 */
	static final class FallbackTrackInfoRunnable implements Runnable {

			        final Audio604105 activity;
			        final AudioItem item;

			        FallbackTrackInfoRunnable(Audio604105 activity, AudioItem item)
			        {
			        	this.activity = activity;
			        	this.item = item;
			        }

			        @Override
					public void run()
			        {
			        	activity.removeDialog(3);
		        	
			        	// Cleared straight after dialog 3 is removed, as on the tags path.
			        	activity.resetTrackInfo();

						// Unlike the tags listener, this prepares the dialog before the fields are
						// filled.
						activity.prepareTrackInfoDialog();
					
						activity.trackInfoTitle = item.title;
					
						// All tag fields are emptied, since this path has no result to read them
						// from.
						activity.trackInfoTrackTitle = "";
						activity.trackInfoArtist = "";
						activity.trackInfoAlbum = "";
					
						activity.trackInfoShoutcast = "";
						// The item's uri is still shown, the same as on the tags path.
						activity.trackInfoUrl = item.uri;


						activity.updateTrackLabels();
				    
						// Set after the labels are refreshed and just before dialog 2 is shown.
						activity.showingTrackInfo = true;
					
				    	activity.showDialog(2);
			        }
			    }

	/**
	 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
	 */
	static final class TrackInfoFailureToast implements Runnable {

	        /**
	         * Only the activity is kept; nothing from the item is shown on failure.
	         */
	        final Audio604105 activity;

	        TrackInfoFailureToast(Audio604105 activity)
	        {
	        	this.activity = activity;
	        }

	        @Override
			public void run()
	        {
	        	activity.removeDialog(3);
				// The activity serves as the toast's Context; LENGTH_LONG keeps the message up
				// longer than LENGTH_SHORT.
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	        }
	    }
}
