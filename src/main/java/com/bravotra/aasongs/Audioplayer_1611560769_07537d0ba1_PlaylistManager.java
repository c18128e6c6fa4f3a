/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent's action, and reports each outcome through in-process local broadcasts. Progress
 * is kept as a PlaylistStatus in a field and in private shared preferences, so static helpers can
 * query it from any context. The playlist produced by a load or expansion sits in a static field
 * that later expand and save requests read, so those need it set first. Cancel requests are caught
 * on the main thread before queuing, so they can interrupt the loader or expander already running.
 */
package com.bravotra.aasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audioplayer_1611560769_07537d0ba1_PlaylistManager extends IntentService {
	/**
	 * These volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy; status feeds the EXTRA_STATUS of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save; savePlaylist replaces it, so after a save it
	 * refers to the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1611560769_07537d0ba1_PlaylistManager() {
		super("Audioplayer_1611560769_07537d0ba1_PlaylistManager");
	}
	
	// Actions
	private static final String ACTION_LOAD = "com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.bravotra.aasongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.bravotra.aasongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bravotra.aasongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravotra.aasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravotra.aasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravotra.aasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravotra.aasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_PLAYLIST_ID = "com.bravotra.aasongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bravotra.aasongs.PlaylistManager.extra.STATUS";

	// Preferences
	private static final String PREFS_NAME = "com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance: an IntentService stops itself once its queue is
	 * empty, and the next request's new instance still sees this playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Appending broadcast.PLAYLIST_LOADED and the like to this prefix gives exactly the broadcast
	 * action strings above, which receivers need for their filters.
	 */
	public static String actionPrefix() {
		// Lets other classes build the broadcast actions
		return "com.bravotra.aasongs.Audioplayer_1611560769_07537d0ba1.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1611560769_07537d0ba1_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1611560769_07537d0ba1_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Reads preferences rather than the field, so callers outside the service see the last written
	 * status even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String prefStatus = prefs.getString(PREFS_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(prefStatus);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60 * 60 * 1000);
				// createLoadIntent always sets a max age of 0, which skips the age check in
				// loadPlaylist; the one-day default applies only to intents without the extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation replaces the status loadPlaylist left with
					// CANCELLED_LOADING and reports an error rather than a not-loaded broadcast.
					if (cancelled ||
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist here means not found, stale or failed; the not-loaded broadcast
				// carries that status so receivers can tell which.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(playlist, filename);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured now so cancel and error broadcasts still name the playlist.
				final String playlistId = currentPlaylist.id;
				
				// Each of the four ids must name a string-array resource, since getStringArray
				// throws Resources.NotFoundException for an id it cannot find.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Find out if it should save the playlist after expanding it
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					playlist = null;
				} else if (currentPlaylist != null) {
					final Resources r = this.getResources();
					if (r != null) {
						playlist = null;
						// The expander takes the current playlist's id, name and other metadata,
						// so the expanded playlist keeps them while getting tracks from the
						// resource arrays.
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.name);
						if (expander != null) {
							final String[] files = 
									r.getStringArray(filesResId);
							final String[] titles = 
									r.getStringArray(titlesResId);
							final String[] descriptions = 
									r.getStringArray(descriptionsResId);
							final String[] trackTypes = 
									r.getStringArray(trackTypesResId);
							
							expander.description = currentPlaylist.description;
							expander.link = currentPlaylist.link;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							playlist = expander
									.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}	
				}

				// Checked after building, because cancel() can arrive from the main thread while
				// setTracks runs.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					// AudioService hears of the playlist before the broadcast, and the broadcast
					// sets currentPlaylist to it, so a save afterward writes the expanded version.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					// Broadcast the expanded playlist
					broadcastPlaylistExpanded(playlist);

					// Save the playlist if needed
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or empty filename makes savePlaylist go straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}	
		}
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough; otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or still
	 * LOADING after a cancel, which onHandleIntent then replaces.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent opening does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Stop if the loading was cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Hasn't it expired?
				final long age = now - loader.timestamp;
				// A negative age, a timestamp after now, also counts as stale. With the one-day
				// default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE; a max age
				// of 0 skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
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
		}	
		return playlist;
	}

	/**
	 * Reports ERROR_SAVING when the playlist is null, the filename null or empty, or save throws
	 * IOException; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && 
				filename != null && !"".equals(filename)) {
			// SAVING, written before the save starts, keeps onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			//Note that this is a new loader object!
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the preference read by the static
	 * helpers stay equal.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast prompts others to read it.
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel the loading of the playlist
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Cancel the expansion of the playlist
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist,
			final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver already sees the new playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final Playlist playlist,
			final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS holds the status loadPlaylist set, such as NOT_FOUND or STALE.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when given, so a load error carries the filename and
	 * an expand error the id; the status name is always present.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Intent createLoadIntent(final Context context, 
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audioplayer_1611560769_07537d0ba1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
