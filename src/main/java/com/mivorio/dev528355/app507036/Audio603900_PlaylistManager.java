/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports each
 * result to receivers in this app through local broadcasts. onHandleIntent picks the work by
 * intent action: loading goes through loadPlaylist, expanding builds a new playlist from four
 * string-array resources, and saving goes through savePlaylist. Every status change passes through
 * setStatus, which keeps it in a field and also commits it to shared preferences so that the
 * static readStatus helpers can query it from other components. The loaded or expanded playlist
 * lives in the static currentPlaylist, which EXPAND and SAVE read, so they need a prior successful
 * load or a setCurrentPlaylist call. Cancel requests arrive in onStartCommand on the main thread
 * and set volatile flags that the running work checks.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603900_PlaylistManager extends IntentService {

    public Audio603900_PlaylistManager() {
        super("Audio603900_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent is handled, so
        // it is set by then.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any tasks still in progress
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null) {
                if (loader.isRunning()||loader.isPending()) {
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander!=null) {
            if (expander.isRunning()||expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true from this point on.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if ((filename!=null)&&!"".equals(filename)) {
                    final Playlist playlist=this.loadPlaylist(filename,maxAgeMillisecs);
                    // Any of the three cancel sources counts, even if a playlist was read; the
                    // expander may be left over from an earlier EXPAND handled by this instance.
                    if (!cancelled&&((loader==null)||!loader.isCancelled())&&((expander==null)||!expander.isCancelled())) {
                        if (playlist!=null) {
                            if (playlist!=null) {
                                Intent playlistIntent=new Intent();
                                playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, so a failed or stale
                                // load keeps the previous playlist.
                                currentPlaylist=playlist;
                                playlistIntent.putExtra(EXTRA_FILENAME,filename);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                        } else {
                            Intent playlistIntent=new Intent();
                            playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            playlistIntent.putExtra(EXTRA_STATUS,status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // This replaces whatever status loadPlaylist recorded.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename,null);
                    }
                } else {
                    // Reached for a null or empty filename; broadcastError leaves out the filename
                    // extra when it is null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist so that a setCurrentPlaylist call during
                // expansion does not change this run.
                final Playlist playlist=currentPlaylist;
                if (playlist!=null) {
                    final String playlistId=playlist.id;
                    // get resource ids for resources specifying files, titles, descriptions and track types
                    final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false; with the
                    // flag set, savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding=!"".equals(filename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist expandedList=null;
                    if (!cancelled) {
                        if (playlist!=null) {
                            final Resources resources=this.getResources();
                            if (resources!=null) {
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while expand runs.
                                expander=new Playlist.PlaylistExpander(playlist.id,playlist.title);
                                if (expander!=null) {
                                    final String files[]=resources.getStringArray(filesResId);
                                    final String titles[]=resources.getStringArray(titlesResId);
                                    final String descriptions[]=resources.getStringArray(descriptionsResId);
                                    final String trackTypes[]=resources.getStringArray(trackTypesResId);
                                    expander.description=playlist.description;
                                    expander.album=playlist.album;
                                    expander.author=playlist.author;
                                    expander.imageUrl=playlist.imageUrl;
                                    // The four arrays are handed over in this order and build()
                                    // yields a new playlist, leaving the original untouched.
                                    expandedList=expander.expand(files,titles,descriptions,trackTypes).build();
                                }
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,playlist.id);
                        return;
                    }
                    // Cancellation is checked only after expand returns, so CANCELLED_EXPANDING
                    // wins even when a list was built.
                    if ((expander!=null)&&expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,playlistId);
                    }else {
                        if (expandedList!=null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded list before the broadcast and before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedList);
                            if (expandedList!=null) {
                                Intent playlistIntent=new Intent();
                                playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist=expandedList;
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID,expandedList.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                            // Saving after the EXPANDED broadcast means the final persisted status
                            // is SAVED or ERROR_SAVING rather than EXPANDED.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedList,filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null,playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                this.savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        // Runs on the main thread as soon as startService is called, so a cancel reaches work
        // already running on the worker thread.
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (loader!=null) {
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again flags the loader and
                // expander.
                this.stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent, which ignores
        // the cancel action.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * explains which, except that a cancelled open leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist return_playlist=null;
        loader=new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // The start time is taken before the file is read, so age is measured from the
                // request.
                final long start=System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled()&&!loader.hasFailed()) {
                    // Example: start 1,000,000 and timestamp 400,000 give an age of 600,000 ms,
                    // fresh under the 86,400,000 default; a timestamp later than start gives a
                    // negative age, which counts as stale.
                    final long ageMillisecs=start-loader.timestamp;
                    // A max age of zero or less skips the staleness check entirely.
                    if (maxAgeMillisecs>0) {
                        if (ageMillisecs<0||ageMillisecs>maxAgeMillisecs) {
                            this.setStatus(PlaylistStatus.STALE);
                            return(return_playlist);
                        }
                    }
                    return_playlist=loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(return_playlist);
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(return_playlist);
    }

    private void savePlaylist(Playlist saveplaylist,String filename) {
        if ((saveplaylist!=null)&&(filename!=null)&&!"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and onDestroy leaves it running because status is
            // SAVING.
            loader=new Playlist.PlaylistLoader(saveplaylist);
            if (loader==null) {
                return;
            }
            try {
                loader.save(this,filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException; success
        // returns early above.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename,null);
    }

    /**
     * The status extra is read from the field, so callers set the status first; filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent playlistIntent=new Intent();
        playlistIntent.setAction(BROADCAST_ACTION_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null) {
            playlistIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId!=null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(playlistIntent);
    }

    private void broadcastSaved(String filename) {
        Intent playlistIntent=new Intent();
        playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(playlistIntent);
    }

    /*
    Methods to return service state
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // return true if loading or expanding
        boolean value=false;
        // The status is read from preferences, so a status such as LOADING stays visible after the
        // service is gone until it is overwritten.
        final PlaylistStatus status=Audio603900_PlaylistManager.readStatus(context);
        value=(status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING);
        return(value);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // return true if saving or expanding
        boolean value=false;
        final PlaylistStatus status=Audio603900_PlaylistManager.readStatus(context);
        value=(status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING);
        return(value);
    }

    static boolean isExpanding(ContextWrapper context) {
        // return true if expanding
        boolean value=false;
        final PlaylistStatus status=Audio603900_PlaylistManager.readStatus(context);
        value=(status==PlaylistStatus.EXPANDING);
        return(value);
    }

    /**
     * Gives UNKNOWN when nothing is stored; valueOf would throw for a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus return_value=PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences=context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        if (preferences!=null&&preferences.contains(PREFERENCES_STATUS)) {
            return_value=PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return(return_value);
    }

    static public String getActionPrefix() {
        // The result is a prefix of every ACTION_ and BROADCAST_ constant, but not of the EXTRA_
        // constants, which lack the Audio603900 segment.
        return(PREFERENCES+".");
    }

    /**
     * Return current playlist
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Lets other components set the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    static private final String EXTRA_FILENAME="com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_FILES_RES_ID="com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID="com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_PLAYLIST_ID="com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_STATUS="com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    static private final String ACTION_LOAD="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.action.LOAD";
    static private final String ACTION_EXPAND="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.action.EXPAND";
    static private final String ACTION_SAVE="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.action.SAVE";
    static private final String ACTION_CANCEL="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.action.CANCEL";

    static private final String BROADCAST_ACTION_ERROR="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.broadcast.ERROR";
    static private final String BROADCAST_ACTION_PLAYLIST_LOADED="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_ACTION_PLAYLIST_EXPANDED="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_ACTION_PLAYLIST_SAVED="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static private final String PREFERENCES="com.mivorio.dev528355.app507036.Audio603900.PlaylistManager";
    static private final String PREFERENCES_STATUS="STATUS";
    /**
     * Static, so it outlives each service instance, which stops once its queue is empty.
     */
    static private Playlist currentPlaylist=null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * the worker thread reads them.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Intent createLoadIntent(Context context,final String filename) {
        Intent intent=new Intent(ACTION_LOAD,null,context,Audio603900_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // Zero disables the age check, so any saved playlist is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return(intent);
    }

    private void setStatus(PlaylistStatus newstatus) {
        this.status=newstatus;
        // Both copies are updated together, so readStatus and the status extra in broadcasts
        // agree.
        this.writeStatus(PREFERENCES_STATUS,newstatus);
    }

    private void writeStatus(String preference,PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
}
