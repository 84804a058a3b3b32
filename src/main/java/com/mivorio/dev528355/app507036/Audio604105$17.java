package com.mivorio.dev528355.app507036;

/**
 * Fills the activity's track fields from the tags read for item, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio604105$17 implements TrackInfoListener
        {
		    final Audio604105 activity;
		    final AudioItem item;

		    Audio604105$17(Audio604105 activity, AudioItem item)
		    {
		    	this.activity = activity;
		    	this.item = item;
		    }

		    @Override
		    public void onTrackInfo(TrackInfo newOnlineInfo)
		    {	
		    	activity.removeDialog(3);
		    	
		    	activity.resetTrackInfo();
		    	
				activity.trackInfoTitle = item.title;
		    	// With no tags, title, artist and album become empty strings rather than null.
		    	if( newOnlineInfo != null )
				{
					activity.trackInfoTrackTitle = newOnlineInfo.title;
					activity.trackInfoArtist = newOnlineInfo.artist;
					activity.trackInfoAlbum = newOnlineInfo.album;
				}
		    	else
		    	{
		    		activity.trackInfoTrackTitle = "";
		    		activity.trackInfoArtist = "";
		    		activity.trackInfoAlbum = "";
		    	}
		    	activity.trackInfoShoutcast = "";
		    	activity.trackInfoUrl = item.uri;
		
				activity.updateTrackLabels();
		    	
				// Set before the dialog is prepared and shown.
				activity.showingTrackInfo = true;
				
				activity.prepareTrackInfoDialog();
					
		    	activity.showDialog(2);
		    }
        }
