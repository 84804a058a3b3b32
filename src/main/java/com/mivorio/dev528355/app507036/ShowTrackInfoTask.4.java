package com.mivorio.dev528355.app507036;

/**
 * Shows the info dialog using only the item's title and description. The other fields are left
 * empty.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio604127 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio604127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio604127.resetTrackInfo(owner);
        Audio604127.prepareTrackView(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio604127.updateTrackLabels(owner);
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
