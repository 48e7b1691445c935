/*
 * Keeps an audio cache map alive in an Android service and drives downloading, deleting, saving
 * and loading of its items through other services and broadcasts. Methods such as startDownload,
 * startSave and startLoad start FileDownloader, AudioCacheSaver or AudioCacheLoader with intent
 * extras. Three receivers registered in onCreate take those services' replies, update the map and
 * re-broadcast the results under AudioCache actions. The map is shared, replaceable state: a
 * finished load swaps in a new map and onDestroy sets it to null, so every CacheStore method
 * checks it for null first. Switching cache files is ordered: the loaded file is saved first, and
 * the pending file is loaded only after the saver reports back.
 */
package com.mivorio.dev689882.app735469;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev689882.app735469.CacheItem.CacheItemType;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Starts as an empty map so puts work before any file is loaded; a successful load replaces it
	 * with the parceled map, and onDestroy sets it to null.
	 */
	private CacheStore cache = new AudioCacheMap();
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * True while a saver or loader request is outstanding; set when a request starts and cleared
	 * when its reply arrives or the service is destroyed.
	 */
	private boolean saving, loading;
	/**
	 * Names of the files being saved and loaded; replies carrying any other filename are ignored,
	 * and a new request for the same name is skipped.
	 */
	private String savingFile, loadingFile;
	/**
	 * File the current map came from, empty until a load succeeds; switchCache compares new names
	 * against it and onDestroy saves back to it.
	 */
	private String loadedFile = "";
	/**
	 * File that switchCache wants loaded next; the saver receiver starts its load once the save of
	 * loadedFile ends, whatever the outcome.
	 */
	private String pendingFile = "";
	
	/**
	 * Single outside listener; the listeners attached to the map forward each put to it after
	 * broadcasting the status change.
	 */
	private CacheStore.Listener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * Reacts to FileDownloader progress only for URLs already present in the map, moving each item
	 * through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR; the first two are re-broadcast under
	 * AudioCache actions with the URL and target path.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app735469.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FROM_URI");
            	if (url != null && url.length() > 0 && cache.contains(url)) {
            		String filePath = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.TO_PATH");
            		cache.putType(url, CacheItemType.DOWNLOADING);
            		broadcastDownloading(url, filePath);
            	}
            }
            // DOWNLOADED marks the item's boolean true before setting its type, and passes the
            // AUTOPLAY flag on so listeners can start playback.
            if ("com.mivorio.dev689882.app735469.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FROM_URI");
            	if (url != null && url.length() > 0 && cache.contains(url)) {
            		String filePath = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.TO_PATH");
            		cache.putBoolean(url, true);
            		cache.putType(url, CacheItemType.DOWNLOADED);
            		boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", false);
            		broadcastDownloaded(url, filePath, autoPlay);
            	}
            } else if ("com.mivorio.dev689882.app735469.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FROM_URI");
            	if (url != null && url.length() > 0 && cache.contains(url)) {
            		cache.putType(url, CacheItemType.CANCELLED);
            	}
            } else if ("com.mivorio.dev689882.app735469.FileDownloader.broadcast.ERROR".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FROM_URI");
            	if (url != null && url.length() > 0 && cache.contains(url)) {
            		cache.putType(url, CacheItemType.ERROR);
            		String errorMessage = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.ERROR_MESSAGE");
            		// A missing or empty message falls back to broadcastError, whose FILE extra is
            		// an empty string.
            		if (errorMessage != null && errorMessage.length() > 0) {
            			// the message is sent in the file extra
            			final Intent errorIntent = new Intent();
            			errorIntent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.ERROR");
            			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			errorIntent.putExtra("com.mivorio.dev689882.app735469.extra.FILE", errorMessage);
            			sendBroadcast(errorIntent);
            		} else {
            			broadcastError();
            		}
            	}
            }
        }
    };
    
    /**
     * Handles the saver's reply for savingFile only. Each of the three outcomes clears the saving
     * state and then starts any pending load, so a switch requested through switchCache completes
     * even when the save fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app735469.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
            	if (filename != null && filename.equals(savingFile)) {
            		broadcastSaved(filename);
            		saving = false;
            		savingFile = "";
            		// Example: switchCache("b.dat") while loadedFile is "a.dat" starts a save of
            		// "a.dat"; when SAVED for "a.dat" arrives here, startLoad("b.dat") runs and
            		// pendingFile is cleared.
            		if (pendingFile != null && pendingFile.length() > 0) {
            			startLoad(pendingFile);
            			pendingFile = "";
            		}
            	}
            } else if ("com.mivorio.dev689882.app735469.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
            	if (filename != null && filename.equals(savingFile)) {
            		broadcastCancelled(filename);
            		saving = false;
            		savingFile = "";
            		if (pendingFile != null && pendingFile.length() > 0) {
            			startLoad(pendingFile);
            			pendingFile = "";
            		}
            	}
            } else if ("com.mivorio.dev689882.app735469.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
            	if (filename != null && filename.equals(savingFile)) {
            		broadcastError();
            		saving = false;
            		savingFile = "";
            		if (pendingFile != null && pendingFile.length() > 0) {
            			startLoad(pendingFile);
            			pendingFile = "";
            		}
            	}
            }
        }
    };
    
    /**
     * Handles the loader's reply for loadingFile only. Only LOADED changes data: the map is
     * replaced by the one from the intent, and the previous map object is no longer used by the
     * service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app735469.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFile)) {
            		loadedFile = filename;
            		// The parceled map replaces the old one, so a new listener is attached below;
            		// the listener from onCreate was added to the old map and would no longer
            		// fire.
            		cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev689882.app735469.extra.AUDIO_CACHE");
            		// Clears pendingFile when the loaded file is the one a switch was waiting for,
            		// so the saver receiver does not load it a second time.
            		if (filename.equals(pendingFile))
            			pendingFile = "";
            		cache.addListener(new CacheStore.Listener() {
        				@Override
        				public void onItemPut(String key, CacheItemType type) {
        					broadcastStatus(key, type);
        	            	if (listener != null)
        	            		listener.onItemPut(key, type);
        				}
        	    	});
            		// The LOADED broadcast goes out only after the new map is in place and
            		// listening.
            		broadcastLoaded(filename);
            		loading = false;
            		loadingFile = "";
            	}
            } else if ("com.mivorio.dev689882.app735469.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFile)) {
            		broadcastCancelled(filename);
            		loading = false;
            		loadingFile = "";
            	}
            } else if ("com.mivorio.dev689882.app735469.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFile)) {
            		broadcastError();
            		loading = false;
            		loadingFile = "";
            	}
            }
        }
    };

	/**
	 * Each bind gets a new AudioBinder built around this service, so bound clients can call its
	 * CacheStore and public methods directly.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return new AudioBinder<>(this);
	}
	
	/**
	 * Ensures a usable map, attaches the broadcasting listener to it, then registers each
	 * receiver; the null checks keep a receiver from being registered twice.
	 */
	@Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced by a fresh map so puts have a real
        // map to go to.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        	cache = new AudioCacheMap();
        cache.addListener(new CacheStore.Listener() {
        	@Override
        	public void onItemPut(String key, CacheItemType type) {
        		broadcastStatus(key, type);
            	if (listener != null)
            		listener.onItemPut(key, type);
        	}
        });
        if (this.downloaderReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev689882.app735469.FileDownloader.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev689882.app735469.FileDownloader.broadcast.DOWNLOADING");
        	intentFilter.addAction("com.mivorio.dev689882.app735469.FileDownloader.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev689882.app735469.FileDownloader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
        	if (this.downloaderReceiver != null) {
        		registerAppReceiver(this.downloaderReceiver, intentFilter);
        	}
        }
        if (this.saverReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev689882.app735469.AudioCacheSaver.broadcast.SAVED");
        	intentFilter.addAction("com.mivorio.dev689882.app735469.AudioCacheSaver.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev689882.app735469.AudioCacheSaver.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
        	if (this.saverReceiver != null) {
        		registerAppReceiver(this.saverReceiver, intentFilter);
        		saving = false;
        		savingFile = "";
        	}
        }
        if (this.loaderReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev689882.app735469.AudioCacheLoader.broadcast.LOADED");
        	intentFilter.addAction("com.mivorio.dev689882.app735469.AudioCacheLoader.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev689882.app735469.AudioCacheLoader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
        	if (this.loaderReceiver != null) {
        		registerAppReceiver(this.loaderReceiver, intentFilter);
        		loading = false;
        		loadingFile = "";
        	}
        }
    }
	/**
	 * On API 33 and later the receiver is registered as not exported, so it only gets broadcasts
	 * from this app; older versions use the plain overload, which lacks that flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Unregisters the receivers first, so the replies of this final save are not handled by this
	 * instance, then asks AudioCacheSaver to write the map to loadedFile before the map is
	 * dropped.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// savingFile was just reset to an empty string, so the same-name check in startSave cannot
		// skip this save; if no file was ever loaded, loadedFile is empty and nothing is saved.
		startSave(loadedFile);
		if (cache != null) {
			cache.addListener(null);
		}
		cache = null;
	}
	
	/**
	 * Dispatches on the intent action; SAVE_CACHE and LOAD_CACHE fall back to the default file
	 * name when the FILENAME extra is missing or empty, and START and SET_ITEM do nothing beyond
	 * having started the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    final String action = intent.getAction();
	    if (action.equals("com.mivorio.dev689882.app735469.AudioCache.action.START")) {
	    	// nothing to do
	    } else if (action.equals("com.mivorio.dev689882.app735469.AudioCache.action.SAVE_CACHE")) {
	    	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
	    	if (filename == null || filename.length() == 0)
	    		filename = "com.mivorio.dev689882.app735469_cache.dat";
	    	startSave(filename);
	    } else if (action.equals("com.mivorio.dev689882.app735469.AudioCache.action.LOAD_CACHE")) {
	    	String filename = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FILENAME");
	    	if (filename == null || filename.length() == 0)
	    		filename = "com.mivorio.dev689882.app735469_cache.dat";
	    	startLoad(filename);
	    } else if (action.equals("com.mivorio.dev689882.app735469.AudioCache.action.SET_ITEM")) {
	    	// ignored
	    } else if (action.equals("com.mivorio.dev689882.app735469.AudioCache.action.DOWNLOAD")) {
	    	String url = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FROM_URI");
	    	boolean canOverwrite = intent.getBooleanExtra("com.mivorio.dev689882.app735469.extra.OVERWRITE", false);
	    	boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", false);
	    	startDownload(url, canOverwrite, autoPlay);
	    } else if (action.equals("com.mivorio.dev689882.app735469.AudioCache.action.DELETE")) {
	    	String url = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.FROM_URI");
	    	deleteCachedFile(url);
	    }
	    // START_NOT_STICKY: if the process is killed, the system does not recreate the service
	    // until another start request arrives.
	    return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returning true makes the system call onRebind when a client binds again after all clients
	 * had unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Sent for every put seen by the map's listener; the status travels as the enum name, for
	 * example "READY", and the key goes in the FILE extra.
	 */
	final void broadcastStatus(String key, CacheItemType type) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.STATUS", type.name()); //String
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FILE", key);
		sendBroadcast(intent);
	}
	
	/**
	 * Carries the URL, the local path and the AUTOPLAY flag the downloader reported.
	 */
	final void broadcastDownloaded(String url, String filePath, boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.TO_PATH", filePath); //String
		intent.putExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	/**
	 * Sent by startDownload in place of a download when a valid item's file still exists on disk.
	 */
	final void broadcastAlreadyInCache(String url, String filePath, boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.TO_PATH", filePath); //String
		intent.putExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String url, String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.TO_PATH", filePath); //String
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FILENAME", filename); //String
		sendBroadcast(intent);
	}
	
	/**
	 * Error with a message; deleteCachedFile uses it with the key as FILE when a delete fails.
	 */
	final void broadcastError(String error, String file) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FILE", file); //String
		sendBroadcast(intent);
	}
	
	/**
	 * Error without details, used for saver, loader and downloader failures; the FILE extra is an
	 * empty string.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FILE", ""); //String
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FILENAME", filename); //String
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FILENAME", filename); //String
		sendBroadcast(intent);
	}

	/**
	 * The CacheStore methods below delegate to the current map and return neutral defaults (false,
	 * NONE, an empty item or an empty string) when the map is null, as it is after onDestroy.
	 */
	@Override
	public final boolean contains(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(key);
		}
		return result;
	}

	@Override
	public final boolean isValid(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.isValid(key);
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String key) {
		CacheItem result;
		if (cache != null) {
			result = cache.getItem(key);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	@Override
	public final CacheItemType getType(String key) {
		CacheItemType result = CacheItemType.NONE;
		if (cache != null) {
			result = cache.getType(key);
		}
		return result;
	}

	@Override
	public final String getString(String key) {
		String result = "";
		if (cache != null) {
			result = cache.getString(key);
		}
		return result;
	}

	@Override
	public final String getFilePath(String key) {
		String result = "";
		if (cache != null) {
			result = cache.getFilePath(key);
		}
		return result;
	}

	@Override
	public final String getUrl(String key) {
		String result = "";
		if (cache != null) {
			result = cache.getUrl(key);
		}
		return result;
	}

	@Override
	public final String getCacheDirectory() {
		String result = "";
		if (cache != null) {
			result = cache.getCacheDirectory();
		}
		return result;
	}

	/**
	 * Stores one outside listener, replacing any earlier one; it is not handed to the map, whose
	 * own listener forwards each put to it.
	 */
	@Override
	public final void addListener(CacheStore.Listener listener) {
		this.listener = listener;
	}

	/**
	 * Writes are dropped without notice when no map exists.
	 */
	@Override
	public final void putInt(String key, int value) {
		if (cache != null)
			cache.putInt(key, value);
	}

	@Override
	public final void putIntWithType(String key, int value,
			CacheItemType type) {
		if (cache != null)
			cache.putIntWithType(key, value, type);
	}

	@Override
	public final void putType(String key, CacheItemType type) {
		if (cache != null)
			cache.putType(key, type);
	}

	@Override
	public final void putString(String key, String value) {
		if (cache != null)
			cache.putString(key, value);
	}

	@Override
	public final void putBoolean(String key, boolean value) {
		if (cache != null)
			cache.putBoolean(key, value);
	}
	
	/**
	 * Starts AudioCacheLoader for a non-empty file name unless that same file is already loading;
	 * the reply arrives at AudioCacheLoaderReceiver, which swaps in the loaded map.
	 */
	final void startLoad(String cacheFile) {
		if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev689882.app735469.extra.FILENAME", cacheFile);
			loading = true;
			loadingFile = cacheFile;
			startService(intent);
			if (cacheFile.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	/**
	 * Hands the map itself, as a parcelable extra, to AudioCacheSaver together with the file name;
	 * a second request for the file already being saved is skipped, and the reply arrives at
	 * AudioCacheSaverReceiver.
	 */
	private void startSave(String cacheFile) {
		if (cacheFile != null &&	cacheFile.length() > 0 && cache != null && !cacheFile.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev689882.app735469.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.mivorio.dev689882.app735469.extra.FILENAME", cacheFile);
			saving = true;
			savingFile = cacheFile;
			startService(intent);
		}
	}
	
	/**
	 * With no file loaded yet the new file is loaded at once; with a different file loaded, that
	 * file is saved first and the new one waits in pendingFile; asking for the already loaded file
	 * cancels any pending switch. An empty name does nothing.
	 */
	public final void switchCache(String newCacheFile) {
		if (newCacheFile.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				startLoad(newCacheFile);
			} else {
				if (!newCacheFile.equals(loadedFile)) {
					// save the current cache first; the new one is loaded once saving ends
					pendingFile = newCacheFile;
					startSave(loadedFile);
				} else
					pendingFile = "";
			}
		}
	}


    /**
     * Returns true when the file is already on disk or a download was started, and false when the
     * map is missing, the URL is null or empty, or CacheSettings reports no cache available.
     */
    public final boolean startDownload(String url, boolean canOverwrite, boolean autoPlay) {
		boolean result = false;
    	if (cache != null && url != null && url.length() > 0) {
    		// Unless overwriting, a valid item whose stored path still exists on disk is marked
    		// READY and announced as already cached, and no download starts.
    		if (!canOverwrite && isValid(url)) {
            	String filePath = getString(url);
            	final File file = new File(filePath);
            	if (file.exists()) {
            		cache.putType(url, CacheItemType.READY);
            		broadcastAlreadyInCache(url, filePath, autoPlay);
            		result = true;
            	}
            }
            //file isn't available offline -> go ahead and download it
            if (!result) {
            	// Without an available cache nothing is queued; otherwise the item becomes QUEUED
            	// and FileDownloader's broadcasts move it on through the receiver above.
            	if (CacheSettings.isCacheAvailable()) {
                	cache.putType(url, CacheItemType.QUEUED);
                	
                	// Creates the cache directory before the downloader writes into it; mkdirs
                	// leaves an existing directory as it is.
                	new File(cache.getCacheDirectory()).mkdirs();
                    // The value getUrl returns for the key is stored as the item's string, and
                    // that same string is sent as TO_PATH below.
                    String filePath = cache.getUrl(url);
                    cache.putString(url, filePath);
                    
                    //start the download service
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.mivorio.dev689882.app735469.extra.TO_PATH", cache.getString(url));
                    downloadIntent.putExtra("com.mivorio.dev689882.app735469.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev689882.app735469.extra.AUTOPLAY", autoPlay);
                    // With canOverwrite the downloader replaces a file already at the path.
                    downloadIntent.putExtra("com.mivorio.dev689882.app735469.extra.OVERWRITE", canOverwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev689882.app735469.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    result = true;
            	}
            }
    	}
    	return result;
    }
    
    /**
     * Removes a cached file and resets its item to READY with its boolean false, so a later
     * startDownload fetches it again.
     */
    public final boolean deleteCachedFile(final String key)
    {
    	boolean result = false;
    	// The result is true as soon as the key is valid and the cache available, before the
    	// asynchronous delete finishes and even if it later fails or the stored path is empty.
    	if (cache != null && key != null && key.length() > 0 && CacheSettings.isCacheAvailable() && cache.isValid(key)) {
    		result = true;
    		final String fileName = cache.getString(key);
    		if (fileName != null && fileName.length() > 0) {
    			final File file = new File(fileName);
    			// An existing file is deleted on a FileDeleteTask; its callback resets the item
    			// and broadcasts DELETED on success, or broadcasts an error naming the file on
    			// failure.
    			if (file.exists()) {
    				new FileDeleteTask(
    					new FileDeleteTask.Listener() {
							@Override
							public void onDeleteFinished(boolean success) {
								if (success) {
									cache.putBoolean(key, false);
			        				cache.putType(key, CacheItemType.READY);
			                    	broadcastDeleted(key, fileName);
								} else {
									broadcastError(getString(R.string.unable_to_delete_file, fileName), key);
								}
							}
    					}
    				).execute(fileName);
    			} else {
    				// A file already missing only has its item reset, without a DELETED broadcast.
    				cache.putBoolean(key, false);
        			cache.putType(key, CacheItemType.READY);
    			}
    		}
    	}
    	return result;
    }

    /**
     * Carries the key as FROM_URI and the deleted path as TO_PATH, matching the extras of the
     * download broadcasts.
     */
    final void broadcastDeleted(String key, String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app735469.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev689882.app735469.extra.TO_PATH", fileName); //String
		sendBroadcast(intent);
	}

    /**
     * Only an item of type DOWNLOADING gets a CANCEL request sent to FileDownloader by URL; QUEUED
     * items and all other types are left as they are, and the item's type changes only when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
    	if (cache != null && key != null && key.length() > 0) {
    		final CacheItemType type = cache.getType(key);
			if (type != CacheItemType.QUEUED) {
    			if (type == CacheItemType.DOWNLOADING) {
    				Intent intent = new Intent("com.mivorio.dev689882.app735469.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    	            intent.putExtra("com.mivorio.dev689882.app735469.extra.FROM_URI", key);
    	            startService(intent);
    			}
    		}
    	}
    }
}
