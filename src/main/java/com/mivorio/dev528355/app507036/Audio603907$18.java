package com.mivorio.dev528355.app507036;

final class Audio603907$18 implements Runnable {
	final Audio603907 outer;
	final AudioItem item;

	Audio603907$18(Audio603907 ref, AudioItem item) {
		outer = ref;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Same result as the track-info path but with empty metadata. Here the view refreshes
		// before the fields are filled.
		outer.removeDialog(3);
		Audio603907.clearTrackFields(outer);
		Audio603907.refreshView(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.path = item.path;
		Audio603907.populateFields(outer);
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
