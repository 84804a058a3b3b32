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
        Audio603884.access$4900(audio);
        Audio603884.access$5100(audio);
        audio.trackInfoTitle  = item.title;
        audio.trackInfoArtist  = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear  = "";
        audio.trackInfoComment  = "";
        audio.trackInfoDescription      = item.description;
        Audio603884.access$4700(audio);
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }
}
