/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through LocalBroadcastManager and recording a PlaylistStatus in
 * SharedPreferences that other components read through the static helpers. A cancel request is
 * handled in onStartCommand on the calling thread, where it flags the volatile loader and expander
 * the worker may be using. Loads and expands store their result in a static field; expand and save
 * work on whatever it holds, so a load has to succeed first.
 */
package com.valdaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596876_PlaylistManager extends IntentService {
    /**
     * Besides prefixing action names, this string without its trailing dot names the
     * SharedPreferences file for the status.
     */
    private static final String ACTION_PREFIX = "com.valdaZa.Audio596876.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";    
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_KEY_FILENAME = "com.valdaZa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.valdaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.valdaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_KEY_FILES_RES_ID = "com.valdaZa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID = "com.valdaZa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.valdaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.valdaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    public static final String EXTRA_KEY_PLAYLIST_ID = "com.valdaZa.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The part after the last dot of this key is also the SharedPreferences key for the persisted
     * status.
     */
    public static final String EXTRA_KEY_STATUS = "com.valdaZa.PlaylistManager.extra.STATUS";
        
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    
    private volatile boolean cancelled = false; // Determined in onStartCommand override.
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    
    private LocalBroadcastManager localBroadcastManager = null;
    
    /**
     * Static, so it is shared with callers of the accessors below and outlives each service
     * instance.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * In-memory copy of the last status; setStatus keeps it and the persisted value in step, and
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	public Audio596876_PlaylistManager() {
		super("Audio596876_PlaylistManager");

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// Matters only when the service is destroyed mid-request; the loader is cancelled by
		// setting its state field, which the loader itself must check.
		if (status != PlaylistStatus.SAVING // Allow saving to complete, otherwise cancel.
						&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent would only see it after the current
			// request finished. cancelled is never cleared, so later loads and expands handled by
			// this instance are reported as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// super still queues the cancel intent, but it matches no branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// Without the extra the maximum age is one day; 0 or less turns the staleness
				// check off.
				final long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null != filePath && !"".equals(filePath)) {
					final Playlist playlist = loadPlaylist(filePath, maxAge);
					// Checked after loading returns, so a playlist read while a cancel arrived is
					// dropped and an error carrying CANCELLED_LOADING is sent.
					if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else {
						if (null != playlist) {
							if (null != playlist) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_KEY_FILENAME, filePath);
								loadedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Without cancellation the status loadPlaylist left is sent: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
							// failure.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_KEY_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_KEY_FILENAME, filePath);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}		
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					final String playlistId = playlist.id;
					// All four array ids are required; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// If the filename extra is absent, filePath is null and this test passes, so
					// the boolean alone decides and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath)	// Can save if filename extra key string (and therefore 'filePath') is non-empty.
														&& intent.getBooleanExtra(Audio596876_PlaylistManager.EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Returns before any expander is created, so nothing else is broadcast for
					// this request.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, 
									playlist.name);
							if (null != playlistExpander) {
								String[] mediaFilenames = resources.getStringArray(filesResId);
								String[] mediaTitles = resources.getStringArray(titlesResId);
								String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The loaded playlist's metadata is copied onto the expander so
								// the built playlist keeps it.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.uriPrefix = playlist.uriPrefix;
								expander.title = playlist.title;
								expander.fileNamePattern = playlist.fileNamePattern;
								expander.description = playlist.description;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.expand(mediaFilenames, mediaTitles, mediaDescriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expansion wins over any playlist the expander built.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (null != expandedPlaylist) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the status to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filePath);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or filename ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filenameToSaveAs = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(playlist, filenameToSaveAs);
			}
		}
	}
	
	/**
	 * Reads the file through a new loader kept in playlistLoader so cancellation can reach it, and
	 * returns a playlist only when reading neither failed nor was cancelled and the data is fresh;
	 * every other outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// Age is measured from before the read. Example: maxAge one day and a timestamp 25
				// hours back give age above maxAge, so STALE and null; a timestamp after now gives
				// a negative age, also STALE.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}			
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader kept in playlistLoader, which onDestroy leaves alone
	 * while status is SAVING, and ends with one broadcast: saved on success, or an error when
	 * arguments are missing or writing throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(EXTRA_KEY_STATUS.substring(EXTRA_KEY_STATUS.lastIndexOf('.') + 1), status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		// commit writes synchronously on the worker thread, so the value is stored by the time
		// setStatus returns.
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Derives the file name and key exactly as persistStatus does; returns UNKNOWN when no status
	 * has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (null != sharedPrefs
				&& sharedPrefs.contains(EXTRA_KEY_STATUS.substring(EXTRA_KEY_STATUS.lastIndexOf('.') + 1)))
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(EXTRA_KEY_STATUS.substring(EXTRA_KEY_STATUS.lastIndexOf('.') + 1), PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers read the persisted value, which stays after the service stops, so they report
	 * the last recorded status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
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

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio596876_PlaylistManager.ACTION_LOAD, null, context, Audio596876_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, fileName);
		// A max age of 0 disables the staleness check, so any file that reads successfully is
		// accepted.
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra carries the specific failure; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (null != fileName)
        	intent.putExtra(EXTRA_KEY_FILENAME, fileName);
        if (null != playlistId)
        	intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
