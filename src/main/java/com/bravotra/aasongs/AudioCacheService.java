/*
 * Keeps one active audio cache map for the current cache filename and drives helper services
 * through intents and local broadcasts: AudioCacheLoader reads a map from disk, AudioCacheSaver
 * writes one, FileDownloader fetches audio files, and AudioCacheUpdater records downloads that
 * belong to a cache file other than the current one. Requests arrive through the AudioCacheManager
 * methods on the bound service or through onStartCommand actions, and results come back to four
 * receivers registered in onCreate. Those receivers update item status, a set of queued keys and a
 * running download count, then rebroadcast results under this class's BROADCAST_ actions. A static
 * registry keyed by filename is how maps pass between the service, loader and saver. Change and
 * save timestamps decide whether a save is due, and when the download count reaches zero the
 * service saves if changed and leaves the foreground.
 */
package com.bravotra.aasongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local service to maintain audio cache
 */
public class AudioCacheService extends Service implements AudioCacheManager {

	/**
	 * Actions accepted by onStartCommand; CACHE_SERVICE_START and CACHE_SERVICE_SET_ITEM reach no
	 * work there and only return START_NOT_STICKY.
	 */
	public static final String CACHE_SERVICE_SET_ITEM    = "com.bravotra.aasongs.AudioCache.action.SET_ITEM";
	public static final String CACHE_SERVICE_SAVE_CACHE  = "com.bravotra.aasongs.AudioCache.action.SAVE_CACHE";
	public static final String CACHE_SERVICE_LOAD_CACHE  = "com.bravotra.aasongs.AudioCache.action.LOAD_CACHE";
	public static final String CACHE_SERVICE_DOWNLOAD    = "com.bravotra.aasongs.AudioCache.action.DOWNLOAD";
	public static final String CACHE_SERVICE_DELETE      = "com.bravotra.aasongs.AudioCache.action.DELETE";
	public static final String CACHE_SERVICE_START       = "com.bravotra.aasongs.AudioCache.action.START";

	/**
	 * EXTRA_FILENAME is also the key this service puts on the intents it sends to AudioCacheLoader
	 * and AudioCacheSaver, and on its own SAVED, LOADED and CANCELLED broadcasts.
	 */
	public static final String EXTRA_FILENAME            = "com.bravotra.aasongs.extra.FILENAME";
	public static final String EXTRA_STATUS              = "com.bravotra.aasongs.extra.STATUS";
	public static final String EXTRA_OVERWRITE		     = "com.bravotra.aasongs.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE		 = "com.bravotra.aasongs.extra.ERROR_MESSAGE";

	/**
	 * Local broadcast actions sent to clients; every sender adds CATEGORY_DEFAULT, and an
	 * IntentFilter only matches if it lists every category of the intent, so client filters must
	 * add that category too.
	 */
	public static final String BROADCAST_SAVED			 = "com.bravotra.aasongs.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED			 = "com.bravotra.aasongs.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_STATUS_CHANGED  = "com.bravotra.aasongs.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR			 = "com.bravotra.aasongs.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING	 = "com.bravotra.aasongs.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED	     = "com.bravotra.aasongs.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED	     = "com.bravotra.aasongs.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE= "com.bravotra.aasongs.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_CANCELLED		 = "com.bravotra.aasongs.AudioCache.broadcast.CANCELLED";

	/**
	 * Private SharedPreferences file holding "notfound_<filename>" flags; markNotFound writes them
	 * and loadAndMerge reads them to skip files it should not load again.
	 */
	private static final String SERVICE_PREFERENCES      = "AudioCacheService";

	/**
	 * Set in onCreate; used to post progress updates under the same id as the foreground
	 * notification.
	 */
	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and reused, so each progress update overwrites the
	 * text and progress of the previous one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/* Default cache size */
	static int defaultCacheSize() { return 1024; }

	/**
	 * Optional outside listener; statusListener forwards each status change to it only when it is
	 * not null.
	 */
	private StatusListener listener;
	/**
	 * Number of downloads the foreground notification stands for: showForegroundNotification adds
	 * one per started download, and the receivers subtract one per finished, cancelled or failed
	 * download of the current file or of a queued key, clamping at zero. Reaching zero triggers
	 * saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Keys (source URIs) of downloads this service is tracking; kept null rather than empty, so
	 * isQueued and addQueued handle the null case and every remover sets it back to null when the
	 * last key goes.
	 */
	private Set<String> queuedFiles;

	/**
	 * Counts one more active download and enters (or stays in) the foreground with a fixed
	 * notification id, so several downloads share one notification instead of stacking several.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static registry shared by the service and the helper services that look maps up by filename:
	 * a non-null cache replaces any earlier entry for that name, a null cache removes the entry,
	 * and a null or empty filename is ignored. The ConcurrentHashMap is created lazily on the
	 * first call.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMaps == null) {
	        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name never registered or since removed, and
	 * before the first registerCache call has created the registry.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cacheMap = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
			    cacheMap = cacheMaps.get(filename);
			}
		}
		return cacheMap;
	}

	/**
	 * Records that a cache file should not be loaded again by storing true under "notfound_" plus
	 * the filename; loadAndMerge checks exactly that key and returns early when it is set. Null or
	 * empty names write nothing.
	 */
	private static void markNotFound(Context context, String filename) {

		if (filename == null || filename.length() <= 0) {
			return;
		}

		SharedPreferences preferences = context.getSharedPreferences(SERVICE_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (preferencesEditor == null) {
			return;
		}

		// Add flag to mark nonexisting filename
		//
		preferencesEditor.putBoolean("notfound_" + filename, true);

		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later loadAndMerge in this process already sees the flag.
		preferencesEditor.apply();
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Filename the loader is currently working on, or "" when idle; loadFile will not restart the
	 * same name, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results
	 * against it.
	 */
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Filename the saver is currently writing, or "" when idle; saveCache skips a second request
	 * for the same name, and the saver receiver only acts on results for this name.
	 */
	private String savingFilename;
	/**
	 * isChanged compares lastChangeTime against this; it only ever takes the value of
	 * savingStartTime.
	 */
	private long lastSavedTime;
	/**
	 * Time the running save was started; it becomes lastSavedTime once that save reports SAVED.
	 */
	private long savingStartTime;
	/**
	 * Bumped by statusListener on every status change and by the loader receiver after a load or
	 * merge, marking the active map as unsaved.
	 */
	private long lastChangeTime;
	/**
	 * "" means no cache file is current; switchTo then has nothing to save, and registerCache
	 * ignores it as a name.
	 */
	private String currentFilename = "";
	/**
	 * A load waiting for a running save to end; each saver outcome starts it with loadFile and
	 * resets it, and loadFile or a matching LOADED also reset it.
	 */
	private String nextFilename = "";
    /**
     * The active map; every AudioCacheManager query and update goes to it, and each one returns a
     * default or does nothing when it is null after onDestroy.
     */
    private AudioCacheMap cache;
	/**
	 * Static, so entries outlive a single service instance and are shared with the helper services
	 * through registerCache and getCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Starts AudioCacheSaver for one map. The intent carries only the filename, so the map is
	 * first registered under that name for the saver to find. A second request for a name already
	 * being saved returns at once, e.g. two saveCache("a", m) calls before SAVED start only one
	 * save. Null or empty names and a null map do nothing.
	 */
	private void saveCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (filename.equals(savingFilename)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheSaver.class);

			// Must happen before the saver starts, since the saver can reach the map only through
			// the registry by this filename.
			registerCache(filename, map);

			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			savingFilename = filename;
			// Captured here so that changes made after the save starts still count as unsaved once
			// SAVED sets lastSavedTime to this value.
			savingStartTime = System.currentTimeMillis();

			// ContextCompat uses startForegroundService on Android O and later and startService
			// before that.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes filename the current cache file. With no registered map for it, a new empty map of
	 * default size is made active, registered and a disk load started; the LOADED broadcast then
	 * calls back here with currentChanged true. With a registered map, it gets this service's
	 * listeners and becomes active; when currentChanged is true and it differs from the active
	 * map, the active map's items are first aggregated into it, so items added while loading are
	 * kept.
	 */
	private void setCurrentFile(String filename, boolean currentChanged) {
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cache == null) {
			// Made active before loadFile, so downloads and status changes requested during the
			// load land in this map and are later aggregated into the loaded one.
			this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
			this.cache.statusListener = this.statusListener;
			AudioCacheService.registerCache(filename, this.cache);
			loadFile(filename);
		} else {
			cache.deleteListener = this.deleteListener;
			cache.statusListener = this.statusListener;
			if (currentChanged && this.cache != null) {
				if (cache != this.cache) {
					cache.aggregate(this.cache);
				}
			}
			this.cache = cache;
		}
		// Set last; the loader receiver accepts a plain LOADED only when its filename equals this
		// value.
		this.currentFilename = filename;
	}

    /**
     * Saves the active map under currentFilename only when isChanged reports changes newer than
     * the last completed save.
     */
    private void saveIfChanged() {
    	if (isChanged()) {
    		saveCache(currentFilename, cache);
    	}
    }

	/**
	 * Handles FileDownloader broadcasts. "current" is true when the download was started for the
	 * current cache file. Broadcasts for other files are ignored unless their key is already in
	 * the active map; DOWNLOADED is the exception, since it also forwards non-current downloads to
	 * AudioCacheUpdater so their own cache file records them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

	        String intentFilename = intent.getStringExtra("com.bravotra.aasongs.extra.AUDIO_CACHE_FILENAME");
	        // The downloader echoes the cache filename that download() put on its intent, which is
	        // how each result is matched to a cache file.
	        boolean current = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.bravotra.aasongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    // If we don't have the cached item and this is  not item
                    // for current cached file, ignore message
                    //
                    if (!current && !cache.isInCache(key)) {
                        return;
                    }

                    String path = intent.getStringExtra("com.bravotra.aasongs.extra.TO_PATH");
                    // setStatus goes through the map to statusListener, which bumps lastChangeTime
                    // and broadcasts STATUS_CHANGED.
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // Tracking the key makes isQueued true for it, so the later DOWNLOADED,
                    // CANCELLED or ERROR broadcast decrements activeDownloads even when it is not
                    // for the current file.
                    addQueued(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.bravotra.aasongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    // Update the item only if it belongs to the current
                    // cached file or is already in the cache
                    //
                    if (current || cache.isInCache(key)) {

                        String path = intent.getStringExtra("com.bravotra.aasongs.extra.TO_PATH");
                        // The downloaded flag is what download() and deleteCached() check later;
                        // status READY or DOWNLOADED alone does not count as downloaded.
                        cache.setDownloadedFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bravotra.aasongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The caller's PendingIntent from download() is sent once the file
                            // exists; a cancelled PendingIntent is ignored.
                            PendingIntent playIntent = intent.getParcelableExtra("com.bravotra.aasongs.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isQueued would be
                        // false afterwards.
                        boolean updateCount = current || isQueued(key);
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example: two downloads started give a count of 2; the first DOWNLOADED
                        // leaves 1 and the notification stays, the second gives 0, so the map is
                        // saved if changed and stopForeground(true) removes the notification.
                        if (updateCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are stored by the updater service
                    if (!current) {
                        // For a non-current file, AudioCacheUpdater gets all original extras plus
                        // filename, key and path so it can store the download in that file's map;
                        // its results come back to AudioCacheUpdaterReceiver. This runs even when
                        // the key was also handled above because it is in the active map.
                        String path = intent.getStringExtra("com.bravotra.aasongs.extra.TO_PATH");
                        if (intentFilename != null && intentFilename.length() > 0 &&
                            key != null && key.length() > 0 &&
                            path != null && path.length() > 0) {

                            Intent serviceIntent = new Intent("com.bravotra.aasongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.bravotra.aasongs.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            serviceIntent.putExtra("com.bravotra.aasongs.extra.KEY", key);
                            serviceIntent.putExtra("com.bravotra.aasongs.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.bravotra.aasongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    // If we don't have the cached item and this is not item
                    // for current cached file, ignore message
                    //
                    if (!current && !cache.isInCache(key)) {
                        return;
                    }

                    // Both default to 0 when the downloader leaves them out.
                    long progressBytes = intent.getLongExtra("com.bravotra.aasongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bravotra.aasongs.extra.TOTAL_BYTES", 0);

                    // Show only the file name of the target path
                    String path = intent.getStringExtra("com.bravotra.aasongs.extra.TO_PATH");
                    // Only the last path segment is shown: "/data/cache/song.mp3" has its last '/'
                    // at index 11, so substring(12) gives "song.mp3". A backslash is tried only
                    // when there is no '/', and a name with neither separator is shown whole.
                    if (path == null)
                        path = "";
                    else {
                        int lastPos = path.lastIndexOf('/');
                        if (lastPos < 0)
                            lastPos = path.lastIndexOf('\\');
                        if (lastPos >= 0) {
                            lastPos++;
                            path = path.substring(lastPos);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Show the notification
                    //
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.bravotra.aasongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // If we don't have the cached item and this is not item
                    // for current cached file, ignore message
                    //
                    if (!current && !cache.isInCache(key)) {
                        return;
                    }

                    // Download counting below follows the same rules as DOWNLOADED, but the item
                    // keeps no downloaded flag and clients only hear of it through the
                    // STATUS_CHANGED broadcast from statusListener.
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    boolean updateCount = current || isQueued(key);
                    if (updateCount) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.bravotra.aasongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // If we don't have the cached item and this is not item
                    // for current cached file, ignore message
                    //
                    if (!current && !cache.isInCache(key)) {
                        return;
                    }

                    // The status change reaches clients through statusListener; the separate
                    // BROADCAST_ERROR below carries the downloader's message when it sent one.
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.bravotra.aasongs.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0 ) {
                        // The downloader's message goes out under the "FILE" extra; with no
                        // message, broadcastError sends the same action with an empty "FILE"
                        // extra.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bravotra.aasongs.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                    	broadcastError();
                    }
                    // Same counting rules as DOWNLOADED and CANCELLED: the current file or a
                    // queued key releases one active download.
                    boolean updateCount = current || isQueued(key);
                    if (updateCount) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
	    }
	}

	/**
	 * Handles AudioCacheSaver results. Only a result whose filename equals savingFilename is acted
	 * on. SAVED, CANCELLED and ERROR all clear savingFilename, so saveCache can start that name
	 * again, and all start a load that was waiting on the save; only SAVED moves lastSavedTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

	        if ("com.bravotra.aasongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            String filename = intent.getStringExtra("com.bravotra.aasongs.extra.FILENAME");
	            if (filename != null && filename.equals(savingFilename)) {

	                // lastSavedTime is set only on SAVED, to the time the save started, so a change
	                // made while it ran is saved again. After a cancel or error, isChanged stays
	                // true and the next saveIfChanged tries again.
	                lastSavedTime = savingStartTime;

	                // Clients are told before savingFilename is cleared, so a save they request in
	                // reaction to SAVED for the same name is skipped by saveCache.
	                broadcastSaved(filename);
		            savingFilename = "";

		            // Saved, see if a loading has been postponed due to
		            // a pending save operation. If so start new loading.
		            //
		            if (nextFilename != null && nextFilename.length() > 0) {
		            	loadFile(nextFilename);
		            	nextFilename = "";
		            }
	            }
	        }

	        if ("com.bravotra.aasongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            String filename = intent.getStringExtra("com.bravotra.aasongs.extra.FILENAME");
	            if (filename != null && filename.equals(savingFilename)) {

	                broadcastCancelled(filename);
		            savingFilename = "";

		            // Cancelled, see if a loading has been postponed due to
		            // a pending save operation. If so start new loading.
		            //
		            if (nextFilename != null && nextFilename.length() > 0) {
		            	loadFile(nextFilename);
		            	nextFilename = "";
		            }
	            }
	        }

	        if ("com.bravotra.aasongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	            String filename = intent.getStringExtra("com.bravotra.aasongs.extra.FILENAME");
	            if (filename != null && filename.equals(savingFilename)) {

	                broadcastError();
		            savingFilename = "";

		            // Failed, see if a loading has been postponed due to
		            // a pending save operation. If so start new loading.
		            //
		            if (nextFilename != null && nextFilename.length() > 0) {
		            	loadFile(nextFilename);
		            	nextFilename = "";
		            }
	            }
	        }
	    }
	}

	/**
	 * Tells clients, through the local broadcast manager, that filename was written to disk.
	 */
	void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles AudioCacheLoader results for two kinds of loads: plain loads started by loadFile and
	 * merge loads started by loadAndMerge, which carry MERGE_AND_DELETE. Merge results go only
	 * through the merge branches, never the plain-load path.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

	        if ("com.bravotra.aasongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	            String filename = intent.getStringExtra("com.bravotra.aasongs.extra.FILENAME");
	            // Merge with current "a" and loaded "b": the loader's map for "b" becomes active
	            // after absorbing the old active map, is registered under "a", file "b" is deleted
	            // in the background, "b" is flagged notfound and dropped from the registry, and
	            // lastChangeTime is bumped so the next saveIfChanged writes the merged map as "a".
	            // Loading the current file is skipped.
	            if (intent.getBooleanExtra("com.bravotra.aasongs.extra.MERGE_AND_DELETE", false)) {
	                // Merge request: adopt the loaded cache, aggregate the current
	                // cache into it and delete the loaded cache file.
		            //
	                if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

	                	AudioCacheMap cache = AudioCacheService.getCache(filename);

	                	if (cache != null) {

		            		if (cache != null) {
		            			cache.deleteListener = deleteListener;
		            			cache.statusListener = statusListener;
		            			if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
		            				cache.aggregate(AudioCacheService.this.cache);
		            			}
		            			AudioCacheService.this.cache = cache;
	            				// Registering under currentFilename lets a later save of "a" find
	            				// the merged map; registerCache ignores this when currentFilename
	            				// is empty.
	            				AudioCacheService.registerCache(currentFilename, AudioCacheService.this.cache);
		            		}

	                		// getFileStreamPath resolves the name inside the app's private files
	                		// directory, where the cache file lives.
	                		File file = getFileStreamPath(filename);
	                		String pathname = file.getAbsolutePath();
	                		if (file.exists()) {

	                			// Create a new task to delete files in background
	    		    			new FileDeleteTask(
	    		                       new FileDeleteTask.DeleteCallback() {
	    		                           @Override
	    		                           public void onDeleteFinished(boolean success) {
	    		                           }
	    		                       }
	                			).execute(pathname);
	                		}
		                	// Mark non-existing cache flag
	                		markNotFound(AudioCacheService.this, filename);
	            			if (filename != null && filename.length() > 0) {
	            				if (cacheMaps != null) {
	            					cacheMaps.remove(filename);
	            				}
	            			}
	            			// Marks the merged map as unsaved, since it now holds items only
	            			// stored in the deleted file.
	            			lastChangeTime = System.currentTimeMillis();
	            			broadcastLoaded(filename);
	                	}
	                }
	     			return;
	            }
	            // A plain LOADED counts only for the current filename, so a load result for a file
	            // switched away from is dropped. setCurrentFile then adopts the map the loader
	            // registered and aggregates the placeholder map into it.
	            if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {

            		setCurrentFile(filename, true);
	            	if (filename.equals(nextFilename)) {
	            		nextFilename = "";
	            	}
	            	// The loaded and aggregated contents are marked unsaved, so the next
	            	// saveIfChanged writes them back.
	            	lastChangeTime = System.currentTimeMillis();
	            	broadcastLoaded(filename);
		            loadingFilename = "";
	            }
	        }

	        // Cancellation is matched against loadingFilename, not currentFilename.
	        if ("com.bravotra.aasongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            String filename = intent.getStringExtra("com.bravotra.aasongs.extra.FILENAME");
	            if (filename != null && filename.equals(loadingFilename)) {
	                broadcastCancelled(filename);
	                loadingFilename = "";
	            }
	        }
	        // A missing merge source is flagged so loadAndMerge never tries it again; a missing
	        // plain load only reports an error, and the empty map set up by setCurrentFile stays
	        // active.
	        if ("com.bravotra.aasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	        	String filename = intent.getStringExtra("com.bravotra.aasongs.extra.FILENAME");
	            if (intent.getBooleanExtra("com.bravotra.aasongs.extra.MERGE_AND_DELETE", false)) {
	            	// Mark file non-existent
	            	//
	            	markNotFound(AudioCacheService.this, filename);
	            } else if (filename != null && filename.equals(loadingFilename)) {
	                broadcastError();
	     			loadingFilename = "";
	            }
	        }
	        // Errors on merge loads are not reported and set no notfound flag, so loadAndMerge may
	        // try that file again later.
	        if ("com.bravotra.aasongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            String filename = intent.getStringExtra("com.bravotra.aasongs.extra.FILENAME");
	            if (!intent.getBooleanExtra("com.bravotra.aasongs.extra.MERGE_AND_DELETE", false) &&
	            	filename != null && filename.equals(loadingFilename)) {

	                broadcastError();
		            loadingFilename = "";
	            }
	        }
	    }
	}

	/**
	 * Handles AudioCacheUpdater results for downloads the DOWNLOADED branch forwarded for other
	 * cache files. The active map is not touched. Only a key still in queuedFiles releases an
	 * active download, which happens for a non-current key not in the active map, since the
	 * DOWNLOADED branch skipped its counting.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

	        if ("com.bravotra.aasongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
	            String key = intent.getStringExtra("com.bravotra.aasongs.extra.KEY");
	            if (key != null && key.length() > 0) {

	                String path = intent.getStringExtra("com.bravotra.aasongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bravotra.aasongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.bravotra.aasongs.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; a key already settled by the DOWNLOADED
                    // branch only gets that broadcast again.
                    boolean updateCount = isQueued(key);
                    if (updateCount) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                		broadcastDownloaded(key, path);
	                }
	            }
	        }

	        // A cancelled or failed update releases a queued key the same way, but sends no
	        // broadcast to clients.
	        if ("com.bravotra.aasongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	            String key = intent.getStringExtra("com.bravotra.aasongs.extra.KEY");
	            if (key != null && key.length() > 0) {
	            	boolean updateCount = isQueued(key);
	                if (updateCount) {
	                    if (queuedFiles != null) {
	                        queuedFiles.remove(key);
	                        if (queuedFiles.isEmpty()) {
	                            queuedFiles = null;
	                        }
	                    }
	                    activeDownloads--;
	                    if (activeDownloads <= 0) {
	                        activeDownloads = 0;
	                        saveIfChanged();
	                        stopForeground(true);
	                    }
	                }
	            }
	        }
	        if ("com.bravotra.aasongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
	            String key = intent.getStringExtra("com.bravotra.aasongs.extra.KEY");
	            if (key != null && key.length() > 0) {
	            	boolean updateCount = isQueued(key);
	                if (updateCount) {
	                    if (queuedFiles != null) {
	                        queuedFiles.remove(key);
	                        if (queuedFiles.isEmpty()) {
	                            queuedFiles = null;
	                        }
	                    }
	                    activeDownloads--;
	                    if (activeDownloads <= 0) {
	                        activeDownloads = 0;
	                        saveIfChanged();
	                        stopForeground(true);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Built once for the "audio_cache" channel, which onCreate creates on Android O and later.
	 * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
	 * the user from swiping it away while downloads run.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	                .setContentTitle(getString(R.string.status_downloading))
	    			.setCategory(NotificationCompat.CATEGORY_SERVICE)
	                .setSmallIcon(android.R.drawable.stat_sys_download)
	                .setTicker("")
	    			.setOnlyAlertOnce(true) 
	    			.setOngoing(true)
	    			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Always writes the active map, whatever filename is passed; onStartCommand's SAVE_CACHE with
	 * an explicit filename therefore stores the active map under that name.
	 */
	private void saveFile(String filename) {
		saveCache(filename, cache);
	}

	/**
	 * ArraySet ignores a key that is already present, so a key announced twice is still one entry.
	 */
	private void addQueued(String key) {
		if (queuedFiles == null) {
			queuedFiles = new ArraySet<>();
		}
		queuedFiles.add(key);
	}

	/**
	 * Starts AudioCacheLoader with plain startService; a null or empty name, or the name already
	 * loading, does nothing. The result arrives at AudioCacheLoaderReceiver, and a pending
	 * nextFilename equal to this name is cleared because its load is now running.
	 */
	void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(nextFilename)) {
				nextFilename = "";
			}
		}
	}

	/**
	 * These four setters pass straight to the active map and are ignored when it is null; status
	 * changes made through them reach statusListener.
	 */
	@Override
	public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
	}

	@Override
	public void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
	}

	@Override
	public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
	}

	@Override
	public void setDownloadedFlag(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloadedFlag(key, downloaded);
        }
	}

	/**
	 * Each broadcast helper sends a fresh local intent with CATEGORY_DEFAULT; the URI-based ones
	 * carry "FROM_URI" and "TO_PATH", the filename-based ones EXTRA_FILENAME.
	 */
	void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravotra.aasongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravotra.aasongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravotra.aasongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravotra.aasongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravotra.aasongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravotra.aasongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravotra.aasongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravotra.aasongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the message under EXTRA_ERROR_MESSAGE and the source URI under "FILE", unlike
	 * broadcastError, which sends only an empty "FILE".
	 */
	void broadcastErrorWithMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.bravotra.aasongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravotra.aasongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts a merge load of another cache file into the current one. It returns early for an
	 * empty name, for a name flagged notfound in the service preferences, and for the current
	 * file. It does not set loadingFilename, so a plain load in progress neither blocks nor is
	 * blocked by it; the result is handled by the MERGE_AND_DELETE branches of
	 * AudioCacheLoaderReceiver.
	 */
	@Override
	public void loadAndMerge(String newFilename) {

		if (newFilename.length() <= 0) {
			return;
		}

		// If the file had been marked non-existent do not bother to try
		// to load again.
		//
		boolean notFound = false;
    	if (newFilename != null && newFilename.length() > 0) {
        	SharedPreferences preferences = getSharedPreferences(SERVICE_PREFERENCES, Context.MODE_PRIVATE);
    		if (preferences != null) {
    			notFound = preferences.getBoolean("notfound_" + newFilename, false);
    		}
    	}
		if (notFound) {
			return;
		}

		// No need to restore the same file, just ignore it.
		//
		if (newFilename.equals(currentFilename)) {
			return;
		}

		// Start new loading on service
		//
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, newFilename);
		intent.putExtra("com.bravotra.aasongs.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Switches the current cache file. With no active map it only calls
	 * setCurrentFile(newFilename, false). The same name does nothing. With no current filename it
	 * adopts the new file with currentChanged true, so a registered map for it absorbs the active
	 * items. Otherwise, e.g. "a" to "b": the map is registered as "a", a save of "a" starts, and
	 * "b" becomes current without aggregation, so "a"'s items stay with "a".
	 */
	@Override
	public void switchTo(String newFilename) {

		if (newFilename.length() > 0) {

			// If current cache is not available there is nothing to save
			//
			if (cache != null) {

				// No need to save if it is the same file, just ignore it.
				//
				if (newFilename.equals(currentFilename)) {
					return;
				}

	            if (currentFilename == null || currentFilename.length() <= 0) {
	            	// Non existing cache - nothing to save
	            	setCurrentFile(newFilename, true);
		    		return;
		    	}

	            // Register current cache in map
	            //
	            AudioCacheService.registerCache(currentFilename, cache);

		    	// Start new saving on service. Once the saving is finished, the
		    	// saver service broadcasts a SAVED service to this service, and this
		    	// broadcast is received by the saver receiver.
		    	//
		    	saveFile(currentFilename);
	        }

	    	// Notify caches current file
	    	setCurrentFile(newFilename, false);
		}
	}

	/**
	 * True only when the set exists and holds the non-null key; a null set means nothing is
	 * queued.
	 */
	boolean isQueued(String key)
	{
		return  (queuedFiles != null && key != null && queuedFiles.contains(key));
	}

	// AudioCacheManager interface

	@Override
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true with no new work when the URI is already queued or already downloaded with
		// its file present (status READY, ALREADY_IN_CACHE broadcast), and true after starting a
		// download. Returns false with no active map, an empty URI, or no network. A downloaded
		// flag whose file is missing falls through to a fresh download.
		if (isQueued(fromUri)) {
			return true;
		}
		boolean started = false;
        if (cache != null) {
    		if (fromUri == null || fromUri.length() <= 0) {
    			return started;
    		}
    		// Check if downloaded already
    		//
    		if (!overwrite && cache.isDownloaded(fromUri)) {
    			String toPath = cache.getFilePath(fromUri);
    			File file = new File(toPath);
    			if (file.exists()) {
        			cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            		broadcastAlreadyInCache(fromUri, toPath);
        			started = true;
        			return started;
    			}
        	}
    		// Could overwrite
    		if (NetworkUtils.isConnected()) {
        		// A new file name is assigned for every download, and the current filename goes on
        		// the intent so the downloader's broadcasts can be matched back to this cache
        		// file.
        		cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
    		        		
        		File folder = new File(cache.getCacheDir());
        		folder.mkdirs();

        		String toName = cache.newFileName(fromUri);
        		cache.setFileName(fromUri, toName);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.bravotra.aasongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.bravotra.aasongs.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.bravotra.aasongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bravotra.aasongs.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.bravotra.aasongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.bravotra.aasongs.extra.TIMESTAMP", System.currentTimeMillis());

        		if (autoplayIntent != null) {
        			intent.putExtra("com.bravotra.aasongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        		}

        		// Prevent downloading files with unacceptable Content-Type
        		//
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
	    		unacceptableMimeTypes.add("text/html");
	            intent.putStringArrayListExtra("com.bravotra.aasongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		// Shown before the downloader starts; this is the one place activeDownloads is
		// incremented, and the receivers' matching decrements stop the foreground at zero.
		Notification downloadNotification = getNotificationBuilder()
                .setContentText("")
				.build();
		
		// Show the notification
		showForegroundNotification(downloadNotification);

            	startService(intent);

            	// Queued after starting, so a repeat download(fromUri) returns true at the first
            	// check without starting a second download.
            	addQueued(fromUri);
        		started = true;
        	}
        }
        return started;
	}
	
	@Override
	public boolean downloadFile(String fromUri) {
		// Plain download: no overwrite, no autoplay and no autoplay intent.
		return download(fromUri, false, false, null);
	}

	@Override
	public void cancelDownload(String fromUri) {

        // Only QUEUED or DOWNLOADING items are cancelled, by sending FileDownloader its CANCEL
        // action; status, queue and count change later, when the CANCELLED broadcast arrives.
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            // Ignore non queued or downloaded
            //
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
        		// Cancel download
                //
                Intent intent = new Intent("com.bravotra.aasongs.FileDownloader.action.CANCEL", null,
                        AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bravotra.aasongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.bravotra.aasongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bravotra.aasongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
        		startService(intent);
        	}
        }
	}

	@Override
	public boolean deleteCached(String fromUri) {

		// Returns true whenever the item is marked downloaded, even if its path is empty, its file
		// is missing, or the background delete later fails; false with no map, an empty URI, no
		// network, or no downloaded mark. The file is deleted by FileDeleteTask, whose callback
		// clears the flag and broadcasts DELETED on success or an error with a message otherwise.
		boolean deleted = false;

		// Do parameters checks
		//
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (NetworkUtils.isConnected()) {
				if (cache.isDownloaded(fromUri)) {
		    		String toPath = cache.getFilePath(fromUri);
		    		if (toPath != null && toPath.length() > 0) {
						File file = new File(toPath);
						if (file.exists()) {
		        			// Create a new task to delete files in background
			    			new FileDeleteTask(
			                       new FileDeleteTask.DeleteCallback() {
			                           @Override
			                           public void onDeleteFinished(boolean success) {
			            			        if (success) {
			            			    		cache.setDownloadedFlag(fromUri, false);
			            						cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
							        			// Broadcast change in cache status
				            					broadcastDeleted(fromUri, toPath);
			            			        } else {
							        	   	    // Broadcast change in cache status
							        	   	    broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			            			        }
			                           }
			                       }
						    ).execute(toPath);
						} else {
	        				// Invalidate file cache status
			        		cache.setDownloadedFlag(fromUri, false);
			        		// When the file is already gone the flag is cleared at once; clients
			        		// learn of it only from the STATUS_CHANGED broadcast statusListener
			        		// sends.
			        		cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
	        			}
					}
		    		deleted = true;
		    	}
			}
		}

		return deleted;
	}

	@Override
	public CacheItem getItem(String key) {
        // These getters delegate to the active map and fall back to CacheItem.empty(), false or ""
        // when no map is active.
        if (cache != null) {
        	return cache.getItem(key);
        }
		return CacheItem.empty();
	}

	@Override
	public boolean isInCache(String key) {
        if (cache != null) {
        	return cache.isInCache(key);
        }
		return false;
	}

	@Override
	public boolean isDownloaded(String key) {
        if (cache != null) {
        	return cache.isDownloaded(key);
        }
		return false;
	}

	@Override
	public String getFilePath(String key) {
        if (cache != null) {
        	return cache.getFilePath(key);
        }
		return "";
	}

	@Override
	public String getFileName(String key) {
        if (cache != null) {
        	return cache.getFileName(key);
        }
		return "";
	}

	@Override
	public String getAudioCacheDir() {
        if (cache != null) {
        	return cache.getCacheDir();
        }
		return "";
	}

    
    /**
     * Set in onCreate; all receivers and broadcasts go through this process-local manager, so none
     * of them leave the app.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return our Binder subclass
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The order matters: broadcastManager must exist before the receivers are registered on it
        // below.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only on Android O and later; the channel id must match the "audio_cache"
		// id used by getNotificationBuilder.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(
					"audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.

			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			notificationManager.
					createNotificationChannel(mChannel);
		}

        // The default map is not registered under any name and currentFilename is still "", so the
        // first switchTo adopts the new file with aggregation instead of saving this map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
        	cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
		cache.statusListener = statusListener;

        // Register local broadcast receivers.
        //
        if (downloaderReceiver == null) { 

            IntentFilter filter = new IntentFilter("com.bravotra.aasongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravotra.aasongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravotra.aasongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bravotra.aasongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravotra.aasongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) { 
            	broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Each receiver is registered once and the matching in-progress filename reset, so no save
        // or load is considered running when the service starts.
        if (saverReceiver == null) { 

            IntentFilter filter = new IntentFilter("com.bravotra.aasongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravotra.aasongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravotra.aasongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) { 
            	broadcastManager.registerReceiver(saverReceiver, filter);
            	savingFilename = "";
            }
        }

        if (loaderReceiver == null) { 

            IntentFilter filter = new IntentFilter("com.bravotra.aasongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravotra.aasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bravotra.aasongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravotra.aasongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) { 
            	broadcastManager.registerReceiver(loaderReceiver, filter);
            	loadingFilename = "";
            }
        }

        if (updaterReceiver == null) { 

            IntentFilter filter = new IntentFilter("com.bravotra.aasongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bravotra.aasongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bravotra.aasongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) { 
            	broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first, then any unsaved changes are saved. savingFilename is
     * cleared before saveIfChanged, so this final save is never skipped as a duplicate.
     */
    @Override
    public void onDestroy() {

        // Unregister local broadcast receiver
        if (downloaderReceiver != null) { 
        	broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }

        if (saverReceiver != null) { 
        	broadcastManager.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	savingFilename = "";
        }

        if (loaderReceiver != null) { 
        	broadcastManager.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFilename = "";
        }

        if (updaterReceiver != null) { 
        	broadcastManager.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }

        // Make sure on disk cache is saved
    	saveIfChanged();

		// The map may stay in the static registry after the service is gone, so its listeners are
		// removed to stop it calling into this service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles actions from started intents. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when no filename is given; if both are empty, saveCache and loadFile ignore the empty name.
     * SAVE_CACHE with ONLY_IF_CHANGED saves only when isChanged. Every path returns
     * START_NOT_STICKY, so the system does not recreate the service for these intents after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Gets data from the incoming Intent
    	String action = intent.getAction();

    	if (!action.equals(CACHE_SERVICE_START)) {

        	if (action.equals(CACHE_SERVICE_SAVE_CACHE)) {
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		if (filename == null || filename.length() == 0) {
        			if (currentFilename != null && currentFilename.length() > 0) {
        				filename = currentFilename;
        			}
        		}
        		boolean onlyIfChanged = intent.getBooleanExtra("com.bravotra.aasongs.extra.ONLY_IF_CHANGED", false);
        		if (!onlyIfChanged|| isChanged()) {
        			saveFile(filename);
        		}
        		return START_NOT_STICKY;
        	}

        	if (action.equals(CACHE_SERVICE_LOAD_CACHE)) {
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		if (filename == null || filename.length() == 0) {
        			if (currentFilename != null && currentFilename.length() > 0) {
        				filename = currentFilename;
        			}
        		}
        		loadFile(filename);
        		return START_NOT_STICKY;
        	}

        	if (action.equals(CACHE_SERVICE_SET_ITEM)) {

        		return START_NOT_STICKY;
        	}
        	
        	if (action.equals(CACHE_SERVICE_DOWNLOAD)) {
        		String fromUri = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI"); 
        		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        		boolean autoplay = intent.getBooleanExtra("com.bravotra.aasongs.extra.AUTOPLAY", false);
        		PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravotra.aasongs.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);
        		return START_NOT_STICKY;
        	}

        	if (action.equals(CACHE_SERVICE_DELETE)) {
        		String fromUri = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI"); 
                deleteCached(fromUri);
        		return START_NOT_STICKY;
        	}

    	}

    	return START_NOT_STICKY;
    }
    
    /**
     * Returning true makes the system call onRebind when a client binds again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
    	super.onTaskRemoved(intent);
    }

    /**
     * Example: a change at 1000 and a save started at 1200 that reports SAVED set lastSavedTime to
     * 1200, so isChanged is false; a save started at 1050 leaves a change at 1100 unsaved.
     */
    private boolean isChanged()
    {
    	return lastChangeTime > lastSavedTime;
    }

    /**
     * Handed to every map this service creates or adopts; turns each deletion the map reports into
     * a DELETED broadcast or an error broadcast with a message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    	
    	@Override
        public void onDelete(String fromUri, String toPath, boolean success) {
    		if (success) {
	    	   	// Broadcast change in cache status
	    		broadcastDeleted(fromUri, toPath);
    		} else {
	    	   	// Broadcast change in cache status
				broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
	    	}
        }
    };

    /**
     * Handed to every map this service creates or adopts. Each status change bumps lastChangeTime,
     * which makes isChanged true, broadcasts STATUS_CHANGED with the status name and the key under
     * "FILE", and forwards to the outside listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
    	
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast change in cache status
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra("com.bravotra.aasongs.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
}
