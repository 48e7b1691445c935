/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast and records progress through setStatus. The status goes into
 * a field and also into private SharedPreferences under STATUS, so the static getStatus helpers
 * can answer for any component. The resulting playlist lives in the static currentPlaylist, which
 * EXPAND and SAVE read and LOAD and EXPAND replace. CANCEL is handled in onStartCommand on the
 * main thread, where it flags the loader, the expander and the cancelled field; the worker checks
 * these after its work returns.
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

public class Radio205952_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread, and read on the main thread in onDestroy and by broadcastError
     * for the STATUS extra; volatile makes each write visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the loader or expander in flight, so that CANCEL and onDestroy, on the main
     * thread, can flag the work the worker is running.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only CANCEL sets this, and nothing in this class sets it back. After one CANCEL, every later
     * LOAD with a file name, and every EXPAND with a current playlist, that this instance handles
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));

        return result;
    }

    /**
     * These helpers read the stored status on each call, not the field, because callers have no
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public Radio205952_PlaylistManager() {
        super("Radio205952_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is flagged CANCELLED, but not while the status is
        // SAVING, so the loader instance doing a save is left alone; the expander is cancelled in
        // any state.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the intent arrives, without waiting for queued
        // work to finish, which is why cancellation happens here. super still queues the intent,
        // and onHandleIntent does nothing with CANCEL.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // Without the extra, a saved playlist may be up to 86400000 ms (one day) old; a
                // value of 0 or less turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name skips loading and reports ERROR_LOADING; an empty name
                // still goes into the error's FILENAME extra, a null one does not.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, which is then dropped.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(
                                    "com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bIntent.addCategory(
                                    "android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast so that a receiver
                            // calling getCurrentPlaylist sees the new playlist; the status stays
                            // at the FRESH set by loadPlaylist.
                            currentPlaylist = playlist;
                            bIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(bIntent);
                        }
                    } else {
                        // Unable to load the playlist
                        Intent bIntent = new Intent();
                        bIntent.setAction(
                                "com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bIntent.addCategory(
                                "android.intent.category.DEFAULT");
                        // The STATUS extra tells receivers why nothing was loaded, using the
                        // status loadPlaylist left, such as STALE or NOT_FOUND.
                        bIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS", status.name());
                        bIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND works on a snapshot of currentPlaylist; when there is none, it reports
                // ERROR_EXPANDING with neither a file name nor a playlist id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String errPlaylistId = oldPlaylist.id;
                    // Each resource id defaults to 0, so the caller must pass all four;
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // array.
                    final int filesResId =
                            intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResId =
                            intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName =
                            intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off but a null one does not, so
                    // SAVE_AFTER_EXPANDING with no name reaches savePlaylist and ends as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // cancelled is checked before building and again below, where a cancellation
                    // before or during expansion is reported once.
                    if (!cancelled && oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL that arrives during
                            // setTracks or build can reach it. The new playlist keeps the old id,
                            // title, description, author, image URL and link, and takes its tracks
                            // from the four arrays.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.link = oldPlaylist.link;
                                Playlist.PlaylistExpander ple = playlistExpander.setTracks(files, titles, descriptions,
                                        trackTypes);
                                playlist = ple.build();
                            }
                        }
                    }
                    // A cancelled or failed expansion reports the old playlist's id, captured
                    // before expanding.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errPlaylistId);
                    } else if (playlist != null) {
                        // After EXPANDED is broadcast, an optional save moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(
                                    "com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(
                                    "android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            bIntent.putExtra(
                                    "com.mivorio.dev689882.app735469.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(bIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever currentPlaylist holds; with no playlist or no file name,
                // savePlaylist reports ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                savePlaylist(pl, fileName);
            } else if ("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first for broadcastError; commit finishes the preference write on
        // the worker thread before returning.
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // The STATUS extra is read from the field, so callers set the failing status before
        // calling this.
        Intent bIntent = new Intent();
        bIntent.setAction("com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.ERROR");
        bIntent.addCategory(
                "android.intent.category.DEFAULT");
        bIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            bIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            bIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(bIntent);
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Age is measured from a time taken before loading, so the load's own duration
                // does not count. With the one-day default, a file saved 30 hours earlier has
                // ageMillis 108000000 and is STALE; a save time in the future gives a negative age
                // and is also STALE.
                final long currMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load returns null and leaves the status to the caller; a failed one,
                // a file that holds no playlist, is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMillis = currMillis - playlistLoader.savedTimeMillis;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Saving needs a playlist and a non-empty name. Otherwise, or when save throws an
        // IOException, control falls through to the ERROR_SAVING report below; success broadcasts
        // PLAYLIST_SAVED and returns early.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set here as well, so an expand-then-save also passes through SAVING, which
            // keeps onDestroy from flagging this write.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent bIntent = new Intent();
                bIntent.setAction(
                        "com.mivorio.dev689882.app735469.Radio205952.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bIntent.addCategory(
                        "android.intent.category.DEFAULT");
                bIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(bIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
