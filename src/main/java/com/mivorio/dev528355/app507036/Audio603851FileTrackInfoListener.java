/*
 * When track info for one item arrives, closes dialog 3 on the Audio603851 activity and resets its
 * track fields. It then fills them from the item and the optional TrackInfo and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the track fields for one item and then swaps dialog 3 for dialog 2.
 */
final class Audio603851FileTrackInfoListener implements TrackInfoListener {
	final Audio603851 outer;
	final AudioItem item;
	
	Audio603851FileTrackInfoListener(Audio603851 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		// With no track info, the fields are blanked so values from the previously shown track do
		// not remain.
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Fields are set before showDialog so the dialog opens with this item's values.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackLabels();
		// The flag is true before prepareTrackInfoDialog runs, so preparation sees it set.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
