/*
 * Fallback runnable for one item on Audio603964, whose fields are named track* rather than
 * trackInfo*. It swaps dialog 3 for dialog 2 and sets showingTrackInfo.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows dialog 2 without track info. Only the title and description come from the item, and every
 * other field is blanked first.
 */
final class Audio603964FallbackTrackInfoRunnable implements Runnable
{
	final Audio603964 outer;
	final AudioItem item;


	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		// The dialog is prepared before the fields are assigned, the reverse of the listener path.
		this.outer.prepareTrackInfoDialog();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackLabels();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}


		Audio603964FallbackTrackInfoRunnable(final Audio603964 outer, final AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
}
