/*
 * Shows a playable track list with a control strip, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. onStart binds both services
 * and registers three broadcast receivers, and onStop saves the playlist when it is expandable,
 * cancels the cache sync, unbinds and unregisters. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by Audio254644_PlaylistManager, whose results come
 * back as broadcasts to PlaylistManagerReceiver. Taps and context-menu choices become intents sent
 * to the services, and service broadcasts update the seek bar, time labels, title and play/pause
 * buttons. Track details come from a progress dialog that starts a background loader, whose
 * callback then posts the result dialog.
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
 * The activity passes itself as the click and menu listeners when refreshList creates the
 * PlaylistAdapter, so row taps arrive in onTrackClicked and row long-presses in onCreateTrackMenu.
 */
public class Audio254644 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * The shared-preferences file that holds the shuffle and repeat modes. setShuffleMode and
     * setRepeatMode write it, and getShuffleMode and getRepeatMode read it. The list scroll
     * position is stored elsewhere, in the activity-private preferences from getPreferences.
     */
    private final static String PREFS_NAME = "com.mivorio.dev689882.app735469.AudioActivity";
    private final static String PREF_PLAYLISTMODE = "PLAYLIST_MODE";
    private final static String PREF_REPEATMODE = "REPEAT_MODE";

    /**
     * Passed to audioCacheService.switchCache when the cache service connects, so the cache
     * records this activity reads and writes live in their own file.
     */
    private final static String CACHE_FILENAME = "Audio254644_cache.dat";
    /**
     * Sent as the FILENAME extra with the load, save and expand intents, so all three
     * playlist-manager actions work on one stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio254644_playlist.json";
    /**
     * Used as the builder id both when the playlist is built from resources in onCreate and when
     * expandPlaylist builds the skeleton, so both ways of building the playlist share one id.
     */
    private final static String PLAYLIST_FOLDER = "Audio254644/playlist_735469_689882_254644";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the maximum age passed to loadPlaylist on a
     * normal create and when onRestart finds the status SAVED. onCreate passes 0 instead while
     * track info is being shown or restored.
     */
    private final static long ONE_DAY_MILLIS = 86400000L;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_INFO is the indeterminate
     * progress dialog shown while metadata loads, and DIALOG_TRACKINFO is the dialog that displays
     * the loaded fields.
     */
    private final static int DIALOG_TRACKINFO = 2;
    private final static int DIALOG_INFO = 3;

    //
    // Context menu group ids
    //
    private static final class GroupId {
        /**
         * These group ids pick the context menu action, and the item id carries the playlist
         * index. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND also serve as permission request
         * codes, which requestStoragePermission and onRequestPermissionsResult match.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int BUFFER_STREAM = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int PLAY_WHEN_BUFFERED = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESUME_FROM_BEGINNING = 18;
        static final int DELETE = 19;
    }

    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this activity shares the one checker. isParentReachable is its
     * only caller here.
     */
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();

	private Playlist playlist;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and the share
     * paths use it for the fallback text when no track text can be built.
     */
    int appNameId = -1;

    //
    // Track info
    //
    int trackInfoScrollY;
    /**
     * These strings hold what the track-info dialog displays. setTrackInfo fills them,
     * onPrepareDialog renders them, and they are written to and read from the saved-state bundle
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. onContextItemSelected sets it before
     * showDialog(DIALOG_INFO), onPrepareDialog reads it to choose a loader, and showTrackInfo
     * clears it. It is saved as a parcelable, so a recreation mid-load re-prepares the dialog for
     * the same item.
     */
    AudioItem pendingInfoItem;
    /**
     * The loader currently running for the info dialog. Cancelling the progress dialog and
     * onDestroy both cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * A status-page address that failed with an unreachable or not-a-status-page error.
     * isNewTrackInfo refuses to query it again. Declaring it volatile makes a write from whichever
     * thread runs the resolver's error callback visible to later reads.
     */
    volatile String lastBadUrl;
    /**
     * True while the result dialog is meant to be on screen. Its OK button and cancel clear it,
     * and it survives recreation through the bundle. In onCreate it also makes loadPlaylist
     * request a maximum age of 0.
     */
    boolean showingTrackInfo;

    //
    // Broadcast receivers
    //
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    //
    // Toolbar colors
    //
    private int toolbarColor;

	//
	// View items
	//
	protected RecyclerView recyclerView;
	/**
	 * Used by savePosition to read the first fully visible row and by refreshList to scroll back
	 * to it.
	 */
	protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;    
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;    
    private ImageButton pauseButton;
    /**
     * Held only when the options menu keeps its refresh action. When it is null, showRefreshing
     * records the request in refreshSpinning instead of changing the item.
     */
    private MenuItem refreshMenuItem;
    
    //
    // Options menu flags
    //
    private boolean needRefreshAction;
    /**
     * Set when a spinner is requested before the refresh item exists. onCreateOptionsMenu replays
     * the request through showRefreshing once it finds the item.
     */
    private boolean refreshSpinning;

    //
    // States
    //
    private String statusText;
    /**
     * True when the playlist is managed by Audio254644_PlaylistManager (loaded, expanded and
     * saved) rather than built once from resources. It gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a create with no saved state. It asks for track 0 to autoplay once, which
     * either onServiceConnected or refreshList performs.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance;

    /**
     * The GroupId action and playlist index of a ringtone request that is waiting on a dialog, the
     * system settings screen or the permission callback. -1 in both means nothing is pending, and
     * every exit from the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    
    //
    // Audio playback-related
    //    
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The bound service instance, taken from the binder in onServiceConnected and set to null in
     * onDestroy. Almost every method checks it for null before use, because it is absent until the
     * connection completes.
     */
    private AudioService audioService;    
    private AudioCacheService audioCacheService;

    //
    // types which will be used in menus for setting the ringtone
    //
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    
    //
    // Cache synchronization task
    //
    private CacheStore progressCallback;
    /**
     * startCacheSync creates this task only while the field is null, and only onStop nulls it
     * after cancelling. It is not cleared when the task finishes, so the sync runs at most once
     * per start/stop span.
     */
    private CacheSyncTask syncTask;
    
    //
    // Toast for displaying various messages
    //
    private Toast toast = null;

    //
    // Theme colors
    //
    private int accentColor = 0xDFFFFFFF; // NOTE: we don't want this to be opaque
    private int inactiveColor = 0xDFFFFFFF; // NOTE: we don't want this to be opaque

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the activity, which is the main thread. Loader callbacks go through it so that
     * dialog calls run there.
     */
    private final Handler handler = new Handler();
    /**
     * Captured from the default display in onCreate.
     */
    private int lastRotation = -1;

    //
    // Service connection
    // 
    private boolean serviceBound = false;
    private boolean serviceBinding = false;    
    /**
     * Runs when the audio service connects. It stores the instance, refreshes the seek bar,
     * reconciles the activity's playlist with the service's, possibly autoplays, updates the mode
     * indicators, and tries to start the cache sync.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {			
			// The binder is expected to be the AudioBinder returned by the service, whose
			// serviceReference yields the service instance.
			AudioBinder audioBinder = (AudioBinder)binder;
			audioService = (AudioService) audioBinder.serviceReference.get();
			serviceBound = true;  
            // Update the seek bar
            updateSeekBar();
            
            // A service that is already paused makes the current time blink right away, the same
            // signal the Paused broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) { 
                startBlinking();
            }
            
            if (playlist != null && audioService != null) {
                // Synchronize the adapter's playlist and the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the activity's playlist. If the service already has one
                // from the same source, the activity instead adopts the service's object, so its
                // current index and playback state show in the list. A service playing a different
                // source is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the service the playlist if it doesn't have one already
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Copy the service's playlist
                    if (playlist.isSameSource(servicePlaylist)) {            
                        // Use the service playlist
                        playlist = servicePlaylist;
                        // Player type 0 and autoplay off are set wherever this activity hands a
                        // playlist to the service or takes the service's playlist over.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // Always update the adapter when a new playlist is copied
                        // even if it is identical, since the state may have changed
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }  
                
                // Autoplay of track 0 happens only on a fresh create (no saved state). Either this
                // callback or refreshList performs it, whichever first has both a playlist and a
                // service, and each clears the flag so it runs once. Both apply the same rule: the
                // service is stopped, or paused on a different source.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameSource(audioService.getPlaylist()))
                        playTrack(0);
                    needsInitialLoad = false;
                }
            }
            
            // Update the play mode button bar
            updateModeIndicators();
            // Whichever of the two connections arrives second is the one that actually starts the
            // sync, because startCacheSync needs both flags.
            startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its value until onDestroy.
			serviceBound = false;			
		}		
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            AudioBinder audioBinder = (AudioBinder)binder;
            // Same binder pattern as the audio connection: the AudioBinder's serviceReference
            // yields the cache service instance.
            audioCacheService = (AudioCacheService) audioBinder.serviceReference.get();
            audioCacheBound = true;
            // Switching to this activity's cache file must happen before startCacheSync, because
            // the sync reads and writes records through this service.
            audioCacheService.switchCache(CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // progressCallback is dropped together with the flag when the cache service goes away.
            audioCacheBound = false;
            progressCallback = null;
        }
    };
    private boolean audioCacheBound;

    /**
     * Once both the audio and the cache service are bound, the cache records are reconciled with
     * the playlist.
     */
    private void startCacheSync() {
        // Example: the audio service connects first, so the cache flag is still false and nothing
        // starts. When the cache service connects, both flags are true and syncTask is null, so
        // the task starts.
        if (serviceBound && audioCacheBound && syncTask == null) {
            syncTask = new CacheSyncTask();
            // doInBackground reads the playlist and both services through this field.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Flipped on each blink tick. The tick applies the previous value and then inverts it, so the
     * current-time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTime, so the tick skips work until it
            // exists.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and re-posts itself after 1000 ms
     * while the service reports playing. The chain ends once playback stops, the service reference
     * is null, or onStop has set seekBar to null.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current seek position
                    // Note that this will be -1 if nothing has been played yet
                    int seekPosition = audioService.getPosition();
                    // Both branches set the progress. On -1 the label shows "0:00" instead of a
                    // formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Trigger a repost if playing
                    if (audioService.isPlaying()) {
                        // updateSeekBar removes pending posts of this runnable before posting it,
                        // so re-entering from there keeps a single chain.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Constructs and returns the appropriate text for a track
    // depending on the presence of the track's metadata
    //
    private String buildListeningText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
        // the location when the item has a shareable link. Example: title "Blue", no artist, album
        // "Live", year "1999" gives "Blue (Live, 1999)". With artist "X" and no album it gives
        // "Blue (X, 1999)". An item with no title falls back to its location, or to an empty
        // string.
        String oldListeningText;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                oldListeningText = title;
                // No parentheses are added when artist, album and year are all empty, so a title
                // alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    oldListeningText += " (";
                    if (hasArtist) {
                        oldListeningText += artist;
                        if (hasAlbum)
                            oldListeningText += ", " + album;
                        if (hasYear)
                            oldListeningText += ", " + year;                                    
                    } else if (hasAlbum) {
                        oldListeningText += album;
                        if (hasYear)
                            oldListeningText += ", " + year;                                    
                    } else if (hasYear) {
                        oldListeningText += year;
                    }
                    oldListeningText += ")";
                }

                // Append the URL if present
                if (item.hasShareableLink()) {
                    // Adds a space only when there is already text before the link.
                    if (oldListeningText.length() > 0)
                        oldListeningText += " ";
                    oldListeningText += item.location;
                }
            } else {
                // An untitled item contributes only its location, and the shareable-link check
                // does not apply on this path.
                String url = item.location;
                if (url != null && url.length() > 0)
                    oldListeningText = item.location;
                else
                    oldListeningText = "";
            }
        } else {
            oldListeningText = "";
        }
        // The result always passes through the listening_to format string, even when the built
        // text is empty.
        return getString(R.string.listening_to, oldListeningText);
    }

    /**
     * First step of the storage half of the ringtone flow. It records the pending action and
     * index, and then either asks for WRITE_EXTERNAL_STORAGE, directly or after a rationale
     * dialog, or acts at once when the permission is already held. The second argument carries the
     * playlist index that onContextItemSelected passes in.
     */
    private void requestStoragePermission(final int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        // When the permission is missing, the action resumes in onRequestPermissionsResult using
        // pendingRequestType as the index.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that a rationale should be shown after an earlier refusal. Here
            // OK requests the permission, and Cancel, the back key or an outside tap clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a prompt explaining the need for this permission
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio254644.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, including the negative one, abandons
                                // the request so that no stale action fires later.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        handler,
                        cancelHandler
                        );
            } else {
                // Directly request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already available
            switch (requestCode) {
                // The request code doubles as the action selector, mapping each GroupId to its
                // RingtoneManager type.
                case GroupId.RINGTONE:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GroupId.NOTIFICATION_SOUND:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GroupId.ALARM_SOUND:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here ends the flow, since no permission callback will come for this
            // request.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to grant the write-system-settings permission. OK
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues from there. Declining or dismissing clears the pending action.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for granting the write settings permission
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings screen for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.dev689882.app735469"));
                        // Request code 50 is the value onActivityResult matches to resume the
                        // ringtone flow.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Only the positive button proceeds. Every other button ends the flow.
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                handler,
                cancelHandler
                );
    }

    /**
     * One listener serves both buttons. It tells them apart by the which argument, and the
     * separate cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The dialog is built and shown in one chain; no reference to it is kept.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the given
     * maximum age along. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent filterIntent = new Intent("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.LOAD",
                null, this, Audio254644_PlaylistManager.class);
        filterIntent.putExtra(
                "com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        filterIntent.putExtra(
                "com.mivorio.dev689882.app735469.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // Started rather than bound, so the load continues independently of this activity's
        // binding state.
        startService(filterIntent);
    }

    /**
     * A non-empty result fills the stream section with five lines: status, current and unique
     * listeners, peak, maximum and bitrate. A song title from the result goes under the item title
     * after a blank line. Artist, album and year come from the file's tags, and stay hidden
     * without them.
     */
    private void setTrackInfo(AudioItem item, LoadResult result, TrackInfo tags) {
        // empty() is compared by reference. That is the result showTrackInfo receives when
        // isNewTrackInfo rejects an address, and it leads to the plain-title branch.
        if (result != null && result != LoadResult.empty()) {
            // The platform line separator is used for the blank line under the title and between
            // the five stream lines.
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Tune" give "Radio One", an empty
            // line, then "Tune".
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            // The first line is the online or offline string chosen by whether status is non-zero.
            // The current and unique listener counts share the second line.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // The stream path passes null tags, so these three fields end up empty and onPrepareDialog
        // hides their sections.
        trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
        trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
        trackInfoYear = tags != null && tags.year != null ? tags.year : "";
        // The description comes from the playlist item itself, whatever loader produced the rest.
        trackInfoDescription = item.description;
    }

    /**
     * Called from loader callbacks and from the no-query paths. It clears the task and pending
     * item at once, so a state save from here on does not restart the load, and defers the dialog
     * work to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result, final TrackInfo tags) {
        infoTask = null;
        pendingInfoItem = null;
        // Inside the post, the progress dialog is removed before the result dialog is prepared and
        // shown, so the two are not on screen together.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog also discards the cached progress dialog, so the next request
                    // builds a fresh one with a fresh cancel listener.
                    removeDialog(DIALOG_INFO);
                    setTrackInfo(item, result, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewTrackInfo(item.location);
                }
            });
        }
    }

    /**
     * False for a null URI, or for one equal to lastBadUrl.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Applies the mode to the local playlist and, when one exists, to the service's playlist. It
     * then updates the indicator, persists the mode with a synchronous commit, and shows the toast
     * when one is given. Only SHUFFLE reorders anything. SEQUENTIAL just changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local shuffle is followed by a redraw, so row positions match the new order that
            // taps play from.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn in the new order, the one that a tap plays from
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        // The service's playlist receives the mode even when it comes from a different source.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service playlist if it is not in the same order as the local one
                boolean shouldShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }
        // The indicator is updated before the preference is stored.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences playlistSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                // The enum name is stored, and getShuffleMode parses it back with valueOf.
                editor.putString(PREF_PLAYLISTMODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A negative index is ignored. Otherwise the tap plays that row through playTrack.
     */
    @Override
    public final void onTrackClicked(final int clickedIndex) {
        // PlaylistAdapter may report a negative index, which this check filters out.
        if (clickedIndex >= 0) {
            // Play the clicked item
            playTrack(clickedIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
    	// Nothing is added for an index outside the playlist. The menu item id carries the index
    	// and the group id the action, which onContextItemSelected decodes.
    	if (playlist != null && playlist.isValidIndex(index)) {
            // Set the menu title
            AudioItem item = playlist.getItem(index);
            // A null item at a valid index still gets a generic header, but no track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered for every real item. The ringtone, notification, alarm and
                // share entries depend on their flags.
                menu.add(GroupId.TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add the menu only if it is on a phone
            if (showRingtoneMenu && hasTelephony())
    	        menu.add(GroupId.RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
    	        menu.add(GroupId.NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
    	        menu.add(GroupId.ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
    		if (showShareMenu)
    	        menu.add(GroupId.SHARE, index, 0, R.string.audio_context_menu_share);
    	}
    }

	/**
	 * Used as the screen title for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio254644_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a resource string array.
     */
    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * The result code is not trusted; the permission is re-checked with canWriteSettings. Every
     * request code is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Returned from settings screen opened by requestWriteSettings()
                // Continuing only when both pending values are set avoids starting a permission
                // request for an action that was already abandoned.
                if (canWriteSettings()) {
                    // Request storage permission if a ringtone - related menu option has been
                    // selected, which will cause said menu option to be triggered
                    if (pendingRequestCode != -1 && pendingRequestType != -1)
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
                } else {
                    // Permission was not granted, so reset state
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        // Called after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The control strip buttons are wired to this method in onCreate.
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and sends the play action with the
            // local current index, or 0 without a playlist, so the service starts from the row the
            // list shows.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the playlist index so that the service will know which URI to play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent filterIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, (audioService.getClass()));
                    // The index extra is where the service takes the track to play from.
                    filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.PLAYER_TYPE", 0);
                    startService(filterIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as started-service intents addressed to the running
                // service's own class.
                if (audioService != null) {
                    Intent filterIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, (audioService.getClass()));
                    startService(filterIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent filterIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, (audioService.getClass()));
                    startService(filterIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist's
                // source. Otherwise only the local cursor moves and the rows redraw, and nothing
                // is played.
                boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist) {
                    Intent filterIntent = new Intent(
                            audioService.getRewindAction(),
                            null, this, (audioService.getClass()));
                    startService(filterIntent);
                } else if (playlist != null) {
                    // Simply move back in the local playlist
                    playlist.previous();
                    // Update the cursor on the items
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as previous: the service skips when it holds this source, otherwise
                // only the local playlist advances with a MANUAL advance type.
                boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist) {
                    Intent filterIntent = new Intent(
                            audioService.getSkipAction(),
                            null, this, (audioService.getClass()));
                    startService(filterIntent);
                } else if (playlist != null) {
                    // Simply advance the local playlist
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    // Update the cursor on the items
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the current
                // mode from preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service, then the local playlist, then the indicator, and
     * persists it with a synchronous commit. Unlike shuffle, the service gets the mode through its
     * own setter, not through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // Stored as the enum name under PREF_REPEATMODE, and getRepeatMode parses it back.
        SharedPreferences playlistSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEATMODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every handled group sets this to true even when its guard blocks the action, so those
        // selections do not reach super.
        boolean handled = false;
        // The item id is the playlist index set in onCreateTrackMenu. -1 marks an item that is not
        // a track action.
        int index = item.getItemId();        
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info starts in two steps. pendingInfoItem records the item, and
                // showDialog(DIALOG_INFO) leads to onPrepareDialog, which chooses and starts the
                // loader.
                case GroupId.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            trackInfo.type.isLiveStream();
                            // The dialog will not show until the metadata is loaded,
                            // or if loading fails, or if no metadata is present
                            pendingInfoItem = trackInfo;
                            showDialog(DIALOG_INFO);
                        }
                    }
                    handled = true;
                    break;
                case GroupId.SHARE:
                    if (showShareMenu) {
                        // Share the selected item, not the playing one
                        String shareString = "";
                        Intent sendIntent = null;
                        // The shared text is built from the long-pressed item, not from what is
                        // playing, and is sent as plain text through ACTION_SEND.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // buildListeningText formats through listening_to. The empty check
                                // falls back to the app name in the same format.
                                shareString = buildListeningText(audioItem);
                                if (shareString.length() == 0)
                                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    handled = true;
                    break;
                // The ringtone flow, like the notification and alarm flows below, first makes sure
                // system settings can be written (canWriteSettings is always true below API 23),
                // then asks for storage permission, and finally calls setRingtone with the stored
                // index.
                case GroupId.RINGTONE:
                    if (showRingtoneMenu) {
                        // Request storage permission if system settings may be written,
                        // otherwise ask for permission to write system settings first
                        if (canWriteSettings()) {
                            requestStoragePermission(GroupId.RINGTONE, index);
                        } else {
                            requestWriteSettings(GroupId.RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case GroupId.NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GroupId.NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(GroupId.NOTIFICATION_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                case GroupId.ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GroupId.ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(GroupId.ALARM_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                // Buffer and download both apply only to downloadable items that are not live
                // streams. Buffer passes true as the third startDownload argument, and the intent
                // fallback sets AUTOPLAY true. Download below passes false in both places.
                case GroupId.BUFFER_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A non-downloadable item or a live stream falls through and is still
                            // reported as handled.
                            boolean downloadable = audioItem.isDownloadable();
                            if (downloadable) {
                                boolean isStream = audioItem.type.isLiveStream();
                                if (!isStream) {
                                    // When the cache service is bound it is called directly.
                                    // Otherwise a DOWNLOAD intent starts it with the item's
                                    // location.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.location, false, true);
                                    } else {
                                        Intent filterIntent = new Intent("com.mivorio.dev689882.app735469.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", audioItem.location);
                                        filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", true);
                                        startService(filterIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as buffer, except that the third argument and the AUTOPLAY extra are false.
                case GroupId.DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean downloadable = audioItem.isDownloadable();
                            if (downloadable) {
                                boolean isStream = audioItem.type.isLiveStream();
                                if (!isStream) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.location, false, false);
                                    } else {
                                        Intent filterIntent = new Intent("com.mivorio.dev689882.app735469.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", audioItem.location);
                                        filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", false);
                                        startService(filterIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback, so an
                // unbound service means no action.
                case GroupId.CANCEL_DOWNLOAD:
                    // The cancel is keyed by the item's location, the same key used to start
                    // downloads.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.location);
                    }
                    handled = true;
                    break;
                // Play and play-when-buffered both go through playTrack with the menu's index.
                case GroupId.PLAY:
                    // Play the clicked item
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case GroupId.PLAY_WHEN_BUFFERED:
                    // Play the clicked item
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause acts only when the service holds this source and the chosen row is the
                // playlist's current index. Pausing any other row does nothing.
                case GroupId.PAUSE:
                    // The same three-part check is repeated for STOP and RESUME_FROM_BEGINNING.
                    boolean isPlaying = audioService != null && playlist != null &&
                            playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        // If we are using the same playlist, and it is the currently
                        // playing index, then work with the audio service
                        // to do the pause
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent filterIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, (audioService.getClass()));
                        startService(filterIntent);
                    }
                    handled = true;
                    break;
                case GroupId.STOP:
                    isPlaying = audioService != null && playlist != null &&
                            playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        // If we are using the same playlist, and it is the currently
                        // playing index, then work with the audio service
                        // to do the stop
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent filterIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, (audioService.getClass()));
                        startService(filterIntent);
                    }
                    handled = true;
                    break;
                // For the current track, the service seeks to 0 and the cached position is reset.
                // For any other track, only the cached position is reset, which needs a bound
                // cache service. The rows redraw only if something changed.
                case GroupId.RESUME_FROM_BEGINNING:
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        isPlaying = playlist.isSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            // Seek to beginning of the stream
                            audioService.seekTo(0);
                            // Set position in cache if available
                            if (audioCacheService != null) {
                                // The cache is keyed by the item's location, and putInt stores its
                                // resume position of 0.
                                String fileName = playlist.getLocation(index);
                                audioCacheService.putInt(fileName, 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                String fileName = playlist.getLocation(index);
                                audioCacheService.putInt(fileName, 0);
                                updated = true;
                            }
                        }
                        // updated stays false when the track is not current and the cache service
                        // is unbound, so the redraw is skipped.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Deletes the item's cached file, either directly through the bound cache service
                // or by a DELETE intent carrying the location.
                case GroupId.DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.location);
                            else {
                                Intent filterIntent = new Intent("com.mivorio.dev689882.app735469.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", audioItem.location);
                                startService(filterIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // An unknown group with a real index is passed to super.
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            // Item id -1 is not a track action and goes to super.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The control strip is inflated from a stub, all strip buttons are wired, and the list is
        // set up. Saved state is restored, then the playlist is loaded, built or awaited depending
        // on the playlist manager's state, and finally volume, ads, rotation and theme colors are
        // set.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio254644_activity_title);
        // Initialize the control strip
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is absent once inflated, so this block runs only on the first inflation in a
        // view hierarchy.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of assigning a new one, so
            // findViewById(R.id.music_controls) in onToolbarSwatchReady finds the strip itself.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The lazy lookups here and in updatePlayPauseButtons share these fields, so whichever
        // runs first caches the button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);            
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

    	// Fixed size tells RecyclerView that item changes do not change its own size.
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it unset.
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameResId(this);

        // True when the saved state had an info load in progress or the result dialog open. Either
        // case makes the playlist load use a maximum age of 0.
        boolean restoringTrackInfo;
        // Restore last state
        if (savedInstanceState != null) {
            // Assigns the field and the local at once. The local feeds restoringTrackInfo.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Example: rotating while the progress dialog is up saves pendingInfoItem, so
            // restoringTrackInfo becomes true even though showingTrackInfo was false.
            restoringTrackInfo = pendingInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A non-null restored title is shown at once, before any service data arrives.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the deferred-spinner request. onCreateOptionsMenu applies it once the
            // refresh item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Load the items if needed
        needsInitialLoad = savedInstanceState == null;

        // needsInitialLoad (set just above) is true only without saved state. If the playlist
        // manager is not already loading, an expandable playlist is requested from it and a fixed
        // one is built from the resource arrays. Otherwise the running load's broadcast delivers
        // the playlist.
        if (!Audio254644_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track-type and track-file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio254644_track_types, R.array.Audio254644_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh create with no dialog requests a maximum age of ONE_DAY_MILLIS,
                // while a recreation with track info open requests 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously here, with the persisted shuffle and
                // repeat modes, and shown through refreshList.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_FOLDER;
                Playlist.Builder resourceBuilder = builder.loadFromResources(this,
                        R.array.Audio254644_track_files, R.array.Audio254644_track_titles,
                        R.array.Audio254644_track_descriptions, R.array.Audio254644_track_types);
                // AUTOMATIC load mode and the owner class name are set the same way in
                // expandPlaylist, so both build paths produce matching playlists.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList may autoplay here if the service is already bound. Otherwise
                // onServiceConnected does it.
                refreshList();
            }
        } else {
            // The playlist is being loaded by a service; if there were no savedInstanceState,
            // this is the first time the screen was created, and we should set the playlist
            // refreshable before loading it
            if (savedInstanceState == null) {
                // Only a fresh create recomputes expandability. A recreation keeps the restored
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio254644_track_types, R.array.Audio254644_track_files);
            }
            // A load already expanding shows the spinner, which the PLAYLIST_EXPANDED or ERROR
            // broadcast hides.
            if (Audio254644_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Set the volume control to the application's audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ads if any
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad manager receives the layout from the activity's content, which may be null if the
        // layout lacks it.
        AdManager.showContentAds(this, contentLayout);

        // Record the current screen rotation
    	Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	// getDefaultDisplay can yield null, in which case lastRotation stays -1.
    	if (display != null)
            this.lastRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the accent color from the toolbar theme, since no
        // swatch color is known yet.
        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog discards the cached instance. onPrepareDialog runs
        // before every showing.
        switch (id) {
            // The progress dialog's cancel stops the loader and removes the dialog. Nothing is
            // done if no task is running.
            case DIALOG_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Removing the dialog, rather than just dismissing it, makes the next track-info
                // request build a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_INFO);
                        }
                    }
                });
                return dialog;
            // The result dialog's view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll offset from.
            case DIALOG_TRACKINFO:
                // Inflate the custom view; it will be populated just before it is shown
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later save does not restore a
                // closed dialog.
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)        
                                // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes an always-shown action with a share icon, or is removed. The
        // refresh item stays only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction decides whether the share item stays in the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // Remembering the refresh item lets showRefreshing swap in the progress view later. A
        // pending spinner request is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshing();
        } else {
            // Clearing the reference keeps showRefreshing from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The info loader is cancelled and both references cleared after super, so no callback
        // acts on a destroyed activity's task.
        super.onDestroy();
        // Stop the background task if any
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Dropping the service reference makes the null checks elsewhere skip service calls after
        // destruction.
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false, such as the shuffle items, are also passed to super.
        boolean handled = false;
        switch (item.getItemId()) {
            // Share builds text from the service's current track when it has one: its now-playing
            // text (unless it is the no_track string) plus the item's location when the link is
            // shareable. Without a current track it uses the local selected item. With neither it
            // uses the app name.
            case R.id.share:
                String listeningText = "";
                // The service's current track is used even when its playlist differs from the
                // local one.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrackLabel = audioService.getNowPlayingText();
                    // Retrieve current track label and URL
                    if (currentTrackLabel != null && currentTrackLabel.length() > 0 && !currentTrackLabel.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, currentTrackLabel);
                    // The URL is appended after a space only when there is already text before it.
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean addURL = audioItem != null && audioItem.hasShareableLink();
                    if (addURL) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += audioItem.location;
                    }
                } else {
                    // Example: with no playing track and current index 2, row 2 is formatted. With
                    // index -1 the text stays empty and the app-name fallback applies.
                    boolean haveSelectedItem = playlist != null && playlist.getCurrentIndex() != -1;
                    boolean useDefaultListeningText = !haveSelectedItem;
                    if (haveSelectedItem)
                        // The track index will be used to retrieve the selected track
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    else
                        useDefaultListeningText = true;
                    // If there is no track playing or selected, there is nothing to listen to so use default text
                    if (useDefaultListeningText)
                        listeningText = "";
                }
                // Any path that left the text empty ends with "listening to" plus the app name.
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Sends the stop action to the running service's own class. The tap counts as handled
            // even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent filterIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, (audioService.getClass()));
                    startService(filterIntent);
                }
                handled = true;
                break;
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                // Refresh the item list and playlist
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle choices from the menu change the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices are ignored without a local playlist, and only then are they passed
            // on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shows only a toast; no scroll is made.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
    	// The first fully visible row is saved on every pause, so a later refreshList scrolls back
    	// to it.
    	super.onPause();
		// Save distance from top
        savePosition();
        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it before a configuration
        // change.
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Runs before each showing. For the result dialog it fills and toggles the five sections.
    	// For the progress dialog it starts the loader that suits the pending item.
    	super.onPrepareDialog(id, dialog);
    	// Each section below is a heading, a rule line and a text view. A non-empty field shows
    	// all three, and an empty or null field hides all three with GONE so no gap remains.
    	if (id == DIALOG_TRACKINFO) {
            // Preparing with showingTrackInfo false leaves the view as it was.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }
                // Hide the artist heading and text if the artist entry in metadata
                // is missing or empty
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album and year are empty on the stream path, because setTrackInfo gets
                // null tags there.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                // Same rule for the album as for the artist above.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                // Hide the year heading and text if the year entry in metadata
                // is missing or empty
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                // The stream section holds the five lines built in setTrackInfo, and it is empty
                // for non-stream items.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream text is shown only when the stream path filled it.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Hide the description heading and text if the description entry in metadata
                // is missing or empty
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when the description is shown,
                        // since that section is what makes the dialog scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the scroll view
                            // knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
    	} else if (id == DIALOG_INFO) {
            // The pending item is copied into a final local so the callbacks below capture this
            // item, even if the field changes later.
            final AudioItem audioItem = pendingInfoItem;
    		if (audioItem != null) {
                // Live streams query a status page with StreamResolver. Other items read tags
                // either from an asset or from a local or remote location.
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    // Attempt to load stream metadata
                    boolean newTrackInfo = isNewTrackInfo(audioItem.location);
                    // A previously failed address is not queried. An empty result is shown
                    // straight away, so the dialog lists only the title and description.
                    if (newTrackInfo) {
                        pendingInfoItem = audioItem;
                        // onLoaded hands the result to showTrackInfo with null tags. onError
                        // records the address for the two listed codes and does not call
                        // showTrackInfo.
                        StreamResolver.ResolverListener callback = new StreamResolver.ResolverListener() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(audioItem, result, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // An unreachable or unreadable status page records the address,
                                // which is then not asked again.
                                if (code == StreamResolver.ERROR_NOT_A_STATUS_PAGE || code == StreamResolver.ERROR_UNREACHABLE)
                                    lastBadUrl = url;
                            }
                        };
                        // infoTask is set before execute, so a cancel from the progress dialog can
                        // reach the task.
                        StreamResolver streamTask = new StreamResolver(callback);
                        infoTask = streamTask;
                        streamTask.execute(audioItem.location);
                    } else {
                        // empty() here makes setTrackInfo take its plain-title branch.
                        showTrackInfo(audioItem, LoadResult.empty(), null);
                    }
                } else {
                    // Attempt to load an audio resource or local file
                    pendingInfoItem = audioItem;
                    // All non-stream loaders report through this one callback, which shows the
                    // result with tags and no stream result.
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackInfo trackInfo) {
                            showTrackInfo(audioItem, null, trackInfo);
                        }
                    };
                    // Assets are opened through the AssetManager as file descriptors, and other
                    // locations go to LocalInfoTask as strings.
                    boolean isAssetFile = audioItem.isAsset();
                    if (isAssetFile) {
                        // Load from assets directory
                        MetadataLoader loader = new MetadataLoader(callback);
                        infoTask = loader;
                        try {
                            String assetFileName = audioItem.location;
                            // Example: folder "music" and location "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens "a.mp3" unchanged.
                            String trackFolder = playlist != null ? playlist.folder : null;
                            // Prefix the track folder if it is non-null and not empty
                            String trackFileName = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + assetFileName : assetFileName;
                            // openFd throws IOException for a missing asset, and the catch below
                            // handles that before the loader runs.
                            loader.execute(getAssets().openFd(trackFileName));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure the task and pending item are cleared and the dialog is
                            // still posted, showing the title and description without tags.
                            infoTask = null;
                            pendingInfoItem = null;
                            // The post goes through the main-thread handler, like the success
                            // path.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-stream items go to LocalInfoTask with the location
                        // string.
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        infoTask = localTask;
                        localTask.execute(audioItem.location);
                    }
                }
            } else {
            	// With no pending item the progress dialog is removed in a post, since dismissing
            	// it from within its own prepare step is deferred to the main loop.
            	if (handler != null) {
            		handler.post(new Runnable() {
            			@Override
            			public final void run() {
            				removeDialog(DIALOG_INFO);
            			}
            		});
            	}
            }
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the persisted shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // An unrecognised repeat mode falls back to checking the "off" item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;

                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }
        // super decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes are the GroupId values given in requestStoragePermission. Each maps to a
        // RingtoneManager type, and pendingRequestType carries the playlist index to set.
        switch (requestCode) {
            // When the request is cancelled, grantResults is empty, which the length check covers
            // before index 0 is read.
            case GroupId.RINGTONE: // Write to storage, set ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial or an empty result array falls through without action; only a grant
                    // sets the ringtone.
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GroupId.NOTIFICATION_SOUND: // Write to storage, set notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GroupId.ALARM_SOUND: // Write to storage, set alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared for every code, including codes passed to super, which ends
        // any ringtone flow.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() { 
    	super.onRestart();
        // Only managed playlists are refreshed on restart. EXPANDED reruns the expansion, SAVED
        // reloads the stored file with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager.
            PlaylistStatus status = Audio254644_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                // Expand the items in the background; the playlist will be reconfigured in the
                // playlist manager broadcast receiver
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                // Load the list from the manager
                loadPlaylist(ONE_DAY_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Save state for config change
        retainingInstance = true;
        // Sets retainingInstance and returns whatever super provides.
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a load is in progress. onCreate treats its
        // presence as a track-info restore.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        // The failed address survives recreation, so the resolver is not retried for it
        // afterwards.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored field value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress state of the refresh button
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        // Save the flag that indicates whether the options menu has a refresh action
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the playlist expandable flag
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is restored in onCreate through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
    	super.onStart();

        // The play mode is re-read on each start, so changes made elsewhere apply when the screen
        // returns.
        streamType = PodcastPreferences.getPlayMode(this);

    	// Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice. onStop clears it.
            serviceBinding = true;
            Intent filterIntent = new Intent(
                    "com.mivorio.dev689882.app735469.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries player type 0, the same type this activity sets on the
            // service elsewhere.
            filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.PLAYER_TYPE", 0);
            bindService(filterIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service
        if (!audioCacheBound)
            bindService(new Intent("com.mivorio.dev689882.app735469.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Register the receivers
        if (audioServiceReceiver == null) {
            // The audio-service receiver listens for state, now-playing text, position, track and
            // error broadcasts, which AudioServiceReceiver handles only while the service holds
            // this playlist's source.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev689882.app735469.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev689882.app735469.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev689882.app735469.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev689882.app735469.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registration is on the activity context, paired with the unregister in onStop.
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }        
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceIntentFilter = new IntentFilter("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("com.mivorio.dev689882.app735469.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneServiceIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        // The seek bar and buttons are refreshed with whatever service state exists. Before
        // binding completes this just disables the bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
    	super.onStop();
        // The save is skipped when the manager is already saving.
        if (playlistExpandable && !Audio254644_PlaylistManager.isSaving(this))
            // Save the playlist when activity stops
            savePlaylist();
    	// Cancel the cache sync task, if any
    	if (syncTask != null) {
    		// The sync is cancelled and dropped, so the next start's bind can launch a new one.
    		syncTask.cancel(true);
    		syncTask = null;
    	}
        // Unbind the audio service, also when its connection is still pending or was lost
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, so the pending connection is
            // released too.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }
        // Unregister the receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and its field nulled, which lets onStart register a
            // new one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Remove the control strip views
        trackTitleView = null;
        // Nulling the seek bar ends the seekUpdater chain at its next run. The title view is
        // looked up again when next needed.
        seekBar = null;
        // The spinner is removed, since the refresh result may arrive while the activity is
        // stopped.
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A color of -1 is no color
        if (toolbarColor != -1) {
            // -1 means no swatch color, in which case the strip background keeps its existing
            // color.
            this.toolbarColor = toolbarColor;
            // Update the control strip
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            // The control strip root keeps the stub's id because onCreate set NO_ID on the stub.
            if (controlsView != null)
                controlsView.setBackgroundColor(this.toolbarColor);
        }
        // The text color from the swatch becomes the accent color. -1 makes applyThemeColors
        // derive it from the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout containing the recycler, the control-strip stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int textColor) {
        // Pick the accent color based on the supplied text color,
        // or from the toolbar theme if none is supplied
        if (textColor == -1) {
            // Without a text color, the accent is the contrast color of the toolbar theme's
            // background. If that theme attribute resolves to 0, the previous accent stays.
            int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarBackgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                accentColor = ThemeUtils.getContrastColor(toolbarBackgroundColor);
            }
        } else
            accentColor = textColor;
        // Default inactive color first
        inactiveColor = accentColor;
        // The inactive color is the toolbar background blended with the accent. Without a toolbar
        // theme it equals the accent.
        int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Use the blended accent color to provide a color that mutes the accent color slightly
            int toolbarBackgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            // Example: with a dark toolbar and a light accent, the blend gives an in-between shade
            // for the idle shuffle and repeat icons.
            inactiveColor = ThemeUtils.blendColors(toolbarBackgroundColor, accentColor);
        }

        // Set the theme colors into the display elements

        // Play button tint
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Pause button tint
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Status text color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        // Current Time text color
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        // Prev button tint
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Next button tint
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle mode tint
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
            // updateRepeatIndicator switch them to the accent when their mode is active.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat mode tint
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total Time text color
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    // Hands the given playlist to the service, keeping the service's current track and state
    private void syncWithServicePlaylist(Playlist playlist) {
        // Callers assign the field before calling, so the parameter and this.playlist name the
        // same object. A different-source service playlist makes it return without handing
        // anything over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before comparing playlists.
                Playlist.prepare();
                // When the contents match, index handling is skipped and only the playback state
                // is copied.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    // Returning here leaves the service's playlist and state untouched, so a
                    // service playing another source keeps it.
                    if (!servicePlaylist.isSameSource(playlist))
                        return;
                    // The service's own current index is kept when it points at the service's
                    // current item. Otherwise the item is searched for in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Search is first by item, then by location. Example: the service
                            // plays an item at index 4 of its list, and the new list holds it at
                            // 6, so the new current index becomes 6.
                            index = playlist.indexOf(serviceItem);
                            if (index == -1)
                                index = playlist.indexOfLocation(serviceItem.location);
                        } else
                            index = -1;
                    }
                    // No match (-1) leaves the new playlist's current index as it was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Don't forget to copy the state!
                playlist.playbackState = audioService.getState();
            }
            // The hand-over runs even when the service had no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    private boolean isCachedFile(String uri) {
        // The cache maps a location to a local file path. A location counts as cached only when
        // that file exists on disk. It runs on the sync task's background thread.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    private void showToast(String toastMessage) {
        // Empty or null messages produce no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            // Reuse the toast so that a new message replaces the old one
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            // setText on the reused toast replaces its message before it is shown again.
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The stored name defaults to OFF. valueOf throws IllegalArgumentException for a stored
        // name that is not a constant. The playlist and service fallbacks are reached only when
        // the preferences object is null.
        SharedPreferences playlistSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistSettings != null)
            repeatMode = Playlist.RepeatMode.valueOf(playlistSettings.getString(PREF_REPEATMODE,
                    Playlist.RepeatMode.OFF.name()));
        // The fallback order is the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            // Repeat mode is not saved in prefs; get it from the playlist or service
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and the playlist,
        // service and SEQUENTIAL fallbacks apply only without a preferences object.
        SharedPreferences playlistSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistSettings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    playlistSettings.getString(PREF_PLAYLISTMODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        // The fallbacks run only when no preferences object was available.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned for example on an empty list, is stored as 0, so refreshList
            // scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            // These keys go to the activity-private preferences, apart from the mode preferences
            // file.
            SharedPreferences playlistSettings = getPreferences(MODE_PRIVATE);
            if (playlistSettings != null) {
                SharedPreferences.Editor editor = playlistSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current index are stored alongside the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // Utility
    //

    private boolean isPlayingCurrentPlaylist() {
        // Compares only the source of the two playlists, not their content or order.
        return audioService != null && playlist != null &&
                playlist.isSameSource(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as a phone. Otherwise any phone type other than NONE
        // counts.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the phone type cannot be checked, so assume a phone
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshing() {
        // Show the spinning refresh button if it is present,
        // otherwise remember to show it once the menu is ready
        if (refreshMenuItem != null) {
            // The refresh item shows the progress layout as its action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // Clearing the deferred flag keeps onCreateOptionsMenu from reapplying it.
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void hideRefreshing() {
        // Clears the deferred flag as well, so a spinner requested before the menu existed is
        // cancelled.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshSpinning = false;
    }

    private void startBlinking() {
        // Starts the blink ticks on the current-time label.
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so blinking cannot end with it hidden. Nothing
        // happens before the label is looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looked up lazily, because onStop sets the field to null.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // Reset the time display
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        // Both indicators are drawn from the persisted modes, not from the service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateSeekBar() {
        // The bar is looked up every time, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this playlist's source. Otherwise it
            // is disabled and left as is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a current track the progress is zeroed and the maximum is left
                // unchanged.
                if (audioService.hasCurrentTrack()) {
                    // Get the current seek position
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when its view reference was dropped, by onStop
                    // or playTrack.
                    if (trackTitleView == null) {
                        String trackLabel = audioService.getNowPlayingText();
                        setTrackTitle(trackLabel);
                    }
                    // -1 means nothing has played yet and shows as "0:00".
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // Trigger a repost if playing, as the one chain that runs
                    if (audioService.isPlaying()) {
                        // Removing first keeps a single updater chain, however many times this
                        // runs while playing.
                        seekBar.removeCallbacks(seekUpdater);
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else
                    seekBar.setProgress(0);

                // Only user drags seek, and only while the service plays this source. The time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                        // Programmatic progress changes have fromUser false and do not seek back
                        // into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(newProgress);
                            // Update visible time
                            setCurrentTime(TimeFormatter.format(newProgress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Also reached when the service has no current track.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Is a seek bar but there is no track currently playing
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Update the shuffle indicator
            switch (shuffleMode) {
                // SEQUENTIAL resets the shuffle icon with the inactive tint.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint to the accent and keeps the current icon.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // Update the repeat indicator
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK uses the repeat-one icon with the accent. OFF and other values use the
                // plain repeat icon with the inactive tint.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS uses the plain repeat icon with the accent, so only the tint tells it
                // apart from OFF.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist's source, so a service playing another source
        // still shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Update the play/pause button state
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaylist() {
        Intent filterIntent = new Intent("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.SAVE",
                null, this, Audio254644_PlaylistManager.class);
        filterIntent.putExtra(
                "com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The playlist is handed to the manager through its static setter before the intent starts
        // the service, so the service finds it when the SAVE action runs.
        Audio254644_PlaylistManager.setCurrentPlaylist(playlist);
        // A PLAYLIST_SAVED broadcast follows; the receiver takes no action on it.
        startService(filterIntent);
    }

    private void expandPlaylist() {
        Intent filterIntent = new Intent("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio254644_PlaylistManager.class);
        // The skeleton carries the id, load mode, persisted modes and owner, and the manager fills
        // its tracks from the resource arrays sent as extras.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static hand-over must precede startService, since the manager's EXPAND handler takes
        // the playlist from there.
        Audio254644_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids, not contents, travel in the intent.
        filterIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILES_RES_ID", R.array.Audio254644_track_files);
        filterIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio254644_track_titles);
        filterIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio254644_track_descriptions);
        filterIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio254644_track_types);
        filterIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver does not call
        // savePlaylist itself.
        filterIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(filterIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshing();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter, and later calls swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            // Create the adapter around the playlist
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio254644));
        } else {
            // The cast assumes every adapter set on this list is a PlaylistAdapter, which holds
            // for the one created above.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restore the list position
        SharedPreferences playlistSettings = getPreferences(MODE_PRIVATE);
        if (playlistSettings != null) {
            // Scrolls to the row stored by savePosition, or to 0 if none was stored.
            int index = playlistSettings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Play now if necessary
        if (needsInitialLoad && playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: autoplay track 0 when the service is stopped, or
            // is paused on another source. A service playing, or paused on this source, is left
            // alone.
            boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or (paused and not the same
            // playlist).
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            // Cleared only when the service was available. Otherwise onServiceConnected sees the
            // flag still set and applies the same rule itself.
            needsInitialLoad = false;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setRingtone(int index, int ringtoneType) {
        // Check the external storage state
        String state = Environment.getExternalStorageState();
        // Requires mounted external storage, a playlist, a valid index and a non-stream item. A
        // ringtone, as opposed to a notification or alarm sound, also requires a phone. Each
        // failure shows a toast naming the reason.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the item to set as the ringtone
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                // An invalid index yields null and the "could not get selected item" toast.
                if (item != null) {
                    // Live streams are refused with a message naming the sound kind from
                    // getRingtypeLabel.
                    if (item.type.isLiveStream()) {
                        // Streams cannot be used as a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone can only be set on a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service save the item and set it as the ringtone
                        Intent filterIntent = new Intent(this,
                                SetRingtoneService.class);
                        // The service receives the item, the playlist folder for locating assets,
                        // and the RingtoneManager type, and reports back through
                        // SetRingtoneReceiver's actions.
                        filterIntent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.AUDIO_ITEM", item);
                        filterIntent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        filterIntent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(filterIntent);
                    }
                } else {
                    // Did not get a valid audio item to save the ringtone of
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no list to select the ringtone from
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Cannot write to external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the cache records with the playlist off the main thread and returns whether any
     * record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by startCacheSync before execute.
         */
        Audio254644 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes true on any write to the cache. Only then does onPostExecute redraw.
            boolean flushNeeded = false;
            // Nothing is reconciled without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once, before the loop.
                boolean cacheOnPlay = CacheSettings.cacheOnPlay();
                boolean cacheOnQueue = CacheSettings.cacheOnQueue();
                if (activity.audioService != null) {
                    // Only use the item for the service if it is the same playlist
                    // as the local playlist
                    boolean isCurrentPlaylist = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                    // When the service plays another source, the now-playing reference is the
                    // empty item, and the state update further down also requires
                    // isCurrentPlaylist.
                    AudioItem nothingPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks cancellation before each item, so onStop's cancel ends it at
                    // the next item.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.location;
                            // Identifies the row the service is playing, which is exempt from the
                            // STOPPED reset below.
                            boolean isNowPlaying = audioItem.isSameItem(nothingPlaying);

                            // Rows without a cache record skip the reconciliation but can still
                            // receive the now-playing state below.
                            if (activity.audioCacheService.contains(uriString)) {
                                // Get the cache item for this uri
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // Mark the item as not downloaded if its file is missing or caching is off
                                if (cacheItem.downloaded && !(cacheOnPlay && activity.isCachedFile(uriString))) {
                                    // A downloaded record is unmarked when caching on play is off
                                    // or its file is gone. Example: with cacheOnPlay true and the
                                    // file present, the flag is kept. If the file was deleted, it
                                    // is cleared.
                                    activity.audioCacheService.putBoolean(uriString, false);
                                    flushNeeded = true;
                                }
                                // Start downloading queued items; mark playing items as stopped
                                // if they are not the current item of the current playlist
                                CacheItem.CacheItemType cacheItemType = cacheItem.type;
                                // Queued downloads resume only when caching on queue is enabled
                                // and the item is downloadable and not a live stream.
                                if (cacheOnQueue && cacheItemType == CacheItem.CacheItemType.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.startDownload(audioItem.location, false, false);
                                } else if ((cacheItemType == CacheItem.CacheItemType.PLAYING ||
                                        cacheItemType == CacheItem.CacheItemType.STREAMING) &&
                                        (!isCurrentPlaylist || !isNowPlaying)) {
                                    // PLAYING or STREAMING records for any row other than the
                                    // service's current one are set to STOPPED, so leftover
                                    // markers from an earlier session do not show.
                                    activity.audioCacheService.putType(uriString, CacheItem.CacheItemType.STOPPED);
                                    flushNeeded = true;
                                }
                            }

                            // Update the state of the item that the service is playing or has paused
                            if (isCurrentPlaylist && isNowPlaying) {
                                // The now-playing row gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused. In any other state the
                                // record is left as the steps above set it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putType(uriString, CacheItem.CacheItemType.STREAMING);
                                        flushNeeded = true;
                                    } else {
                                        activity.audioCacheService.putType(uriString, CacheItem.CacheItemType.PLAYING);
                                        flushNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putType(uriString, CacheItem.CacheItemType.PAUSED);
                                    flushNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag is checked, using the same file
                    // and setting rule as above.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.location;
                            // Mark the item as not downloaded if its file is missing or caching is off
                            if (activity.audioCacheService.contains(uriString)
                                    && activity.audioCacheService.getItem(uriString).downloaded
                                    && !(cacheOnPlay && activity.isCachedFile(uriString))) {
                                activity.audioCacheService.putBoolean(uriString, false);
                                flushNeeded = true;
                            }
                        }
                    }
                }
            }
            // A cancelled run returns whatever it changed so far, and onPostExecute skips the
            // redraw for it.
            return flushNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean flushNeeded) {
            // The redraw happens only after a real change and when the task was not cancelled.
            if (!isCancelled() && flushNeeded && activity.recyclerView != null) {
                // Reload the items to reflect any state changes
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev689882.app735469.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the local
     * one, keep the persisted modes, and are synced into the service. Not-loaded triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded playlist is adopted and saved. It is handed to the service only if the
            // service has none or has the same source as the previous local playlist.
            if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the loaded playlist to the service if it has none or the same one
                boolean merge = true;
                // The merge decision is made against the old local playlist, before it is replaced
                // below.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameSource(playlist))
                    merge = false;
                // After loading, set the modes again
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read from preferences before the swap, because the loaded playlist may
                // carry other values.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the loaded playlist
                Playlist p = Audio254644_PlaylistManager.getCurrentPlaylist();
            	// A null hand-over from the manager leaves everything unchanged.
            	if (p != null) {
                    playlist = p;
                    // Keep the shuffle & repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before refreshList, so the current index it sets is the one the
                    // rows show.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Save the loaded playlist
                    savePlaylist();
                    // Example: a service with no playlist merges, and one playing a different
                    // source does not.
                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Update the seek bar parameters
                    updateSeekBar();
                    // Blinking resumes if the service is paused on this source, since the playlist
                    // swap may follow a restart.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
			} else if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old stored playlist is rebuilt from resources. The expansion
                // then reports through PLAYLIST_EXPANDED.
                expandPlaylist();
			} else if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch except saving, which the expand request already
                // asked for through SAVE_AFTER_EXPANDING.
                boolean merge = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameSource(playlist))
                    merge = false;
                // After expanding, set the modes again
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the expanded playlist
                Playlist p = Audio254644_PlaylistManager.getCurrentPlaylist();
            	if (p != null) {
                    playlist = p;
                    // Keep the shuffle & repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync comes first, then refreshList and the indicators, the same order as the
                    // loaded branch.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
				}
                // The spinner is stopped even when no playlist came back.
                hideRefreshing();
			} else if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so an unknown name throws
                // IllegalArgumentException.
                String statusString = intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the spinner. Other statuses are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label string. setRingtone passes only the three handled
     * types.
     */
    private String getRingtypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Makes the index current in the local playlist, hands the playlist to the service and sends
     * the play action with that index. It then either binds with the same intent or refreshes the
     * seek bar. Without an item at the index or without a service, only the local index changes.
     */
    private void playTrack(int index) {
        // The adapter's playlist is the local one, so the item looked up next is the one just made
        // current.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The cast assumes the adapter set in refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Hand the playlist to the service
            audioService.setPlaylist(playlist);
            // Autoplay is turned off before the explicit play request, the same setting used
            // wherever this activity hands a playlist over.
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // Tell the service to play the selected track
            Intent filterIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, (audioService.getClass()));
            // The service reads the track to play from this extra.
            filterIntent.putExtra("com.mivorio.dev689882.app735469.extra.TRACK_INDEX", index);
            startService(filterIntent);

            // Nulling the view reference makes the next updateSeekBar fetch the now-playing text
            // again.
            trackTitleView = null;

            // When the connection has been lost, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the bar later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(filterIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }    		
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio-service broadcasts only while the service holds this playlist's source.
     * Broadcasts for other sources are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The source check is evaluated on every broadcast, so a playlist swap takes effect at
            // once.
            String action = intent.getAction();
            // Only react if the current playlist is the one in the service
            boolean isPlaying = isPlayingCurrentPlaylist();
            // Every case below runs only for this playlist's source.
            if (isPlaying) {
                if ("com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the playback state
                    String stateString = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.STATE");
                    // The player-type extra is read but not stored.
                    intent.getIntExtra("com.mivorio.dev689882.app735469.extra.PLAYER_TYPE", 0);
                    // The state name is parsed with valueOf, so a missing or unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the now-playing title and the pause button, stops
                        // blinking, and zeroes the bar and time before playback starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            // Reset the time display
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar, shows the play button, stops blinking, and
                        // clears the title unless it already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            // Update the play/pause button
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The no_track string is left in place, and any other title is
                            // cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing goes through updateSeekBar, which restarts the one-second
                        // updater chain.
                        case Playing:
                            updateSeekBar();
                            // Update the play/pause button
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused starts the current-time blink.
                        case Paused:
                            // Update the play/pause button
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Update the current item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows, so the highlighted track follows the
                    // service.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev689882.app735469.broadcast.POSITION_CHANGED".equals(action)) {
                    // Audio service is providing position updates
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev689882.app735469.extra.SEEK_POSITION", 0);
                        // Update visible time
                        seekBar.setProgress(position);
                        String formattedTime = TimeFormatter.format(position);
                        setCurrentTime(formattedTime);
                    }
                } else if ("com.mivorio.dev689882.app735469.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set display text if not null
                    String text = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. A real title that arrives while the service is
                    // stopped and a real title is displayed clears the label instead.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        // Clear the text when stopped and a valid string is displayed
                        text = "";
                    setTrackTitle(text);
                } else if ("com.mivorio.dev689882.app735469.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev689882.app735469.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title. A null message leaves the
                    // title unchanged.
                    String error = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }
}
