/*
 * Success path of Audio603956's track-info lookup. For the captured AudioItem it writes the item's
 * name and subtitle and the TrackInfo's title, artist and album into the activity. It calls
 * access$4900 before these writes and access$4700 and access$5100 after them, then shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603956FileTrackInfoListener implements TrackInfoListener {
    final Audio603956 audio;
    final AudioItem item;

    Audio603956FileTrackInfoListener(Audio603956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo2) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio603956.access$4900(this.audio);
        // The item's name is taken from the AudioItem, not from the TrackInfo.
        this.audio.itemName = this.item.name;
        // A null result still shows dialog 2, with title, artist and album blank.
        if (trackInfo2 != null) {
            this.audio.trackTitle = trackInfo2.title;
            this.audio.trackArtist = trackInfo2.artist;
            this.audio.trackAlbum = trackInfo2.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }
        // Genre is always cleared because this listener never fills it.
        this.audio.trackGenre = "";
        this.audio.itemSubtitle = this.item.subtitle;
        Audio603956.access$4700(this.audio);
        // infoLoaded is set between access$4700 and access$5100, the same order Audio603949's
        // listener uses for its flag.
        this.audio.infoLoaded = true;
        Audio603956.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
