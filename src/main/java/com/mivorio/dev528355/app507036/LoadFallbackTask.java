package com.mivorio.dev528355.app507036;

final class LoadFallbackTask implements Runnable {
    final Audio604065 owner;
    final AudioItem item;
    LoadFallbackTask (Audio604065 owner,
                               AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio604065.resetInfoDialog(owner);
        Audio604065.refreshInfoState(owner);
        owner.itemName = item.name;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackExtra = "";
        owner.itemExtra = item.extra;
        Audio604065.updateInfoText(owner);

        // In fallback mode we pretend we got the track info and don't
        // show any failure toast
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
