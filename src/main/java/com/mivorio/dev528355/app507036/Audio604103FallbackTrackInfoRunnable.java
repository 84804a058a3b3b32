/*
 * Runnable that shows the Audio604103 track info dialog without a track info result, using only
 * the item's title and description and emptying artist, album, year and shoutcast.
 */
package com.mivorio.dev528355.app507036;

final class Audio604103FallbackTrackInfoRunnable implements Runnable {
	final Audio604103 outer;
	final AudioItem item;
	
	Audio604103FallbackTrackInfoRunnable(Audio604103 mainActivity, AudioItem audioItem) {
		outer = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// Uses the activity's named dialog constants instead of literal ids.
		outer.removeDialog(Audio604103.GETTING_TRACK_INFO_DIALOG);
		outer.resetTrackInfo();
		// Unlike the listener path, the playback views are refreshed here before the fields are
		// filled and showingTrackInfo is set.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		// Shown last, after every field and the flag are set.
		outer.showDialog(Audio604103.TRACK_INFO_DIALOG);
	}
}
