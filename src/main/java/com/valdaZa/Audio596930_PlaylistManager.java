/*
 * Runs playlist work on the IntentService worker thread, reporting each outcome as a local
 * broadcast. A load intent reads a file through a PlaylistLoader, rejects it if it is older than a
 * maximum age, and publishes it as the static current playlist. An expand intent builds a new
 * playlist from that current one plus four string-array resources, using a PlaylistExpander, and
 * can then save it. A save intent writes the current playlist to a file. Every status change is
 * also committed to shared preferences, so other components can query progress without a service
 * instance. Cancel intents are handled on the main thread and flag the loader or expander that is
 * in flight.
 */
package com.valdaZa;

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
 * {@link IntentService} that loads, expands and saves playlists on its worker thread and reports
 * the outcome through local broadcasts.
 */
public class Audio596930_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; broadcastError copies its name into EXTRA_STATUS, so setStatus
	 * must run before each broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; successful loads and expands replace it, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist also reuses it for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio596930_PlaylistManager() {
		super("Audio596930_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a reference to the Local Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use while status is SAVING is left running; only a loading or pending loader
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, not in onHandleIntent, because onStartCommand runs at once on
		// the main thread, while queued intents wait behind the running one. The cancel intent is
		// still passed to super and later reaches onHandleIntent, where it matches no action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 h) when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24l * 60l * 60l * 1000l);
				// A null or empty filename ends with ERROR_LOADING and an error broadcast that
				// carries no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after loadPlaylist returns, so a playlist read in
				// the meantime is dropped.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent gotIntent = new Intent();
						gotIntent.setAction(ACTION_PLAYLIST_LOADED);
						gotIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before broadcasting, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						gotIntent.putExtra(EXTRA_FILENAME, filename);
						gotIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(gotIntent);
					}
					return;
				} else {
					// Reached on STALE, NOT_FOUND or ERROR_LOADING; EXTRA_STATUS tells receivers
					// which one applied.
					Intent gotIntent = new Intent();
					gotIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					gotIntent.addCategory(Intent.CATEGORY_DEFAULT);
					gotIntent.putExtra(EXTRA_STATUS, status.name());
					gotIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(gotIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from a snapshot of the static playlist; its id is kept for
				// error broadcasts.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedPlaylist.id;
				Playlist playlist = null;
				// All four ids must name string-array resources, since each is passed to
				// getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename still passes this test, because "".equals(null) is false;
				// savePlaylist then rejects it. For example, a null filename with the flag true
				// ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// if cancelled before we start, then nothing to do
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the loaded playlist's metadata so the built playlist keeps
							// its folder, title, list file, count and owner.
							playlistExpander.folder = loadedPlaylist.folder;
							playlistExpander.title = loadedPlaylist.title;
							playlistExpander.listFile = loadedPlaylist.listFile;
							playlistExpander.trackCount = loadedPlaylist.trackCount;
							playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
							playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel during expansion discards whatever expand and build returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Order matters: status becomes EXPANDED, AudioService is told, the static
				// playlist is replaced, then the broadcast goes out. An optional save then moves
				// status on to SAVING and SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent gotIntent = new Intent();
						gotIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						gotIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						gotIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(gotIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none is current, or the filename is null
				// or empty, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is fresh enough.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// For example, with a timestamp 30 minutes old the age is 1,800,000 ms, under
					// the 86,400,000 default, so it is fresh. A timestamp in the future gives a
					// negative age and counts as stale. A maximum age of zero or less skips the
					// check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A failure on any path falls through to ERROR_SAVING and an error broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a fresh loader, whose save method writes the file.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously, so the new value is in preferences before setStatus
		// returns.
		writeStatus(STATUS, newStatus);
	}

	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been written yet.
		if (sp != null && sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read preferences rather than the instance field, so callers need only a
		// context.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file without any age
	 * limit.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio596930_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(Audio596930_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out rather than put as null extras.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// preferences file name is the action prefix without its trailing dot
	private static final String PREFS_FILENAME = Audio596930_PlaylistManager.getActionPrefix()
			.substring(0, Audio596930_PlaylistManager.getActionPrefix().length() - 1);

	/**
	 * Must end with a dot. PREFS_FILENAME drops the last character, giving
	 * "com.valdaZa.Audio596930.PlaylistManager".
	 */
	public static String getActionPrefix() {
		return "com.valdaZa.Audio596930.PlaylistManager.";
	}

	/**
	 * Preference key that holds the status name.
	 */
	public static final String STATUS = "STATUS";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra keys use their own fixed prefix, not getActionPrefix.
	 */
	public static final String EXTRA_STATUS = "com.valdaZa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.valdaZa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.valdaZa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.valdaZa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valdaZa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valdaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
