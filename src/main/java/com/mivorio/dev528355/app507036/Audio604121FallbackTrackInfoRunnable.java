/*
 * Fallback runnable for Audio604121. With no TrackInfo, it resets the activity's track fields,
 * fills title and description from the captured item and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604121FallbackTrackInfoRunnable implements Runnable { final AudioItem item; final Audio604121 activity;

	Audio604121FallbackTrackInfoRunnable(Audio604121 audio, AudioItem item) { this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the same dialog 2 as the received-info path. Only title and description come
		// from the item; every other field is blank.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// prepareTrackInfoDialog is called before the fields are set, unlike the listener, which
		// calls it after them.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackLabels();
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
