/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD request reads a playlist file with
 * Playlist.PlaylistLoader and checks its age. On success it makes the loaded playlist the shared
 * current playlist. EXPAND rebuilds the current playlist from four string-array resources with
 * Playlist.PlaylistExpander and can save the result, while SAVE writes the current playlist to a
 * file. Every step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static getStatus helpers can read progress from other components; CANCEL is acted on in
 * onStartCommand on the main thread.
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
 * Callers start it with an Intent whose action is one of the ACTION_ constants and whose extras
 * use the EXTRA_ keys. Replies go out on the BROADCAST_ actions through LocalBroadcastManager, so
 * only receivers inside this app get them.
 */
public class Audio596935_PlaylistManager
    extends IntentService
{

    /**
     * Replaced by each loadPlaylist and savePlaylist call. It is volatile because onStartCommand
     * and onDestroy read it and set its state on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and checked by LOAD and EXPAND; nothing in this class sets it
     * back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance, and later EXPAND and SAVE requests
     * work on whatever the last successful LOAD or EXPAND, or a setCurrentPlaylist call, left
     * here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast send this value's name, so it must be set before
     * those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio596935_PlaylistManager() {
        super("Audio596935_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	@Override //Service
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override //Service
    public void onDestroy() {
		// A loader that is saving is left running so a write in progress is not cut short; a
		// loader that is loading is marked cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
    	super.onDestroy();
	}

	@Override //Service
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// loader or expander while the worker is still busy with an earlier request. The
			// CANCEL intent still goes to super and later reaches onHandleIntent, which ignores
			// it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
	}

    @Override //IntentService
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
    		}
    		else {
    			if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
	    			final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Without the extra, the max age is 1000*60*60*24 = 86,400,000 ms;
	    			// createLoadIntent always sends 0 instead.
	    			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	    			
	    			if (extraFilename == null || "".equals(extraFilename)) {
	    	    		setStatus(PlaylistStatus.ERROR_LOADING);
	        			broadcastError(extraFilename, null);
	        			return;
	        		}
	    			
	    			Playlist result = loadPlaylist(extraFilename, maxAgeMillisecs);
	    			// Cancellation is checked after the load returns and wins over any result,
	    			// even a loaded playlist.
	    			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(extraFilename, null);
	    				return;
	    			}
	    			// A null result carries its reason in status, such as STALE, NOT_FOUND or
	    			// ERROR_LOADING. A loader that failed without throwing leaves status at
	    			// LOADING.
	    			if (result == null) {
	        			//broadcast "not loaded"
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    				return;
	    			}
	    			
	    			//broadcast loaded
	    			if (result != null) {
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The current playlist is replaced before the broadcast, so receivers can
	    				// fetch it with getCurrentPlaylist right away.
	    				setCurrentPlaylist(result);
	    				broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    			return;
	    		}
	    		else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist extractedPlaylist, playlist = getCurrentPlaylist();
					String playlistId = (playlist != null ? playlist.id : null);
					final int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Saving needs the flag and a filename other than the empty string. A null
	    			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
	    			final boolean saveAfterExpanding = (!"".equals(extraFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
						return;
					}
					
					extractedPlaylist = null;
	    			// A cancel that arrived earlier ends this request here, before any resources
	    			// are read.
	    			if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
					}
					else {
		    			final Resources resources = getResources();
						if (resources != null) {
			    			// The expander keeps the current playlist's id, name and other
			    			// metadata, so only the track data comes from the resource arrays.
			    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    			if (expander != null) {
			    				final String[] files = resources.getStringArray(extraFilesResId);
			    				final String[] titles = resources.getStringArray(extraTitlesResId);
			    				final String[] descriptions = resources.getStringArray(extraDescriptionsResId);
			    				final String[] trackTypes = resources.getStringArray(extraTrackTypesResId);
			    				expander.description = playlist.description;
			    				expander.source = playlist.source;
			    				expander.author = playlist.author;
			    				expander.date = playlist.date;
			    				extractedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    			}
						}
					}
	    			
	    			// This is checked before the null test, so a cancelled expansion reports
	    			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
	    			if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	    				return;
	    			}
	    			if (extractedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	    				return;
	    			}
					//the playlist has been expanded: update the service
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService learns of the new playlist before any broadcast goes out.
					AudioService.onPlaylistExpanded(extractedPlaylist);
					
	    			//broadcast expanded playlist
	    			final Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			setCurrentPlaylist(extractedPlaylist);
	    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extractedPlaylist.id);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	    			
	    			// The save runs after the expanded broadcast, so receivers see
	    			// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
	    			if (saveAfterExpanding)
	    				savePlaylist(extractedPlaylist, extraFilename);
	    			return;
	    		}
	    		else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// This saves whatever getCurrentPlaylist holds; with none, savePlaylist
					// reports ERROR_SAVING.
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	    		}
	    		else if (ACTION_CANCEL.equals(action)) {
	    		}
    		}
    	}
   }
    
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	store = new Playlist.PlaylistLoader();
    	if (store != null) {
	    	try {
	    		// The time is taken before loading, so a slow read does not add to the computed
	    		// age.
	    		long now = System.currentTimeMillis();
	    		store.load(this, fileName);
	    		if (!store.isCancelled() && !store.hasFailed()) {
	    			// Example: with a max age of 86,400,000, a file stamped two days earlier gives
	    			// an age of 172,800,000 and STALE. A timestamp in the future gives a negative
	    			// age and is also STALE.
	    			long age = now - store.timestamp;
	    			// a non-positive max age disables the age check
	    			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
	    				setStatus(PlaylistStatus.STALE);
	    			else {
		    			playlist = store.toPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
		    			// Only a fresh playlist reaches AudioService; a stale one is dropped and
		    			// null is returned.
		    			AudioService.onPlaylistLoaded(playlist);
	    			}
	    		}
			}
	    	catch (FileNotFoundException e) {
	    		// A missing file is reported as NOT_FOUND, kept apart from other read errors.
	    		playlist = null;
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} 
			catch (IOException e) {
				playlist = null;
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
		// A rejection still broadcasts an error, carrying the filename unless it is null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces store, so onDestroy and CANCEL now act on this save.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) return;
		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }
    
    /**
     * Every status change is written through to preferences, keeping the field and the stored
     * value equal.
     */
    private void setStatus(PlaylistStatus value) {
		this.status = value;
		storeStatus("STATUS", value);
    }
    
    private void storeStatus(String key, PlaylistStatus value) {
    	// The preferences file name is the action prefix without its trailing dot,
    	// "com.valdaZa.Audio596935.PlaylistManager". getStatus builds the same name, so both must
    	// change together.
    	final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously, so getStatus sees the value as soon as setStatus
	    		// returns.
	    		editor.commit();
	    	}
    	}
    }
    
    /**
     * Reads the status last stored by setStatus from any context in the app, and returns UNKNOWN
     * when none is stored. Status is not cleared when a job ends, so it shows the last step
     * reached.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return result;
    }

    /**
     * Returns true only while the stored status is exactly EXPANDING; a finished expansion holds
     * EXPANDED or an error status.
     */
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus result = getStatus(context);
    	return (result == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus result = getStatus(context);
    	return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus result = getStatus(context);
    	return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds an explicit LOAD intent addressed to this service class, so no intent filter is
     * needed to reach it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	final Intent result = new Intent(Audio596935_PlaylistManager.ACTION_LOAD, null, context, Audio596935_PlaylistManager.class);
    	result.putExtra(Audio596935_PlaylistManager.EXTRA_FILENAME, fileName);
    	// a max age of 0 disables the age check
		result.putExtra(Audio596935_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
    
    private void broadcastSaved(String fileName) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Both identifiers are optional; the status name tells receivers which step failed.
     */
    private void broadcastError(String fileName, String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
    
	/**
	 * Actions, broadcasts and the preferences file name all derive from this prefix, while extras
	 * use the separate EXTRA_PREFIX.
	 */
	private static final String PREFIX = "com.valdaZa.Audio596935.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.valdaZa.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	
	/**
	 * storeStatus and getStatus drop this value's last character to get the preferences file name,
	 * so it must keep ending in a single dot.
	 */
	public static String getActionPrefix(){
		return PREFIX;
	}

	// PlaylistManager(local) action(request) to perform:
	public static final String 
		ACTION_LOAD = PREFIX + "action.LOAD",
		ACTION_SAVE = PREFIX + "action.SAVE",
		ACTION_EXPAND = PREFIX + "action.EXPAND",
		ACTION_CANCEL = PREFIX + "action.CANCEL";

	// PlaylistManager(local) action(request) data:
	public static final String
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	

	/**
	 * LOADED and EXPANDED carry the playlist id. LOADED, NOT_LOADED and SAVED carry the filename,
	 * and NOT_LOADED and ERROR carry the status name.
	 */
	public static final String
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Extras sent on broadcast:
	public static final String 
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

}
