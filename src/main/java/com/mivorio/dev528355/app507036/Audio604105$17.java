package com.mivorio.dev528355.app507036;

/**
 * Fills the activity's track fields from the tags read for item, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio604105$17 implements TrackTagsListener
        {
		    final Audio604105 activity;
		    final AudioItem item;

		    Audio604105$17(Audio604105 activity, AudioItem item)
		    {
		    	this.activity = activity;
		    	this.item = item;
		    }

		    @Override
		    public void onTagsRead(TrackTags newOnlineInfo)
		    {	
		    	activity.removeDialog(3);
		    	
		    	Audio604105.resetTrackFields(activity);
		    	
				activity.title = item.title;
		    	// With no tags, title, artist and album become empty strings rather than null.
		    	if( newOnlineInfo != null )
				{
					activity.trackTitle = newOnlineInfo.title;
					activity.trackArtist = newOnlineInfo.artist;
					activity.trackAlbum = newOnlineInfo.album;
				}
		    	else
		    	{
		    		activity.trackTitle = "";
		    		activity.trackArtist = "";
		    		activity.trackAlbum = "";
		    	}
		    	activity.trackNote = "";
		    	activity.itemPath = item.path;
		
				Audio604105.refreshTrackView(activity);
		    	
				// Set before the dialog is prepared and shown.
				activity.infoReady = true;
				
				Audio604105.prepareTrackDialog(activity);
					
		    	activity.showDialog(2);
		    }
        }
