/*
 * Drives a playlist screen for radio streams and tracks. It builds or loads a Playlist, shows it
 * in a RecyclerView through PlaylistAdapter, and hands it to a bound AudioService, which does the
 * playback. The activity binds AudioService and AudioCacheService in onStart, and releases them
 * and its three broadcast receivers in onStop. Service callbacks, the receivers and a one-second
 * progress runnable keep the play and pause buttons, title, seek bar and time label in step with
 * the service. Playlists that need expanding are loaded, expanded and saved by
 * Radio205952_PlaylistManager, which reports back by broadcasts while the playlist itself passes
 * through its static current-playlist slot.
 */
package com.mivorio.dev689882.app735469;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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

public class Radio205952 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * Reconciles the cache service's per-location records with the playlist on a worker thread.
	 * The activity field must be set before execute(), as startCacheUpdate does, because
	 * doInBackground reads the activity's playlist and services directly. It returns whether any
	 * record was rewritten. onPostExecute runs back on the main thread and redraws the list only
	 * when something changed and the task was not cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
		Radio205952 activity;

		@Override
		protected final void onCancelled() {
			// Nothing to do
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			if (!isCancelled()) {
				if (changed && activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Boolean doInBackground(final Object... params) {
			boolean changed = false;

			// Without both a playlist and a cache service nothing is checked and false is
			// returned. When the audio service is not bound, only the downloaded flags are
			// checked, in the else branch below.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCache = CacheSettings.cacheOnPlay();
				boolean cacheAll = CacheSettings.cacheOnQueue();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameSource(activity.audioService.getPlaylist());
					AudioItem current;
					// The service's current item is used only when the service plays this same
					// playlist. Otherwise AudioItem.empty() is used, so isSameItem matches no row
					// and no row counts as the current track.
					if (samePlaylist) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int size = activity.playlist.size();
					AudioItem item;
					String location;
					// The loop stops early once the task is cancelled, for example by onStop;
					// records rewritten before that point stay rewritten.
					for (int i = 0; i < size && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							location = item.location;
							boolean sameTrack = item.isSameItem(current);
							if (activity.cacheService.contains(location)) {
								CacheItem cacheItem = activity.cacheService.getItem(location);
								// Entries marked downloaded are rewritten with false unless
								// keep-cache is on and the file still exists on disk.
								if (cacheItem.downloaded) {
									boolean shouldKeep = keepCache && activity.cachedFileExists(location);
									if (!shouldKeep) {
										activity.cacheService.putBoolean(location, false);
										changed = true;
									}
								}

								CacheItem.CacheItemType type = cacheItem.type;
								// With cache-on-queue on, a QUEUED record starts a download, but
								// only for a downloadable item that is not a live stream.
								// Otherwise a record still marked PLAYING or STREAMING is reset to
								// STOPPED when its row is not the service's current track.
								// Example: the service moved from row 2 to row 3, so row 2's
								// PLAYING record becomes STOPPED here.
								if (cacheAll && type == CacheItem.CacheItemType.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.location, false, false);
									}
								} else if ( (type == CacheItem.CacheItemType.PLAYING
										|| type == CacheItem.CacheItemType.STREAMING)
										&& (!samePlaylist || !sameTrack)) {
									activity.cacheService.putType(location, CacheItem.CacheItemType.STOPPED);
									changed = true;
								}
							}

							// The current row's record is set from the live service state, whether
							// or not the location had a record before. Playing gives STREAMING or
							// PLAYING depending on isStreaming, and paused gives PAUSED; any other
							// state leaves the record as it is.
							if (samePlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putType(location, CacheItem.CacheItemType.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putType(location, CacheItem.CacheItemType.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putType(location, CacheItem.CacheItemType.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service, playback states cannot be read, so only the
					// downloaded flag is checked. It uses the same keep rule as the branch above:
					// keep-cache must be on and the cached file must still exist.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String location = item.location;
							if (activity.cacheService.contains(location)) {
								CacheItem cacheItem = activity.cacheService.getItem(location);
								if (cacheItem.downloaded) {
									boolean shouldKeep = keepCache && activity.cachedFileExists(location);
									if (!shouldKeep) {
										activity.cacheService.putBoolean(location, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}
	}

	/**
	 * Takes no action on the broadcasts it receives; onStart registers no instance of this
	 * receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	/**
	 * Updates the controls from AudioService broadcasts, but only while the service plays this
	 * activity's playlist; broadcasts about any other playlist are dropped. It is registered in
	 * onStart and unregistered in onStop, so nothing updates while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				String text;

				if ("com.mivorio.dev689882.app735469.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio205952.this.seekBar != null) {
						// The SEEK_POSITION extra defaults to 0 when missing. It moves the seek
						// bar when one is cached, and the time label is updated in both branches.
						int position = intent.getIntExtra(
								"com.mivorio.dev689882.app735469.extra.SEEK_POSITION", 0);
						Radio205952.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.mivorio.dev689882.app735469.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev689882.app735469.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					text = intent
							.getStringExtra("com.mivorio.dev689882.app735469.extra.NOW_PLAYING_TEXT");
					// A missing or empty text shows the no_track string. A non-empty text is
					// blanked while the service is stopped and the title shows anything but
					// no_track, which matches the empty title the Stopped case sets.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (Radio205952.this.audioService != null
								&& Radio205952.this.audioService
										.getState() == AudioService.PlaybackState.Stopped
								&& Radio205952.this.statusText != null
								&& !Radio205952.this.statusText
										.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					Radio205952.this.setTitleText(text);
				} else if ("com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED".equals(action)) {
					text = intent
							.getStringExtra("com.mivorio.dev689882.app735469.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev689882.app735469.extra.PLAYER_TYPE",
							0);
					// The STATE extra must be the exact name of a PlaybackState constant, since
					// Enum.valueOf throws for a null or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(text);
					switch (state) {
					case Preparing:
						if (Radio205952.this.audioService != null) {
							setTitleText(Radio205952.this.audioService
									.getNowPlayingText());
						}
						updateControls(true);
						// The time label blinks only in Paused. In Preparing, Stopped and Playing
						// the blinking stops and the label is made visible, as a stop can land on
						// the hidden half of a blink.
						if (Radio205952.this.blinkController != null
								&& Radio205952.this.timeView != null) {
							Radio205952.this.blinkController.stop();
							Radio205952.this.timeView
									.setVisibility(View.VISIBLE);
						}
						if (Radio205952.this.seekBar != null) {
							Radio205952.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop drops the cached seek bar, so it is looked up again before being
						// reset to 0.
						if (Radio205952.this.seekBar == null) {
							Radio205952.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio205952.this.seekBar != null) {
							Radio205952.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (Radio205952.this.blinkController != null
								&& Radio205952.this.timeView != null) {
							Radio205952.this.blinkController.stop();
							Radio205952.this.timeView
									.setVisibility(View.VISIBLE);
						}
						// Clears the title unless it already shows no_track, so a stopped player
						// shows an empty title rather than the last track's text.
						if (Radio205952.this.statusText != null
								&& !Radio205952.this.statusText
										.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					// updateProgress restarts the one-second progress chain, because the service
					// is now playing.
					case Playing:
						Radio205952.this.updateProgress();
						updateControls(true);
						if (Radio205952.this.blinkController != null
								&& Radio205952.this.timeView != null) {
							Radio205952.this.blinkController.stop();
							Radio205952.this.timeView
									.setVisibility(View.VISIBLE);
						}
						break;
					// The play button returns, and the time label keeps blinking until a
					// Preparing, Stopped or Playing broadcast stops it.
					case Paused:
						updateControls(false);
						if (Radio205952.this.blinkController != null) {
							Radio205952.this.blinkController.start();
						}
						break;
					default:
						break;
					}
					// The list is redrawn after every state broadcast so rows reflect the new
					// state. recycler must already be set, which onCreate does before onStart
					// registers this receiver.
					RecyclerView.Adapter adapter = Radio205952.this.recycler
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev689882.app735469.broadcast.TRACK_CHANGED"
						.equals(action)) {

				} else if ("com.mivorio.dev689882.app735469.broadcast.ERROR".equals(action)) {
					// A null error message leaves the current title in place.
					text = intent
							.getStringExtra("com.mivorio.dev689882.app735469.extra.ERROR_MESSAGE");
					if (text != null) {
						setTitleText(text);
					}
				}
			}
		}
	}
	/**
	 * Handles the broadcasts Radio205952_PlaylistManager sends after load, expand, save and error
	 * requests. For a loaded or expanded playlist it takes the manager's current playlist, sets
	 * repeat to OFF while keeping the shuffle mode, and hands it to the service through
	 * syncServicePlaylist. It then redraws the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before this.playlist is replaced. It therefore asks whether the
				// service had no playlist or was on the old one, and only in that case is the
				// service switched to the new instance.
				boolean shouldSyncWithService = Radio205952.this.audioService != null
						&& (Radio205952.this.audioService
								.getPlaylist() == null || Radio205952.this.audioService
								.getPlaylist().isSameSource(
										Radio205952.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio205952_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Radio205952.this.playlist = playlist;
					Radio205952.this.playlist.repeatMode = repeatMode;
					Radio205952.this.playlist.shuffleMode = shuffleMode;

					Radio205952.syncServicePlaylist(Radio205952.this,
							Radio205952.this.playlist);
					Radio205952.this.refreshAdapter();
					// A loaded playlist is written back through the manager. The expanded branch
					// does not do this, because expandPlaylist already asks the manager to save
					// after expanding.
					Radio205952.this.savePlaylistToManager();
					if (shouldSyncWithService) {
						Radio205952.this.audioService
								.setPlaylist(Radio205952.this.playlist);
						Radio205952.this.audioService.playerType = 3;
					}

					Radio205952.this.updateProgress();
					// Starts the blinking time label again if the service is paused on this
					// playlist, just as a Paused broadcast would.
					if (Radio205952.this.audioService != null
							&& Radio205952.this.isPlayingThisPlaylist()
							&& Radio205952.this.audioService
									.getState() == AudioService.PlaybackState.Paused) {
						if (Radio205952.this.blinkController != null) {
							Radio205952.this.blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so the playlist is built anew from the
				// resource arrays by an expand request.
				Radio205952.this.expandPlaylist();
			} else if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean shouldSyncWithService = Radio205952.this.audioService != null
						&& (Radio205952.this.audioService
								.getPlaylist() == null || Radio205952.this.audioService
								.getPlaylist().isSameSource(
										Radio205952.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio205952_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Radio205952.this.playlist = playlist;
					Radio205952.this.playlist.repeatMode = repeatMode;
					Radio205952.this.playlist.shuffleMode = shuffleMode;

					Radio205952.syncServicePlaylist(Radio205952.this,
							Radio205952.this.playlist);
					Radio205952.this.refreshAdapter();
					if (shouldSyncWithService) {
						Radio205952.this.audioService
								.setPlaylist(Radio205952.this.playlist);
						Radio205952.this.audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager has no current playlist to deliver.
				Radio205952.this.stopRefreshSpinner();
			} else if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect: it stops the spinner that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						Radio205952.this.stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	/**
	 * Receives the results of the SetRingtoneService requests started by setTrackAs; both branches
	 * take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}

			else if ("com.mivorio.dev689882.app735469.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Resource id of the app name, used by the share fallbacks. It is -1 until onCreate looks it
	 * up.
	 */
	int appNameId = -1;

	private int toolbarColor;
	/**
	 * Last text given to setTitleText, kept even when no title view exists. It is saved in
	 * onSaveInstanceState and compared with no_track by the state receiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from cacheConnection's connect callback until onStop or a disconnect. startCacheUpdate
	 * requires both this and serviceBound.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Non-null from startCacheUpdate until onStop, which blocks a second reconciliation run in
	 * between.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track info dialog, which updateTrackInfoViews restores. The
	 * trackInfo strings below hold the dialog's text sections and are saved and restored under
	 * keys with matching names.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being looked up behind progress dialog 3. Non-null means a lookup is
	 * pending, and the item is saved across recreation.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Location that isNewUrl rejects. A live-stream lookup for this location is skipped, and the
	 * dialog shows only the item's own fields.
	 */
	volatile String lastBadUrl;
	/**
	 * Whether the track resources need expanding through the playlist manager. It decides whether
	 * the refresh action appears, whether the playlist is saved on stop, and whether it is
	 * reloaded on restart.
	 */
	private boolean playlistExpandable;

	/**
	 * True only when onCreate ran without saved state. Whichever of refreshAdapter and the audio
	 * connection first sees both a playlist and a service autoplays and clears it.
	 */
	private boolean freshStart;
	private boolean retainedForConfig;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when this is
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be open. The dialog's OK and cancel listeners clear
	 * it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheStore cacheStore;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * pendingType and pendingIndex carry a ringtone, notification or alarm request (1, 2 or 3) and
	 * its track index across the write-settings and permission dialogs. -1 means nothing is
	 * pending.
	 */
	private int pendingType;
	private int pendingIndex;
	private PlayerType playerType;
	private Toast toast;
	private int foregroundColor;
	private int secondaryColor;
	/**
	 * serviceBound is true while connected to the audio service. bindRequested marks a bind
	 * already in flight, so onStart and playTrack do not bind twice before the connection arrives.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareMenu;
	private boolean showShareAction;
	/**
	 * Phase of the blinking time label. Each blink tick shows the label when this is true and
	 * hides it when it is false, then flips the flag.
	 */
	private boolean blinkOn;
	/**
	 * Created in the constructor, so it is tied to the constructing thread's looper. showTrackInfo
	 * and the track info fallbacks post their UI work through it.
	 */
	private final Handler handler;
	private int displayRotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkController blinkController;
	private Runnable progressUpdater;

	/**
	 * Sets the defaults and builds the two service connections, the blink tick and the progress
	 * runnable, all of which reach back into the activity's fields.
	 */
	public Radio205952() {
		super();
		pendingType = -1;
		pendingIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		foregroundColor = -536870913;
		secondaryColor = -536870913;
		serviceBound = false;
		bindRequested = false;
		showRingtoneOption = false;
		showNotificationOption = false;
		showAlarmOption = false;
		showShareMenu = true;
		showShareAction = true;
		blinkOn = false;
		handler = new Handler();
		displayRotation = -1;
		
		audioConnection = new ServiceConnection() {
			public final void onServiceConnected(final ComponentName name,
					final IBinder binder) {
				// The binder carries a reference to the service. Once it is stored, updateProgress
				// fills the controls from the current playback.
				Radio205952.this.audioService = (AudioService) ((AudioBinder) binder)
						.serviceReference.get();
				Radio205952.this.serviceBound = true;
				Radio205952.this.updateProgress();
				// A paused service starts the blinking time label, as a Paused broadcast would.
				if (Radio205952.this.audioService != null
						&& Radio205952.this.isPlayingThisPlaylist()
						&& Radio205952.this.audioService
								.getState() == AudioService.PlaybackState.Paused) {
					if (Radio205952.this.blinkController != null) {
						Radio205952.this.blinkController.start();
					}
				}

				// If the service already holds a non-empty playlist from the same source, the
				// activity adopts that instance, so the adapter and the service share one object.
				// A service with no playlist, or an empty one, is given this activity's playlist
				// instead. A non-empty playlist from another source is left in place. Both
				// assigning paths turn the service's autoplay off.
				if (Radio205952.this.playlist != null
						&& Radio205952.this.audioService != null) {
					Playlist currentPlaylist = Radio205952.this.audioService
							.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						if (Radio205952.this.playlist
								.isSameSource(currentPlaylist)) {
							Radio205952.this.playlist = currentPlaylist;
							Radio205952.this.audioService.playerType = 3;
							Radio205952.this.audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) Radio205952.this.recycler
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					} else {
						Radio205952.this.audioService
								.setPlaylist(Radio205952.this.playlist);
						Radio205952.this.audioService.playerType = 3;
						Radio205952.this.audioService.setAutoPlay(false);
					}

					// Whichever of this and refreshAdapter() first sees both the playlist and the
					// service does the first-start autoplay. Both clear freshStart, so it happens
					// once, and both play track 0 only when the service is idle, or paused on
					// another playlist.
					if (Radio205952.this.freshStart) {
						if (Radio205952.this.audioService.isStopped()
								|| (Radio205952.this.audioService.isPaused() && !Radio205952.this.playlist
										.isSameSource(Radio205952.this.audioService.getPlaylist()))) {
							Radio205952.this.playTrack(0);
						}
						Radio205952.this.freshStart = false;
					}
				}
				// Both services must be bound, so whichever connection arrives last starts the
				// cache reconciliation.
				Radio205952.this.startCacheUpdate();
			}

			public final void onServiceDisconnected(final ComponentName name) {
				Radio205952.this.serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			public final void onServiceConnected(final ComponentName name,
					final IBinder binder) {
				Radio205952.this.cacheService = (AudioCacheService) ((AudioBinder) binder)
						.serviceReference.get();
				Radio205952.this.cacheBound = true;
				// The cache service is switched to this screen's cache file before the
				// reconciliation reads any record.
				Radio205952.this.cacheService
						.switchCache("Radio205952_cache.dat");
				Radio205952.this.startCacheUpdate();
			}

			public final void onServiceDisconnected(final ComponentName name) {
				Radio205952.this.cacheBound = false;
				Radio205952.this.cacheStore = null;
			}
		};
		// Each tick toggles the time label's visibility, so a full blink takes two ticks;
		// BlinkController drives the ticks.
		blinkController = new BlinkController(new Runnable() {
			public final void run() {
				if (Radio205952.this.timeView != null) {
					if (blinkOn) {
						timeView.setVisibility(View.VISIBLE);
					} else {
						timeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		// Refreshes the seek bar and time label from the service position. It reposts itself after
		// 1000 ms while the service plays, so the chain ends by itself on pause or stop. A
		// position of -1 shows 0:00. Without a seek bar the chain is posted on timeView instead.
		progressUpdater = new Runnable() {
			public final void run() {
				if (Radio205952.this.audioService != null) {
					if (Radio205952.this.seekBar != null) {
						int position = Radio205952.this.audioService
								.getPosition();
						if (position != -1) {
							Radio205952.this.seekBar.setProgress(position);
							Radio205952.this.setTimeText(TimeFormatter
									.format(position));
						} else {
							Radio205952.this.seekBar.setProgress(position);
							Radio205952.this.setTimeText("0:00");
						}
						if (Radio205952.this.audioService.isPlaying()) {
							Radio205952.this.seekBar.postDelayed(this, 1000L);
						}
					} else {
						int position = Radio205952.this.audioService
								.getPosition();
						if (position != -1) {
							Radio205952.this.setTimeText(TimeFormatter
									.format(position));
						} else {
							Radio205952.this.setTimeText("0:00");
						}
						if (Radio205952.this.audioService.isPlaying()) {
							Radio205952.this.timeView.postDelayed(this, 1000L);
						}
					}
				}
			}
		};		
	}

	/**
	 * Hands playlist to the audio service while keeping the service's place. If the service's
	 * playlist differs in content but comes from the same source, the new playlist's current index
	 * moves to the service's current item. It keeps the old index if that item still sits there,
	 * otherwise it searches the new list by item, then by location. Example: the service plays an
	 * item found at 5 in the new list, so index 5 is set. A playlist from a different source
	 * returns early and the service keeps its own.
	 */
	private static void syncServicePlaylist(final Radio205952 activity,
			final Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist current = activity.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.contentEquals(activity.playlist)) {
					if (current.isSameSource(playlist)) {
						int newIndex;
						int currentIndex = current.getCurrentIndex();
						if (currentIndex != -1
								&& AudioItem.areSame(
										current.getItem(currentIndex),
										activity.audioService.getCurrentItem())) {
							newIndex = currentIndex;
						} else {
							AudioItem currentItem = activity.audioService
									.getCurrentItem();
							if (currentItem != null) {
								newIndex = playlist.indexOf(currentItem);
								if (newIndex == -1) {
									newIndex = playlist
											.indexOfLocation(currentItem.location);
								}
							} else {
								newIndex = -1;
							}
						}

						if (playlist.isValidIndex(newIndex)) {
							playlist.setCurrentIndex(newIndex);
						}
					} else {
						return;
					}
				}
				// The playback state is copied from the service. When the service has no playlist,
				// this block is skipped and the playlist is simply handed over.
				playlist.playbackState = activity.audioService
						.getState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is bound, url is non-empty, and the path the cache service
	 * stores for url names an existing file.
	 */
	private boolean cachedFileExists(final String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getString(url)).exists();
	}

	/**
	 * Builds share text from the item's fields. Title "Song" with artist "Band" and album "Live"
	 * gives "Song (Band, Live)", followed by a space and the location when the item has a
	 * shareable link. With no title, the location alone is used. A null item gives an empty
	 * message, and the result is wrapped in the listening_to format.
	 */
	private String getShareText(AudioItem item) {
		String message;
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String location = item.location;
				if (location != null && location.length() > 0) {
					message = item.location;
				} else {
					message = "";
				}
			} else {
				String text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (!item.hasShareableLink()) {
					message = text;
				} else {
					if (text.length() > 0)
						text += " ";
					text += item.location;
					message = text;
				}
			}
		} else
			message = "";

		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Stores the request as pending, then asks for external storage write permission if it is
	 * missing. When a rationale is due, a dialog asks first. Once the permission is already held,
	 * the action runs at once.
	 */
	private void requestStoragePermission(final int action, final int id) {
		pendingType = action;
		pendingIndex = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The request code is pendingType, so onRequestPermissionsResult maps 1, 2
						// and 3 back to ringtone, notification and alarm.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio205952.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						onClick, onCancel);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						action);
			}
		} else {
			// Permission is already held, so the action runs now. Any other action value does
			// nothing, and the pending state is cleared either way.
			switch (action) {
			case 1:
				setTrackAs(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAs(id, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the loaded and not-loaded
	 * broadcasts it answers with.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.LOAD",
				null, this, Radio205952_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME",
				"Radio205952_playlist.json");
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Pushes the trackInfo fields into the track info dialog's views. Each section is shown only
	 * when its text is non-empty. Otherwise it is hidden together with its heading and divider.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		View titleTextView = trackInfoView
				.findViewById(R.id.title_text);
		if (titleTextView != null) {
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				((TextView) titleTextView).setText(trackInfoTitle);
			} else {
				((TextView) titleTextView)
						.setText(getString(R.string.track_has_no_title));
			}
		}

		View artistHeading = trackInfoView
				.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView
				.findViewById(R.id.artist_line);
		View artistText = trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				((TextView) artistText).setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		View albumHeading = trackInfoView
				.findViewById(R.id.album_heading);
		View albumLine = trackInfoView
				.findViewById(R.id.album_line);
		View albumText = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
				((TextView) albumText).setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (albumText != null) {
				albumText.setVisibility(View.GONE);
			}
		}

		View yearHeading = trackInfoView
				.findViewById(R.id.year_heading);
		View yearLine = trackInfoView
				.findViewById(R.id.year_line);
		View yearText = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
				((TextView) yearText).setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (yearText != null) {
				yearText.setVisibility(View.GONE);
			}
		}

		View shoutcastHeading = trackInfoView
				.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView
				.findViewById(R.id.shoutcast_line);
		View shoutcastText = trackInfoView
				.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcastText != null) {
				((TextView) shoutcastText).setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.GONE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}
			if (shoutcastText != null) {
				shoutcastText.setVisibility(View.GONE);
			}
		}

		View descriptionHeading = trackInfoView
				.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView
				.findViewById(R.id.description_line);
		View descriptionText = trackInfoView
				.findViewById(R.id.description_text);
		if (trackInfoDescription != null
				&& trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				((TextView) descriptionText)
						.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);

				final ScrollView scrollView = (ScrollView) trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						public final void run() {
							scrollView.scrollTo(0, Radio205952.this.trackInfoScrollY);
						}
					});
				}

			}
		} else {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionText != null) {
				descriptionText.setVisibility(View.GONE);
			}
		}
	}

	/** Ends the pending track info lookup. */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** A new track's info starts at the top of the dialog. */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Receives the outcome of a lookup and ends it at once. On the handler's thread it then closes
	 * progress dialog 3, fills the trackInfo fields and opens dialog 2. onPrepareDialog pushes
	 * those fields into the views through updateTrackInfoViews.
	 */
	void showTrackInfo(final AudioItem item,
			final LoadResult trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					Radio205952.this.removeDialog(3);

					String sep = System.getProperty("line.separator");
					// LoadResult.empty() is compared by identity and means no stream data; in
					// that case only the item title is shown. For example, item title "Radio One"
					// and stream title "Song" give "Radio One", two line separators, then "Song".
					if (trackInfo != null
							&& trackInfo != LoadResult.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep
									+ trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online. The listener counts, peak and maximum
						// listeners, and the bitrate follow, each on its own line.
						trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ sep
								+ getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners)
								+ sep
								+ getString(
										R.string.metadata_peak_listeners,
										trackInfo.peakListeners)
								+ sep
								+ getString(
										R.string.metadata_max_listeners,
										trackInfo.maxListeners)
								+ sep
								+ getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so updateTrackInfoViews hides those
					// sections; the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					Radio205952.this.showingTrackInfo = true;
					Radio205952.this.showDialog(2);
					Radio205952.this.isNewUrl(item.location);
				}
			});
		}
	}

	/**
	 * Both buttons share configClickHandler, which tells them apart by its which argument. Back or
	 * an outside touch goes to configCloseHandler.
	 */
	private void showPermissionDialog(final String message,
			DialogInterface.OnClickListener configClickHandler,
			DialogInterface.OnCancelListener configCloseHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setMessage(message).setPositiveButton(android.R.string.ok, configClickHandler);
		builder = builder.setNegativeButton(android.R.string.cancel, configClickHandler);
		builder = builder.setOnCancelListener(configCloseHandler);
		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * Shows the pause button while playing and the play button otherwise. Playing counts only when
	 * the service plays this playlist, so passing true for another playlist still shows play. Each
	 * button is looked up and cached on first use.
	 */
	private void updateControls(final boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		ImageButton playButtonView = playButton;
		if (playButtonView == null) {
			playButton = (ImageButton) findViewById(R.id.play);
			playButtonView = playButton;
		}
		if (playButtonView != null) {
			if (isPlaying) {
				playButtonView.setVisibility(View.GONE);
			} else {
				playButtonView.setVisibility(View.VISIBLE);
			}
		}
		ImageButton pauseButtonView = pauseButton;
		if (pauseButtonView == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
			pauseButtonView = pauseButton;
		}
		if (pauseButtonView != null) {
			if (isPlaying) {
				pauseButtonView.setVisibility(View.VISIBLE);
			} else {
				pauseButtonView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null url or for the one stored in lastBadUrl.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Stores the request as pending and asks the user to open the system screen that grants
	 * writing system settings. Negative, other buttons and cancel all clear the pending request.
	 */
	private void requestWriteSettings(final int action, final int id) {
		pendingType = action;
		pendingIndex = id;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev689882.app735469"));
					// The result comes back to onActivityResult with request code 50, which moves
					// on to the storage permission step if writing settings is now allowed.
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request), onClick,
				onCancel);
	}

	/**
	 * Reuses one Toast, so a quick second message replaces the first instead of queueing. Null or
	 * empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1, the foreground color is the contrast of the toolbar theme's background; if the
	 * theme attribute is missing, it keeps its previous value. Any other value is used as is.
	 * secondaryColor blends the theme background with it. The foreground then tints the play,
	 * pause and stop buttons and colors the title and time labels.
	 */
	@SuppressWarnings("deprecation")
	private void applyColors(final int swatchColor) {
		int foregroundColor1;
		int textColor;

		if (swatchColor == -1) {
			int themeAttrResId = ThemeUtils.getResourceIdAttr(this,
					R.attr.toolbar_theme);
			if (themeAttrResId != 0) {
				int themeStyle = ThemeUtils.getThemeBackgroundColor(this, themeAttrResId);
				textColor = ThemeUtils.getContrastColor(themeStyle);
				this.foregroundColor = textColor;
			}
		} else {
			this.foregroundColor = swatchColor;
		}

		this.secondaryColor = this.foregroundColor;
		textColor = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (textColor != 0) {
			int themeStyle = ThemeUtils.getThemeBackgroundColor(this, textColor);
			this.secondaryColor = ThemeUtils.blendColors(themeStyle, this.foregroundColor);
		}
		foregroundColor1 = this.foregroundColor;

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor1, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor1, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(foregroundColor1);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(foregroundColor1);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor1, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts SetRingtoneService for the track at index track, as the RingtoneManager type given.
	 * It stops with a long toast when external storage is not mounted, the index is invalid, there
	 * is no playlist, the item is a live stream, or a ringtone is refused by the check below.
	 */
	private void setTrackAs(final int track, final int type) {
		String ss = Environment.getExternalStorageState();
		if (!"mounted".equals(ss)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(track)) {
				item = playlist.getItem(track);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (!isWifiOnly()
						&& type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					// The item, its playlist folder and the RingtoneManager type go to
					// SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Looks up and caches the time label on first use, and does nothing if the layout has none.
	 */
	private void setTimeText(final String s) {
		TextView textView = timeView;
		if (textView == null) {
			textView = (TextView) findViewById(R.id.time_current);
			this.timeView = textView;
		}
		if (textView != null) {
			textView.setText(s);
		}
	}

	/**
	 * Moves the playlist to track, hands it to the service and starts playback of that index. When
	 * the adapter or the service is missing, only the playlist's index changes. recycler must
	 * already be set, as onCreate does.
	 */
	private void playTrack(final int track) {
		AudioItem item = null;

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(track);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev689882.app735469.extra.TRACK_INDEX", track);

			startService(intent);

			// Dropping the cached title view makes the next updateProgress look it up again and
			// set it from the service's now-playing text.
			this.titleView = null;

			// If the service is not bound yet, the same intent binds it and the connection
			// callback updates the controls; otherwise they are updated here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, 1);
			} else {
				updateProgress();
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the saved state and the receivers
	 * still see the latest text.
	 */
	private void setTitleText(final String message) {
		this.statusText = message;
		TextView textView = this.titleView;
		if (textView == null) {
			textView = (TextView) findViewById(R.id.track_title);
			this.titleView = textView;
		}
		if (textView != null) {
			textView.setText(message);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
	 * callers pass only the three listed.
	 */
	private String getRingtoneTypeName(final int type) {
		String message;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			message = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			message = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			message = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return message;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Asks the playlist manager to build the playlist from the track resource arrays and save it
	 * afterwards, and starts the refresh spinner. The result arrives as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio205952_PlaylistManager.class);
		Playlist.Builder playlistExpander = new Playlist.Builder(
				this);
		playlistExpander.id = "Radio205952/radio_playlist_735469_689882_205952";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();

		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		// The built playlist is placed in the manager's current slot before the request starts,
		// and the PLAYLIST_EXPANDED handler later reads that slot back.
		Radio205952_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio205952_track_files);
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio205952_track_titles);
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio205952_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio205952_track_types);
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME",
				"Radio205952_playlist.json");
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It also restores the
	 * list position and may perform the first-start autoplay.
	 */
	private void refreshAdapter() {
		if (this.recycler != null) {
			if (this.recycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						this.playlist,
						R.layout.audio_list_row_radio205952);
				this.recycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recycler
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the first fully visible row that savePosition stored, or to 0
				// when nothing was saved.
				int position = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(position);
				}
			}

			if (this.freshStart) {
				if (this.playlist != null && this.audioService != null) {
					boolean isSame = this.playlist
							.isSameSource(this.audioService
									.getPlaylist());
					if (this.audioService.isStopped()
							|| (this.audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					this.freshStart = false;
				}
			}
		}
	}

	/**
	 * Prefers the activity's playlist mode, then the bound service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;

		if (shuffle == null) {
			if (this.playlist != null) {
				shuffle = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffle = this.audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Stores in the activity's private preferences the first fully visible row, or 0 when no row
	 * is fully visible. It also stores the playlist's playback state name and current index.
	 * commit() writes synchronously.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares with isSameSource, so a different instance of the same playlist also counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null
				&& this.playlist != null && this.playlist
					.isSameSource(this.audioService.getPlaylist()));
	}

	/**
	 * Below API 23 (M) there is no runtime grant, so the result is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * True when no TelephonyManager is available or the device reports a phone type other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isWifiOnly() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for a progress view. Before the options menu exists, the request is
	 * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is set only when the title
	 * view is not cached, which is the case after playTrack or onStop cleared it. A position of
	 * -1, or no current track, shows 0:00.
	 */
	private void updateProgress() {
		if (this.audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTitleText(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					if (timeView != null) {
						// One chain at a time, however often this runs.
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(this.audioService.isPlaying());
		}
	}

	/**
	 * Puts this playlist in the manager's static slot before the save request starts, so the
	 * manager has it to write to the JSON file.
	 */
	private void savePlaylistToManager() {
		Intent intent = new Intent(
				"com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.SAVE",
				null, this, Radio205952_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME",
				"Radio205952_playlist.json");
		Radio205952_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other position starts that track.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id picks the action and the item id carries the track index, which
	 * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
	 * share. The menu stays empty for an invalid index.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu,
			final int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && isWifiOnly()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio205952_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If the grant now holds and a request
	 * is pending, it continues to the storage permission; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingIndex != -1) {
					requestStoragePermission(this.pendingType,
							this.pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control taps. Play, pause and stop go to the service as intents, shuffle toggles, and
	 * repeat cycles.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev689882.app735469.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev689882.app735469.extra.PLAYER_TYPE",
							3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise they only move the playlist's current index and redraw the list,
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Dispatches context menu choices by group id. The item id is the track index set in
	 * onCreateTrackMenu.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						// Without the system write-settings grant, the user is sent to that screen
						// first, and onActivityResult resumes with the storage permission.
						requestStoragePermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				handled = true;
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				handled = true;
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				handled = true;
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = getShareText(audioItem);
							// message comes from getShareText; a zero-length result falls back to
							// the app name.
							if (message.length() == 0) {
								String name = AppUtils.getAppName(this,
										appNameId);
								message = getString(R.string.listening_to, name);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// The item is kept for onPrepareDialog, which starts the lookup when
						// dialog 3 is shown.
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.location);
						}
					}
				}
				handled = true;
				break;
			// Groups 12 and 11 download the track, without and with autoplay. When bound, the
			// cache service is called directly; when unbound, a DOWNLOAD intent starts it with the
			// location and the autoplay flag. Live streams and items that are not downloadable are
			// skipped.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null
							&& selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.location,
									false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev689882.app735469.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev689882.app735469.extra.FROM_URI",
									selectedItem.location);
							intent.putExtra(
									"com.mivorio.dev689882.app735469.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null
							&& selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.location,
									false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev689882.app735469.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev689882.app735469.extra.FROM_URI",
									selectedItem.location);
							intent.putExtra(
									"com.mivorio.dev689882.app735469.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			// Deletes the track's cached file, directly when the cache service is bound, otherwise
			// through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.location);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev689882.app735469.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev689882.app735469.extra.FROM_URI",
									selectedItem.location);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 16:
				// Pause and stop act only when the service plays this playlist and the index is
				// its current one.
				if (audioService != null
						&& (playlist != null && playlist
								.isSameSource(audioService
										.getPlaylist())
								&& playlist.isCurrentIndex(index))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case 17:
				if (audioService != null
						&& (playlist != null && playlist
								.isSameSource(audioService
										.getPlaylist())
								&& playlist.isCurrentIndex(index))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;

			// Rewinds the row. If it is the service's current track, the service seeks to 0.
			// Either way, a bound cache service has the stored int for the location set to 0, and
			// the list is redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if ((playlist.isSameSource(audioService.getPlaylist()) && playlist
							.isCurrentIndex(index))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.putInt(playlist.getLocation(index), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getLocation(index), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// Unknown groups go to the base class, and its answer is returned directly.
			default:
				return super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, and restores the saved state. It then
	 * gets the playlist, from the manager when the resources need expanding or built directly from
	 * the resource arrays otherwise.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		boolean showingTrackInfo;

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio205952_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id of their layout root.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameResId(this);
		}

		showingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// freshStart holds only for a first creation, not for a recreation with saved state.
		this.freshStart = (savedInstanceState == null);
		boolean isLoading = Radio205952_PlaylistManager.isLoadingOrExpanding(this);
		// If the manager is already loading or expanding, no new request is sent, and only the
		// spinner is resumed when an expansion is in progress.
		if (!isLoading) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio205952_track_types,
					R.array.Radio205952_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The local showingTrackInfo is true when the info dialog was open or a lookup was
				// pending; either case passes a max age of 0 instead of 86400000 ms (24 hours).
				loadPlaylist(showingTrackInfo ? 0L : 86400000L);
			} else {
				// Resources that need no expanding are built into a playlist here and shown at
				// once.
				Playlist.Builder playlistExpander = new Playlist.Builder(
						this);
				playlistExpander.id = "Radio205952/radio_playlist_735469_689882_205952";
				playlistExpander = playlistExpander.loadFromResources(
						this,
						R.array.Radio205952_track_files,
						R.array.Radio205952_track_titles,
						R.array.Radio205952_track_descriptions,
						R.array.Radio205952_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();

				this.playlist = playlistExpander.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio205952_track_types,
						R.array.Radio205952_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			boolean isStartingExpansion = Radio205952_PlaylistManager
					.isExpanding(this);
			if (isStartingExpansion) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(3);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAds(this, layout);

		Display display;
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate lookup progress; cancelling it cancels the running lookup.
	 * Dialog 2 is the track info view. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {

							if (Radio205952.this.trackInfoTask != null) {
								Radio205952.this.trackInfoTask.cancel(true);
								Radio205952.this.trackInfoTask = null;
								Radio205952.this.trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			break;

		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so updateTrackInfoViews and
			// onSaveInstanceState can reach it.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder = builder.setView(trackInfoView);
			builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when showShareAction
		// is false.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is cached only when refresh is wanted; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Shuffle items set the mode silently and report not consumed, so the base class also sees
	 * them. Repeat items count as consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;

		case R.id.repeat_mode_off:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.goto_current_track:
			consumed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		// Prefers the service's now-playing text plus its current item's link. Otherwise it uses
		// the playlist's current item through getShareText, and the app name is the last fallback.
		case R.id.share:
			String itemText = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					itemText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableLink()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += audioItem.location;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				itemText = getShareText(playlist.getCurrentItem());
			}

			if (itemText.length() == 0) {
				String appLabel = AppUtils.getAppName(this, appNameId);
				itemText = getString(R.string.listening_to, appLabel);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
			startActivity(shareIntent);
			consumed = true;
			break;

		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			consumed = true;
			break;

		default:
			consumed = false;
			break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and clears retainedForConfig, which
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedForConfig = false;
	}

	/**
	 * Dialog 2 gets its views filled from the trackInfo fields. Dialog 3 starts the lookup that
	 * fits trackInfoItem: a stream resolver for live streams, a metadata loader for assets, or a
	 * local info task otherwise. Each reports back through showTrackInfo or a fallback.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				updateTrackInfoViews();
			}
			break;
		case 3:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String url = item.location;
					// A URL equal to lastBadUrl is not resolved again; the dialog opens at once
					// with the item's own fields.
					if (isNewUrl(url)) {
						trackInfoItem = item;
						StreamResolver.ResolverListener callbacks = new Radio205952_StreamInfoListener(this, item);
						StreamResolver streamTask = new StreamResolver(callbacks);
						trackInfoTask = streamTask;
						streamTask.execute(url);
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					trackInfoItem = item;
					MetadataListener callbacks = new Radio205952_MetadataListener(this, item);
					if (item.isAsset()) {
						MetadataLoader assetTask = new MetadataLoader(callbacks);
						trackInfoTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder: folder "music" and
							// location "a.mp3" open "music/a.mp3".
							String path = item.location;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									path);
							assetTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio205952_TrackInfoFallback(this, item));
							}
						}
					} else {
						LocalInfoTask infoTask = new LocalInfoTask(callbacks);
						trackInfoTask = infoTask;
						infoTask.execute(item.location);
					}
				}
			} else if (handler != null) {
				// With no item to look up, Radio205952_TrackInfoUnavailable is posted.
				handler.post(new Radio205952_TrackInfoUnavailable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match the actions requestStoragePermission passed. A grant runs
	 * setTrackAs for the pending index, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * For expandable playlists, refreshes ads and acts on the manager's status: EXPANDED expands
	 * again, and SAVED reloads with a max age of 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio205952_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is kept across a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here match the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Once both the audio and the cache service are bound, the cache records are reconciled with
	 * the playlist.
	 */
	private void startCacheUpdate() {
		// The non-null task blocks a second run until onStop cancels and clears it.
		if (this.serviceBound && this.cacheBound && this.cacheUpdateTask == null) {
			this.cacheUpdateTask = new CacheUpdateTask();
			this.cacheUpdateTask.activity = this;
			this.cacheUpdateTask.execute();
		}
	}

	/**
	 * Binds both services and registers the three receivers, then syncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayMode(this);
		// bindRequested stays set until onStop, so a repeated onStart before the connection
		// arrives does not bind again.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev689882.app735469.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev689882.app735469.extra.PLAYER_TYPE",
					3);
			bindService(intent, this.audioConnection, 1);
		}
		if (!this.cacheBound) {
			bindService(new Intent("com.mivorio.dev689882.app735469.AudioCache.action.START", null, this,
					AudioCacheService.class), this.cacheConnection, 1);
		}

		// Receivers are registered only when absent; onStop removes each one and nulls its field.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev689882.app735469.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev689882.app735469.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev689882.app735469.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev689882.app735469.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev689882.app735469.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Syncs the controls at once if the service reference is still held from an earlier
		// connection.
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is busy saving or expanding.
		if (playlistExpandable && !Radio205952_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToManager();
		}

		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		// A requested bind is undone, connected or not. The receivers registered in onStart are
		// removed below, one for one.
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped, so the next start looks them up again and updateProgress sets
		// the title.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A textColor of -1 leaves the controls' background unchanged; the colors are applied in
	 * either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
		if (textColor != -1) {
			this.toolbarColor = textColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist and stores its name
	 * under PLAYLIST_MODE. A toast is shown only when a message is given; menu choices pass null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist currentPlaylist = null;
		if (this.audioService != null) {
			currentPlaylist = this.audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev689882.app735469.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on this playlist, and stores its name under
	 * REPEAT_MODE in the same preferences file. A toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev689882.app735469.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

}
