/*
 * Receives the track info result for one AudioItem, copies it into the Audio604095 track info
 * fields, and then replaces the loading dialog with the track info dialog. The item passed to the
 * constructor supplies the title and description, and the result supplies only artist, album and
 * year.
 */
package com.mivorio.dev528355.app507036;

	final class Audio604095FileTrackInfoListener implements TrackInfoListener
	{
		final Audio604095 outer;
		final AudioItem item;

	    Audio604095FileTrackInfoListener(Audio604095 activity, AudioItem audioItem)
	    {
	    	this.outer = activity;
	    	this.item = audioItem;
	    }

		/**
		 * Closes the loading dialog and fills the track info fields, with blanks when result is
		 * null. Shoutcast is always blank. showingTrackInfo is set before dialog 2 is shown.
		 */
		@Override
		public final void onTrackInfo(TrackInfo result)
		{            
			// 3 is the loading dialog
			this.outer.removeDialog(3);
			this.outer.resetTrackInfo();
			// The title comes from the item, not the result, so it is the same whether or not the
			// result is null.
			this.outer.trackInfoTitle = this.item.title;
			if (result != null)
			{
				this.outer.trackInfoArtist = result.artist;
				this.outer.trackInfoAlbum = result.album;
				this.outer.trackInfoYear = result.year;
			}
        	else
        	{
        		this.outer.trackInfoArtist = "";
        		this.outer.trackInfoAlbum = "";
        		this.outer.trackInfoYear = "";
        	}
        	this.outer.trackInfoShoutcast = "";
        	this.outer.trackInfoDescription = this.item.description;
	        this.outer.updateTrackLabels();
		    this.outer.showingTrackInfo = true;
	        this.outer.prepareTrackInfoDialog();
		    // 2 is the track info dialog
		    this.outer.showDialog(2);
			
			return;
		}
	}
