package com.mivorio.dev528355.app507036;

final class Audio603884$17 implements TrackInfoListener
{
    final Audio603884 audio;
    final AudioItem    item;
    
    Audio603884$17(Audio603884 audio, AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    /**
     * A null info leaves artist, album and year as empty strings rather than null. Title and
     * description always come from the item, and the comment is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle  = item.title;
        
        if (info != null) {
            audio.trackInfoArtist  = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear  = info.year;
        }
        else {
            audio.trackInfoArtist  = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear  = "";
        }

        audio.trackInfoShoutcast  = "";
        audio.trackInfoDescription      = item.description;
        
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
