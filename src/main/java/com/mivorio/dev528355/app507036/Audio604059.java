/*
 * Connects this playlist screen to its own resources and to Audio604059_PlaylistManager,
 * forwarding status, loading, busy checks and current-playlist access to the manager's static
 * methods. The four create methods give the base class a fresh callback per request. Each callback
 * holds this activity as owner and writes its track-info fields directly. On this screen, track
 * info carries the item's uri and takes the title from the looked-up info rather than from the
 * item. Every callback removes dialog 3 first; the success and fallback paths then fill the fields
 * and show dialog 2, while the failure path only shows a toast.
 */
package com.mivorio.dev528355.app507036;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 604059: MivorioAudioActivity with this screen's resources, manager and
 * track-info callbacks.
 */
public class Audio604059 extends MivorioAudioActivity {

    @Override
    protected int getActivityTitleId() {
        return R.string.Audio604059_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio604059_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio604059_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio604059_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio604059_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio604059;
    }

    @Override
    protected String getScreenId() {
        // The same text starts the playlist path below.
        return "Audio604059";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio604059/playlist_100";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // This Class object and the static calls below all name Audio604059_PlaylistManager;
        // changing one without the others would split the screen across two managers.
        return Audio604059_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audio604059_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // filename goes to the manager unchanged, with this activity as the context.
        return Audio604059_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and the three busy checks take this activity as context, while getCurrentPlaylist
        // and setCurrentPlaylist take none.
        return Audio604059_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio604059_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio604059_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio604059_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio604059_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is stored through the manager, not in a field of this activity.
        Audio604059_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item) {
        // There is one listener per request, bound to the item it was made for.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new FileTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new FallbackTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

	/**
	 * Listener for the download of an audio item.
	 */
	    static final class StreamInfoListener
	    implements StreamInfoTask.ResultListener
	{
       

	    StreamInfoListener(Audio604059 audio, AudioItem item)
	    {
	        owner = audio;
	        this.item = item;
	    }
	    /**
	     * owner is the activity whose fields every callback writes; item fixes which track a late
	     * result belongs to.
	     */
	    final Audio604059 owner;
	    final AudioItem item;

	    /**
		 * Called when the download has completed.
		 * 
		 * @param trackresult the result of the download.
		 */
	    @Override
	    public final void onResult(TrackInfo2 trackresult)
	    {
	        // The result goes to the owner together with the item this listener was created for.
	        owner.showTrackInfo(item, trackresult);
	    }

	    /**
		 * Called with a status message of the download.
		 * The message is kept for the statuses -3 and -1.
		 * 
		 * @param url the stream URL.
		 * @param code the error code.
		 */
	    @Override
	    public final void onError(String url, int code)
	    {
	        // Other statuses are ignored, and the stored message stays
	        // until it is overwritten.
	        if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
	        {
	            owner.lastBadHtml = url;
	        }
	    }
	}

    /**
     * Listener receiving retrieved track info and showing it in the track info dialog.
     */
        static final class FileTrackInfoListener
        implements TrackInfoListener
    {
       

        FileTrackInfoListener(Audio604059 audio, AudioItem item)
        {
            owner = audio;
            this.item = item;
        }
        final Audio604059 owner;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // The url comes from the item on both branches, so it is set even when no info
            // arrived.
            owner.trackInfoUrl = item.uri;
            // A null result leaves the title, artist and album empty instead of keeping values from an
            // earlier track.
            if(trackinfo != null)
            {
                // The title comes from the info, not the item, so it is blank when info is null;
                // this listener sets no year field.
                owner.trackInfoTitle = trackinfo.title;
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
            } else
            {
                owner.trackInfoTitle = "";
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
            }
            // The comment is always cleared, and the description always comes from the item.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Labels are refreshed only after url, title, artist, album, shoutcast and description
            // are all set.
            owner.updateTrackLabels();
            // The ready flag is set before showDialog(2), so the dialog sees finished fields.
            owner.showingTrackInfo = true;
            // prepareTrackInfoDialog runs after the fields are final and after the flag is set.
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog without retrieved track info.
     */
        static final class FallbackTrackInfoRunnable
        implements Runnable
    {
       

        FallbackTrackInfoRunnable(Audio604059 audio, AudioItem item)
        {
            owner = audio;
            this.item = item;
        }
        final Audio604059 owner;
        final AudioItem item;

        @Override
        public final void run()
        {
            // Dialog 3 is removed first, as in the listener that has track info.
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // Here prepareTrackInfoDialog runs right after the reset, before url and the text
            // fields are written, which is the reverse of the order in the listener.
            owner.prepareTrackInfoDialog();
            owner.trackInfoUrl = item.uri;
            // All retrieved fields are blanked so nothing from an earlier track shows.
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoShoutcast = "";
            // Description is the only text taken from the item; the title stays blank, as with a
            // null result in the listener.
            owner.trackInfoDescription = item.description;
            owner.updateTrackLabels();
            // The ready flag is set before showDialog(2).
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Reports that the track info could not be retrieved.
     */
        static final class TrackInfoFailureToast
        implements Runnable
    {
        TrackInfoFailureToast(Audio604059 audio)
        {
            owner = audio;
        }
   
        final Audio604059 owner;

        @Override
        public final void run()
        {
            // Dialog 3 is removed before the message is shown.
            owner.removeDialog(3);
            // The toast uses the owner as its context, and no track field is changed on this path.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
