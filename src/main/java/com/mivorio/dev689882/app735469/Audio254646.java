/*
 * Shows one audio playlist as a list with playback controls, shuffle and repeat toggles and
 * per-track context actions. onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers; onStop undoes each. The playlist is built from resource arrays or by
 * Audio254646_PlaylistManager, a service driven by LOAD, EXPAND and SAVE intents that answers with
 * broadcasts and passes the list over through a static slot. Shuffle and repeat modes live in
 * shared preferences and are copied into this activity's playlist and the service's. With both
 * services bound, a background CacheSyncTask reconciles each track's cache record with the player.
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
import android.content.res.Resources;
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

public class Audio254646 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean sShowTrackInfoOnce = true;
    /**
     * One ParentChecker is shared by every instance of this class; isParentReachable asks it about
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lays the track rows out vertically; saveListPosition stores its first fully visible row and
     * refreshAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True while the track info dialog (id 2) is meant to be open. Its OK and cancel handlers
     * clear it, and it is saved so that a recreated activity refills the dialog's views in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's content. It is saved on recreation and reapplied by
     * updateTrackInfoViews, and showTrackInfo and prepareTrackInfo reset it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts that updateTrackInfoViews puts into the info dialog. showTrackInfo fills them and
     * onSaveInstanceState keeps them, so the dialog reads the same after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set when the info menu entry is chosen and cleared
     * when the fetch ends, fails or is cancelled. A saved non-null value makes onCreate pass a
     * maximum age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream location for which onPrepareDialog will not fetch info again and shows an empty
     * info dialog instead; it is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;

    /**
     * Root of the info dialog's layout, inflated once in onCreateDialog(2) and searched for its
     * fields each time the dialog is filled.
     */
    private View trackInfoView;
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * This activity's list of tracks. It can be swapped for the service's own instance when both
     * point at the same files, or for the list the playlist manager delivers.
     */
    private Playlist playlist;

    /**
     * True when the track arrays must go through the playlist manager instead of being built in
     * place. It picks the load, expand and save paths in onCreate, onRestart and onStop, and
     * survives recreation.
     */
    private boolean playlistExpandable;
    private boolean needsInitialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Background colour last applied to the controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appNameId = -1;

    /**
     * Action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm. It doubles
     * as the permission request code, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track while a permission step is open, not a
     * RingtoneManager type; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Text last put in the title row. It is recorded even when the view is missing, compared with
     * the no-track string by the audio receiver, and saved across recreation.
     */
    private String statusText;
    /**
     * Play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested marks a bindService call whose connection may not have arrived yet, so
     * onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches. The first three and shareEnabled decide which context menu entries
     * onCreateTrackMenu adds and which groups onContextItemSelected acts on; showShareAction keeps
     * or removes the share action in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;


    /**
     * Visibility that the next blink tick gives to the current time view.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity, so its posts run on the main thread; the track info
     * paths use it to post their UI work.
     */
    private final Handler handler = new Handler();

    /**
     * Bound service instances, null until their connections arrive; audioService is also cleared
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Tints for the control icons. applyThemeColor recomputes both, blending the inactive one
     * toward the toolbar background.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Views looked up lazily on first use and cached. onStop drops trackTitleView and seekBar so
     * they are found again after the next start.
     */
    private ImageButton playButton, pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One cache reconciliation per start; see startCacheSync for the guard.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheObserver;
    private boolean cacheServiceBound;

    /**
     * Makes the elapsed time flash while paused: each run shows the current time view if blinkOn
     * is set, hides it otherwise, then flips blinkOn. The stop paths set the view visible
     * themselves, because stopping mid-blink can leave it hidden.
     */
    private BlinkController trackInfoBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = blinkOn == true ? false : true;
            }
        }
    });
    /**
     * Connection to AudioService. On connect it hands over or adopts the playlist, restores both
     * indicators, may start the first track and may start the cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is reached through the reference its binder carries.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set; with no service the seek bar would stay disabled.
            updateSeekBar();

            // A service that is already paused when the connection arrives gets the flashing time
            // at once, as a Paused broadcast would give it.
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(trackInfoBlinker != null)
                {
                    trackInfoBlinker.start();
                }
            }

            // Try to sync with player
            if(playlist != null && audioService != null)
            {
                // An absent or empty service list takes ours without starting playback. A service
                // list with the same source wins over ours instead, so the rows show the player's
                // real current index and state.
                Playlist p = audioService.getPlaylist();
                if(p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSameSource(p)) // Do not sync if they point at different files
                {
                    // From here the activity holds the same reference that the service returned.
                    playlist = p;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(p); // Re-sync this activity with player
                    }
                }
                // needsInitialLoad is true only on a fresh start with no saved state. It is
                // cleared either here or in refreshAdapter, whichever first has both a playlist
                // and a bound service. Both autoplay only a stopped service, or one paused on a
                // different list.
                if(needsInitialLoad)
                {
                    // Example: a stopped service, or one paused on another list, starts track 0; a
                    // service playing or paused on this same list is left alone.
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameSource(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
            // Both indicators are read from stored preferences rather than from the service, so
            // they match the checked menu entries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Does nothing until the cache service connection has also arrived.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; the sync is attempted from whichever of the two connections
     * arrives last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own record file before any sync reads
            // records.
            audioCacheService.switchCache("Audio254646_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;

            cacheObserver = null;
        }
    };

    /**
     * Once both the audio and the cache service are bound, the cache records are reconciled with
     * the playlist.
     */
    private void startCacheSync()
    {
        // The task field is reset only in onStop, so a finished task blocks a second run until the
        // next stop and start.
        if(serviceBound && cacheServiceBound && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Refresh action in the options menu, or null when the menu lacks it. refreshSpinnerPending
     * remembers a spinner requested before the menu existed, and needRefreshAction decides whether
     * the menu keeps the refresh item; both flags survive recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinnerPending;
    private boolean needRefreshAction;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors the audio service's broadcasts in the controls. Every action is ignored unless the
     * service is playing this activity's playlist, so playback started elsewhere does not move
     * this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlayingPlaylist())
            {
                if("com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev689882.app735469.extra.PLAYER_TYPE", 0);
                    // The extra must name a PlaybackState constant; valueOf throws for a null or
                    // unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state)
                    {
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset to 0.
                            if(seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if(trackInfoBlinker != null)
                            {
                                // The blinker is stopped and the time forced visible, since a stop
                                // in the middle of a blink can leave it hidden.
                                if(currentTimeView != null)
                                {
                                    trackInfoBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is cleared unless it already reads the no-track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the time flashing.
                            updatePlayPauseButtons(false);
                            if(trackInfoBlinker != null)
                            {
                                trackInfoBlinker.start();
                            }
                            break;
                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the
                            // once-a-second progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(trackInfoBlinker != null)
                            {
                                if(currentTimeView != null)
                                {
                                    trackInfoBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Preparing:
                            // Preparing shows the upcoming title and the pause button at once, and
                            // rewinds the bar and the time to 0:00.
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(trackInfoBlinker != null)
                            {
                                if(currentTimeView != null)
                                {
                                    trackInfoBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so each shows its track's new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev689882.app735469.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are dropped while no seek bar is held, for example between
                    // onStop and the next updateSeekBar.
                    if(seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev689882.app735469.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        //SeekBar is not visible
                    }
                }
                else if("com.mivorio.dev689882.app735469.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.NOW_PLAYING_TEXT");
                    // An empty or null text becomes the no-track string. A real text that arrives
                    // while the service is stopped blanks the title instead, unless the title
                    // already reads no-track.
                    if(text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if(!"com.mivorio.dev689882.app735469.broadcast.TRACK_CHANGED".equals(action))
                {
                    // TRACK_CHANGED is excluded above and so ignored; of the remaining actions
                    // only ERROR is handled, showing its message in the title row.
                    if("com.mivorio.dev689882.app735469.broadcast.ERROR".equals(action))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.ERROR_MESSAGE");
                        if(message != null)
                        {
                            setTrackTitle(message);
                        }
                    }
                    else
                    {
                        // Unknown action
                    }
                }
            }
            else
            {
                // We're not the active player
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            {
                if("com.mivorio.dev689882.app735469.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this activity's,
     * gets the stored shuffle and repeat modes, and is handed to the service when the service
     * plays the same files or nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean trackMoved = false;
                // trackMoved is true when the service has no list or plays one with the same
                // source as the old list; it also guarantees audioService is non-null where it is
                // used below.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist)))
                {
                    trackMoved = true;
                }
                // The modes come from stored preferences and are put on the new list, so loading
                // does not reset the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list is not carried in the intent; the manager leaves it in a static slot
                // that this reads.
                Playlist p = Audio254646_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the list first, keeping its current track, then the adapter
                    // redraws and savePlaylist writes the list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if(trackMoved)
                    {
                        // Sets the list on the service directly, so it is handed over even when
                        // syncServicePlaylist returned early for a different source.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if(audioService != null)
                    {
                        if(isPlayingPlaylist())
                        {
                            // A list loaded while the service is paused on it starts the time
                            // flashing.
                            if(audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if(trackInfoBlinker != null)
                                {
                                    trackInfoBlinker.start();
                                }
                            }
                        }
                        else
                        {
                            // We're not the active player
                        }
                    }
                }
            }
            else if("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded list, but without saving here, because expandPlaylist
                // asks the manager to save after expanding.
                boolean trackMoved = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist)))
                {
                    trackMoved = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio254646_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(trackMoved)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when the manager returned no list, so the spinner stops either way.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; valueOf throws if the
                // status name is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // Major playlist error
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both time setters look their view up on first use and do nothing if the layout lacks it.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this playlist;
     * every other case shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if(isPlaying && isPlayingPlaylist())
        {
            if(playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if(pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else // Stopped or Paused
        {
            if(playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if(pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other value reset the
     * icon and tint it inactive. The button is looked up on each call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this activity's list, the service's list, the indicator and stored
     * preferences, then shows message if it is non-empty. Switching to SEQUENTIAL only sets the
     * mode field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The local list is reordered as soon as shuffle is switched on, and its rows are
                // redrawn in the order that a tap plays from.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist p = null;
        // The service's list is updated too; it can be the same object when onServiceConnected
        // adopted it.
        if(audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if(p != null)
        {
            p.shuffleMode = mode;
            // The service's list is shuffled only if its order does not already match ours, so a
            // shared or identically ordered list is not shuffled twice. With no local list it is
            // shuffled whenever the mode is SHUFFLE.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : p.hasSameOrder(playlist) == false))
            {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by name. getShuffleMode reads this store before anything else, so
        // this write decides the mode of the next playlist built.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev689882.app735469.AudioActivity", MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // Menu choices pass null and show nothing; the toolbar button passes the text to show.
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use their own icons in the active tint; OFF and any other value use
     * the plain repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            switch(mode)
            {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its list,
     * and the stored value is what getRepeatMode returns from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev689882.app735469.AudioActivity", MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list and restores
     * saved fields. It then builds the playlist from resources or asks the playlist manager for
     * it, depending on whether the manager is busy and whether the tracks need expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio254646_activity_title);

        // The controls come from a stub; if inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID leaves the inflated layout with its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(inflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields; the other buttons are looked up once and only given
        // this activity as their click listener.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.stop);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // The list view is used without a null check, so the layout must contain R.id.recycler.
        // setHasFixedSize tells RecyclerView that item changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1)
        {
            appNameId = AppUtils.getAppNameResId(Audio254646.this);
        }

        // Stays true unless the saved state shows the info dialog or a pending info fetch, in
        // which case loadPlaylist gets a maximum age of 0 instead of one day.
        boolean shouldLoadContent = true;

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The info fetch and dialog state are restored first, so onPrepareDialog can refill
            // the dialog or start the same fetch again.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(showingTrackInfo || trackInfoItem != null)
            {
                shouldLoadContent = false;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is shown at once from the saved text, before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialLoad = savedInstanceState == null;

        // With the manager idle this screen decides how to obtain the list; while it is loading or
        // expanding, its result arrives later through PlaylistManagerReceiver.
        if(!Audio254646_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio254646_track_types,
                    R.array.Audio254646_track_files);

            if(playlistExpandable)
            {
                // Go get the data; reuse a saved list up to one day old
                needRefreshAction = true;
                loadPlaylist(shouldLoadContent ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable tracks are built here from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio254646/playlist_735469_689882_254646";
                Playlist.Builder loaded = builder.loadFromResources(this,
                        R.array.Audio254646_track_files,
                        R.array.Audio254646_track_titles,
                        R.array.Audio254646_track_descriptions,
                        R.array.Audio254646_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; a recreated activity keeps the saved
            // flags.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio254646_track_types,
                        R.array.Audio254646_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio254646_PlaylistManager.isExpanding(this))
            {
                // The spinner is requested before the menu exists; startRefreshAnimation defers it
                // until onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager fills the content ad area of the layout.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAds(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the tints from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Negative indexes are ignored; any other index plays that track.
     */
    @Override
    public final void onTrackClicked(int itemIndex)
    {
        if(itemIndex >= 0)
        {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track index, which onContextItemSelected reads back. The
     * ringtone entry also needs a phone radio; an invalid index adds no entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex)
    {
        if(playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info); // 6 = TrackInfo
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundEnabled)
            {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled)
            {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Beyond the groups added in
     * onCreateTrackMenu it handles 11 and 12 (download with or without autoplay), 13 cancel, 14
     * and 15 play, 16 pause, 17 stop, 18 rewind to 0 and 19 delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        boolean handled;
        if(itemIndex != -1)
        {
            switch(item.getGroupId())
            {
                // The sound actions first need write-settings access, then storage permission;
                // each step records the action and the track in the pending fields.
                case 1:
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if(notificationSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if(alarmSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if(shareEnabled)
                    {
                        Intent sendIntent;
                        if(playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if(trackItem != null)
                            {
                                // If the built text is empty, the listening-to text with the app
                                // name is used instead.
                                String shareText = getListeningToText(trackItem);
                                if(shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                // An index the playlist cannot resolve shows an error toast and
                                // sends nothing.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if(sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if(trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            // The progress dialog (id 3) is shown next; its onPrepareDialog starts
                            // the fetch for trackInfoItem.
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent starts the service with the same location and autoplay
                            // choice.
                            if(audioCacheService != null)
                            {
                                audioCacheService.startDownload(trackItem.location, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev689882.app735469.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", trackItem.location);
                                intent.putExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.startDownload(trackItem.location, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev689882.app735469.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", trackItem.location);
                                intent.putExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if(trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.location);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when this track is the current one of the list the
                    // service plays.
                    if(audioService != null && playlist != null
                            && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null
                            && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean changed;
                        // If this track is the one playing, the player seeks to 0. Either way the
                        // cache record's integer for the track's location is set to 0 when the
                        // cache service is bound, and the rows redraw if anything changed.
                        if(playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.putInt(playlist.getLocation(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.putInt(playlist.getLocation(itemIndex), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if(trackItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(trackItem.location);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev689882.app735469.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", trackItem.location);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns at once so an unknown group is not marked handled here.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            // Items without a track index go straight to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, built around trackInfoView; id 3 is the
     * indeterminate progress shown while info loads. onPrepareDialog fills the first and starts
     * the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one; nothing happens when no task is
                        // running.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when showShareAction
        // is false.
        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action the item is dropped and refreshItem nulled, so later spinner
        // calls only set the pending flag.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the item is known.
            if(refreshSpinnerPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Cannot refresh
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId;
                switch(repeat)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices report unhandled after changing the mode, so the superclass also sees them;
     * repeat choices need a playlist, and without one they fall through too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                // No currently playing file
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Saves the list position first, then asks the manager to expand again, which also
                // starts the spinner.
                saveListPosition(); // Save where we were before the forced update
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio254646.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a current track in the service, the text is the listening-to line for the
                // now-playing title plus, when the item has a shareable link, a space and its
                // location. Otherwise the current item of this list is used, and failing both the
                // app name.
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if(track != null &&
                            track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.hasShareableLink())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.location;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled above go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For id 2 it refreshes the info views. For id 3 it starts the matching fetch: StreamResolver
     * for live streams, MetadataLoader on the asset file descriptor for assets, and LocalInfoTask
     * for other items; each listener reports back to this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                updateTrackInfoViews();
            }
        }
        else if(id == 3) // Get track info dialog
        {
            final AudioItem item = trackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A location equal to lastBadUrl is not fetched again, and an empty info
                    // dialog is shown instead. A null location takes this path too.
                    if(isDifferentFromLastHtml(item.location))
                    {
                        trackInfoItem = item;

                        StreamResolver task = new StreamResolver(new Audio254646_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.location);
                    }
                    else
                    {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    MetadataListener listener = new Audio254646_MetadataListener(this, item);

                    if(item.isAsset())
                    {
                        MetadataLoader task = new MetadataLoader(listener);
                        trackInfoTask = task;
                        try
                        {
                            String name = item.location;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item location, e.g.
                            // folder "sounds" and location "a.mp3" give "sounds/a.mp3"; a null or
                            // empty folder leaves the location alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            task.execute(getAssets().openFd(path));
                        }
                        catch(IOException e)
                        {
                            // A missing asset clears the fetch state and posts a fallback to run
                            // after this prepare step returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null)
                            {
                                handler.post(new Audio254646_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        LocalInfoTask task = new LocalInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.location);
                    }
                }
            }
            else if(handler != null)
            {
                // With no item to fetch, an unavailable notice is posted instead.
                handler.post(new Audio254646_TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and an action is pending, it moves on to the storage permission step;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    // pendingRingtoneType carries the track index, which is the second argument
                    // requestStoragePermission expects.
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the action types passed by requestStoragePermission, so each maps
     * to its RingtoneManager type. The pending fields are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every field onCreate reads back: the info fetch and dialog texts, the refresh flags
     * and the title text. The scroll offset is read live from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to a stopped screen with a manager-driven list, ads are refreshed and the list is
     * fetched again: an expanded list is expanded anew and a saved one is reloaded.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio254646_PlaylistManager.getStatus(Audio254646.this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                // Reuse the saved list if it is at most one day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list position and track state each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(Audio254646.this);
        // Binds only when neither bound nor a bind is in flight; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev689882.app735469.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev689882.app735469.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until its connection arrives; onStop unbinds it
        // only once connected.
        if(!cacheServiceBound)
        {
            bindService(new Intent("com.mivorio.dev689882.app735469.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, that is when it is not registered.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev689882.app735469.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev689882.app735469.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev689882.app735469.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev689882.app735469.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev689882.app735469.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows whatever the service is doing now; the bar stays disabled until the service
        // connects.
        updateSeekBar();
    }

    /**
     * Saves the manager-driven list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached title and
     * seek bar views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio254646_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Cancelling and nulling the task lets the next onStart run a new sync.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or lost connection is unbound too, so the next start binds again.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The dropped views are looked up again by the setters and updateSeekBar on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Ends any info fetch still running and drops the service reference.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Reports true when the device has a phone radio; a missing TelephonyManager also counts as
     * true.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return(tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package. OK starts it with request code 50 for onActivityResult; cancel or dismissal
     * drops the pending action.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        pendingRequestCode = type;
        pendingRingtoneType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev689882.app735469"));
                            startActivityForResult(intent, 50);
                        }
                        else if(which == DialogInterface.BUTTON_NEGATIVE)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                        else
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The action type doubles as the permission request code, so onRequestPermissionsResult can
     * tell the actions apart. With permission already held it runs the action at once and clears
     * the pending fields.
     */
    private void requestStoragePermission(int type, int itemIndex)
    {
        pendingRequestCode = type;
        pendingRingtoneType = itemIndex;

        if(ContextCompat.checkSelfPermission(Audio254646.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user sees it first and OK asks again;
            // otherwise the system prompt appears directly.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio254646.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if(which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Audio254646.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                }
                                else if(which == DialogInterface.BUTTON_NEGATIVE)
                                {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                                else
                                {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // Request the permissions.
                ActivityCompat.requestPermissions(Audio254646.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
            }
        }
        else
        {
            // We already have permissions
            switch(pendingRequestCode)
            {
                case 1:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio when the type is a ringtone. Passing all starts SetRingtoneService with the
     * item, the playlist folder and the type; each failure shows its own toast.
     */
    private void setRingtoneFromItem(int itemIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                if(item != null)
                {
                    if(!item.type.isLiveStream()) // Do not set streams as ringtones
                    {
                        if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) // Prevent ringtone on devices without telephony
                        {
                            Intent intent = new Intent(Audio254646.this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev689882.app735469.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Audio254646.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio254646.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio254646.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio254646.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio254646.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio254646_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load this activity's saved list file. maxAgeMillis is passed through;
     * onCreate uses 86400000 (24 hours) or 0, and onRestart uses 86400000.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager" + ".action.LOAD", null, this, Audio254646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", "Audio254646_playlist.json");
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list goes through the manager's static slot first, since the intent names only the file
     * to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.action.SAVE", null, this, Audio254646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", "Audio254646_playlist.json");
        Audio254646_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preferences decide the mode, with OFF when nothing is stored, and valueOf throws on an
     * unknown stored name. The playlist and service fallbacks apply only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        // This activity-wide file is the same one setRepeatMode and setShuffleMode write.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev689882.app735469.AudioActivity", MODE_PRIVATE);
        if(sp != null)
        {
            result = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev689882.app735469.AudioActivity", MODE_PRIVATE);
        if(sp != null)
        {
            // The stored name must match a ShuffleMode constant, or valueOf throws. SEQUENTIAL is
            // the default when nothing is stored.
            result = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the current list, then scrolls
     * to the saved row. On a fresh start with the service bound it may start track 0, sharing that
     * job with onServiceConnected.
     */
    private void refreshAdapter()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio254646);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last saved position in the list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                // The row comes from this activity's own preferences file, 0 when none is stored.
                int position = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }
            if(needsInitialLoad && playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                boolean sameList = playlist.isSameSource(p);

                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state name and current index,
     * in this activity's preferences file.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, such as for an empty list, and
            // is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    edit.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The activity counts as the active player only when the service's list has the same source as
     * this one; with either list or the service missing it does not.
     */
    private boolean isPlayingPlaylist()
    {
        boolean active = false;
        if(audioService != null && playlist != null)
        {
            Playlist p = audioService.getPlaylist();
            if(playlist.isSameSource(p))
            {
                active = true;
            }
            else
            {
                // We're not the active player
            }
        }
        else
        {
            // We cannot tell if we're the active player
        }
        return active;
    }

    private boolean isDifferentFromLastHtml(String url)
    {
        // A null url gives false. Any other URL that differs from lastBadUrl counts as different.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True when the cache service is bound, the URL is non-empty and the path the cache maps it to
     * exists as a file.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getString(url)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track if both lists hold the same files
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.prepare();

                // Callers assign playlist just before calling, so this compares the service's list
                // with the new one; equal contents skip the index search and only copy the
                // playback state.
                if(!current.contentEquals(playlist))
                {
                    // A service playing a different source is left untouched and is not handed the
                    // new list.
                    if(!current.isSameSource(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept while it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list with indexOf, then
                    // by location; e.g. a playing item that moved from index 4 to 2 gives 2. An
                    // index of -1 leaves the new list's index as it was.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find the currently playing file in the new list
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfLocation(item.location);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Set the new playlist's current player state
                newPlaylist.playbackState = audioService.getState();
            }
            // This is reached when the service had no list, when both lists are the same playlist,
            // or when the files match. playerType is set to 0 on every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Looks the seek bar up afresh and disables it unless the service plays this list. Otherwise
     * it loads the maximum, position and both times from the service and attaches a new seek
     * listener.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    int totalTime;
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the service only when the title view is not
                    // cached, e.g. after onStop or playTrack dropped it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    if ((totalTime = audioService.getDuration()) != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Progress is polled once a second while playing. The chain stops once
                        // playback stops, and restarts on the next updateSeekBar, which keeps it
                        // to one chain.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; only user drags seek, and
                // only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second while it plays; updateSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if(seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Stops rescheduling once playback stops.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // SeekBar is not available
                }
            }
            else
            {
                // Audio service is not available
            }
        }
    };

    /**
     * Marks the track current in this list; then, if the adapter has an item there and the service
     * is present, hands the list to the service and sends the play action for that index. With the
     * connection lost it binds again with the same intent; otherwise it refreshes the seek bar.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A missing adapter or item leaves only the current index changed.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio254646.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev689882.app735469.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updateSeekBar refill the title from the
                // service.
                trackTitleView = null;
                if(!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
            else
            {
                // Audio service not available
            }
        }
    }

    /**
     * Play, pause and stop go to the service as start intents. Previous and next go through the
     * service when it plays this list and otherwise move this list's cursor and redraw; the two
     * indicator buttons change modes and show a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist); // Tell the service which is the active player
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio254646.this, audioService.getClass());

                    // Plays the list's current index, or 0 without a list.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.mivorio.dev689882.app735469.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev689882.app735469.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    // Audio service not available
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio254646.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Audio service not available
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio254646.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Audio service not available
                }
            }
            else if(viewId == R.id.prev)
            {
                // When another list is playing, previous only moves this list's cursor and
                // redraws, without playing anything.
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Audio254646.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio254646.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // getShuffleMode reads preferences, so the toggle follows the stored mode rather
                // than the list field.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch(repeat)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * While the menu is not built only the pending flag is set, and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
        }
        else
        {
            refreshSpinnerPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Puts a list with this activity's id, stored modes and owner, but no track arrays loaded,
     * into the manager's static slot. It then sends the resource array ids and file name so the
     * manager fills and saves it, and shows the spinner until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev689882.app735469.Audio254646.PlaylistManager" + ".action.EXPAND", null, getApplicationContext(), Audio254646_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio254646/playlist_735469_689882_254646";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio254646_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILES_RES_ID", R.array.Audio254646_track_files);
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio254646_track_titles);
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio254646_track_descriptions);
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio254646_track_types);
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", "Audio254646_playlist.json");
        intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * -1 derives the active tint as the contrast colour of the toolbar theme's background; any
     * other value is used directly. The inactive tint blends that background with the active tint,
     * and both are applied to each control found.
     */
    private void applyThemeColor(int themeColor)
    {
        int toolbarTheme;
        if(themeColor == -1)
        {
            toolbarTheme = ThemeUtils.getResourceIdAttr(Audio254646.this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
            }
        }
        else
        {
            this.activeColor = themeColor;
        }
        // Without a toolbar theme the inactive tint equals the active one.
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.getResourceIdAttr(Audio254646.this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            this.inactiveColor = ThemeUtils.blendColors(
                    ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), this.activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null)
        {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged; the accent colour is passed
     * on, so -1 there derives the tints from the theme again.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the listening-to text: the title with artist, album and year in parentheses, skipping
     * empty ones, then the location when the item has a shareable link; with no title the location
     * alone. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
     */
    private String getListeningToText(AudioItem item)
    {
        String itemTitle = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                if(validArtist || validAlbum || validYear)
                {
                    title = title + " (";
                    if(validArtist)
                    {
                        title = title + artist;
                        if(validAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if(validYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if(validAlbum)
                    {
                        title = title + album;
                        if(validYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if(validYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }

                itemTitle = title;
                if(item.hasShareableLink())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += item.location;
                }
            }
            else
            {
                String location = item.location;
                if(location != null && location.length() > 0)
                {
                    itemTitle = item.location;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Pushes the trackInfo fields into the track info dialog's views. Each optional field hides
     * its heading, separator and text when empty, so the dialog shows only what is known.
     */
    void updateTrackInfoViews()
    {
        if(trackInfoView == null)
        {
            return;
        }
        // A missing title shows the no-title string, while each other field hides its heading,
        // line and text when empty.
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
                textView.setText(trackInfoTitle);
            }
            else
            {
                textView.setText(getString(R.string.track_has_no_title));
            }
        }

        View headingView = null, lineView = null;

        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if(headingView != null)
            {
                headingView.setVisibility(View.VISIBLE);
            }
            if(lineView != null)
            {
                lineView.setVisibility(View.VISIBLE);
            }
            if(textView != null)
            {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
            {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if(headingView != null)
            {
                headingView.setVisibility(View.VISIBLE);
            }
            if(lineView != null)
            {
                lineView.setVisibility(View.VISIBLE);
            }
            if(textView != null)
            {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
            {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if(headingView != null)
            {
                headingView.setVisibility(View.VISIBLE);
            }
            if(lineView != null)
            {
                lineView.setVisibility(View.VISIBLE);
            }
            if(textView != null)
            {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
            {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if(headingView != null)
            {
                headingView.setVisibility(View.VISIBLE);
            }
            if(lineView != null)
            {
                lineView.setVisibility(View.VISIBLE);
            }
            if(textView != null)
            {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
            {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if(headingView != null)
            {
                headingView.setVisibility(View.VISIBLE);
            }
            if(lineView != null)
            {
                lineView.setVisibility(View.VISIBLE);
            }
            if(textView != null)
            {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The saved scroll offset is applied in a posted runnable so it runs after the
                // text is laid out; it is restored only when a description exists.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (headingView != null)
            {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /** Ends the pending track info fetch. */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new track's info starts at the top of the dialog. */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once and posts the dialog switch: the progress dialog is removed
     * and the info fields are filled. A stream result adds its song title and a status block;
     * artist, album and year are blanked and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final LoadResult track)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // The result is compared by reference with what LoadResult.empty() returns.
                    if(track != null && track != LoadResult.empty())
                    {
                        String property;
                        property = System.getProperty("line.separator");

                        String trackTitle = track.getSongTitle();
                        // With a song title, the item title, two line separators and the song
                        // title are joined, e.g. "Station", blank line, "Song".
                        if(trackTitle.length() > 0)
                        {
                            StringBuilder sb = new StringBuilder();
                            sb.append(item.title).append(property).append(property).append(trackTitle);

                            trackInfoTitle = sb.toString();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online; the block then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        boolean online = track.status != 0;
                        StringBuilder sb = new StringBuilder();
                        sb.append(online ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                .append(property)
                                .append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)).append(property)
                                .append(getString(R.string.metadata_peak_listeners, track.peakListeners)).append(property)
                                .append(getString(R.string.metadata_max_listeners, track.maxListeners)).append(property)
                                .append(getString(R.string.metadata_bitrate, track.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2) so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.location);
                }
            });
        }
    }

    /**
     * Background pass that fixes stale cache records: downloaded flags are cleared when cache play
     * is off or the file is gone, queued items restart, and only the active list's current track
     * keeps PLAYING, STREAMING or PAUSED. It reads the activity's fields from the worker thread
     * and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute.
         */
        Audio254646 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean result, neededUpdate = false;

            Playlist p = activity.playlist;
            if(p != null)
            {
                AudioCacheService cs = activity.audioCacheService;
                if (cs != null)
                {
                    // The cache settings are read once per pass.
                    boolean playEnabled = CacheSettings.cacheOnPlay();
                    boolean queueEnabled = CacheSettings.cacheOnQueue();

                    if (activity.audioService != null)
                    {
                        boolean isActivePlayer = p.isSameSource(activity.audioService.getPlaylist());
                        // When isActivePlayer is false, no row counts as current in the checks
                        // below.
                        AudioItem currentItem = isActivePlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        int size = p.size();
                        // The loop checks isCancelled on each step so onStop can end it early.
                        for (int i = 0; i < size && !isCancelled(); i++)
                        {
                            AudioItem item = p.getItem(i);
                            if (item != null)
                            {
                                String url = item.location;

                                boolean isItemCurrent = item.isSameItem(currentItem);
                                // Records are fixed only for locations the cache already holds.
                                if (activity.audioCacheService.contains(url))
                                {
                                    // Order is important
                                    CacheItem ci = activity.audioCacheService.getItem(url);
                                    // The downloaded flag is cleared when playing from cache is off or
                                    // the cached file no longer exists.
                                    if (ci.downloaded && !(playEnabled && activity.isCachedFileAvailable(url))) // Make sure downloaded state not outdated
                                    {
                                        activity.audioCacheService.putBoolean(url, false);
                                        neededUpdate = true;
                                    }

                                    // Make sure only the current file is in not STOPPED active mode
                                    CacheItem.CacheItemType type = ci.type;
                                    // With queueing on, a queued record restarts its download;
                                    // otherwise a PLAYING or STREAMING record that is not the
                                    // active list's current track becomes STOPPED.
                                    if (queueEnabled && type == CacheItem.CacheItemType.QUEUED)
                                    {
                                        // Enqueue all items marked as queued
                                        if (item.isDownloadable() && !item.type.isLiveStream()) // Don't queue live streams
                                        {
                                            activity.audioCacheService.startDownload(item.location, false, false);
                                        }
                                    }
                                    else if ((type == CacheItem.CacheItemType.PLAYING ||
                                            type == CacheItem.CacheItemType.STREAMING) && (!isActivePlayer || !isItemCurrent))
                                    {
                                        activity.audioCacheService.putType(url, CacheItem.CacheItemType.STOPPED);
                                        neededUpdate = true;
                                    }
                                }

                                // Make sure the active file is marked as active
                                if (isActivePlayer && isItemCurrent)
                                {
                                    // The current track gets STREAMING or PLAYING by how the
                                    // service plays it, or PAUSED; a stopped service leaves its
                                    // type alone.
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming()) // Streaming
                                        {
                                            activity.audioCacheService.putType(url, CacheItem.CacheItemType.STREAMING);
                                            neededUpdate = true;
                                        }
                                        else // PLAYING from cache
                                        {
                                            activity.audioCacheService.putType(url, CacheItem.CacheItemType.PLAYING);
                                            neededUpdate = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.putType(url, CacheItem.CacheItemType.PAUSED);
                                        neededUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a bound audio service, only downloaded flags are checked.
                        int size = p.size();
                        for (int i = 0; i < size && !isCancelled(); i++)
                        {
                            AudioItem item = p.getItem(i);
                            if (item != null)
                            {
                                String url = item.location;

                                // Make sure downloaded state not outdated
                                if (activity.audioCacheService.contains(url)
                                        && activity.audioCacheService.getItem(url).downloaded
                                        && !(playEnabled && activity.isCachedFileAvailable(url)))
                                {
                                    activity.audioCacheService.putBoolean(url, false);
                                    neededUpdate = true;
                                }
                            }
                        }
                    }
                    result = neededUpdate;
                }
                else
                {
                    // Cache service not bound
                    result = false;
                }
            }
            else
            {
                // No playlist
                result = false;
            }
            // Boxed result handed to onPostExecute on the main thread.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows redraw only when a record changed and the task was not cancelled.
            if(!isCancelled() && changed)
            {
                RecyclerView recycler = activity.recyclerView;
                if(recycler != null)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
