package com.mivorio.dev528355.app507036;

/**
 * Shows dialog 2 with the item's title and path but empty track fields, after removing dialog 3.
 */
final class Audio604105$18 implements Runnable {

		        final Audio604105 activity;
		        final AudioItem item;

		        Audio604105$18(Audio604105 activity, AudioItem item)
		        {
		        	this.activity = activity;
		        	this.item = item;
		        }

		        @Override
				public void run()
		        {
		        	activity.removeDialog(3);
		        	
		        	activity.resetTrackInfo();

					// Unlike the tags listener, this prepares the dialog before the fields are
					// filled.
					activity.prepareTrackInfoDialog();
					
					activity.trackInfoTitle = item.title;
					
					activity.trackInfoTrackTitle = "";
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					
					activity.trackInfoShoutcast = "";
					activity.trackInfoUrl = item.uri;


					activity.updateTrackLabels();
				    
					activity.showingTrackInfo = true;
					
			    	activity.showDialog(2);
		        }
		    }
