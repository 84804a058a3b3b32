/*
 * Fallback for an Audio604013 track-info request. run swaps dialog 3 for dialog 2 and fills the
 * activity's shared trackInfo fields from the captured item alone, the same values the file
 * listener writes for a null TrackInfo.
 */
package com.mivorio.dev528355.app507036;

    final class Audio604013FallbackTrackInfoRunnable implements Runnable {
    	final Audio604013 activity;
    	final AudioItem item;
    	
    	Audio604013FallbackTrackInfoRunnable(Audio604013 ctx, AudioItem i)
    	{
    		activity = ctx;
    		item = i;
    	}
    	
				@Override
				public void run() {

					// Shows the track info dialog with only the item's title and description.
					// Artist, album, year and shoutcast are cleared to empty strings.
					activity.removeDialog(3);
					activity.resetTrackInfo();

					// Runs before the fields are set here, while the file listener calls it only
					// after showingTrackInfo is true.
					activity.prepareTrackInfoDialog();
					
					activity.trackInfoTitle = item.title;
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;

					activity.updateTrackLabels();
					
					activity.showingTrackInfo = true;

					activity.showDialog(2);
					
				}
			}
