package com.mivorio.dev689882.app735469;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev689882.app735469.Playlist.PlaylistExpander;
import com.mivorio.dev689882.app735469.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio254644_PlaylistManager is the background service responsible for loading, expanding, and saving playlists.
 * The current state of the service is kept in shared preferences so that other components can query it.
 */
public class Audio254644_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both read and write these fields.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/** The current playlist shared across the application. */
	private static Playlist currentPlaylist;
	
	public Audio254644_PlaylistManager() {
		super("Audio254644_PlaylistManager");
	}

	/**
	 * Returns the current playlist shared across the application
	 * @return the current playlist or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * Loads a playlist from a given file.
	 * @param filename the playlist filename
	 * @param maxAge the maximum age of the playlist in milliseconds (0 or less for no limit)
	 * @return the playlist or null if it could not be loaded or is too old
	 */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
    	loader = new PlaylistFile();
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so the age is measured from when the request
    			// started rather than from when the read finished.
    			final long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled load returns null without setting a status, so the status stays as the
    			// caller left it, usually LOADING. A failed one, a file that holds no playlist, is
    			// ERROR_LOADING.
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				// Verify the playlist isn't too old
					final long age = now - loader.savedTimeMillis;
					// A maxAge of 0 or less means no limit. A negative age, meaning a timestamp in
					// the future, counts as stale. With the default 86400000 ms, a file modified 2
					// hours ago has age 7200000 and is fresh.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else setStatus(PlaylistStatus.STALE);
    			} else if (loader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Returns the status of the playlist manager
     * @param context the context used to read the status
     * @return the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		// This preferences file name and the "STATUS" key must match the ones in setStatus.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager", Context.MODE_PRIVATE);
		// The stored string must exactly match a PlaylistStatus constant name, because valueOf
		// throws IllegalArgumentException for anything else.
		if (prefs != null && prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
    }
    
    /**
     * Sets the current playlist for the application
     * @param playlist the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Saves a playlist to a given file.
	 * @param playlist the playlist to save
	 * @param filename the playlist filename
	 */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	loader = new PlaylistFile(playlist);
	    	if (loader != null) {
				try {
						loader.save(this, filename);
	    				setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	
    	// Every path that does not reach SAVED ends here: a null playlist, a null or empty
    	// filename, or an IOException. The broadcast filename may be null.
    	if (status != PlaylistStatus.SAVED) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }

	/**
	 * Sets the current status and stores it in the shared preferences
	 * @param status the current playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called from other components sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an error broadcast carrying the current status
	 * @param filename the playlist filename
	 * @param playlistId the playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
    /**
     * Indicates if the playlist manager is expanding a playlist
     * @param context the context used to read the status
     * @return true if the playlist manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is loading a playlist
     * @param context the context used to read the status
     * @return true if the playlist manager is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is saving a playlist
     * @param context the context used to read the status
     * @return true if the playlist manager is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
    	// While saving, the loader is left alone so an in-progress save is not cut off when the
    	// service is destroyed.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistFile.FileState.CANCELLED;
    	if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
	    	if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME");
	    		// The default maximum age is 86400000 ms, which is 24 hours.
	    		final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    		if (filename != null && !"".equals(filename)) {
	        		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Cancellation from any source reports CANCELLED_LOADING, even when a playlist
	        		// was loaded.
	        		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		        		if (playlist != null) {
							if (playlist != null) {
								Intent finishedIntent = new Intent();
								finishedIntent.setAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_LOADED");
								finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								finishedIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(finishedIntent);
							}
		        		} else {
		        			Intent finishedIntent = new Intent();
		        			finishedIntent.setAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist came back: STALE,
							// NOT_FOUND or ERROR_LOADING.
							finishedIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.STATUS", status.name());
							finishedIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME", filename);
		        			sendBroadcast(finishedIntent);
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		        	}
	    		} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    		}
	    	} else if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// The shared playlist is copied to a local, so a concurrent setCurrentPlaylist
	    		// cannot change it during expansion.
	    		final Playlist current = currentPlaylist;
				final Playlist playlist;
	    		if (current != null) {
	        		final String playlistId = current.id;
		    	    // These IDs default to 0. getStringArray throws Resources.NotFoundException
		    	    // for 0, so all four must be supplied.
		    	    final int filesResId = intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILES_RES_ID", 0);
		    	    final int titlesResId = intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TITLES_RES_ID", 0);
		    	    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    	    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    	    final String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME");
		    	    // An empty filename disables saving. A null filename still reads the flag, and
		    	    // savePlaylist then reports ERROR_SAVING.
		    	    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		if (cancelled) {
	    				playlist = null;
	    			} else if (current != null) {
	    				final Resources resources = getResources();
	    				if (resources != null) {
	    					expander = new PlaylistExpander(current.id, current.title);
		    				if (expander != null) {
		    					final String[] files = resources.getStringArray(filesResId);
		    					final String[] titles = resources.getStringArray(titlesResId);
		    					final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's timestamp,
								// owner and cache key.
								expander.description = current.description;
		    					expander.author = current.author;
		    					expander.imageUrl = current.imageUrl;
		    					expander.link = current.link;
	  	    					playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
		    				} else playlist = null;
	    				} else playlist = null;
	    			} else playlist = null;
	    			// A cancellation, before or during expansion, takes priority over any playlist the
	    			// expander may have built, and is reported once.
	    			if (cancelled || (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	    			} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							finishedIntent.putExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(finishedIntent);
						}
	    				// The save runs after the EXPANDED broadcast, so listeners see EXPANDED
	    				// before the status moves to SAVING.
	    				if (saveAfterExpanding) savePlaylist(playlist, filename);
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	    			}
	    		} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	    		}
	    	} else if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    	    final String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.PlaylistManager.extra.FILENAME");
	    		savePlaylist(currentPlaylist, filename);
	    	} else if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.CANCEL".equals(action)) {
	    		// Cancellation is handled in onStartCommand
	    	}
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		final String action = intent.getAction();
	    	if ("com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.CANCEL".equals(action)) {
	    		// This runs on the main thread while onHandleIntent may still be working, so it
	    		// flags and cancels the running loader or expander directly.
	    		cancelled = true;
		    	if (loader != null) loader.state = PlaylistFile.FileState.CANCELLED;
		    	if (expander != null) expander.cancel();
		    	stopSelf();
	    	}
		}
		// The super call queues the intent for onHandleIntent, where CANCEL then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
