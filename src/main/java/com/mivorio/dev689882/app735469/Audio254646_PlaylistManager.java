/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources, and
 * saving) as queued intents handled one at a time on the IntentService worker thread, and reports
 * each outcome through a broadcast. The playlist being worked on is kept in a static field shared
 * with the rest of the process, so a load or expansion hands its result to the next queued expand
 * or save. Each step also writes its status to private SharedPreferences, where the static helpers
 * read it back. A cancel intent is acted on in onStartCommand, on the main thread, so it can
 * interrupt work that is already in progress.
 */
package com.mivorio.dev689882.app735469;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio254646_PlaylistManager extends IntentService {
    /**
     * The preferences file holds a single key, the name of the latest PlaylistStatus constant.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev689882.app735469.Audio254646.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev689882.app735469.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev689882.app735469.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev689882.app735469.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev689882.app735469.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev689882.app735469.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev689882.app735469.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev689882.app735469.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Twenty-four hours (24 × 60 × 60 × 1000 ms), used when a load request carries no maximum age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance and is visible to getCurrentPlaylist
     * callers. It lives only in memory and is not written to preferences.
     */
    private static Playlist currentPlaylist = null;


    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only from onStartCommand on the main thread and read by the worker between steps.
     * Nothing in this class clears it once it is set.
     */
    private volatile boolean cancelled;



    public Audio254646_PlaylistManager() {
        super("Audio254646_PlaylistManager");
    }

    /**
     * Reads the persisted status, so the answer does not depend on a running service instance; it
     * returns UNKNOWN until the first setStatus. valueOf throws if the stored text is not the name
     * of a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFS_STATUS)) {
            String statusPrefsValue = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            returnedStatus = PlaylistStatus.valueOf(statusPrefsValue);
        }
        return returnedStatus;
    }

    /**
     * These three checks use the persisted status rather than the instance field, so other
     * components can call them without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }




    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A file that is busy while the status is SAVING is left alone, so a save in progress is
        // not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the intent the worker is handling now.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent still goes to super below and is queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status may be changed again by loadPlaylist (FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING) before this method decides which broadcast to send.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive through three routes (the flag, the file state, or the
                    // expander), and any one of them makes the result be discarded.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast goes out, so
                                // receivers can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent loadFailedIntent = new Intent();
                            loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why no playlist was produced. For
                            // example, a file saved two days ago that was loaded with the default
                            // maximum age leaves STALE here.
                            loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadFailedIntent);
                        }
                    } else {
                        // This overwrites any status that loadPlaylist set, so a cancelled load is
                        // always reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier load or expand. With none,
                // it fails straight away with no filename or id in the error.
                final Playlist inPlaylist = currentPlaylist;
                String filename = null;
                Playlist outPlaylist = null;
                String playlistId = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    // Each extra is the id of a string-array resource. The four arrays are read
                    // and then passed to setTracks together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not empty.
                    // A null filename still passes this check and is then rejected by
                    // savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancellation, before or during expansion, is reported once below.
                    if (!cancelled) {
                        if (inPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before the build so that
                                // onStartCommand can cancel it while setTracks or build is
                                // running.
                                playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = inPlaylist.description;
                                    playlistExpander.author = inPlaylist.author;
                                    playlistExpander.imageUrl = inPlaylist.imageUrl;
                                    playlistExpander.link = inPlaylist.link;
                                    outPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A playlist that was built but whose expander was cancelled during the build
                    // is discarded here and reported as CANCELLED_EXPANDING.
                    if (!cancelled && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (outPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (outPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = outPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // The save runs on this same worker thread, so receivers get the
                            // expanded broadcast first and then a saved or error broadcast, as the
                            // status moves EXPANDED, SAVING, SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(outPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null
     * and leaves the reason in status. A cancelled load sets no status here, so the caller's
     * cancel check handles it.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The file is stored in the field before loading so that onStartCommand and onDestroy can
        // mark it cancelled while load is running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is captured before reading, so the file's age is measured from when the
                // request started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long fileAge = now - playlistFile.savedTimeMillis;
                    // A maximum age of zero or less turns off the age check. Otherwise the age
                    // must lie between zero and the limit. For example, a file saved 7,200,000 ms
                    // ago passes the default limit of 86,400,000 ms, while a save time later than
                    // now gives a negative age and counts as stale.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    // A file that holds no playlist fails without an exception.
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

    /**
     * A null playlist, a null filename or an empty filename, or an IOException from save, all
     * reach the ERROR_SAVING path at the end. Only a successful save returns early with a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new file replaces any file left from loading, so later cancel and destroy checks
            // apply to this save.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The volatile field feeds the broadcasts in this instance, and the preferences copy feeds the
     * static getters. commit writes synchronously, so a getStatus call made after this returns
     * sees the new value, at the cost of disk I/O on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name. The filename and the playlist id are
     * added only when they are not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }


}
