/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks download and cache state per track. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so most code that uses audioService or cacheService first checks it for null. The playlist is
 * either built at once from string-array resources or, when expandable, loaded or expanded by
 * Audio604102_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the
 * local playlist and hand it to the service. Context-menu items start track-info lookups,
 * downloads, sharing, and setting a track as a ringtone, notification or alarm sound after a
 * write-settings and storage-permission chain. Shuffle and repeat modes are kept in one
 * SharedPreferences file, which the icons, the options menu and the service all read.
 */
package com.mivorio.dev528355.app507036;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own clicks for the music controls, and receives row clicks and context-menu
 * requests from PlaylistAdapter; track positions reach onContextItemSelected as menu item ids.
 */
public class Audio604102
  extends MivorioActivity
	implements
	  View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	private static boolean enabled=true;
	/**
	 * Static, so every instance asks the same policy object; checkAccess passes it the key "none".
	 */
	private static MivorioActivity.AccessPolicy accessPolicy=new MivorioActivity.AccessPolicy();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background color of the music controls bar; applyColors changes it only when it is given a
	 * value other than -1.
	 */
	private int controlsColor;
	/**
	 * Text fields of the track-info dialog. showTrackInfo fills them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides any section whose value is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Start value for the play, pause, prev and next icons and the time texts; applyThemeColors
	 * replaces it in onCreate.
	 */
	private int primaryIconColor=0xdfffffff;
	private int accentIconColor=0xdfffffff;
	
	/**
	 * Empty override: leaving the activity through Home starts no work here.
	 */
	@Override
	protected void onUserLeaveHint(){
	}
	
	@Override
	protected final boolean checkAccess(){
		return accessPolicy.isAllowed(this,"none");
	}
	
	/**
	 * Reloads the ad into contentAdLayout after the superclass refresh, using the same AdLoader
	 * call as onCreate.
	 */
	@Override
	public final void refreshAds(){
		super.refreshAds();
		AdLoader.load(
		  this,
			(LinearLayout)findViewById(
			  R.id.contentAdLayout
		  )
		);
	}
	
	@Override
	protected final void setContentLayout(){
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final String[] getActivityClasses(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Everything onCreate reads back is written here under the same keys; a key that is not
	 * written reads back as null, false or the given default.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// Present only while a lookup is pending. On restore it sets needsExpansion, which makes
		// onCreate ask for the playlist with a max age of 0.
		if(trackInfoItem!=null) {
			outState.putParcelable("GettingTrackInfo",trackInfoItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is absent and onCreate falls back to 0.
		if(showingTrackInfo
		   &&trackInfoView!=null){
			View scrollView=trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null) {
				trackInfoScrollY=scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		// Stored under "StartProgressWhenActionReady" because the flag is true only while a
		// refresh animation waits for its menu item; onCreateOptionsMenu starts it once the item
		// exists.
		outState.putBoolean("StartProgressWhenActionReady",refreshProgressRunning);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",myStatusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Managed dialogs: Activity calls this once per id, and calls it again only after
	 * removeDialog; onPrepareDialog runs before every showing and supplies the content.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog=null;
		
		switch(id){
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater layoutInflater=LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState reach the same
				// inflated view; removeDialog followed by showDialog inflates a new one.
				trackInfoView=layoutInflater.inflate(
					R.layout.audio_track_info,
					null
				);
				
				dialog=new AlertDialog.Builder(this)
				  .setCancelable(true)
				  .setView(
						trackInfoView
					)
				  .setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener(){
							@Override
							public final void onClick(
								DialogInterface dialog,
								int which
							){
								// Clearing the flag on OK or cancel stops onSaveInstanceState from
								// recording the dialog as open.
								showingTrackInfo=false;
							}
						}
					)
				  .setOnCancelListener(
						new DialogInterface.OnCancelListener(){
							@Override
							public final void onCancel(
								DialogInterface dialog
							){
								showingTrackInfo=false;
							}
						}
					)
					.create();
			}break;
		case DIALOG_GETTING_INFO:
			{
				ProgressDialog progressDialog=new ProgressDialog(this);
				dialog=progressDialog;
				progressDialog.setMessage(
					getString(
						R.string.getting_track_info
					)
				);
				progressDialog.setIndeterminate(
					true
				);
				// Cancelling the progress dialog stops the lookup task and drops its item;
				// removeDialog makes the next request build a fresh progress dialog, whose
				// preparation starts a new lookup.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener(){
						@Override
						public final void onCancel(
							DialogInterface dialog
						){
							if(trackInfoTask!=null){
								trackInfoTask.cancel(
									true
								);
								trackInfoTask=null;
								trackInfoItem=null;
								
								removeDialog(
									DIALOG_GETTING_INFO
								);
							}
						}
					}
				);
			}break;
		default:
			dialog=super.onCreateDialog(id);
			break;
		}
		
		return(dialog);
	}
	
	/**
	 * For DIALOG_TRACK_INFO this copies the trackInfo fields into the view. For
	 * DIALOG_GETTING_INFO it starts the lookup, so every showing of the progress dialog, including
	 * a re-show after recreation, launches a task for trackInfoItem.
	 */
	@Override
  protected void onPrepareDialog(
	  int id,
		Dialog dialog
  ){
		super.onPrepareDialog(
			id,
			dialog
		);
		
		if(id==DIALOG_TRACK_INFO){
			if(showingTrackInfo
			   &&trackInfoView!=null){
				TextView title=(TextView)trackInfoView.findViewById(
					R.id.title_text
				);
				if(title!=null){
					// An empty or null title shows the track_has_no_title string instead of a
					// blank line.
					title.setText(
						trackInfoTitle!=null&&trackInfoTitle.length()>0?trackInfoTitle:getString(
							R.string.track_has_no_title
						)
					);
				}
				
				View artistHeading=trackInfoView.findViewById(
					R.id.artist_heading
				);
				View artistLine=trackInfoView.findViewById(
					R.id.artist_line
				);
				TextView artistText=(TextView)trackInfoView.findViewById(
					R.id.artist_text
				);
				
				// Each section (artist, album, year, shoutcast, description) has a heading, a
				// divider and a text view; all three become VISIBLE when the value is non-empty
				// and GONE otherwise, so an empty field leaves no gap.
				if(trackInfoArtist!=null
				   &&trackInfoArtist.length()>0){
					if(artistHeading!=null) {
						artistHeading.setVisibility(
							View.VISIBLE
						);
					}
					
					if(artistLine!=null) {
						artistLine.setVisibility(
							View.VISIBLE
						);
					}
					
					if(artistText!=null){
						artistText.setText(
							trackInfoArtist
						);
						artistText.setVisibility(
							View.VISIBLE
						);
					}
				}
				else{
					if(artistHeading!=null) {
						artistHeading.setVisibility(
							View.GONE
						);
					}
					
					if(artistLine!=null) {
						artistLine.setVisibility(
							View.GONE
						);
					}
					
					if(artistText!=null) {
						artistText.setVisibility(
							View.GONE
						);
					}
				}
				
				View albumHeading=trackInfoView.findViewById(
					R.id.album_heading
				);
				View albumLine=trackInfoView.findViewById(
					R.id.album_line
				);
				TextView albumText=(TextView)trackInfoView.findViewById(
					R.id.album_text
				);
				
				if(trackInfoAlbum!=null
				   &&trackInfoAlbum.length()>0){
					if(albumHeading!=null) {
						albumHeading.setVisibility(
							View.VISIBLE
						);
					}
					
					if(albumLine!=null) {
						albumLine.setVisibility(
							View.VISIBLE
						);
					}
					
					if(albumText!=null){
						albumText.setText(
							trackInfoAlbum
						);
						albumText.setVisibility(
							View.VISIBLE
						);
					}
				}
				else{
					if(albumHeading!=null) {
						albumHeading.setVisibility(
							View.GONE
						);
					}
					
					if(albumLine!=null) {
						albumLine.setVisibility(
							View.GONE
						);
					}
					
					if(albumText!=null) {
						albumText.setVisibility(
							View.GONE
						);
					}
				}
				
				View yearHeading=trackInfoView.findViewById(
					R.id.year_heading
				);
				View yearLine=trackInfoView.findViewById(
					R.id.year_line
				);
				TextView yearText=(TextView)trackInfoView.findViewById(
					R.id.year_text
				);
				
				if(trackInfoYear!=null
				   &&trackInfoYear.length()>0){
					if(yearHeading!=null) {
						yearHeading.setVisibility(
							View.VISIBLE
						);
					}
					
					if(yearLine!=null) {
						yearLine.setVisibility(
							View.VISIBLE
						);
					}
					
					if(yearText!=null){
						yearText.setText(
							trackInfoYear
						);
						yearText.setVisibility(
							View.VISIBLE
						);
					}
				}
				else{
					if(yearHeading!=null) {
						yearHeading.setVisibility(
							View.GONE
						);
					}
					
					if(yearLine!=null) {
						yearLine.setVisibility(
							View.GONE
						);
					}
					
					if(yearText!=null) {
						yearText.setVisibility(
							View.GONE
						);
					}
				}
				
				View shoutcastHeading=trackInfoView.findViewById(
					R.id.shoutcast_heading
				);
				View shoutcastLine=trackInfoView.findViewById(
					R.id.shoutcast_line
				);
				TextView shoutcastText=(TextView)trackInfoView.findViewById(
					R.id.shoutcast_text
				);

				if(trackInfoShoutcast!=null
					 &&trackInfoShoutcast.length()>0){
					if(shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(
							View.VISIBLE
						);
					}

					if(shoutcastLine!=null) {
						shoutcastLine.setVisibility(
							View.VISIBLE
						);
					}

					if(shoutcastText!=null){
						shoutcastText.setText(
							trackInfoShoutcast
						);
						shoutcastText.setVisibility(
							View.VISIBLE
						);
					}
				}
				else{
					if(shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(
							View.GONE
						);
					}

					if(shoutcastLine!=null) {
						shoutcastLine.setVisibility(
							View.GONE
						);
					}

					if(shoutcastText!=null) {
						shoutcastText.setVisibility(
							View.GONE
						);
					}
				}
				
				View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine=trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);
				
				if(trackInfoDescription!=null
				   &&trackInfoDescription.length()>0){
					if(descriptionHeading!=null) {
						descriptionHeading.setVisibility(
							View.VISIBLE
						);
					}
					
					if(descriptionLine!=null) {
						descriptionLine.setVisibility(
							View.VISIBLE
						);
					}
					
					if(descriptionText!=null){
						descriptionText.setText(
							trackInfoDescription
						);
						descriptionText.setVisibility(
							View.VISIBLE
						);
						
						final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(
							R.id.scrollview
						);
						if(scrollView!=null){
							// Posted so the scroll runs after the dialog's current layout pass,
							// when the restored trackInfoScrollY offset can be reached; only the
							// description branch restores scrolling.
							scrollView.post(
								new Runnable(){
									@Override
									public final void run(){
										scrollView.scrollTo(
											0,
											trackInfoScrollY
										);
									}
								}
							);
						}
					}
				}
				else{
					if(descriptionHeading!=null) {
						descriptionHeading.setVisibility(
							View.GONE
						);
					}
					
					if(descriptionLine!=null) {
						descriptionLine.setVisibility(
							View.GONE
						);
					}
					
					if(descriptionText!=null) {
						descriptionText.setVisibility(
							View.GONE
						);
					}
				}
			}
		}
		else if(id==DIALOG_GETTING_INFO){
			// Copied into a final local so the listener and task work on this item even if the
			// field is cleared or replaced meanwhile.
			final AudioItem trackItem=trackInfoItem;
			
			if(trackItem!=null){
				if(trackItem.type.isLiveStream()){
					// Live streams are queried only when their URL is non-null and differs from
					// lastBadHtml; otherwise the dialog opens at once with TrackInfo2.empty(),
					// which gives just the item's title and description.
					if(isNewHtml(trackItem.uri)){
						// Get the info from the stream
						trackInfoItem=trackItem;
						Audio604102StreamInfoListener listener=new Audio604102StreamInfoListener(
							this,
							trackItem
						);
						StreamInfoTask infoTask=new StreamInfoTask(listener);
						trackInfoTask=infoTask;

						infoTask.execute(trackItem.uri);
					}
					else{
						// Just show the track info using default values
						showTrackInfo(
							trackItem,
							TrackInfo2.empty()
						);
					}
				}
				else{
					// Non-stream items are read either from the APK assets or through FileInfoTask
					// by URI; both paths report to the same Audio604102FileTrackInfoListener.
					trackInfoItem=trackItem;
					Audio604102FileTrackInfoListener listener=new Audio604102FileTrackInfoListener(
						this,
						trackItem
					);
					
					if(trackItem.isAsset()){
						// Get asset file info
						AssetInfoTask infoTask=new AssetInfoTask(listener);
						trackInfoTask=infoTask;
						
						try{
							// Asset paths are relative to the playlist folder: with folder "music"
							// and uri "a.mp3" the file opened is "music/a.mp3"; a null or empty
							// folder leaves the uri as it is.
							String filepath=trackItem.uri;
							String folder=playlist!=null?playlist.folder:null;
							if(folder!=null
								 &&!"".equals(folder)){
								filepath=folder+"/"+filepath;
							}
							infoTask.execute(
								getAssets().openFd(
									filepath
								)
							);
						}
						catch(IOException e){
							// openFd failed, so no task runs; the task fields are cleared and the
							// fallback runnable is posted to the main-thread handler instead of
							// being run from inside onPrepareDialog.
							e.printStackTrace();
							
							trackInfoTask=null;
							trackInfoItem=null;
							
							if(handler!=null){
								handler.post(
									new Audio604102FallbackTrackInfoRunnable(this, trackItem)
								);
							}
						}
					}
					else{
						// Get file info
						FileInfoTask infoTask=new FileInfoTask(listener);
						trackInfoTask=infoTask;
						
						infoTask.execute(trackItem.uri);
					}
				}
			}
			else{
				// With no item to look up, the progress dialog stays as shown and a failure toast
				// is posted.
				if(handler!=null){
					handler.post(
						new Audio604102TrackInfoFailureToast(this)
					);
				}
			}
		}
	}
	
	/**
	 * Returns false for a null URL and for a URL equal to lastBadHtml, so such a stream skips the
	 * network lookup.
	 */
	private boolean isNewHtml(String url){
		return url!=null&&!url.equals(lastBadHtml);
	}
	
	/**
	 * Called when a lookup ends. The task fields are cleared at once on the calling thread, while
	 * the view work is posted to the handler so it runs on the main thread even when this is
	 * called from a task.
	 */
	void showTrackInfo(
		final AudioItem item,
		final TrackInfo2 info
	){
		trackInfoTask=null;
		trackInfoItem=null;
		
		if(handler!=null){
			handler.post(
				new Runnable(){
					@Override
					public final void run(){
						removeDialog(
							DIALOG_GETTING_INFO
						);
						
						String shoutcast="";
						// Reference comparison: only the object returned by TrackInfo2.empty()
						// takes the title-only branch, whatever its field values.
						if(info!=null
							 &&info!=TrackInfo2.empty()){
							String newline=System.getProperty(
								"line.separator"
							);
							// The song title is appended after a blank line: item title "Radio"
							// and song "News" give "Radio", an empty line, then "News"; an empty
							// song title leaves just "Radio".
							trackInfoTitle=info.getSongTitle().length()
								 >0?item.title+newline+newline+info.getSongTitle():item.title;
							
							// Five lines: online or offline status (any non-zero status counts as
							// online), current and unique listeners, peak, maximum, and bitrate,
							// each formatted from a string resource.
							shoutcast=getString(
								info.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline
							)+newline
								+getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners
							)+newline
								+getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
							)+newline
								+getString(
								R.string.metadata_max_listeners,
								info.maxListeners
							)+newline
								+getString(
								R.string.metadata_bitrate,
								info.bitrate
							);
						}
						else{
							trackInfoTitle=item.title;
						}
						trackInfoShoutcast=shoutcast;
						// These sections stay hidden for lookups that end here, and the scroll
						// offset is reset so the new dialog starts at the top.
						trackInfoArtist="";
						trackInfoAlbum="";
						trackInfoYear="";
						trackInfoDescription=item.description;
						trackInfoScrollY=0;
						showingTrackInfo=true;

						// showingTrackInfo must be true before this call, because onPrepareDialog
						// fills the view only while the flag is set.
						showDialog(
							DIALOG_TRACK_INFO
						);

						isNewHtml(
							item.uri
						);
					}
				}
			);
		}
	}
	
	@Override
	protected final String getActivityTitle(){
		return getString(
			R.string.Audio604102_activity_title
		);
	}
	
	@Override
	protected final String getActivityType(){
		return "Audio";
	}
	
	/**
	 * Display rotation read in onCreate; -1 until a default display is found.
	 */
	private int displayRotation=-1;
	
	/**
	 * Runs on every start: reads the player type, binds the playback and cache services, and
	 * registers the receivers that onStop removes again.
	 */
	@Override
	public void onStart(){
		super.onStart();
		
		// Check preferred player
		playerType=PodcastPreferences.getPlayerType(
			this
		);
		
		// serviceBinding stops a second bind request while the first connection is still pending;
		// onStop clears both flags after unbinding.
		if(!serviceBound
		   &&!serviceBinding){
			serviceBinding=true;
			
			Intent intent=new Intent(
				"com.mivorio.dev528355.app507036.audio.action.START",
				null,
				this,
				AudioService.class
			);
			// The bind intent carries the START action and player type 0; the connection callback
			// stores the service reference.
			intent.putExtra(
				"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
				0
			);
			
			bindService(
				intent,
				audioServiceConnection,
				BIND_AUTO_CREATE
			);
		}
		// cacheBound becomes true only in the connection callback, so the bind is requested
		// whenever no connection has arrived yet.
		if(!cacheBound){
			bindService(
				new Intent(this, AudioCacheService.class),
				cacheServiceConnection,
				BIND_AUTO_CREATE
			);
		}
		
		// Each receiver is created only when its field is null; onStop unregisters it and sets the
		// field back to null, so every start registers exactly one fresh set.
		if(audioServiceReceiver==null){
			IntentFilter intentFilter=new IntentFilter(
				"com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.broadcast.ERROR"
			);
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT
			);
			
			audioServiceReceiver=new AudioServiceReceiver();
			if(audioServiceReceiver!=null) {
				localBroadcastManager.registerReceiver(
					audioServiceReceiver,
					intentFilter
				);
			}
		}
		
		if(setRingtoneReceiver==null){
			IntentFilter intentFilter=new IntentFilter(
				"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.SetRingtoneService.ERROR"
			);
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT
			);
			
			setRingtoneReceiver=new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null) {
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver,
					intentFilter
				);
			}
		}
		
		if(playlistManagerReceiver==null){
			IntentFilter intentFilter=new IntentFilter(
				"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			intentFilter.addAction(
				"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.ERROR"
			);
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT
			);
			
			playlistManagerReceiver=new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver,
					intentFilter
				);
			}
		}
		
		// Before the service has connected this shows the idle state; onServiceConnected calls it
		// again with real playback data.
		updateMusicControls();
	}
	
	/**
	 * Order matters here: the playlist is saved while it is still held, background work is
	 * cancelled, then services and receivers are released and cached views dropped.
	 */
	@Override
	public void onStop(){
		super.onStop();
		
		// The save is skipped while the manager is already saving or expanding.
		if(playlistExpandable
			 &&!Audio604102_PlaylistManager.isSavingOrExpanding(
			this
		)) {
			savePlaylist();
		}
		
		// cancel(true) interrupts the cache sync so it does not touch cacheService after the
		// unbind below.
		if(cacheSyncTask!=null){
			cacheSyncTask.cancel(
				true
			);
			cacheSyncTask=null;
		}
		
		if(serviceBound){
			unbindService(
				audioServiceConnection
			);
			
			serviceBound=false;
			serviceBinding=false;
		}
		if(cacheBound){
			unbindService(
				cacheServiceConnection
			);
			cacheBound=false;
		}
		
		if(audioServiceReceiver!=null){
			localBroadcastManager.unregisterReceiver(
				audioServiceReceiver
			);
			audioServiceReceiver=null;
		}
		
		if(setRingtoneReceiver!=null){
			localBroadcastManager.unregisterReceiver(
				setRingtoneReceiver
			);
			setRingtoneReceiver=null;
		}
		
		if(playlistManagerReceiver!=null){
			localBroadcastManager.unregisterReceiver(
				playlistManagerReceiver
			);
			playlistManagerReceiver=null;
		}
		
		// With trackTitleView null, updateMusicControls replaces the title from the service on the
		// next refresh; with seekBar null, progressUpdater stops reposting itself.
		trackTitleView=null;
		seekBar=null;
		
		stopRefreshAnimation();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	/**
	 * Saves the list scroll position and player state on every pause, so restoreListPosition finds
	 * them after any restart.
	 */
	@Override
	public void onPause(){
		super.onPause();
		
		saveListState();
		
		configChanging=false;
	}
	
	/**
	 * Coming back from stopped, an expandable playlist is reopened according to the manager's
	 * status: EXPANDED expands again and SAVED reloads from file; other statuses leave the
	 * playlist as it is.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		
		if(playlistExpandable){
			AdLoader.reset();
			
			PlaylistStatus status=Audio604102_PlaylistManager.readStatus(
				this
			);
			
			if(status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status==PlaylistStatus.SAVED) {
				// 86400000 ms is 24 hours, the same age onCreate computes as 24*60*60*1000.
				loadPlaylist(
					86400000
				);
			}
		}
	}
	
	/**
	 * The lookup task and blinker are stopped and references dropped before super.onDestroy.
	 */
	@Override
	public void onDestroy(){
		if(trackInfoTask!=null){
			trackInfoTask.cancel(
				true
			);
			trackInfoTask=null;
		}
		if(timeBlinker!=null){
			timeBlinker.stop();
		}
		
		trackInfoItem=null;
		
		audioService=null;
		
		super.onDestroy();
	}
	
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private final static int DIALOG_GETTING_INFO=3;
	private final static int DIALOG_TRACK_INFO=2;
	
	/**
	 * URL compared by isNewHtml; volatile makes a write from another thread visible to the main
	 * thread. Saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * True while the track-info dialog is open; the OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up; null when no lookup is pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	
	private TrackInfoLoader infoLoadTask;
	private View trackInfoView;
	
	/**
	 * Marks that a configuration change is under way; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		configChanging=true;
		
		return(super.onRetainCustomNonConfigurationInstance());
	}
	
	/**
	 * Order: inflate the controls and wire the clicks, set up the list, restore saved state, read
	 * the launch intent, then obtain the playlist and apply colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(
			savedInstanceState
		);
		
		localBroadcastManager=LocalBroadcastManager.getInstance(
			this
		);
		
		setActivityTitle(
			R.string.Audio604102_activity_title
		);
		
		ViewStub viewStub=(ViewStub)findViewById(
			R.id.music_controls
		);
		if(viewStub!=null){
			// The stub is filled with the music_controls layout; NO_ID keeps the id of the
			// inflated root rather than giving it a new one.
			viewStub.setLayoutResource(
				R.layout.music_controls
			);
			viewStub.setInflatedId(
				View.NO_ID
			);
			View view=viewStub.inflate();
			if(view==null) {
				viewStub.setVisibility(
					View.GONE
				);
			}
		}
		
		if(playButton==null) {
			playButton=(ImageButton)findViewById(
				R.id.play
			);
		}
		if(playButton!=null) {
			playButton.setOnClickListener(
				this
			);
		}
		
		if(pauseButton==null) {
			pauseButton=(ImageButton)findViewById(
				R.id.pause
			);
		}
		if(pauseButton!=null) {
			pauseButton.setOnClickListener(
				this
			);
		}
		
		ImageButton prevButton=(ImageButton)findViewById(
			R.id.prev
		);
		if(prevButton!=null) {
			prevButton.setOnClickListener(
				this
			);
		}
		
		ImageButton nextButton=(ImageButton)findViewById(
			R.id.next
		);
		if(nextButton!=null) {
			nextButton.setOnClickListener(
				this
			);
		}
		
		ImageButton shuffleButton=(ImageButton)findViewById(
			R.id.indicator_shuffle
		);
		if(shuffleButton!=null) {
			shuffleButton.setOnClickListener(
				this
			);
		}
		
		ImageButton repeatButton=(ImageButton)findViewById(
			R.id.indicator_repeat
		);
		if(repeatButton!=null) {
			repeatButton.setOnClickListener(
				this
			);
		}
		
		// The layout must contain R.id.recycler: this view is used without a null check here and
		// in several methods below.
		recyclerView=(RecyclerView)findViewById(
			R.id.recycler
		);
		recyclerView.setHasFixedSize(
			true
		);
		layoutManager=new LinearLayoutManager(
			this
		);
		recyclerView.setLayoutManager(
			layoutManager
		);
		
		boolean needsExpansion=false;
		
		// Activity re-shows managed dialogs that were open at save time, and onPrepareDialog then
		// reads these restored fields, so they are restored here in onCreate.
		if(savedInstanceState!=null){
			showingTrackInfo=savedInstanceState.getBoolean(
				"ShowingTrackInfo"
			);
			
			lastBadHtml=savedInstanceState.getString(
				"LastBad7Html"
			);
			
			trackInfoItem=savedInstanceState.getParcelable(
				"GettingTrackInfo"
			);
			// A lookup was pending at save time; the restored progress dialog starts it again, and
			// the playlist is requested with max age 0.
			if(trackInfoItem!=null) {
				needsExpansion=true;
			}
			
			trackInfoTitle=savedInstanceState.getString(
				"TrackInfoTitle"
			);
			trackInfoAlbum=savedInstanceState.getString(
				"TrackInfoAlbum"
			);
			trackInfoArtist=savedInstanceState.getString(
				"TrackInfoArtist"
			);
			trackInfoYear=savedInstanceState.getString(
				"TrackInfoYear"
			);
			trackInfoShoutcast=savedInstanceState.getString(
				"TrackInfoShoutcast"
			);
			trackInfoDescription=savedInstanceState.getString(
				"TrackInfoDescription"
			);
			trackInfoScrollY=savedInstanceState.getInt(
				"TrackInfoScrollY",
				0
			);
			myStatusText=savedInstanceState.getString(
				"StatusText"
			);
			// Only a non-null saved status replaces the title; otherwise the view keeps its layout
			// text until updateMusicControls runs.
			if(myStatusText!=null) {
				setTrackTitle(
					myStatusText
				);
			}
			refreshProgressRunning=savedInstanceState.getBoolean(
			  "StartProgressWhenActionReady"
			);
			needRefreshAction=savedInstanceState.getBoolean(
			  "NeedRefreshAction"
			);
			playlistExpandable=savedInstanceState.getBoolean(
			  "PlaylistIsExpandable"
			);
		}
		
		// Check the intent
		final Intent intent=getIntent();
		// The launch intent is read only on first creation; after recreation the auto-play request
		// is not repeated. -1 means no track to play.
		if(intent!=null&&savedInstanceState==null){
			autoPlayTrack=intent.getIntExtra(
				INTENT_AUTO_PLAY_TRACK,
				-1
			);
			
			intent.getBooleanExtra(
				INTENT_FROM_NOTIFICATION,
				false
			);
		}
		
		// Cleared here, so refreshTrackList and onServiceConnected play track 0 only if something
		// sets the flag later.
		pendingAutoPlay=false;
		
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made here.
		if(!Audio604102_PlaylistManager.isLoadingOrExpanding(
			this
		)){
			playlistExpandable=Playlist.isExpandable(
				this,
				R.array.Audio604102_track_types,
				R.array.Audio604102_track_files
			);
			
			if(playlistExpandable){
				needRefreshAction=true;
				
				// 0 when the info dialog is open or a lookup is pending; otherwise 24*60*60*1000 =
				// 86,400,000 ms. The value is sent to the manager as the max-age extra.
				long maxAge=showingTrackInfo||needsExpansion?0:24*60*60*1000;
				loadPlaylist(
					maxAge
				);
			}
			else{
				// A playlist that is not expandable is built at once from the four parallel string
				// arrays and shown without going through the manager.
				Playlist.PlaylistExpander playlistExpander=new Playlist.PlaylistExpander(
					this
				);
				
				playlistExpander.name = "Audio604102/playlist_121";
				
				playlistExpander=playlistExpander.addTracks(
					this,
					R.array.Audio604102_track_files,
					R.array.Audio604102_track_titles,
					R.array.Audio604102_track_descriptions,
					R.array.Audio604102_track_types
				);
				
				playlistExpander.source=Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode=getShuffleMode();
				playlistExpander.repeatMode=getRepeatMode();
				playlistExpander.ownerClass=getClass().getName();
				
				playlist=playlistExpander.build();
				
				refreshTrackList();
			}
		}
		else{
			// While the manager works, a recreated activity keeps its restored flags; only a first
			// creation computes them from the resources.
			if(savedInstanceState==null) {
				needRefreshAction=playlistExpandable=Playlist.isExpandable(
					this,
					R.array.Audio604102_track_types,
					R.array.Audio604102_track_files
				);
			}
			// Shows the refresh progress while an expansion started earlier is still running.
			if(Audio604102_PlaylistManager.isExpanding(
				this
			)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(
			AudioManager.STREAM_MUSIC
		);
		
		AdLoader.load(
			this,
			(LinearLayout)findViewById(
				R.id.contentAdLayout
			)
		);
		
		// getDefaultDisplay can return null, so displayRotation then stays -1.
		Display display=((WindowManager)getSystemService(
			WINDOW_SERVICE
		)).getDefaultDisplay();
		if(display!=null){
			displayRotation=display
			  .getRotation();
		}
		
		// Apply the default colors
		applyThemeColors(
			-1
		);
	}
	
	/**
	 * -1 for controlsColor leaves the bar color unchanged; iconColor goes straight to
	 * applyThemeColors, where -1 means the toolbar theme's text color.
	 */
	@Override
	protected final void applyColors(
		int controlsColor,
		int iconColor
	){
		if(controlsColor!=-1){
			this.controlsColor=controlsColor;
			
			LinearLayout musicControls=(LinearLayout)findViewById(
				R.id.music_controls
			);
			if(musicControls!=null) {
				musicControls.setBackgroundColor(
					this.controlsColor
				);
			}
		}
		
		applyThemeColors(
			iconColor
		);
	}
	
	/**
	 * When true and autoPlayTrack is -1, refreshTrackList and onServiceConnected start track 0 and
	 * clear the flag.
	 */
	boolean pendingAutoPlay;
	private boolean configChanging;
	/**
	 * Track index from the launch intent; -1 means none. It is used once and then set back to -1.
	 */
	private int autoPlayTrack=-1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean refreshProgressRunning;
	private boolean needRefreshAction;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to TrackLabels.getLabel when the share text would otherwise be empty.
	 */
	int currentIndex=-1;
	/**
	 * Permission request type (1 ringtone, 2 notification, 3 alarm) and track index waiting on the
	 * permission flow; both are -1 when nothing is pending and are set and cleared together.
	 */
	private int pendingPermissionRequest=-1;
	private int pendingTrackIndex=-1;
	/**
	 * Replaced in onStart by the preference read through PodcastPreferences.
	 */
	private PlayerType playerType=PlayerType.STREAM;
	private boolean playlistExpandable;
	
	/**
	 * Tailors the inflated menu before handing it to the superclass, which builds the rest.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater=getMenuInflater();
		menuInflater.inflate(
			R.menu.audio_list_options_menu,
			menu
		);
		// Share is always shown as an action with its icon when enabled and removed from the menu
		// otherwise.
		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS
				);
				
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a refresh recorded as waiting for
		// this item starts animating now.
		if(needRefreshAction) {
			refreshItem=menu.findItem(
				R.id.refresh
			);
			
			if(refreshProgressRunning) {
				startRefreshAnimation();
			}
		}
		else{
			refreshItem=null;

			menu.removeItem(
				R.id.refresh
			);
		}
		return(super.createOptionsMenu(menuInflater,menu));
	}
	
	/**
	 * Expands the refresh item's action view. If the menu has not been created yet, the flag
	 * records the request: called from onCreate with refreshItem null, refreshProgressRunning
	 * becomes true, onCreateOptionsMenu calls again with the item found, and the flag becomes
	 * false.
	 */
	private void startRefreshAnimation(){
		if(refreshItem!=null){
			MenuItemCompat.expandActionView(refreshItem);
		}
		
		refreshProgressRunning=refreshItem==null;
	}
	
	private void stopRefreshAnimation(){
		if(refreshItem!=null){
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressRunning=false;
	}

	/**
	 * The stored string must be a RepeatMode constant name, or valueOf throws
	 * IllegalArgumentException; with nothing stored the default is OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode(){
		SharedPreferences prefs=getAppPreferences();
		return prefs!=null?Playlist.RepeatMode.valueOf(
		  prefs.getString(
		    REPEAT_MODE,
		    Playlist.RepeatMode.OFF.name()
		  )
		):null;
	}

	/**
	 * Preference first; only when it yields null does this fall back to the playlist's mode, then
	 * the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode(){
		Playlist.RepeatMode mode=loadRepeatMode();
		if(mode==null) {
			mode=playlist!=null?playlist.repeatMode:
			     (audioService!=null?audioService.getRepeatMode()
				     :Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode(){
		SharedPreferences prefs=getAppPreferences();
		return prefs!=null?Playlist.ShuffleMode.valueOf(
		  prefs.getString(
		    PLAYLIST_MODE,
		    Playlist.ShuffleMode.SEQUENTIAL.name()
		  )
		):null;
	}

	private Playlist.ShuffleMode getShuffleMode(){
		Playlist.ShuffleMode mode=loadShuffleMode();
		if(mode==null) {
			mode=playlist!=null?playlist.shuffleMode:
			     (audioService!=null?audioService.getShuffleMode()
				     :Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * A named file shared by every instance holds the shuffle and repeat modes, while list
	 * position and player state go to getPreferences, which is private to this activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the accent color, SHUFFLE keeps the current drawable
	 * and switches it to the primary color, and any other mode resets it to the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode){
		ImageButton view=(ImageButton)findViewById(R.id.indicator_shuffle);
		if(view!=null){
			int color;
			switch(mode){
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color=accentIconColor;
					break;
				// SHUFFLE sets no drawable, so the icon shown is whatever was set earlier.
				case SHUFFLE:
					color=primaryIconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(
						accentIconColor,
						PorterDuff.Mode.SRC_IN
					);
					return;
			}
			view.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN
			);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode, then shows the toast if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,String toastText){
		if(playlist!=null) {
			playlist.shuffleMode=mode;
			if(playlist.shuffleMode==Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist=audioService!=null?audioService.getPlaylist():null;
		
		if(servicePlaylist!=null){
			servicePlaylist.shuffleMode=mode;
			// The service list is shuffled only if it is not already in the local playlist's
			// order, or when there is no local playlist, so the two orders stay aligned.
			if(servicePlaylist.shuffleMode==Playlist.ShuffleMode.SHUFFLE
			   &&(playlist!=null?!servicePlaylist.hasSameOrder(playlist):true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences prefs=getAppPreferences();
		if(prefs!=null){
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null){
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		
		if(toastText!=null
		   &&toastText.length()>0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent color; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view=(ImageView)findViewById(R.id.indicator_repeat);
		if(view!=null){
			int color;
			switch(mode){
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color=accentIconColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color=primaryIconColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color=primaryIconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(
						accentIconColor,
						PorterDuff.Mode.SRC_IN
					);
					return;
			}
			view.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN
			);
		}
	}

	/**
	 * The service gets the mode first, then the local playlist, the icon and the stored
	 * preference; a null or empty toastText shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String toastText){
		if(audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist!=null) {
			playlist.repeatMode=mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs=getAppPreferences();
		if(prefs!=null){
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null){
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if(toastText!=null
		   &&toastText.length()>0) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves OK and Cancel, so it must tell them apart by which; cancelListener
	 * covers Back and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener){
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			String action=intent.getAction();
			if("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET"
				   .equals(action)){
			}
			else if("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR"
								.equals(action)){
			}
		}
	}
	
	/**
	 * Translates AudioService broadcasts into control updates; registered in onStart and removed
	 * in onStop.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent
		){
			String action=intent.getAction();
			
			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// list's playback does not change these controls.
			if(!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED"
				 .equals(action)){
				String stateString=intent.getStringExtra(
					"com.mivorio.dev528355.app507036.extra.STATE"
				);
				intent.getIntExtra(
					"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
					0
				);
				
				// The STATE extra must be a PlaybackState constant name; a null or unknown value
				// makes valueOf throw.
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(
					stateString
				);
				
				switch(state){
				// A new track is preparing: show the service's now-playing text, show pause, stop
				// blinking and reset the position to 0:00.
				case Preparing:
					{
						if(audioService!=null) {
							setTrackTitle(
								audioService.getNowPlayingText()
							);
						}
						updatePlayButtons(
							true
						);
						stopTimeBlink();
						if(seekBar!=null) {
							seekBar.setProgress(
								0
							);
						}
						setCurrentTimeText(
							"0:00"
						);
					}
					break;
				// The seek bar may have been dropped in onStop, so it is looked up again before
				// being reset.
				case Stopped:
					{
						if(seekBar==null){
							seekBar=(SeekBar)findViewById(
								R.id.seekbar
							);
						}
						if(seekBar!=null) {
							seekBar.setProgress(
								0
							);
						}
						setCurrentTimeText(
							"0:00"
						);
						updatePlayButtons(
							false
						);
						stopTimeBlink();
						
						// The title is blanked unless it already shows the no_track text.
						if(myStatusText!=null
						   &&!myStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					{
						updateMusicControls();
						
						updatePlayButtons(
							true
						);
						stopTimeBlink();
					}
					break;
				// Paused: play is shown and the current time starts blinking until a Preparing,
				// Stopped or Playing state stops it.
				case Paused:
					{
						updatePlayButtons(
							false
						);
						if(timeBlinker!=null) {
							timeBlinker.start();
						}
					}
					break;
				default:
					break;
				}
				
				// Rows show per-track play state, so the adapter is refreshed after every state
				// change.
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED"
								.equals(action)){
				// The position is in the same units as the duration given to seekBar.setMax in
				// updateMusicControls; it is ignored while seekBar is null.
				if(seekBar!=null){
					int seconds=intent.getIntExtra(
						"com.mivorio.dev528355.app507036.extra.SEEK_POSITION",
						0
					);
					
					seekBar.setProgress(
						seconds
					);
					setCurrentTimeText(
						TimeFormatter.format(
							seconds
						)
					);
				}
			}
			else if("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED"
								.equals(action)) {
				String nowPlaying;
				String stateString=intent.getStringExtra(
					"com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT"
				);
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped, unless the title currently shows no_track.
				if(stateString==null
					 ||stateString.length()==0){
					nowPlaying=getString(
						R.string.no_track
					);
				}
				else{
					nowPlaying=stateString;
					
					if(audioService!=null
						 &&audioService.getState()==AudioService.PlaybackState.Stopped
						 &&myStatusText!=null
						 &&!myStatusText.equals(getString(R.string.no_track))) {
						nowPlaying="";
					}
				}
				setTrackTitle(
					nowPlaying
				);
			}
			else if("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED"
								.equals(action));
			else if("com.mivorio.dev528355.app507036.broadcast.ERROR"
								.equals(action)){
				// A null message leaves the title unchanged.
				String message=intent.getStringExtra(
					"com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE"
				);
				if(message!=null) {
					setTrackTitle(
						message
					);
				}
			}
		}
	}
	
	/**
	 * Applies results of Audio604102_PlaylistManager operations to this activity's playlist, icons
	 * and progress animation.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent
		){
			String action=intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;
			boolean useService;
			PlaylistStatus status;
			
			if("com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_LOADED"
				 .equals(action)){
				// Computed before playlist is replaced, because it compares the service's list
				// with the old local one; the modes are read first for the same reason.
				useService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode=getRepeatMode();
				shuffleMode=getShuffleMode();
				newPlaylist=Audio604102_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null){
					playlist =
					              newPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;

					// syncServicePlaylist keeps the service's current track selected in the new
					// list; when useService holds, the service is also given the list below.
					syncServicePlaylist(
						playlist
					);
					
					refreshTrackList();
					
					updateShuffleIcon(
						getShuffleMode()
					);
					updateRepeatIcon(
						getRepeatMode()
					);
					
					// The loaded list is written back through the manager right away.
					savePlaylist();
					
					if(useService){
						// Service is using the playlist so update its playlist too
						audioService.setPlaylist(
							playlist
						);
						
						// Resetting the retry count gives the new list a fresh set of attempts.
						audioService.retryCount=0;
					}
					
					updateMusicControls();
					
					// After the controls refresh, a paused service restarts the time blink, since
					// the receiver may have missed the Paused broadcast.
					if(audioService!=null
						 &&isPlayingCurrentPlaylist()
						 &&audioService.getState()==AudioService.PlaybackState.Paused){
						// Paused, so blink the current time
						if(timeBlinker!=null) {
							timeBlinker.start();
						}
					}
				}
			}
			else if("com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
								.equals(action)) {
				// Expand the playlist as it wasn't loaded.
				expandPlaylist();
			}
			else if("com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
								.equals(action)) {
				// Same handling as PLAYLIST_LOADED except the list is not saved again here:
				// expandPlaylist already asks the manager to save after expanding.
				useService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode=getRepeatMode();
				shuffleMode=getShuffleMode();
				
				newPlaylist=Audio604102_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null){
					playlist =
					              newPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;

					syncServicePlaylist(
						playlist
					);
					
					refreshTrackList();
					
					updateShuffleIcon(
						getShuffleMode()
					);
					updateRepeatIcon(
						getRepeatMode()
					);
					
					if(useService){
						// Service is using the playlist so update its playlist too
						audioService.setPlaylist(
							playlist
						);
						
						audioService.retryCount=0;
					}
				}
				// The progress animation stops whether or not the manager supplied a playlist.
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_SAVED"
								.equals(action)){
			}
			else if("com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.ERROR"
								.equals(action)){
				String stateString=intent.getStringExtra(
					"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS"
				);
				if(stateString!=null){
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the refresh progress, other statuses are ignored.
					status=PlaylistStatus.valueOf(
						stateString
					);
					
					switch(status){
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Asks the manager service to load FILENAME_PLAYLIST; the outcome arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis){
		Intent intent=new Intent(
			"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.action.LOAD",
			null,
			this,
			Audio604102_PlaylistManager.class
		);
		
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
			FILENAME_PLAYLIST
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		
		startService(
			intent
		);
	}
	
	/**
	 * Starts expansion: the manager receives the four array resource ids and the file to save
	 * into, and announces the result with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist(){
		Intent intent=new Intent(
			"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio604102_PlaylistManager.class
		);

		// A playlist with no tracks yet but with name, source, modes and owner class becomes the
		// manager's current playlist before the service starts, so the expansion fills it.
		Playlist.PlaylistExpander playlistExpander=new Playlist.PlaylistExpander(
		  this
		);

		playlistExpander.name = "Audio604102/playlist_121";

		playlistExpander.source=Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode=getShuffleMode();
		playlistExpander.repeatMode=getRepeatMode();
		playlistExpander.ownerClass=getClass().getName();

		Audio604102_PlaylistManager.setCurrentPlaylist(
		  playlistExpander.build());
		
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio604102_track_files
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio604102_track_titles
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio604102_track_descriptions
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio604102_track_types
		);
		
		// save after expanding so we don't have to again
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
			FILENAME_PLAYLIST
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		
		// Progress starts after the request is sent, and is stopped by the EXPANDED or
		// ERROR_EXPANDING broadcast.
		startService(
			intent
		);
		
		startRefreshAnimation();
	}
	
	/**
	 * The manager saves its current playlist, so this activity's list is handed over through
	 * setCurrentPlaylist before the SAVE intent starts.
	 */
	private void savePlaylist(){
		Intent intent=new Intent(
			"com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.action.SAVE",
			null,
			this,
			Audio604102_PlaylistManager.class
		);
		
		intent.putExtra(
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
			FILENAME_PLAYLIST
		);

		Audio604102_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(
			intent
		);
	}
	
	/**
	 * Shows the current playlist and then handles any pending auto-play.
	 */
	private void refreshTrackList(){
		if(recyclerView!=null){
			if(recyclerView.getAdapter()==null){
				// Setting this would reset scroll position otherwise
				recyclerView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio604102
					)
				);
			}
			else{
				PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// After the adapter gets the new list, the saved scroll position is applied again.
			restoreListPosition();
			
			if(playlist!=null
			   &&audioService!=null){
				// A requested track plays only when the service is stopped, or paused on a
				// different playlist; the request is dropped either way.
				if(autoPlayTrack>=0){
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Reads as isStopped() || (isPaused() && !samePlaylist): a service paused on
					// this same playlist is left paused rather than restarted.
					if(audioService.isStopped()
						 ||audioService.isPaused()&&!samePlaylist){
						playTrack(
							autoPlayTrack
						);
					}
					
					autoPlayTrack=-1;
				}
				else if(!pendingAutoPlay) {
					return;
				}
				else{
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped()
						 ||audioService.isPaused()&&!samePlaylist) {
						playTrack(0);
					}
				}
				
				pendingAutoPlay=false;
			}
		}
	}
	
	/**
	 * Scrolls to the index stored by saveListState; 0 when nothing is stored.
	 */
	private void restoreListPosition(){
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if(prefs!=null){
			int listIndex=prefs.getInt(LIST_INDEX,0);
			if(layoutManager!=null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, plus the player state name and current track index when
	 * a playlist exists.
	 */
	private void saveListState(){
		if(layoutManager!=null){
			int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty, so 0 is
			// stored.
			if(listIndex==-1) {
				listIndex=0;
			}
			SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
			if(prefs!=null){
				SharedPreferences.Editor editor=prefs.edit();
				if(editor!=null){
					editor.putInt(LIST_INDEX,listIndex);
					if(playlist!=null){
						editor.putString(PLAYER_STATE,playlist.playerState.name());
						editor.putInt(TRACK_INDEX,playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist){
		// Nothing happens until the service has connected, or when no list is given.
		if(audioService!=null&&newPlaylist!=null){
			Playlist servicePlaylist=audioService.getPlaylist();
			if(servicePlaylist!=null){
				Playlist.sync();
				// Compares against the playlist field; both receivers call this with playlist, so
				// the field and newPlaylist are the same object there.
				if(!servicePlaylist.matches(playlist)){
					// A different list leaves the service untouched: it keeps its own list and
					// this activity's list is not handed over.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex=servicePlaylist.getCurrentIndex();
					// Keep the service's index while, in the new list, it points at the service's
					// current item. Otherwise look that item up in the new list, first as an item
					// and then by path. The index is -1 when the service has no current item.
					if(trackIndex==-1
						 ||!AudioItem.areSame(newPlaylist.getItem(trackIndex),audioService.getCurrentItem())){
						// Figure out current track if it has been removed
						AudioItem currentTrack=audioService.getCurrentItem();
						if(currentTrack!=null){
							trackIndex=newPlaylist.indexOf(currentTrack);
							if(trackIndex==-1) {
								trackIndex=newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							trackIndex=-1;
						}
					}
					// An index still -1, or out of range after the lookups, leaves the new list's
					// current index unchanged.
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Map the play state
				newPlaylist.playerState=audioService.getState();
			}
			// Reached when the service has no list, or after the index and state have been carried
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount=0;
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent
		){
		}
	}
	
	/**
	 * Reconciles each playlist track's cache state with the files on disk and the service's
	 * playback. The activity field must be set before execute, since doInBackground dereferences
	 * it without a null check; the result is a Boolean saying whether rows need redrawing.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio604102 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean shouldUpdateAdapter = false;

			// Without a playlist or a bound cache service, false is returned and nothing changes.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentService is an item from the service only when the service holds this
					// playlist; currentTrack is acted on only together with samePlaylist.
					AudioItem currentService = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = activity.playlist.size();

					// isCancelled is checked before each track, so cancel(true) from onStop ends
					// the loop between items.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(
							i
						);
						if (audioItem != null){
							String filename = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(currentService);

							// Check if it's in the cache map
							boolean inCache = activity.cacheService.isTracked(
								filename
							);
							if (inCache) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(
									filename
								);

								// A track marked downloaded whose file is gone is marked not
								// downloaded. With caching disabled fileExists stays false, so
								// every downloaded entry is reset.
								if (cacheItem.downloaded) {
									// Check for existence of file
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(
													activity.cacheService.getFilePath(
															cacheItem.fileName
													));
											if (file.exists()) {
												// Already in cache
												fileExists = true;
											}
										}
									}

									// Update the state if the file has been deleted
									if (!fileExists) {
										activity.cacheService.setDownloaded(
												filename,
												false
										);
										shouldUpdateAdapter |= true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check for existence of file
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(
													activity.cacheService.getFilePath(
															cacheItem.fileName
													));
											if (file.exists()) {
												// Already in cache
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setDownloaded(
												filename,
												true
										);
									} else {
										activity.cacheService.setStatus(
												filename,
												CacheItem.CacheState.NONE
										);
									}
									shouldUpdateAdapter |= true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queue up anything we need to download
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()
											&& !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(
												audioItem.uri
										);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !currentTrack)) {
									// Left over from a track that is no longer playing
									activity.cacheService.setStatus(
											filename,
											CacheItem.CacheState.STOPPED
									);
									shouldUpdateAdapter |= true;
								}
							}
							// Sets the current track to STREAMING, PLAYING or PAUSED from the
							// service; any other service state leaves it as it is.
							if (samePlaylist && currentTrack) {
								// Service is playing the same playlist as this one, so make sure that
								// the current track is showing as playing
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(
												filename,
												CacheItem.CacheState.STREAMING
										);
									} else {
										activity.cacheService.setStatus(
												filename,
												CacheItem.CacheState.PLAYING
										);
									}
									shouldUpdateAdapter |= true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(
											filename,
											CacheItem.CacheState.PAUSED
									);
									shouldUpdateAdapter |= true;
								}
							}
						}
					}
				} else {
					// Check for caching files to let us know if they have been deleted or finished caching
					// so we can update the icon(s)
					int playlistCount = activity.playlist.size();

					// Without a service only downloaded flags and file presence are checked; no
					// queueing and no play-state changes.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(
							i
						);
						if (audioItem != null) {
							String filename = audioItem.uri;

							boolean inCache = activity.cacheService.isTracked(
								filename
							);
							if (inCache) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(
									filename
								);

								if (cacheItem.downloaded) {
									// Check for existence of file
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(
													activity.cacheService.getFilePath(
															cacheItem.fileName
													));
											if (file.exists()) {
												// Already in cache
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(
												filename,
												false
										);
										shouldUpdateAdapter |= true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check for existence of file
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(
													activity.cacheService.getFilePath(
															cacheItem.fileName
													));
											if (file.exists()) {
												// Already in cache
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setDownloaded(
												filename,
												true
										);
									} else {
										activity.cacheService.setStatus(
												filename,
												CacheItem.CacheState.NONE
										);
									}
									shouldUpdateAdapter |= true;
								}
							}
						}
					}
				}
			}

			return shouldUpdateAdapter;
		}
		
		/**
		 * Redraws all rows once when any track changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean shouldUpdateAdapter=(Boolean)result;
			if(!isCancelled()&&shouldUpdateAdapter) {
				if(activity.recyclerView!=null){
					RecyclerView.Adapter adapter=activity.
						recyclerView.
						getAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		/**
		 * With cancel(true), AsyncTask calls this instead of onPostExecute, so no redraw follows.
		 */
		@Override
		protected final void onCancelled() {}
	}
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Toast toast=null;
	
	/**
	 * Each tick sets the current time to timeBlinkVisible, then flips it; since it starts false,
	 * the first tick hides the time. The tick rate is set by BlinkTimer.
	 */
	private BlinkTimer timeBlinker=new BlinkTimer(
		new Runnable(){
			@Override
			public final void run(){
				if(currentTimeView!=null) {
					currentTimeView.setVisibility(
						timeBlinkVisible?View.VISIBLE:View.INVISIBLE
					);
					
					timeBlinkVisible=!timeBlinkVisible;
				}
			}
		}
	);
	
	/**
	 * Pause is shown only while playing is true and the service holds this playlist; otherwise
	 * play is shown.
	 */
	private void updatePlayButtons(boolean playing){
		boolean hasTrack=playing&&isPlayingCurrentPlaylist();
		
		if(playButton==null) {
			playButton=(ImageButton)findViewById(
				R.id.play
			);
		}
		if(playButton!=null){
			if(hasTrack) {
				playButton.setVisibility(
					View.GONE
				);
			}
			else {
				playButton.setVisibility(
					View.VISIBLE
				);
			}
		}
		
		if(pauseButton==null) {
			pauseButton=(ImageButton)findViewById(
				R.id.pause
			);
		}
		if(pauseButton!=null){
			if(hasTrack){
				pauseButton.setVisibility(
					View.VISIBLE
				);
			}
			else {
				pauseButton.setVisibility(
					View.GONE
				);
			}
		}
	}
	
	/**
	 * -1 takes the primary color from the toolbar theme's text color and keeps the current value
	 * when the theme is not found; any other value is used as given.
	 */
	private void applyThemeColors(int color){
		if(color==-1){
			// Get the normal color
			int theme=ThemeUtils.resolveResourceId(
				this,
				R.attr.toolbar_theme
			);
			if(theme!=0) {
				primaryIconColor=ThemeUtils.getTextColor(
					ThemeUtils.createThemedContext(this, theme)
				);
			}
		}
		else{
			primaryIconColor=color;
		}
		
		// With no toolbar theme the accent color stays equal to the primary; otherwise it is
		// derived from the theme's secondary text color and the primary.
		accentIconColor=primaryIconColor;
		
		// Get the accent color
		int theme=ThemeUtils.resolveResourceId(
			this,
			R.attr.toolbar_theme
		);
		if(theme!=0) {
			accentIconColor=ThemeUtils.getSecondaryTextColor(
				ThemeUtils.createThemedContext(this, theme),
				primaryIconColor
			);
		}
		
		ImageView imageView=(ImageView)findViewById(R.id.play);
		if(imageView!=null){
			imageView.setColorFilter(
				primaryIconColor,
				PorterDuff.Mode.SRC_IN
			);
		}

		imageView=(ImageView)findViewById(R.id.pause);
		if(imageView!=null){
			imageView.setColorFilter(
				primaryIconColor,
				PorterDuff.Mode.SRC_IN
			);
		}
		
		TextView textView=(TextView)findViewById(R.id.track_title);
		if(textView!=null){
			textView.setTextColor(
				primaryIconColor
			);
		}
		
		textView=(TextView)findViewById(R.id.time_current);
		if(textView!=null){
			textView.setTextColor(
				primaryIconColor
			);
		}

		imageView=(ImageView)findViewById(R.id.prev);
		if(imageView!=null){
			imageView.setColorFilter(
				primaryIconColor,
				PorterDuff.Mode.SRC_IN
			);
		}
		
		imageView=(ImageView)findViewById(R.id.next);
		if(imageView!=null){
			imageView.setColorFilter(
				primaryIconColor,
				PorterDuff.Mode.SRC_IN
			);
		}
		
		// Shuffle and repeat get the accent color here; updateShuffleIcon and updateRepeatIcon
		// later recolor them by mode.
		imageView=(ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView!=null){
			imageView.setColorFilter(
				accentIconColor,
				PorterDuff.Mode.SRC_IN
			);
		}
		
		imageView=(ImageView)findViewById(R.id.indicator_repeat);
		if(imageView!=null){
			imageView.setColorFilter(
				accentIconColor,
				PorterDuff.Mode.SRC_IN
			);
		}
		
		textView=(TextView)findViewById(R.id.time_total);
		if(textView!=null){
			textView.setTextColor(
				primaryIconColor
			);
		}
	}

	/**
	 * Return from the system write-settings screen. If access was granted the saved request goes
	 * on to the storage-permission step; otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data
	){
		switch(requestCode){
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
				if(canWriteSettings()){
					if(pendingPermissionRequest!=-1
						&&pendingTrackIndex!=-1) {
						requestStoragePermission(pendingPermissionRequest,pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Each item's id is a track position and its group picks the action; the groups added by
	 * onCreateItemContextMenu are 6, 1, 2, 3 and 4.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		Intent intent;
		AudioItem trackItem;

		// -1 means no track position, so the superclass handles the item.
		int trackIndex=item.getItemId();
		if(trackIndex!=-1){
			switch(item.getGroupId()){
				case 1:
					// Set Ringtone
					if(ringtoneMenuEnabled) {
						// Setting a sound first needs write-settings access (on Android M and
						// later) and then storage permission; request types 1 to 3 equal the
						// REQUEST_CODE_SET_* constants.
						if(canWriteSettings()){
							requestStoragePermission(1,trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					// Set Notification sound
					if(notificationMenuEnabled) {
						if(canWriteSettings()){
							requestStoragePermission(2,trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					// Set alarm sound
					if(alarmMenuEnabled) {
						if(canWriteSettings()){
							requestStoragePermission(3,trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					// Share
					intent=null;

					// Shares describeNowPlaying for the chosen row as plain text, or shows a toast
					// when there is no playlist or item.
					if(shareContextEnabled) {
						if(this.playlist!=null){
							trackItem=this.playlist.getItem(
								trackIndex
							);
							if(trackItem!=null){
								String message=describeNowPlaying(
									trackItem
								);
								if(message.length()==0) {
									message=getString(
										R.string.listening_to,
										TrackLabels.getLabel(
											this,
											currentIndex
										)
									);
								}

								intent=new Intent(
									Intent.ACTION_SEND
								);
								intent.setType(
									"text/plain"
								);
								intent.putExtra(
									Intent.EXTRA_TEXT,
									message
								);
							}
							else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
								).show();
							}
						}
						else {
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
							).show();
						}

						if(intent!=null){
							startActivity(
								intent
							);
						}
					}
					break;
				case 6:
					// Track Info
					if(this.playlist!=null){
						trackItem=this.playlist.getItem(
							trackIndex
						);
						if(trackItem!=null) {
							// Showing the progress dialog starts the lookup, because
							// onPrepareDialog reads trackInfoItem.
							trackInfoItem=trackItem;
							showDialog(
								DIALOG_GETTING_INFO
							);
						}
					}
					break;
				case 11:
					// Save For Later
					if(this.playlist!=null){
						trackItem=this.playlist.getItem(
							trackIndex
						);
						// Live streams and non-cacheable items are skipped without a message.
						if(trackItem!=null
							 &&trackItem.isCacheable()){
							// Download and autoplay it when complete
							if(!trackItem.type.isLiveStream()){
								PendingIntent finishedIntent=null;
								int playIntentId=IdGenerator.next();
								Playlist playlistClone=this.playlist;
								
								String title=trackItem.title;
								
								// Builds the PLAY intent the cache service fires when the download
								// ends; it carries the track index, playlist id, manager prefix
								// and, when present, the title.
								Intent playIntent=new Intent(
									"com.mivorio.dev528355.app507036.audio.action.PLAY",
									null,
									this,
									AudioService.class
								);
								playIntent.putExtra(
									"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
									trackIndex
								);
								playIntent.putExtra(
									"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
									0
								);
								
								if(playlistClone!=null) {
									playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlistClone.id);
								}
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604102_PlaylistManager.getActionPrefix());
								
								if(title!=null
								   &&!title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
								}
								
								// A second PendingIntent lets the service reload this playlist
								// from FILENAME_PLAYLIST before playing.
								Intent playlistLoadIntent=Audio604102_PlaylistManager.createLoadIntent(
									this,
									FILENAME_PLAYLIST
								);
								PendingIntent playlistLoadedIntent=PendingIntent.getService(
									this,
									IdGenerator.next(),
									playlistLoadIntent,
									0
								);
								playIntent.putExtra(
									"com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
									playlistLoadedIntent
								);
								
								// Each PendingIntent gets a new request code from IdGenerator, so
								// a later download does not replace an earlier one's intent.
								finishedIntent=PendingIntent.getService(
									this,
									playIntentId,
									playIntent,
									0
								);
								if(finishedIntent!=null){
									// When bound, the cache service is called directly; otherwise
									// the same request goes out as a DOWNLOAD intent with AUTOPLAY
									// true.
									if(cacheService!=null){
										this.cacheService.download(
											trackItem.uri,
											false,
											true,
											finishedIntent
										);
									}
									else {
										intent = new Intent(
											"com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);

										intent.putExtra(
											"com.mivorio.dev528355.app507036.extra.FROM_URI",
											trackItem.uri
										);
										intent.putExtra(
											"com.mivorio.dev528355.app507036.extra.AUTOPLAY",
											true
										);
										intent.putExtra(
											"com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
											finishedIntent
										);

										startService(
											intent
										);
									}
									
									getEventName();
									getString(
										R.string.Audio604102_activity_title
									);
									Analytics.logEvent(
										"Audio",
										"Play",
										"Audio604102"
									);
								}
								else{
									Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
									).show();
								}
							}
						}
					}
					break;
				case 12:
					// Download
					if(this.playlist!=null){
						trackItem=this.playlist.getItem(
							trackIndex
						);
						if(trackItem!=null
							 &&trackItem.isCacheable()){
							// Just download it
							if(!trackItem.type.isLiveStream()) {
								// Like save for later but with AUTOPLAY false and no completion
								// intent.
								if(cacheService==null) {
									intent = new Intent(
										"com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);

									intent.putExtra(
										"com.mivorio.dev528355.app507036.extra.FROM_URI",
										trackItem.uri
									);
									intent.putExtra(
										"com.mivorio.dev528355.app507036.extra.AUTOPLAY",
										false
									);
									
									startService(
										intent
									);
								}
								else{
									cacheService.
									startDownload(
										trackItem.uri
									);
								}
							}
						}
					}
					break;
				// Cancelling requires a bound cache service; without one nothing happens.
				case 13:
					// Cancel download
					if(this.playlist!=null
						 &&cacheService!=null){
						trackItem=this.playlist.getItem(
							trackIndex
						);
						if(trackItem!=null) {
							this.cacheService.cancelDownload(
								trackItem.uri
							);
						}
					}
					break;
				// Both groups start the track, and the play is logged under the same event as a
				// row click.
				case 14:
				case 15:
					// Play
					playTrack(
						trackIndex
					);

					getEventName();
					getString(
						R.string.Audio604102_activity_title
					);
						
					Analytics.logEvent(
						"Audio",
						"Play",
						"Audio604102"
					);
					break;
				// Pause and stop act only on the row that is current in the playlist the service
				// holds; other rows do nothing.
				case 16:
					// Pause
					if(audioService!=null
						 &&this.playlist!=null){
						if(this.playlist.isSamePlaylist(
							audioService.getPlaylist()
						)
							 &&this.playlist.isCurrentIndex(
							trackIndex
						)){
							audioService.retryCount=0;
							audioService.setAutoResume(
								false
							);
							
							intent=new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
							);
							startService(
								intent
							);
						}
					}
					break;
				case 17:
					// Stop
					if(audioService!=null
						 &&this.playlist!=null){
						if(this.playlist.isSamePlaylist(
							audioService.getPlaylist()
						)
							 &&this.playlist.isCurrentIndex(
							trackIndex
						)){
							audioService.retryCount=0;
							audioService.setAutoResume(
								false
							);
							
							intent=new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
							);
							startService(
								intent
							);
						}
					}
					break;
				case 18:
					// Rewind to the start
					if(audioService!=null
						 &&this.playlist!=null){
						// For the service's current track this seeks to 0 and resets the cached
						// position; for any other row only the cached position is reset, which
						// needs a bound cache service.
						boolean changedList=false;
						
						if(this.playlist.isSamePlaylist(
							audioService.getPlaylist()
						)
							 &&this.playlist.isCurrentIndex(
							trackIndex
						)){
							audioService.retryCount=0;
							audioService.setAutoResume(
								false
							);
							audioService.seekTo(
								0
							);

							if(cacheService!=null){
								cacheService.setPosition(
									this.playlist.getUri(trackIndex),
									0
								);
							}
							
							changedList=true;
						}
						else if(cacheService!=null){
							cacheService.setPosition(
								this.playlist.getUri(trackIndex),
								0
							);
							
							changedList=true;
						}
						
						if(changedList){
							RecyclerView.Adapter adapter=recyclerView.getAdapter();
							if(adapter!=null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete goes through a DELETE intent when the cache service is not bound, and
				// through deleteCacheEntry when it is.
				case 19:
					// Delete
					if(this.playlist!=null){
						trackItem=this.playlist.getItem(
							trackIndex
						);
						if(trackItem!=null) {
							if(cacheService==null) {
								intent = new Intent(
									"com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);

								intent.putExtra(
									"com.mivorio.dev528355.app507036.extra.FROM_URI",
									trackItem.uri
								);

								startService(
									intent
								);
							}
							else{
								cacheService.
								deleteCacheEntry(
									trackItem.uri
								);
							}
						}
					}
					break;
				default:
					return(super.onContextItemSelected(item));
			}
		}
		else{
			return(super.onContextItemSelected(item));
		}
		// Any handled group returns true, even when a guard skipped the action.
		return(true);
	}
	
	/**
	 * Handles the music-control buttons; each needs audioService except prev and next, which fall
	 * back to moving the local selection.
	 */
	@Override
	public void onClick(View view){
		if(view!=null){
			int id=view.getId();
			
			if(id==R.id.play) {
				// Start the service and play
				if(audioService!=null){
          // The service takes this list before playing, so PLAY's track index refers to it; index
          // 0 is sent when there is no playlist.
          audioService.setPlaylist(playlist);
					
					audioService.retryCount=0;
					
					Intent intent=new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					
					intent.putExtra(
						"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
						playlist!=null?playlist.getCurrentIndex():0
					);
					intent.putExtra(
						"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
						0
					);
					
					startService(
						intent
					);

					getEventName();
					getString(
						R.string.Audio604102_activity_title
					);
					
					Analytics.logEvent(
						"Audio",
						"Play",
						"Audio604102"
					);
				}
			}
			else if(id==R.id.pause) {
				// Pause
				if(audioService!=null){
					Intent intent=new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					
					startService(
						intent
					);
				}
			}
			else if(id==R.id.stop) {
				// Stop
				if(audioService!=null){
					Intent intent=new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					
					startService(
						intent
					);
				}
			}
			else if(id==R.id.prev) {
				// Previous Track
				if(isPlayingCurrentPlaylist()){
					// While the service holds this playlist it moves tracks itself; otherwise only
					// the local selection moves and the rows are redrawn.
					Intent intent=new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					
					startService(
						intent
					);
				}
				else if(playlist!=null){
					playlist.previous();
					
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
				else{
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if(id==R.id.next) {
				// Next Track
				if(isPlayingCurrentPlaylist()){
					Intent intent=new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					
					startService(
						intent
					);
				}
				else if(playlist!=null){
					playlist.next(
						Playlist.AdvanceReason.MANUAL
					);
					
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
				else{
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if(id==R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; the new mode is shown as a toast.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				}
				else{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id==R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode=getRepeatMode();
				switch(mode) {
				case OFF:
					// turn on for this track
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					// turn on for all tracks
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					// turn off
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Rebuilds the seek bar, times, title and play buttons from the service; the seek bar is
	 * looked up again each call because onStop drops it.
	 */
	private void updateMusicControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// No service, or a service on another playlist, resets everything to the idle look:
			// 0:00 times, no_track title, play shown.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);

			{
				// Duration and position are read only once the service is prepared; before that
				// the bar stays at 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// List track title as well
					if (trackTitleView == null || myStatusText == null || myStatusText
			.equals(getString(R.string.no_track))) {
						// The title is replaced only when the view was not cached yet, no text is
						// recorded, or it shows no_track, so an error message set earlier stays.
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					// -1 from the service means no position, shown as 0:00; a -1 duration is shown
					// the same way.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(
								TimeFormatter.format(seekPosition)
						);
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(
								TimeFormatter.format(duration)
						);
					} else
						setTotalTimeText("0:00");

					// Starts the once-per-second progressUpdater, which reposts itself while the
					// service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				// Replaced on every call, so only one listener is attached at a time.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; setProgress calls from code report fromUser
						// false. The time text follows the drag even when the service holds
						// another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean playing = audioService.isPlaying();

				updatePlayButtons(playing);
			}
		}
	}

	/**
	 * A single Toast is reused, so quick successive changes update one toast instead of queueing
	 * several.
	 */
	private void showToast(final String message){
		if(message!=null
		   &&message.length()>0){
			if(toast==null) {
				toast=Toast.makeText(
					this,
					"",
					Toast.LENGTH_SHORT
				);
			}
			
			if(toast!=null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Before Android M no runtime approval is needed, so true is returned.
	 */
	private boolean canWriteSettings(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The pending pair is stored first, so onActivityResult can resume the request after the
	 * settings screen returns.
	 */
	private void requestWriteSettingsPermission(final int requestType,final int trackIndex){
		pendingPermissionRequest=requestType;
		pendingTrackIndex=trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package; the result comes back with
							// request code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
							startActivityForResult(intent,REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// intentional fall-through
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; that hides
	 * the ringtone menu item and blocks setting a ringtone.
	 */
	private boolean hasTelephony(){
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE
		);
		// A missing TelephonyManager counts as having telephony.
		return(telephonyManager==null||telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The view is looked up once and cached; a null result is looked up again on the next call.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * The text is recorded even when the view cannot be found, so onSaveInstanceState and the
	 * no_track checks still see it.
	 */
	private void setTrackTitle(String text)
	{
		myStatusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Acts only when the time view is cached, and makes it visible again because the blink may
	 * have left it hidden.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Negative positions are ignored, for example -1 when the adapter has no position for the
	 * click.
	 */
	@Override
	public final void onItemClick(final int position) {
		if(position<0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(
		  R.string.Audio604102_activity_title
		);
		Analytics.logEvent(
		  "Audio",
		  "Play",
		  "Audio604102"
		);
	}

	/**
	 * The track position becomes each item's id and the group numbers match onContextItemSelected.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if(audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the position has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone option also needs a device with telephony.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareContextEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Builds "title (artist, album, year)" with the missing parts left out: title "Song", artist
	 * "A" and year "2001" give "Song (A, 2001)". Remote items then get a space and their URI.
	 */
	private void describeNowPlaying(StringBuilder stringBuilder, AudioItem audioItem) {
		if(audioItem != null) {
			String title = audioItem.title;
			boolean hasTitle = title != null && title.length() > 0;
			
			String trackArtist = audioItem.artist;
			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			
			String trackAlbum = audioItem.album;
			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			
			String trackYear = audioItem.year;
			boolean hasYear = trackYear != null && trackYear.length() > 0;
			
			// Without a title, only the URI is written, or nothing when the URI is empty too.
			if (hasTitle) {
				stringBuilder.append(title);
				
				if (hasArtist || hasAlbum || hasYear) {
					stringBuilder.append(" (");
					if (hasArtist) {
						stringBuilder.append(trackArtist);
						
						if (hasAlbum)
							stringBuilder.append(", ").append(trackAlbum);
						
						if (hasYear)
							stringBuilder.append(", ").append(trackYear);
					} else if (hasAlbum) {
						stringBuilder.append(trackAlbum);
						
						if (hasYear)
							stringBuilder.append(", ").append(trackYear);
					} else
						stringBuilder.append(trackYear);
					
					stringBuilder.append(")");
				}
				
				if(audioItem.isRemote()) {
					if (stringBuilder.length() > 0)
						stringBuilder.append(" ");
					
					stringBuilder.append(audioItem.uri);
				}
			} else {
				String filename = audioItem.uri;
				if(filename != null && filename.length() > 0) {
					stringBuilder.append(filename);
				}
			}
		}
	}

	/**
	 * The description goes into the listening_to string resource as its argument.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		StringBuilder stringBuilder = new StringBuilder();

		describeNowPlaying(stringBuilder, audioItem);

		String message = stringBuilder.toString();
		return getString(R.string.listening_to,message);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each handled item returns true; items left with handled false also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			// The list position is saved before expanding, so the refreshed list can scroll back
			// to it.
			case R.id.refresh:
				// Refresh the track list
				saveListState();
			  expandPlaylist();

				getEventName();
				getString(R.string.Audio604102_activity_title);

				Analytics.logEvent(
				  "Audio",
				  "Refresh",
				  "Audio604102"
				);
				break;
			case R.id.share:
				String message = "";

				// A prepared service supplies the text: its now-playing text unless empty or
				// no_track, plus the URI when the current item is remote. Otherwise the local
				// current item is described.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null  && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0)
							message += " ";

						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();

					message = describeNowPlaying(currentItem);
				}

				// An empty message falls back to the label TrackLabels gives for currentIndex.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;
			// Repeat items are handled only with a playlist; without one they go to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			// The mode is set, and handled stays false, so the superclass also receives the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatItemId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Created with the activity, so posted runnables run on the main thread, which the track-info
	 * callbacks rely on.
	 */
	private final Handler handler=new Handler();
	
	/**
	 * On connect the controls are refreshed, the lists are reconciled with the service, then any
	 * pending auto-play runs and the mode icons are updated.
	 */
	private ServiceConnection audioServiceConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder holds a reference to the service; get() supplies the instance used
			// through the rest of this activity.
			audioService = (AudioService)serviceBinder.serviceReference.get();

			serviceBound = true;

			updateMusicControls();
			
			// A service already paused on this playlist starts the time blink, since the Paused
			// broadcast came before this activity was listening.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null)
					timeBlinker.start();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list without
				// auto-resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;
					
					audioService.setAutoResume(false);
				} else {
					// For the same playlist the local field adopts the service's list object, so
					// index and state changes made by either side are seen by both.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// autoPlayTrack takes priority over pendingAutoPlay, and both are cleared once
				// used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);

					pendingAutoPlay=false;
				}
			}

			// The icons are refreshed here because the mode can now fall back to the service's
			// value.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		// Only serviceBound is cleared here.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * The cache service opens FILENAME_CACHE before merging this playlist's own cache file into
	 * it, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			
			cacheService = (AudioCacheService)binder.serviceReference.get();
			
			cacheBound = true;
			
			cacheService.selectFile(
				FILENAME_CACHE
			);
			cacheService.mergeCache(
				"Audio604102_cache.dat"
			);
		}

		// Clears the bound flag and the info load task when the cache service goes away.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			
			infoLoadTask = null;
		}
	};
	
	/**
	 * Moves the seek bar once per second; it reposts itself only while the service plays and the
	 * seek bar exists, so onStop, which sets seekBar to null, ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// -1 means no position; the time then shows 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(
							TimeFormatter.format(seekPosition)
					);
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Marks the track as current locally, then asks the service to play it; nothing is sent unless
	 * both the adapter item and the service exist.
	 */
	private void playTrack(int trackIndex){
		Playlist playlist=this.playlist;
		
		if(playlist!=null) {
			playlist.setCurrentIndex(
				trackIndex
			);
		}

		// The adapter must already be set, since getAdapter is cast and used without a check on
		// recyclerView.
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track=adapter!=null?adapter.getItem(trackIndex):null;
		if(track!=null&&audioService!=null){
			audioService.setPlaylist(
				playlist
			);

			audioService.retryCount=0;
			audioService.setAutoResume(
				false
			);
			
			Intent intent=new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			
			intent.putExtra(
				"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
				trackIndex
			);
			
			startService(
				intent
			);
			
			// Dropping the cached title view lets updateMusicControls replace the title with the
			// new track's text.
			trackTitleView=null;
			
			// Before the connection exists the service is bound with the same PLAY intent;
			// otherwise the controls refresh at once.
			if(!serviceBound){
				serviceBinding=true;
				
				bindService(
					intent,
					audioServiceConnection,
					BIND_AUTO_CREATE
				);
			}
			else {
				updateMusicControls();
			}
		}
	}
	
	/**
	 * Callers pass RingtoneManager types, which requestStoragePermission and
	 * onRequestPermissionsResult map from request codes 1 to 3.
	 */
	private String getSoundTypeName(int soundType) {
		final int resId;
		
		// Any other value, including 3, throws.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		
		return getString(resId);
	}
	
	/**
	 * Checks, in order, mounted storage, a playlist, a valid item, a non-stream item and, for
	 * ringtones, telephony; each failure shows a toast and stops. On success SetRingtoneService
	 * does the work and reports through SetRingtoneReceiver's actions.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (!isExternalStorageMounted()) {
			// no external storage is mounted. can't write sound file to set as sound
			Toast.makeText(
				this, 
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)
				),
				Toast.LENGTH_LONG
			).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(
				this, 
				R.string.error_no_playlist,
				Toast.LENGTH_LONG
			).show();

			return;
		}
		
		// get the selected item in the list
		AudioItem item = null;

		// An out-of-range index leaves item null and ends in the "could not get selected item"
		// toast.
		if (playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);

		if (item == null) {
			Toast.makeText(
				this, 
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG
			).show();

			return;
		}
		
		if (item.type.isLiveStream()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_live_stream,getSoundTypeName(soundType)),
				Toast.LENGTH_LONG
			).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
				this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG
			).show();

			return;
		}
		
		// The service receives the item, the playlist folder and the RingtoneManager type.
		Intent intent = new Intent(
			this,
			SetRingtoneService.class
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM",
			item
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder
		);
		intent.putExtra(
			"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",
			soundType
		);
		
		startService(
			intent
		);
	}

	/**
	 * requestType doubles as the permission request code, so onRequestPermissionsResult maps it
	 * back to the sound type.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = trackIndex;
		// Without the permission, a rationale dialog comes first when the platform asks for one;
		// otherwise the system prompt is shown directly.
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field at click time, so the request code is
										// whatever is pending when the dialog is answered.
										ActivityCompat.requestPermissions(Audio604102.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// intentional fall-through
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingPermissionRequest);
			}
		} else {
			// Permission has already been granted.
			switch (pendingPermissionRequest) {
				// Already granted: the pending request is carried out at once; types other than 1
				// to 3 do nothing.
				case REQUEST_CODE_SET_RINGTONE:
					setAsSound(trackIndex,RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setAsSound(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setAsSound(trackIndex,RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after running, so a repeat needs a new menu choice.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Every result, granted or not and whatever its code, ends with the pending pair cleared.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	){
		switch(requestCode){
			// If request is cancelled, the result arrays are empty.
			case REQUEST_CODE_SET_RINGTONE:
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
					setAsSound(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
					setAsSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
					setAsSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults
				);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * True only for the MEDIA_MOUNTED state; read-only and other states return false.
	 */
	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
	
	/**
	 * These equal the context-menu group numbers for the three sound types and serve as permission
	 * request codes.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the write-settings screen, kept separate from the permission codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Keys in the shared file from getAppPreferences, holding RepeatMode and ShuffleMode constant
	 * names.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys in getPreferences, written by saveListState.
	 */
	private static final String LIST_INDEX="listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String TRACK_INDEX = "currentTrack";
	/**
	 * Extras read from the launch intent in onCreate.
	 */
	private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String INTENT_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Playlist file used for loading, saving, expanding and the reload intent attached to
	 * save-for-later downloads.
	 */
	private static final String FILENAME_PLAYLIST = "Audio604102_playlist.json";
	/**
	 * Cache file selected when the cache service connects, before the activity's own cache file is
	 * merged in.
	 */
	private static final String FILENAME_CACHE = "audio_cache.dat";
	
	/**
	 * Last text put in the title; saved as "StatusText" and compared with no_track to decide
	 * whether service updates may replace it.
	 */
	private String myStatusText;
	
	/**
	 * serviceBinding is set when a bind is requested and serviceBound when the connection arrives;
	 * onStart binds only when both are false.
	 */
	private boolean serviceBinding, serviceBound;
	
	/**
	 * Switches for the context and options menu entries; all start true.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareContextEnabled = true, shareActionEnabled = true;
	
	/**
	 * Next visibility for the blinking time; flipped on each blink tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Called by the track-info callbacks (Audio604102FileTrackInfoListener,
	 * Audio604102FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * The lookup's item is used up and a new dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	void updateTrackLabels() {
		removeDialog(DIALOG_TRACK_INFO);
	}
}
