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
import android.content.res.AssetFileDescriptor;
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

public class Audio603961 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Last text passed to setTrackTitle; saved as StatusText so the title survives recreation, and
	 * compared with the no_track string to decide whether a newer now-playing text may replace it.
	 */
	private String statusText;
	/**
	 * Root of the inflated audio_track_info layout, created with dialog 2 in onCreateDialog and
	 * filled in onPrepareDialog; null until that dialog is first built.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
	 * reapplied to its scroll view when the description is shown; reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Field values for the track-info dialog: title, album, artist, year, stream statistics and
	 * description. They are set just before showDialog(2) and kept in the instance state so the
	 * dialog can be refilled after recreation; a null or empty value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being looked up while progress dialog 3 is up; cleared when a
	 * lookup ends or is cancelled. Saved as GettingTrackInfo, and a non-null value on restore
	 * counts as track info being restored.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background lookup feeding the track-info dialog; cancelling progress dialog 3 or destroying
	 * the activity cancels it and drops the reference.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Stream address compared by hasChanged; when a live stream's uri equals it, no stream lookup
	 * runs and the dialog opens with empty statistics. Kept in the instance state under
	 * LastBad7Html.
	 */
	volatile String lastFailedHtml;
	/**
	 * True when the playlist comes from Audio603961_PlaylistManager instead of being built in
	 * place; only then is it reloaded in onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both a playlist and the bound service exist; honoured in
	 * onServiceConnected or refreshList, whichever finds both present, and cleared there.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu, or null while the menu does not exist or the refresh
	 * item was removed; expanding its action view shows refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is asked for before the menu item exists, so
	 * onCreateOptionsMenu can start it later; also kept in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set for manager-backed playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is meant to be on screen; onPrepareDialog fills the dialog
	 * only when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. When the bound service already holds an equal list, this field
	 * is replaced by the service's instance so both share one current index.
	 */
	private Playlist playlist;
	private TrackInfoLoader cacheConnectionHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to TrackLabels.getLabel to build share text when no track text is available; starts
	 * at -1.
	 */
	int selectedIndex;
	/**
	 * Pending sound action while permission is sought: 1 ringtone, 2 notification sound, 3 alarm,
	 * with the playlist position in pendingItemIndex. Both are -1 when nothing is pending and are
	 * reset together on each outcome.
	 */
	private int pendingRequestCode;
	private int pendingItemIndex;
	/**
	 * Background of the music_controls bar, set by applyColors.
	 */
	private int backgroundColor;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType;
	/**
	 * Single reused toast, so quick mode changes replace the visible text instead of queuing one
	 * toast per tap.
	 */
	private Toast toast;
	/**
	 * Tint for active controls and texts; secondaryColor tints the shuffle and repeat icons when
	 * their mode is off. Both are recomputed by applyThemeColor.
	 */
	private int primaryColor;
	private int secondaryColor;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; bindRequested marks a
	 * bind that was asked for but not yet answered, so onStart does not bind twice.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Bound playback service, taken from the binder in onServiceConnected and nulled in onDestroy;
	 * uses check it for null because clicks and broadcasts can arrive before binding finishes.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service; where it is null, cache actions go out as started-service intents
	 * instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Local broadcast manager used to register and unregister the three receivers between onStart
	 * and onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Tracks the cache service binding so onStart binds once and onStop unbinds only what was
	 * bound.
	 */
	private boolean cacheServiceBound;
	/**
	 * Background cache reconciliation; cancelled and dropped in onStop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * Flags that gate both adding the ringtone, notification, alarm and share context-menu entries
	 * and acting on them; all start true.
	 */
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareMenu;
	/**
	 * Visibility toggle driven by the blink timer; each tick shows the current-time text when it
	 * is set and hides it otherwise, then flips it.
	 */
	private boolean hintVisible;
	/**
	 * When false, the share item is removed from the options menu instead of shown as an action.
	 */
	private boolean shareActionEnabled;
	/**
	 * Created on the thread that constructs the activity, the main thread, so posting to it moves
	 * lookup results from task callbacks onto the UI thread before dialogs are touched.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
	 * It is played once the service and playlist are both available, then reset.
	 */
	private int autoPlayTrack;

	private static boolean sAllowed;
	/**
	 * Shared access policy consulted by checkAccess; created once in the static initializer.
	 */
	private static MivorioActivity.AccessPolicy adHelper;

	/**
	 * A bgColor of -1 keeps the current bar background; primaryColor goes to applyThemeColor,
	 * where -1 means the toolbar theme's text color is used.
	 */
	@Override
	protected final void applyColors(int bgColor, int primaryColor) {
		if (bgColor != -1) {
			this.backgroundColor = bgColor;
			LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.backgroundColor);
			}
		}

		this.applyThemeColor(primaryColor);
	}
	/**
	 * Each entry's group id names the action and its item id is the row position, which is how
	 * onContextItemSelected gets the position back. Invalid positions get no menu; a null item
	 * gets the generic header and no info entry. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.showRingtoneOption && this.hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	/**
	 * Builds the lowercase event key from the activity type, giving audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Negative positions are ignored; otherwise the track plays and a Play event is logged.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEvent();
		getString(R.string.Audio603961_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio603961");
	}
	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio603961_activity_title);
	}
	/**
	 * Delegates to the static policy with the key none.
	 */
	@Override
	protected final boolean checkAccess() {
		return adHelper.isAllowed(this, "none");
	}
	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}
	/**
	 * Reloads the in-content ad after the base class refresh.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	/**
	 * Sets each sentinel to -1 and every menu option on, and creates the two service connections,
	 * the blink timer and the progress poller here so they exist before onStart binds or onCreate
	 * needs them.
	 */
	public Audio603961() {
		this.selectedIndex = -1;
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		// Starting tint; applyThemeColor, called at the end of onCreate, replaces both colors.
		this.primaryColor = -536870913;
		this.secondaryColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.showRingtoneOption = true;
		this.showNotificationOption = true;
		this.showAlarmOption = true;
		this.showShareMenu = true;
		this.shareActionEnabled = true;
		this.hintVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				// The service instance comes from the binder's serviceReference; the code below
				// checks it for null before use.
				Audio603961.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				Audio603961.this.serviceBound = true;
				// Draws the current playback state first, so seek bar, buttons and title match the
				// service before the lists are reconciled.
				Audio603961.this.refreshPlaybackUi();
				if (Audio603961.this.audioService != null && Audio603961.this.isPlayingCurrentPlaylist() && Audio603961.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Audio603961.this.startBlinking();
				}

				// If the service already holds a non-empty list equal to the shown one, the
				// service's instance is adopted and put in the adapter so both point at the same
				// object; if it holds no list or an empty one, the shown list is handed to it. A
				// different non-empty list is left alone. Both taken paths reset retryCount and
				// turn auto-resume off.
				if (Audio603961.this.playlist != null && Audio603961.this.audioService != null) {
					Playlist servicePlaylist = Audio603961.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio603961.this.playlist.isSamePlaylist(servicePlaylist)) {
							Audio603961.this.playlist = servicePlaylist;
							Audio603961.this.audioService.retryCount = 0;
							Audio603961.this.audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio603961.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio603961.this.audioService.setPlaylist(Audio603961.this.playlist);
						Audio603961.this.audioService.retryCount = 0;
						Audio603961.this.audioService.setAutoResume(false);
					}

					// An explicit AutoPlayTrack index wins over autoPlayPending, which plays track
					// 0; both are cleared so the request runs once.
					if (Audio603961.this.autoPlayTrack >= 0) {
						Audio603961.this.playTrack(Audio603961.this.autoPlayTrack);
						Audio603961.this.autoPlayTrack = -1;
						Audio603961.this.autoPlayPending = false;
					} else if (Audio603961.this.autoPlayPending) {
						Audio603961.this.playTrack(0);
						Audio603961.this.autoPlayPending = false;
					}
				}

				Audio603961.this.updateModeIcons();
			}

			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				Audio603961.this.serviceBound = false;
			}
		};
		// selectFile picks audio_cache.dat before mergeCache folds in this screen's
		// Audio603961_cache.dat, so the merge has a selected target file.
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				Audio603961.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				Audio603961.this.cacheServiceBound = true;
				Audio603961.this.audioCacheService.selectFile("audio_cache.dat");
				Audio603961.this.audioCacheService.mergeCache("Audio603961_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				Audio603961.this.cacheServiceBound = false;
				Audio603961.this.cacheConnectionHolder = null;
			}
		};
		// Runs while playback of this list is paused and makes the current-time text flash;
		// stopBlinking leaves it visible.
		this.blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio603961.this.currentTimeView != null) {
					if (Audio603961.this.hintVisible) {
						Audio603961.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio603961.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio603961.this.hintVisible = !Audio603961.this.hintVisible;
				}
			}
		});
		// Polls the service every 1000 ms while it plays; it reschedules itself only when
		// isPlaying is true, so pausing or stopping ends the loop and refreshPlaybackUi starts it
		// again. A position of -1 shows 0:00.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (Audio603961.this.audioService != null) {
					if (Audio603961.this.seekBar != null) {
						int position = Audio603961.this.audioService.getCurrentPosition();
						if (position != -1) {
							Audio603961.this.seekBar.setProgress(position);
							Audio603961.this.setCurrentTimeText(TimeFormatter.format(position));
						} else {
							Audio603961.this.seekBar.setProgress(position);
							Audio603961.this.setCurrentTimeText("0:00");
						}

						if (Audio603961.this.audioService.isPlaying()) {
							Audio603961.this.seekBar.postDelayed(Audio603961.this.progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}
	static {
		sAllowed = true;
		adHelper = new MivorioActivity.AccessPolicy();
	}
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * return, granted access resumes the stored action with its stored position; a refusal drops
	 * it. The base class always sees the result too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play hands the list to the service and starts it at the list's current index, or 0 without a
	 * list, with player type 0. Pause and stop only need a bound service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEvent();
					getString(R.string.Audio603961_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio603961");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// When the service holds this list, previous and next are sent to it; otherwise
				// only the local list's current index moves and the rows are redrawn, so no
				// playback starts.
				if (id == R.id.prev) {
					if (this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
					} else {
						if (this.playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							return;
						}

						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (id == R.id.next) {
					if (this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
					} else {
						if (this.playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							return;
						}

						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (id == R.id.indicator_shuffle) {
					// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
					// naming the new state.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// each step with its own toast.
					repeatMode = this.getRepeatMode();
					switch (repeatMode) {
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
						break;
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
						break;
					default:
						break;
					}
				}
			}

		}
	}
	/**
	 * The item id is the row position put there when the menu was built; -1 goes to the base
	 * class. Each known group returns true once reached, even when its guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			Intent intent = null;

			String msg;
			switch (item.getGroupId()) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
			// write-settings access the storage step runs at once; otherwise the user is first
			// sent to the system settings screen, and the action is retried from onActivityResult.
			case 1:
				if (this.showRingtoneOption) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(1, position);
					} else {
						this.requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (this.showNotificationOption) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(2, position);
					} else {
						this.requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (this.showAlarmOption) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(3, position);
					} else {
						this.requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Share builds text from the row's title, artist, album, year and, for remote tracks,
			// its uri, and sends it with ACTION_SEND as plain text; a missing item or playlist
			// shows an error toast instead.
			case 4:
				if (this.showShareMenu) {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							msg = this.buildNowPlayingText(selectedItem);
							if (msg.length() == 0) {
								msg = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// The info entry stores the item and shows progress dialog 3; the lookup itself starts
			// in onPrepareDialog.
			case 6:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) {
						this.pendingTrackItem = selectedItem;
						this.showDialog(3);
					}
				}
				break;
			// Download-then-play for remote, non-live items: a play intent for this position,
			// carrying playlist id, manager prefix, title and a PendingIntent that reloads the
			// saved playlist file, is wrapped in a PendingIntent for the cache service to fire
			// once the download ends. Each PendingIntent gets a fresh IdGenerator code, since the
			// system reuses PendingIntents whose intents and codes match.
			case 11:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist current = this.playlist;
						String trackTitle = selectedItem.title;
						intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", (Uri)null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
						if (current != null) {
							intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", current.id);
						}

						intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603961_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio603961_PlaylistManager.createLoadIntent(this, "Audio603961_playlist.json");
						intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (playAfterDownloadIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise the same request goes out as a DOWNLOAD intent that starts
							// the service.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.uri, false, true, playAfterDownloadIntent);
							} else {
								intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
								this.startService(intent);
							}
							getAnalyticsEvent();
							getString(R.string.Audio603961_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio603961");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with AUTOPLAY false, for remote non-live items.
			case 12:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							this.audioCacheService.startDownload(selectedItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) {
						this.audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row like a tap on it.
			case 14:
			case 15:
				this.playTrack(position);
				getAnalyticsEvent();
				getString(R.string.Audio603961_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio603961");
				break;
			// Pause and stop act only when the row is the service's current track in the same
			// list, so the entry cannot pause or stop some other track.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			// Restart from the beginning: for the service's current track this seeks to 0 and
			// clears the cached resume position; for other rows only the cached position is
			// cleared, which needs the cache service. Rows are redrawn only when something
			// changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached copy, directly through the bound cache service or with a DELETE
			// intent.
			case 19:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) {
						if (this.audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
							this.startService(deleteIntent);
						} else {
							this.audioCacheService.deleteCacheEntry(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Sets the screen up in order: controls from the stub, button listeners, the list, saved
	 * state, the intent's auto-play request, then the playlist source, volume stream, ad and
	 * colors.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio603961_activity_title);
		// View.NO_ID, so the inflated root keeps the id declared in the music_controls
		// layout instead of being given the stub's id.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and kept; updatePlayPauseButtons swaps their visibility
		// later.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the list its own size does not depend on its contents, so adapter
		// changes need no full relayout.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean restoringTrackInfo = false;
		// Restores the dialog and menu state saved in onSaveInstanceState; a pending lookup item
		// also counts as restoring track info, which changes the maximum age passed to
		// loadPlaylist below.
		if (icicle != null) {
			this.showingTrackInfo = restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.lastFailedHtml = icicle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = icicle.getString("TrackInfoTitle");
			this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			this.trackInfoArtist = icicle.getString("TrackInfoArtist");
			this.trackInfoYear = icicle.getString("TrackInfoYear");
			this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = icicle.getString("TrackInfoDescription");
			this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			this.statusText = icicle.getString("StatusText");
			// A saved title is shown at once, before the service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// The auto-play request is read only on a fresh start, so recreating the activity does not
		// replay it.
		if (intent != null && icicle == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// When the playlist manager is idle, a manager-backed list is loaded from its saved file,
		// accepting one up to 86400000 ms (24 hours) old, or passing 0 when track info is showing
		// or being restored; a plain list is built here from the resource arrays and shown at
		// once.
		if (!Audio603961_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603961_track_types, R.array.Audio603961_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 86400000L;
				if (this.showingTrackInfo || restoringTrackInfo) {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio603961/playlist_67";
				expander = expander.addTracks(this, R.array.Audio603961_track_files, R.array.Audio603961_track_titles, R.array.Audio603961_track_descriptions, R.array.Audio603961_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClass = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// While the manager is busy no new request is sent, and its broadcast delivers the
			// list later. On a fresh start the flags are still computed, and an expansion in
			// progress shows the refresh animation.
			if (icicle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603961_track_types, R.array.Audio603961_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio603961_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The window service gives the display whose rotation is recorded.
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the toolbar theme's text color.
		this.applyThemeColor(-1);
	}
	/**
	 * Dialog 2 shows gathered track information; both OK and back clear showingTrackInfo so it is
	 * not refilled after recreation. Dialog 3 is the indeterminate progress shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio603961.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio603961.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog progress = (ProgressDialog)dialog;
			String message = this.getString(R.string.getting_track_info);
			progress.setMessage(message);
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the task, forgets the item and removes the
			// dialog so the next showDialog(3) builds a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio603961.this.metadataTask != null) {
						Audio603961.this.metadataTask.cancel(true);
						Audio603961.this.metadataTask = null;
						Audio603961.this.pendingTrackItem = null;
						Audio603961.this.removeDialog(3);
					}

				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	/**
	 * The share item becomes an always-visible action or is removed; the refresh item is kept only
	 * when needRefreshAction is set, and a refresh animation requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem share;
		if (this.shareActionEnabled) {
			share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	@Override
	public void onDestroy() {
		// Stops the lookup and the blink timer, then clears the pending item and service reference
		// before the base class tears down.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		if (this.blinkTask != null) {
			this.blinkTask.stop();
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	/**
	 * Returns true for handled items and otherwise falls back to the base class. Repeat choices
	 * need a playlist; shuffle choices apply the mode yet still report false, so the base class
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			this.saveListScroll();
			this.expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio603961_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio603961");
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		// Share text prefers the service's now-playing text when it is prepared, skipping the
		// no_track text, and appends the uri of a remote current item after a space; without a
		// prepared service it uses the list's current item, and the TrackLabels label when still
		// empty.
		case R.id.share:
			String text = "";
			Intent intent;
			if (this.audioService != null && this.audioService.isPrepared()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, title);
				}

				AudioItem currentTrack = this.audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentTrack.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
			}

			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
			}
			break;
		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the list scroll position and current track so restoreListScroll can return to them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListScroll();
		this.retainingInstance = false;
	}
	/**
	 * For dialog 2, each optional row shows its text or is hidden together with its heading and
	 * divider when the value is null or empty; the title falls back to track_has_no_title. For
	 * dialog 3 the lookup for pendingTrackItem starts each time the progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView field = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (field != null) {
					field.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				field = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (field != null) {
						field.setText(this.trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				field = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (field != null) {
						field.setText(this.trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				field = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (field != null) {
						field.setText(this.trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				field = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (field != null) {
						field.setText(this.trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				field = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (field != null) {
						field.setText(this.trackInfoDescription);
						field.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out.
						final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, Audio603961.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams get a StreamInfoTask for their uri unless it equals lastFailedHtml,
				// in which case the dialog opens at once with empty statistics.
				if (item.type.isLiveStream()) {
					if (this.hasChanged(item.uri)) {
						this.pendingTrackItem = item;
						final StreamInfoTask.ResultListener listener = new Audio603961StreamInfoListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						this.metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingTrackItem = item;
					// The listener posts to the handler before touching dialogs; a missing or
					// empty looked-up title falls back to the item's own title, the stream field
					// is cleared and the description comes from the item.
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							final String title = trackInfo != null ? trackInfo.title : null;
							final String album = trackInfo != null ? trackInfo.album : null;
							final String artist = trackInfo != null ? trackInfo.artist : null;
							final String year = trackInfo != null ? trackInfo.year : null;
							Audio603961.this.metadataTask = null;
							Audio603961.this.pendingTrackItem = null;
							if (Audio603961.this.handler != null) {
								Audio603961.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio603961.this.removeDialog(3);
										Audio603961.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										Audio603961.this.trackInfoAlbum = album;
										Audio603961.this.trackInfoArtist = artist;
										Audio603961.this.trackInfoYear = year;
										Audio603961.this.trackInfoShoutcast = "";
										Audio603961.this.trackInfoDescription = item.description;
										Audio603961.this.trackInfoScrollY = 0;
										Audio603961.this.showingTrackInfo = true;
										Audio603961.this.showDialog(2);
									}
								});
							}
						}
					};
					// Bundled assets are opened by path, prefixed with the playlist folder when it
					// has one, so folder f and uri a.mp3 give f/a.mp3. If opening fails, the
					// lookup state is cleared and Audio603961FallbackTrackInfoRunnable is posted.
					if (item.isAsset()) {
						AssetInfoTask taskx = new AssetInfoTask(listener);
						this.metadataTask = taskx;

						try {
							String uri = item.uri;
							String playlistPath = this.playlist != null ? this.playlist.folder : null;
							if (playlistPath != null && !"".equals(playlistPath)) {
								uri = playlistPath + "/" + uri;
							}

							taskx.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
						} catch (IOException ioex) {
							ioex.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio603961FallbackTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Other items are looked up by uri with FileInfoTask.
						FileInfoTask taskx = new FileInfoTask(listener);
						this.metadataTask = taskx;
						taskx.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio603961TrackInfoFailureToast(this));
			}
		}

	}
	/**
	 * Checks the radio items that match the current shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem option = null;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					option = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					option = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					optionId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					optionId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				MenuItem option = subMenu.findItem(optionId);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to sound types 1, 2
		// and 4. grantResults can be empty when the request is interrupted.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setSelectedAs(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setSelectedAs(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setSelectedAs(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending action is cleared after every result, granted or not.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}
	/**
	 * Manager-backed lists are refreshed when the activity comes back: an EXPANDED status expands
	 * the list again and SAVED reloads it, accepting a file up to 24 hours old. The ad loader is
	 * reset first.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio603961_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A lookup still running is saved so the restored activity still knows which item it was
		// for.
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and restores as 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	/**
	 * Binding starts here and is undone in onStop. bindRequested stops a second bind while the
	 * first connection is still pending. The service is created if
	 * it is not running.
	 */
	@Override
	public void onStart() {
		// Player type is reread from preferences on each start.
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", (Uri)null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		// Receivers are created and registered only when null; onStop unregisters and nulls them,
		// so each start and stop pair registers each receiver once.
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Redraws playback state from whatever service is bound; before binding finishes this
		// shows the no-track state.
		this.refreshPlaybackUi();
	}
	/**
	 * Undoes onStart: saves a manager-backed list unless the manager is already saving or
	 * expanding, cancels cache reconciliation, unbinds both services and resets their flags so the
	 * next onStart binds again, and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio603961_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are dropped and looked up again on next use; the refresh animation is
		// collapsed and its deferred start cleared.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Collapses the refresh action and cancels any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}
	/**
	 * Expanding the refresh action's view shows progress; while the item does not exist, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			// the menu item is not created yet; start once it is
			this.startProgressWhenReady = true;
		}

	}
	/**
	 * The list goes to the manager through its static setCurrentPlaylist instead of the intent;
	 * the SAVE action then names the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.action.SAVE", (Uri)null, this, Audio603961_PlaylistManager.class);
		String playlistFileName = "Audio603961_playlist.json";
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistFileName);
		Audio603961_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	/**
	 * Re-finds the seek bar, then mirrors the service when it holds this list, or resets
	 * everything to the no-track state. When mirroring a prepared service, the bar's maximum is
	 * the duration, the title is replaced only when missing or no_track, positions of -1 show
	 * 0:00, and polling restarts if playing. The seek listener is attached on each call.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		String positionText;
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					positionText = "0:00";
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
					}

					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					positionText = "0:00";
					if (duration != -1) {
						positionText = TimeFormatter.format(duration);
					}

					this.setTotalTimeText(positionText);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only on this list; progress set by polling and
				// broadcasts has fromUser false and is skipped.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						String positionText;
						if (fromUser && Audio603961.this.audioService != null) {
							if (Audio603961.this.isPlayingCurrentPlaylist()) {
								Audio603961.this.audioService.seekTo(progress);
							}

							positionText = TimeFormatter.format(progress);
							Audio603961.this.setCurrentTimeText(positionText);
						}

					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				positionText = "0:00";
				this.setCurrentTimeText(positionText);
				this.setTotalTimeText(positionText);
				positionText = this.getString(R.string.no_track);
				this.setTrackTitle(positionText);
				this.stopBlinking();
				// Rows are redrawn to match the reset state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	/**
	 * Needs both the timer and the text view; the text is forced visible because the timer may
	 * stop on a hidden tick.
	 */
	private void stopBlinking() {
		if (this.blinkTask != null && this.currentTimeView != null) {
			this.blinkTask.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}
	private void startBlinking() {
		if (this.blinkTask != null) {
			this.blinkTask.start();
		}
	}
	/**
	 * Stores the text even when the view is missing, so refreshPlaybackUi and the instance state
	 * can use it.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}

	}
	/**
	 * Builds the listening_to text from the item. A title with extras becomes title (artist,
	 * album, year) with only the present parts joined by commas, so Song with artist A and year
	 * 1999 gives Song (A, 1999). Remote items add a space and the uri. Without a title the uri
	 * alone is used; a null item gives listening_to with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = trackTitle + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}

					trackTitle = text + ")";
				}

				if (item.isRemote()) {
					result = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
				} else {
					result = trackTitle;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, result);
	}
	/**
	 * Pause replaces play only when the service reports playing and holds this list; otherwise
	 * play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing && this.isPlayingCurrentPlaylist()) {
			showPause = true;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}
	/**
	 * True when the service's playlist is the shown one, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	/**
	 * Maps a cache file name to its path through the cache service and checks the file exists;
	 * null or empty names count as not cached.
	 */
	private boolean isCachedFile(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
	}
	/**
	 * Asks the manager to load the saved JSON file with the given maximum age; the result arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.action.LOAD", (Uri)null, this, Audio603961_PlaylistManager.class);
		String playlistFileName = "Audio603961_playlist.json";
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	/**
	 * Starts a fresh expansion: an empty list carrying the name, modes and owner class goes to the
	 * manager, with the ids of the four resource arrays, the JSON file name and a request to save
	 * after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio603961_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio603961/playlist_67";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		Audio603961_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603961_track_files);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603961_track_titles);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603961_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603961_track_types);
		String playlistFileName = "Audio603961_playlist.json";
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}
	/**
	 * Fills the dialog for a live stream on the UI thread. Non-empty info adds the current song to
	 * the title after a blank line and lists status, listeners, peak, maximum and bitrate; null or
	 * empty info shows only the item title. Artist, album and year are blanked.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio603961.this.removeDialog(3);
					String metadata = "";
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							Audio603961.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							Audio603961.this.trackInfoTitle = item.title;
						}

						String status;
						// Any non-zero status counts as online.
						if (info.status != 0) {
							status = Audio603961.this.getString(R.string.metadata_status_online);
						} else {
							status = Audio603961.this.getString(R.string.metadata_status_offline);
						}

						metadata = status + newLine + Audio603961.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + Audio603961.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + Audio603961.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + Audio603961.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Audio603961.this.trackInfoTitle = item.title;
					}

					Audio603961.this.trackInfoShoutcast = metadata;
					Audio603961.this.trackInfoArtist = "";
					Audio603961.this.trackInfoAlbum = "";
					Audio603961.this.trackInfoYear = "";
					Audio603961.this.trackInfoDescription = item.description;
					Audio603961.this.trackInfoScrollY = 0;
					Audio603961.this.showingTrackInfo = true;
					Audio603961.this.showDialog(2);
					Audio603961.this.hasChanged(item.uri);
				}
			});
		}

	}
	/**
	 * True for a non-null uri that differs from lastFailedHtml; null gives false.
	 */
	private boolean hasChanged(String htmlSource) {
		return htmlSource != null && !htmlSource.equals(this.lastFailedHtml);
	}
	/**
	 * The pending action is stored before the dialog is shown. Positive opens the system
	 * write-settings screen for this package. Negative, any other button, or cancel drops the
	 * pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
					// Code 50 is the one onActivityResult checks.
					Audio603961.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio603961.this.pendingRequestCode = -1;
					Audio603961.this.pendingItemIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio603961.this.pendingRequestCode = -1;
				Audio603961.this.pendingItemIndex = -1;
			}
		});
	}
	/**
	 * Stores the action first, since the permission dialogs and onRequestPermissionsResult read it
	 * back. Without storage permission the user is asked, with a rationale dialog when the system
	 * advises one, using the action code 1 to 3 as request code. With permission the code is
	 * mapped to a RingtoneManager type and applied, then the pending action is cleared; other
	 * codes set nothing.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio603961.this.pendingRequestCode = -1;
							Audio603961.this.pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored code is reused so onRequestPermissionsResult can tell
							// which sound type was asked for.
							ActivityCompat.requestPermissions(Audio603961.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio603961.this.pendingRequestCode);
							break;
						default:
							Audio603961.this.pendingRequestCode = -1;
							Audio603961.this.pendingItemIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio603961.this.pendingRequestCode = -1;
						Audio603961.this.pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			int soundType = 0;
			switch (requestCode) {
			case 1:
				soundType = RingtoneManager.TYPE_RINGTONE;
				this.setSelectedAs(itemIndex, soundType);
				break;
			case 2:
				soundType = RingtoneManager.TYPE_NOTIFICATION;
				this.setSelectedAs(itemIndex, soundType);
				break;
			case 3:
				soundType = RingtoneManager.TYPE_ALARM;
				this.setSelectedAs(itemIndex, soundType);
			}

			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}

	}
	/**
	 * One listener serves both buttons, so it branches on which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Looks the view up lazily and ignores calls while it does not exist.
	 */
	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}

	}
	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}

	}
	/**
	 * With -1, primaryColor becomes the toolbar theme's text color if the theme attribute
	 * resolves, and otherwise keeps its value. secondaryColor starts equal to it and is then
	 * derived from the theme's secondary text color. Play, pause, prev, next and the texts take
	 * the primary tint; shuffle and repeat icons take the secondary one until their modes mark
	 * them active.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), this.primaryColor);
		}

		ImageView icon = (ImageView)this.findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)this.findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)this.findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.primaryColor);
		}

		title = (TextView)this.findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(this.primaryColor);
		}

		icon = (ImageView)this.findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)this.findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		title = (TextView)this.findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(this.primaryColor);
		}

	}
	/**
	 * Shuffle on tints the icon with primaryColor; sequential restores the plain icon with
	 * secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.secondaryColor;
				break;
			case SHUFFLE:
				color = this.primaryColor;
				break;
			default:
				icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to the shown list, shuffling it when turned on, then to the service's list.
	 * The service's list is shuffled only if its order differs from the shown list, so a shared
	 * instance already shuffled above is not shuffled twice. The mode is committed as
	 * PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}
	/**
	 * Sets the mode on the service and the shown list, updates the icon, commits it as REPEAT_MODE
	 * and shows the message if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}
	/**
	 * OFF keeps secondaryColor; ALL_TRACKS and ONE_TRACK use primaryColor, with the repeat-one
	 * icon for ONE_TRACK. The final SRC_IN tint replaces the colorPrimary filter set for
	 * ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int color = this.secondaryColor;
			switch (repeatMode) {
			case ALL_TRACKS:
				icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.primaryColor;
				break;
			case OFF:
				icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.primaryColor;
				break;
			default:
				icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}
	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}
	/**
	 * Moves the list's current index, then, if the adapter has an item there and a service is
	 * bound, hands the list to the service and starts playback at that index. titleView is dropped
	 * so the next title update looks it up again. If the binding was lost, the play intent also
	 * rebinds; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}

	}
	// Hands the newly loaded playlist to the service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist loadedList) {
		// Nothing happens without a service or a loaded list; a service without a list simply
		// receives the loaded one.
		if (this.audioService != null && loadedList != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service holds a list other than the visible one but equal to the loaded
				// one, its current track is carried over. The stored index is kept only if it
				// points, in the loaded list, at the item being played; otherwise the item is looked up in the
				// loaded list by item, then by uri.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedList)) {
						// The service plays a different list, which is left untouched.
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(loadedList.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedList.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedList.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Only an index valid in the loaded list is applied, so -1 leaves its current
					// track as it was.
					if (loadedList.isValidIndex(currentIndex)) {
						loadedList.setCurrentIndex(currentIndex);
					}
				}

				// The loaded list takes the service's playback state before the service receives
				// it.
				loadedList.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(loadedList);
			this.audioService.retryCount = 0;
		}
	}
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private Runnable progressRunnable;
	private BlinkTimer blinkTask;
	/**
	 * Empty messages are skipped; the shared toast is created once and its text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that a phone radio exists; each failure shows
	 * its own toast. Otherwise SetRingtoneService gets the item, playlist folder and sound type.
	 */
	private void setSelectedAs(int index, int soundType) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Scrolls to the row stored by saveListScroll in this activity's private preferences, 0 when
	 * none.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

	}
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, and for a playlist
	 * also its player state name and current index, committed synchronously.
	 */
	private void saveListScroll() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}
	/**
	 * Names the three RingtoneManager types; any other value throws IllegalArgumentException, and
	 * the callers here pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String res;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			res = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			res = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return res;
	}
	/**
	 * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneRadio() {
		// The phone service gives the radio type.
		TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * The state string mounted is Environment.MEDIA_MOUNTED; read-only or absent storage fails the
	 * check.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}
	/**
	 * Before Android 6.0 (API 23) write-settings access needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The stored preference wins; readRepeatMode yields OFF when the key is absent, so the
	 * playlist and service fallbacks apply only when the preferences are null. An unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.readRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.readShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences prefs = this.getAudioPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences prefs = this.getAudioPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * Creates the adapter on first use and later swaps its list, then restores scroll. Auto-play
	 * needs both list and service: the chosen track, or track 0 when only autoPlayPending is set,
	 * plays when the service is stopped, or paused on another list; with the service playing or
	 * paused on this list nothing starts. The requests are cleared afterwards.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603961);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}

				boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					this.playTrack(0);
				}
			}

			this.autoPlayPending = false;
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Each broadcast is ignored unless the service holds this list, so playback of another list
	 * does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio603961.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf; after any state the rows are redrawn.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(key);
				switch (state) {
				// Paused shows play and blinks the time; Playing redraws everything, restarting
				// position polling; Preparing shows the now-playing text and resets the position;
				// Stopped resets the position and blanks the title unless it already shows
				// no_track.
				case Paused:
					Audio603961.this.updatePlayPauseButtons(false);
					Audio603961.this.startBlinking();
					break;
				case Playing:
					Audio603961.this.refreshPlaybackUi();
					Audio603961.this.updatePlayPauseButtons(true);
					Audio603961.this.stopBlinking();
					break;
				case Preparing:
					if (Audio603961.this.audioService != null) {
						Audio603961.this.setTrackTitle(Audio603961.this.audioService.getNowPlayingText());
					}

					Audio603961.this.updatePlayPauseButtons(true);
					Audio603961.this.stopBlinking();
					if (Audio603961.this.seekBar != null) {
						Audio603961.this.seekBar.setProgress(0);
					}

					Audio603961.this.setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (Audio603961.this.seekBar == null) {
						Audio603961.this.seekBar = (SeekBar)Audio603961.this.findViewById(R.id.seekbar);
					}

					if (Audio603961.this.seekBar != null) {
						Audio603961.this.seekBar.setProgress(0);
					}

					Audio603961.this.setCurrentTimeText("0:00");
					Audio603961.this.updatePlayPauseButtons(false);
					Audio603961.this.stopBlinking();
					if (Audio603961.this.statusText != null && !Audio603961.this.statusText.equals(Audio603961.this.getString(R.string.no_track))) {
						Audio603961.this.setTrackTitle("");
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = Audio603961.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio603961.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					Audio603961.this.seekBar.setProgress(position);
					String positionText = TimeFormatter.format(position);
					Audio603961.this.setCurrentTimeText(positionText);
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track; while the service is stopped and a title is shown,
				// incoming text is blanked instead.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio603961.this.getString(R.string.no_track);
				} else if (Audio603961.this.audioService != null && Audio603961.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio603961.this.statusText != null && !Audio603961.this.statusText.equals(Audio603961.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				Audio603961.this.setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio603961.this.setTrackTitle(errorMessage);
				}
			}

		}
	}
	/**
	 * Applies manager results. For loaded and expanded lists, sameList is computed against the old
	 * shown list before it is replaced, and is also true when the service has no list; the new
	 * list gets the stored modes, is synced to the service, shown and, when sameList holds, handed
	 * to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameList = false;
				if (Audio603961.this.audioService != null) {
					Playlist servicePlaylist = Audio603961.this.audioService.getPlaylist();
					sameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio603961.this.playlist);
				}

				Playlist.RepeatMode repeatMode = Audio603961.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio603961.this.getShuffleMode();
				Playlist loadedList = Audio603961_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Audio603961.this.playlist = loadedList;
					Audio603961.this.playlist.repeatMode = repeatMode;
					Audio603961.this.playlist.shuffleMode = shuffleMode;
					Audio603961.this.syncServicePlaylist(Audio603961.this.playlist);
					Audio603961.this.refreshList();
					Audio603961.this.updateModeIcons();
					Audio603961.this.savePlaylist();
					if (sameList) {
						Audio603961.this.audioService.setPlaylist(Audio603961.this.playlist);
						Audio603961.this.audioService.retryCount = 0;
					}

					Audio603961.this.refreshPlaybackUi();
					if (Audio603961.this.audioService != null && Audio603961.this.isPlayingCurrentPlaylist() && Audio603961.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio603961.this.startBlinking();
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio603961.this.expandPlaylist();
			} else if ("com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = false;
				if (Audio603961.this.audioService != null) {
					Playlist servicePlaylist = Audio603961.this.audioService.getPlaylist();
					sameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio603961.this.playlist);
				}

				Playlist.RepeatMode repeatMode = Audio603961.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio603961.this.getShuffleMode();
				Playlist loadedList = Audio603961_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Audio603961.this.playlist = loadedList;
					Audio603961.this.playlist.repeatMode = repeatMode;
					Audio603961.this.playlist.shuffleMode = shuffleMode;
					Audio603961.this.syncServicePlaylist(Audio603961.this.playlist);
					Audio603961.this.refreshList();
					Audio603961.this.updateModeIcons();
					if (sameList) {
						Audio603961.this.audioService.setPlaylist(Audio603961.this.playlist);
						Audio603961.this.audioService.retryCount = 0;
					}
				}

				Audio603961.this.stopRefreshAnimation();
			} else if (!"com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						Audio603961.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}

		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
			}

		}
	}
	/**
	 * Reconciles the cache service's records for each track with the files on disk and with the
	 * service's playback, on a background thread. Without a bound service only the downloaded
	 * flags are reconciled. It returns whether anything changed, and onPostExecute then redraws
	 * the rows. The loops check isCancelled on each track so onStop can end them early.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio603961 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean prefetch = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, tracks are compared against
					// AudioItem.empty(), and the isSamePlaylist checks below keep any track from
					// being marked as playing.
					AudioItem nowPlayingItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();

					for(int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							boolean trackPlaying = trackItem.isSameAs(nowPlayingItem);
							if (this.activity.audioCacheService.isTracked(trackUri)) {
								CacheItem cacheEntry = this.activity.audioCacheService.getCacheItem(trackUri);
								// A downloaded flag survives only with caching enabled and the
								// file present; an entry in DOWNLOADED state without the flag gets
								// the flag when the file is there, or drops to NONE.
								if (cacheEntry.downloaded) {
									if (!(cacheEnabled && this.activity.isCachedFile(cacheEntry.fileName))) {
										this.activity.audioCacheService.setDownloaded(trackUri, false);
										needsUpdate = true;
									}
								} else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.activity.isCachedFile(cacheEntry.fileName)) {
										this.activity.audioCacheService.setDownloaded(trackUri, true);
									} else {
										this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}

								CacheItem.CacheState trackState = cacheEntry.state;
								// With auto-download on, a queued remote non-live track starts
								// downloading; a track marked PLAYING or STREAMING that is not the
								// one playing now becomes STOPPED.
								if (prefetch && trackState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
										this.activity.audioCacheService.startDownload(trackItem.uri);
									}
								} else if ((trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !trackPlaying)) {
									this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused, and unchanged otherwise.
							if (isSamePlaylist && trackPlaying) {
								CacheItem.CacheState playState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}

								this.activity.audioCacheService.setStatus(trackUri, playState);
								needsUpdate = true;
							}
						}
					}
				} else {
					int trackCount = this.activity.playlist.size();

					for(int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							if (this.activity.audioCacheService.isTracked(trackUri)) {
								CacheItem cacheEntry = this.activity.audioCacheService.getCacheItem(trackUri);
								if (cacheEntry.downloaded) {
									if (cacheEnabled && this.activity.isCachedFile(cacheEntry.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(trackUri, false);
								} else {
									if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.activity.isCachedFile(cacheEntry.fileName)) {
										this.activity.audioCacheService.setDownloaded(trackUri, true);
									} else {
										this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								needsUpdate = true;
							}
						}
					}
				}
			}

			return needsUpdate;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// The boxed result of doInBackground; rows are redrawn only when something changed and
			// the task was not cancelled.
			Boolean needsUpdate = (Boolean)result;
			if (!this.isCancelled() && needsUpdate.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Called by the track-info fallback (Audio603961FallbackTrackInfoRunnable)
	 * once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		this.metadataTask = null;
	}

	/**
	 * The lookup's item is used up and a new dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		this.pendingTrackItem = null;
		this.trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	void updateTrackLabels() {
		this.removeDialog(2);
	}
}
