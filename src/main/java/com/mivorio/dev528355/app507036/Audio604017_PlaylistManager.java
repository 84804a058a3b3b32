/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the intent action, and reports each outcome as a local broadcast. The playlist being worked
 * on is kept in a static field that callers share through getCurrentPlaylist and
 * setCurrentPlaylist. A successful load or expand replaces that playlist before its broadcast goes
 * out. Every status change is written both to a field and to private SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can read it from any context. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets volatile flags and cancels the loader or
 * expander that the worker thread then checks.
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

public class Audio604017_PlaylistManager extends IntentService {
   /**
    * Shared by all instances and by the static accessors. EXPAND and SAVE work on whatever it
    * holds when their intent is handled. A null value makes EXPAND fail with ERROR_EXPANDING and
    * SAVE fail with ERROR_SAVING.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
    * hence volatile. It holds the loader of the latest load or save.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL in onStartCommand and never cleared here. It is checked before expanding
    * and after loading.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the persisted STATUS value. broadcastError and the not-loaded broadcast read it, so
    * setStatus must run before them.
    */
   private volatile PlaylistStatus status;
   /**
    * Created in onCreate, which runs before any intent is handled, so every broadcast path can use
    * it.
    */
   private LocalBroadcastManager broadcaster;

   public Audio604017_PlaylistManager() {
      super("Audio604017_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A maximum age of 0 makes loadPlaylist accept the saved file however old it is.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.LOAD", null, context, Audio604017_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when loading is cancelled, the loader reports an error, or the file is stale,
    * missing or unreadable. On cancel the status is left unchanged, so it stays LOADING as set by
    * the caller.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.playlistFile = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.playlistFile != null) {
         PlaylistStatus failureStatus;
         try {
            // The time is taken before the load, so the age is measured from when loading started.
            // Example: with maxAgeMillis 86400000 and a file stamped 172800000 ms earlier, the age
            // exceeds the limit and the status becomes STALE. A timestamp later than now gives a
            // negative age, which is also STALE.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if(!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
               long age = now - this.playlistFile.timestamp;
               // A non-positive maximum age accepts a saved playlist of any age.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.playlistFile.read(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService receives the playlist here, before onHandleIntent stores it as
               // current and broadcasts PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.playlistFile.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
            this.setStatus(failureStatus);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
            this.setStatus(failureStatus);
            return playlist;
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name is turned back
    * into the enum, so only names written by writeStatus belong under this key.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Matches the start of every action and broadcast string used here. It does not match the extra
    * keys, which lack the Audio604017 segment.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      boolean saved = false;
      PlaylistStatus errorStatus = null;
      // A null playlist or a null or empty name skips the save and falls through to the
      // ERROR_SAVING branch below, which sends the same error broadcast as a failed write.
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         saved = true;
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistLoader(playlist);
         if(this.playlistFile == null) {
            return;
         } else {
            try {
               this.playlistFile.save(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
               e.printStackTrace();
               saved = false;
            }
         }
      }

      if(!saved) {
         errorStatus = PlaylistStatus.ERROR_SAVING;
         this.setStatus(errorStatus);
         this.broadcastError(fileName, null);
      }

   }

   /**
    * The in-memory copy serves this instance and the persisted copy serves readStatus. commit
    * writes synchronously, so a status query made right after returns the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.writeStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
   }

   private void writeStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // Takes the current status, so each caller sets the error status first. Receivers tell
      // errors apart by this value.
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean expanding;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         expanding = true;
      } else {
         expanding = false;
      }

      return expanding;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean loading;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         loading = false;
      } else {
         loading = true;
      }

      return loading;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean saving;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         saving = false;
      } else {
         saving = true;
      }

      return saving;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is left alone so the file write can finish. A pending or running load is
      // only marked cancelled by setting its state.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
         this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action;
         // The labeled block lets each branch leave with break dispatch. LOAD is the case that
         // falls past the nested tests to the code at the end of the block, and CANCEL or an
         // unknown action does nothing.
         dispatch: {
            action = intent.getAction();
            if(!"com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.LOAD".equals(action)) {
               if(!"com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.EXPAND".equals(action)) {
                  if("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.SAVE".equals(action)) {
                     this.setStatus(PlaylistStatus.SAVING);
                     this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
                     break dispatch;
                  }

                  if("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.CANCEL".equals(action)) {
                     // Cancellation is handled in onStartCommand.
                  }
                  break dispatch;
               }

               this.setStatus(PlaylistStatus.EXPANDING);
               Playlist playlist = currentPlaylist;
               if(playlist != null) {
                  String playlistId = playlist.id;
                  // Each resource id extra defaults to 0 and must name a string array for
                  // getStringArray below.
                  int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                  // Only an empty name turns off the optional save. With a null name the flag is
                  // still read, and savePlaylist then reports ERROR_SAVING.
                  boolean noFileName = "".equals(fileName);
                  boolean saveAfterExpanding = false;
                  if(!noFileName) {
                     saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  }

                  Playlist expanded = null;
                  // A CANCEL that arrived before this point stops the job before any resources are
                  // read.
                  if(this.cancelled) {
                     PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
                     this.setStatus(cancelledStatus);
                     this.broadcastError(null, playlist.id);
                     break dispatch;
                  } else if(playlist != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        Playlist.PlaylistExpander createdExpander = this.expander;
                        if(createdExpander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander expanderToConfigure = this.expander;
                           expanderToConfigure.description = playlist.description;
                           expanderToConfigure.imageUrl = playlist.imageUrl;
                           expanderToConfigure.author = playlist.author;
                           expanderToConfigure.link = playlist.link;
                           // The expander takes the current playlist's id and name plus its
                           // description, image URL, author and link, and is then fed the four
                           // string arrays.
                           expanded = createdExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }

                  // A cancel during expand wins over any result, so a cancelled expansion is
                  // neither stored nor saved.
                  if(this.expander != null && this.expander.isCancelled()) {
                     PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
                     this.setStatus(cancelledStatus);
                     this.broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast so that receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                     }

                     // Saving runs after EXPANDED is broadcast, so the status moves on to SAVING
                     // and then to SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                     }
                  } else {
                     PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                     this.setStatus(errorStatus);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  // With no current playlist, the error carries neither a file name nor a playlist
                  // id.
                  PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                  this.setStatus(errorStatus);
                  this.broadcastError(null, null);
               }
               break dispatch;
            }

            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
            // Without this extra the limit is 86400000 ms, that is 24 hours. A value of 0 or less
            // removes the limit.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Checked after the load, so a cancel from onStartCommand or onDestroy, even one
               // that came after the file was read, is reported as CANCELLED_LOADING instead of a
               // result.
               if(this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_LOADING;
                  this.setStatus(cancelledStatus);
                  this.broadcastError(fileName, null);
                  break dispatch;
               }

               if(loaded != null) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Stored before broadcasting, for the same reason as in EXPAND.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcaster.sendBroadcast(loadedIntent);
                  }
                  break dispatch;
               }
            } else {
               // A null or empty file name fails at once without touching the loader.
               PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
               this.setStatus(errorStatus);
               this.broadcastError(fileName, null);
               break dispatch;
            }

            // This is reached when the load returned null without a cancel. The STATUS extra
            // (STALE, NOT_FOUND or ERROR_LOADING) tells receivers which case it was.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(notLoadedIntent);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         // onStartCommand runs on the main thread while the worker may be busy. The cancel must
         // act here rather than wait in the intent queue behind the job it cancels.
         if("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistFile != null) {
               this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf ends the service, and onDestroy then cancels anything still pending or
            // running.
            this.stopSelf();
         }
      }

      // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
