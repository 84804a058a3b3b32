/*
 * Fills the Audio603879 track-info fields for one AudioItem from an optional TrackInfo and then
 * shows dialog 2. The item supplies title and description, and the info supplies artist, album and
 * year.
 */
package com.mivorio.dev528355.app507036;

final class Audio603879FileTrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Shoutcast text is always blank here, and
        // prepareTrackInfoDialog runs after updateTrackLabels.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving values from an earlier
        // track.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        // The flag is set before prepareTrackInfoDialog and showDialog(2), so both run with
        // showingTrackInfo already true.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    /**
     * Both references are fixed at construction, so one listener serves exactly one item.
     */
    final Audio603879 audio;
    final AudioItem item;

    Audio603879FileTrackInfoListener(Audio603879 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
