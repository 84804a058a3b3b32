/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a
 * volatile field and to SharedPreferences, so the static is* helpers can query progress from any
 * context without a service instance. A static current playlist carries data between requests. A
 * load sets it, and expand and save read it, so an expand or save needs an earlier load or
 * setCurrentPlaylist. A cancel request sets volatile flags from the main thread so work already
 * running on the worker can stop.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each action string selects one branch of onHandleIntent, and results go out through the
 * BROADCAST_ constants.
 */
public class Audio604076_PlaylistManager extends IntentService {
  /**
   * The preferences file named here holds a single entry, the last status under
   * SHARED_PREFERENCES_STATUS_KEY.
   */
  private static final String SHARED_PREFERENCES_NAME =
      "com.mivorio.dev528355.app507036.Audio604076.PlaylistManager";

  private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";
  
  private static final String ACTION_PREFIX =
      "com.mivorio.dev528355.app507036.Audio604076.PlaylistManager.";

  private static final String EXTRA_PREFIX =
      "com.mivorio.dev528355.app507036.PlaylistManager.";
      
  private static final String ACTION_TEMPLATE = ACTION_PREFIX + "action.";

  private static final String BROADCAST_TEMPLATE =
      ACTION_PREFIX + "broadcast.";
        
  public static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_TEMPLATE + "PLAYLIST_LOADED";
      
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_TEMPLATE + "PLAYLIST_EXPANDED";
      
  public static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_TEMPLATE + "PLAYLIST_SAVED";
      
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_TEMPLATE + "PLAYLIST_NOT_LOADED";
      
  public static final String BROADCAST_ERROR = BROADCAST_TEMPLATE + "ERROR";
  
  public static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "extra.FILENAME";
      
  public static final String EXTRA_STATUS =
      EXTRA_PREFIX + "extra.STATUS";      
              
  public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "extra.PLAYLIST_ID";  
      
  public static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "extra.FILES_RES_ID";  
      
  public static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";  
      
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
      
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";   
      
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
      
  /**
   * A long in milliseconds. When it is absent, onHandleIntent uses 86400000, one day, and a value
   * of zero or less turns the age check off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
      
  private static final String ACTION_LOAD =
      ACTION_TEMPLATE + "LOAD";

  private static final String ACTION_EXPAND =
      ACTION_TEMPLATE + "EXPAND";

  private static final String ACTION_SAVE =
      ACTION_TEMPLATE + "SAVE";

  private static final String ACTION_CANCEL =
      ACTION_TEMPLATE + "CANCEL";
          
  /**
   * Created in onCreate, so it is non-null before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
   * cancel it on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;   
       
  private volatile Playlist.PlaylistExpander expander;  
  
  /**
   * Mirrors the persisted value and is read by broadcastError and the not-loaded broadcast, so
   * setStatus must run before either sends.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set on the main thread by a cancel request and never cleared, so later requests handled by
   * this same instance also see it.
   */
  private volatile boolean cancelled;
  
  /**
   * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audio604076_PlaylistManager() {
    super("Audio604076_PlaylistManager");
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored string that names no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(SHARED_PREFERENCES_STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS_KEY,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio604076_PlaylistManager.currentPlaylist = currentPlaylist;
  }
    
  /**
   * The max age is set to 0, so loads started through this intent skip the staleness check in
   * loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio604076_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }
    
  static boolean isExpanding(ContextWrapper context) {
    boolean expanding = false;
    PlaylistStatus status = Audio604076_PlaylistManager.readStatus(context);
    if (status == PlaylistStatus.EXPANDING) {
      expanding = true;
    }    
    return expanding;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean loadingOrExpanding = false;
    PlaylistStatus status = Audio604076_PlaylistManager.readStatus(context);
    if ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING)) {
      loadingOrExpanding = true;
    }    
    return loadingOrExpanding;
  }  
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean savingOrExpanding = false;
    PlaylistStatus status = Audio604076_PlaylistManager.readStatus(context);
    if ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING)) {
      savingOrExpanding = true;
    }    
    return savingOrExpanding;
  }     
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A loader that is saving is left alone so the file write can finish. A running or pending
   * expander is always cancelled.
   */
  @Override
  public void onDestroy() {
    // Stop a running load, but let a save finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * This runs on the main thread before the intent is queued, so a cancel can reach work that the
   * worker thread is still doing. The intent is still passed to super and queued, where its branch
   * in onHandleIntent does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }      
    return super.onStartCommand(intent, flags, startId);  
  }
  
  /**
   * Dispatches on the action. Every branch sets a status first and ends in exactly one broadcast,
   * or, for an expand with saving, two.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename  = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 applies only when the extra is missing entirely.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel can arrive while loadPlaylist is blocked, so the flags are checked after it
        // returns and before any success is reported.
        if (cancelled || (((loader != null) && loader.isCancelled())) ||
            ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }          
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            Audio604076_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The playlist is copied to a local variable so it cannot change underneath this request
        // if another caller resets the static field.
        final Playlist p = currentPlaylist;
        if (p == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String appPlaylistGuid = p.id;
        final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, and savePlaylist then rejects it with
        // ERROR_SAVING.
        final boolean savePlaylistAfterExpanding = (
            !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        Playlist expandedPlaylist = null;        
        if (cancelled) {
          expandedPlaylist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, p.id);
          return;
        } else if (p != null) {
          Resources res = getResources();
          if (res != null) {
            // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
            // mid-expansion.
            expander = new Playlist.PlaylistExpander(p.id, p.title);
            if (expander != null) {
              // Each id must name a string-array resource, and the four arrays go to expand in
              // this order.
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              expander.description = p.description;
              expander.imageUrl = p.imageUrl;
              expander.author = p.author;
              expander.link = p.link;
              
              expandedPlaylist = expander.
                  expand(files, titles, descriptions, trackTypes)
                  .build();
            }                         
          }
        }
        // Checked before using the result because expand can return after being cancelled from the
        // main thread.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, appPlaylistGuid);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
            
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio604076_PlaylistManager.currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          } 
          if (savePlaylistAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, appPlaylistGuid);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist p = Audio604076_PlaylistManager.currentPlaylist;
        // A null current playlist or an empty or null filename ends in ERROR_SAVING with an error
        // broadcast.
        savePlaylist(p, filename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  /**
   * The field and the preferences are updated together so the in-service value and readStatus
   * agree.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(SHARED_PREFERENCES_STATUS_KEY, newStatus);
  } 
  
  private void saveStatus(String key, PlaylistStatus newStatus) {       
    SharedPreferences preferences = getSharedPreferences(
        SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) { 
      SharedPreferences.Editor editor = preferences.edit();    
      if (editor != null) {   
        editor.putString(key, newStatus.name());    
        // commit writes synchronously, so the status is on disk before the caller goes on to
        // broadcast.
        editor.commit();  
      }
    }
  }
                
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);   
  }  
    
  /**
   * Sends the current status name and adds a filename or playlist id only when it is non-null, so
   * receivers must allow for either extra being missing.
   */
  private void broadcastError(
      String filename,
      String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }     
    broadcastManager.sendBroadcast(intent);       
  }
    
  /**
   * Replaces the loader field with one wrapping the playlist, and the SAVING status set here keeps
   * onDestroy from cancelling it.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if ((playlistToSave == null) || (filename == null) ||
        "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
        
    setStatus(PlaylistStatus.SAVING);
      
    loader = new Playlist.PlaylistLoader(playlistToSave);
    if (loader == null) {
      return;
    } 
    try {  
      // On success the status becomes SAVED and then the saved broadcast is sent. An IOException
      // leads to ERROR_SAVING and an error broadcast.
      loader.save(this, filename);

      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Returns null on every path except a fresh, uncancelled, successful load, and the status it
   * sets tells the caller why. If the loader is cancelled without failing, the status stays
   * LOADING and the caller reports the cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {  
        // The clock is read before load so the time spent loading does not count toward the age.
        final long nowMillis = System.currentTimeMillis();
        // FileNotFoundException becomes NOT_FOUND and other IOExceptions become ERROR_LOADING, and
        // the subclass catch has to come first for that split to work.
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {
          // A positive maxAgeMillis rejects playlists that are too old.
          long ageMillis = nowMillis -
              loader.timestamp;
          // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, ageMillis 90000000
          // exceeds the limit, so the status is STALE. A timestamp in the future gives a negative
          // age and is also treated as STALE.
          if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // The playlist is read only after it passes the age check, so a stale file is never
          // parsed.
          playlist = loader.read(this);
            
          setStatus(PlaylistStatus.FRESH);          
          AudioService.onPlaylistLoaded(playlist);
          
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }    
    }
    
    return playlist;
  } 
}
