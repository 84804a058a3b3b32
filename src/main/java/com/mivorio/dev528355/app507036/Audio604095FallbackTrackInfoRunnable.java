/*
 * Runnable that shows the Audio604095 track info dialog when there is no track info result,
 * filling it only from the captured AudioItem's title and description.
 */
package com.mivorio.dev528355.app507036;

	final class Audio604095FallbackTrackInfoRunnable implements Runnable
	{
		final Audio604095 outer;
		final AudioItem item;

	    Audio604095FallbackTrackInfoRunnable(Audio604095 activity, AudioItem audioItem)
	    {
	    	this.outer = activity;
	    	this.item = audioItem;
	    }

		/**
		 * Same steps as when track info arrives, but there is no result, so artist, album, year
		 * and shoutcast are always blank.
		 */
		@Override
		public final void run()
		{
				// 3 is the loading dialog
				this.outer.removeDialog(3);
				this.outer.resetTrackInfo();
				// Called before the fields below are filled, whereas the file listener calls it
				// after setting showingTrackInfo.
				this.outer.prepareTrackInfoDialog();
	            this.outer.trackInfoTitle = this.item.title;
            	this.outer.trackInfoArtist = "";
            	this.outer.trackInfoAlbum = "";
            	this.outer.trackInfoYear = "";
            	this.outer.trackInfoShoutcast = "";
            	this.outer.trackInfoDescription = this.item.description;
	            this.outer.updateTrackLabels();
			    // The flag is already true by the time dialog 2 is shown.
			    this.outer.showingTrackInfo = true;
		        // 2 is the track info dialog
		        this.outer.showDialog(2);

			return;
		}        
	}
