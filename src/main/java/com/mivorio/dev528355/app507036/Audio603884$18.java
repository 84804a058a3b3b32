package com.mivorio.dev528355.app507036;

/**
 * Fills the info fields from the item alone, leaving artist, album, year and comment empty, then
 * shows dialog 2 as the lookup callback does.
 */
final class Audio603884$18 implements Runnable
{
    final Audio603884 audio;
    final AudioItem    item;
    
    Audio603884$18(Audio603884 audio, AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle  = item.title;
        audio.trackInfoArtist  = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear  = "";
        audio.trackInfoShoutcast  = "";
        audio.trackInfoDescription      = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
