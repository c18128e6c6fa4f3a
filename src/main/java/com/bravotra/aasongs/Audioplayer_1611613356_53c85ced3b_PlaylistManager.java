/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The latest status is also written to
 * private SharedPreferences so other components can poll it through readStatus, isLoading,
 * isSaving and isExpanding. LOAD reads a file through a PlaylistLoader and can reject it as stale.
 * EXPAND rebuilds the static current playlist from four string-array resources through a
 * PlaylistExpander and can then save it. SAVE writes the current playlist, so EXPAND and SAVE need
 * a prior successful LOAD or a call to setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand, so it can flag the loader and expander while a job is still running.
 */
package com.bravotra.aasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611613356_53c85ced3b_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; only a successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both are created on the worker thread and cancelled from the main thread, so writes must be
     * visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this and nothing resets it, so every later LOAD or EXPAND in the same
     * instance reports a cancel.
     */
    private volatile boolean cancelled;

    public Audioplayer_1611613356_53c85ced3b_PlaylistManager() {
		super("Audioplayer_1611613356_53c85ced3b_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // CANCEL is caught here because onHandleIntent would only see it after the running job
        // ends; every other intent goes straight to the work queue.
        if (intent == null || !"com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
        // The CANCEL intent is still queued, but onHandleIntent matches no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is cancelled, except while the status is
        // SAVING, when it is left alone.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    /**
     * Persisting on every change lets readStatus in other components see the same value as this
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if ("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age is 86400000 ms, which is 24 hours; createLoadIntent
            // instead passes 0, which turns the staleness check off.
            long maxAge = intent.getLongExtra("com.bravotra.aasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel outranks the result, so even a loaded playlist is reported as
            // CANCELLED_LOADING and currentPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                playlistNotLoadedIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        } else if ("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each of the four ids defaults to 0; getStringArray throws
            // Resources.NotFoundException for an id with no resource, and nothing here catches it.
            int filesResId = intent.getIntExtra("com.bravotra.aasongs.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bravotra.aasongs.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.bravotra.aasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.bravotra.aasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra("com.bravotra.aasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is kept in the field so that CANCEL and onDestroy can reach it
                    // while build runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] typesArray = resources.getStringArray(typesResId);
                        // The expanded playlist takes its metadata from the source playlist; only
                        // the tracks come from the resources.
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.genre = playlist.genre;
                        expander.year = playlist.year;
                        expandedPlaylist = expander.setTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
                    }
                }
            }
            // A cancel that arrives during build outranks a finished playlist.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears about the expansion before currentPlaylist is replaced and
                // before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                if (save) {
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        } else if ("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME");
            // If no playlist was loaded or set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
	}

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so a CANCEL during the save targets it; onDestroy
        // skips it because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            // Only IOException is turned into ERROR_SAVING; any other exception escapes
            // onHandleIntent.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before sending the
        // error.
        errorIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns null when loading is cancelled or fails, or when the file is stale, missing or
     * unreadable. All but a cancel also change the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the load, so the age is measured from the moment the request started,
            // not from when reading finished.
            long timeLoaded = System.currentTimeMillis();
            loader.load(this, filename);
            // On a cancel the status stays LOADING, and onHandleIntent then reports
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // A negative age means the file's timestamp is ahead of the clock, and that counts as
            // stale. Example: with maxAge 86400000 and a file saved 90000000 ms ago, the age
            // exceeds maxAge, so the result is STALE.
            long age = timeLoaded - loader.timestamp;
            // A max age of zero or less disables the staleness check
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void putStatus(String key, PlaylistStatus aStatus) {
        // This must be the same preferences name that readStatus reads.
        SharedPreferences settings = getSharedPreferences("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putString(key, aStatus.name());
        // commit writes synchronously, which is acceptable because this runs on the worker thread.
        editor.commit();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1611613356_53c85ced3b_PlaylistManager.class);
        loadIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check, so any readable file loads.
        loadIntent.putExtra("com.bravotra.aasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Actions and broadcasts use this prefix. Extras use com.bravotra.aasongs.PlaylistManager.extra.
     * instead.
     */
    public static String getActionPrefix() {
		return "com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager.";
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.bravotra.aasongs.Audioplayer_1611613356_53c85ced3b.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant; putStatus only ever stores enum names.
				currentStatus = PlaylistStatus.valueOf(preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentStatus;
	}

    static boolean isSaving(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus aStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving here and as loading in isLoading, because an expansion may
		// end in a save.
		return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
	}

    static boolean isLoading(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = readStatus(contextWrapper);
        return (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = readStatus(contextWrapper);
        return aStatus == PlaylistStatus.EXPANDING;
    }

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE will use without going through LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
