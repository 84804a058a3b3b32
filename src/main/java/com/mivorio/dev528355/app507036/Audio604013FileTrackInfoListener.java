/*
 * Success callback for an Audio604013 file lookup. onTrackInfo takes the title and description
 * from the captured item and artist, album and year from the TrackInfo, or blanks them when it is
 * null, then refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

    final class Audio604013FileTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio604013 activity;
	
	Audio604013FileTrackInfoListener(Audio604013 ctx, AudioItem i)
	{
		activity = ctx;
		item = i;
	}
	
		@Override
		public void onTrackInfo(final TrackInfo trackInfo) {			
			// Dialog 3 is removed before dialog 2 is shown.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			
			activity.trackInfoTitle = item.title;
			if (trackInfo != null){
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			
			activity.updateTrackLabels();

			activity.showingTrackInfo = true;

			// Called last before showDialog, after showingTrackInfo has already been set to true.
			activity.prepareTrackInfoDialog();
			
			activity.showDialog(2);
		}
	}
