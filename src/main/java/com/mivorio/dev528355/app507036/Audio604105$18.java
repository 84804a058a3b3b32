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
		        	
		        	Audio604105.resetTrackFields(activity);

					// Unlike the tags listener, this prepares the dialog before the fields are
					// filled.
					Audio604105.prepareTrackDialog(activity);
					
					activity.title = item.title;
					
					activity.trackTitle = "";
					activity.trackArtist = "";
					activity.trackAlbum = "";
					
					activity.trackNote = "";
					activity.itemPath = item.path;


					Audio604105.refreshTrackView(activity);
				    
					activity.infoReady = true;
					
			    	activity.showDialog(2);
		        }
		    }
