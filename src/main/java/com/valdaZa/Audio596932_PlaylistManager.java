/*
 * Loads, expands and saves a single Playlist on the IntentService worker thread, one queued intent
 * at a time. A load reads a stored file through Playlist.PlaylistLoader and keeps it only if it is
 * young enough. An expand builds a new Playlist from four resource string arrays with
 * Playlist.PlaylistExpander and may then save it. Both put their result in the static
 * loadedPlaylist, which a later expand or save reads, so a load or expand has to succeed first.
 * Each step's status goes to shared preferences for the static is... helpers, and cancel requests
 * act on the main thread through onStartCommand while the worker is busy.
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

/**
 * An IntentService that loads, expands and saves Playlists.
 * Progress is reported through local broadcasts and a status kept in shared preferences.
 */
public class Audio596932_PlaylistManager extends IntentService {

    /**
     * Actions etc supported by this IntentService
     */
    private static String actionPrefix = "com.valdaZa.Audio596932.PlaylistManager.";

    /**
     * Status lives in its own preferences file so other components can query it with readStatus
     * without binding to the service.
     */
    private static final String PREFS_NAME = "com.valdaZa.Audio596932.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    /**
     * Extra keys use a prefix different from actionPrefix, so receivers must use these exact
     * strings and not build them from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.valdaZa.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent a
     * load allows one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valdaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.valdaZa.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    /**
     * The four resource ids default to 0 when absent, so an expand caller must supply every one of
     * them.
     */
    private static final String EXTRA_FILES_RES_ID = "com.valdaZa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valdaZa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    // Playlist retrieved from storage or built w/ expander but not saved
    private static Playlist loadedPlaylist;
    /**
     * Loaded Playlist
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist_) {
        // Static, so the playlist outlives a single service instance and is shared with any code
        // in the process that calls the getter or setter.
        loadedPlaylist = loadedPlaylist_;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Written on the worker thread and read on the main thread in onDestroy and in broadcasts,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both are replaced for each load, save or expand and are cancelled from the main thread while
     * the worker uses them; they keep the last object after its work ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A volatile exit flag that is set by received cancel intent
     * This is checked by long lasting operations like expand to punt when requested.
     */
    private volatile boolean cancelled = false;

    /**
     * Broadcast Manager
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Create, give it a name but don't do a lot of work, it's an IntentService
     */
    public Audio596932_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio596932_PlaylistManager");
    }

    @Override
    public void onCreate() {

        // onCreate runs before any intent is delivered, so broadcaster is set before
        // onHandleIntent or a broadcast helper can use it.
        super.onCreate();

        // Obtain a reference to an instance of broadcaster
        this.broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Also runs after the queue drains normally; the isRunning/isPending checks keep finished
     * loaders and expanders from being marked cancelled.
     */
    @Override
    public void onDestroy() {

        // A loader that is saving is left alone
        if (this.status != PlaylistStatus.SAVING) {
            // Cancel any loader in progress
            if (this.loader != null
                    && (loader.isRunning() || loader.isPending())) {
                // The loader is cancelled by setting its state field directly, while the expander
                // is cancelled through its method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any expander in progress
        if (this.expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand that is still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in this class, so later intents handled by this
                // instance also see it as set.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }

        // Proceed normally.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread; a long expand here delays every intent queued behind it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Other interested activities notified when these events occur
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before any work so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Might be a problem.
                if (filename == null
                        || "".equals(filename)) {
                    // A null filename yields an ERROR broadcast with no filename extra, because
                    // broadcastError omits null values.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load
                final Playlist loadedPlaylist_ = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins even over a loaded playlist, and because the expander field
                // keeps the last expander, a cancelled earlier expand in this instance also marks
                // this load cancelled.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (loadedPlaylist_ != null) {
                    // Hold on to loaded Playlist and notify that it can be expanded
                    if (loadedPlaylist_ != null) {

                        // Status is FRESH here. The Playlist itself is not put in the intent;
                        // receivers get only its filename and id and read the object through
                        // getLoadedPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setLoadedPlaylist(loadedPlaylist_);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist_.id);

                        broadcaster.sendBroadcast(broadcastIntent);

                    }
                } else {
                    // The status extra tells receivers why, for example STALE when the file was
                    // read but was older than the allowed age.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                // Expand works on whatever the static field holds; a stale or failed load does not
                // set it, so it must come from an earlier successful load, expand or
                // setLoadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist_ = getLoadedPlaylist();

                if (loadedPlaylist_ == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = loadedPlaylist_.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one does not: with the flag true
                // and no filename, savePlaylist runs and reports ERROR_SAVING after the EXPANDED
                // broadcast.
                final boolean saveAfterExpanding = "".equals(filename)
                        ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist finalPlaylist_ = null;

                // Checked before reading resources so a cancel that arrived during a load skips
                // the expand entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (loadedPlaylist_ != null) ? loadedPlaylist_.id : null);
                    return;
                } else if (loadedPlaylist_ != null) {
                    Resources res = getResources();
                    if (res != null) {

                        // The new expander keeps the loaded playlist's id and name and is stored
                        // in the field before expand starts, so a cancel on the main thread can
                        // reach it.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist_.id, loadedPlaylist_.name);

                        if (expander != null) {
                            String[] files_ = res.getStringArray(filesResId);
                            String[] titles_ = res.getStringArray(titlesResId);
                            String[] descriptions_ = res.getStringArray(descriptionsResId);
                            String[] trackTypes_ = res.getStringArray(trackTypesResId);

                            // Carry the loaded playlist's attributes over to the expanded one
                            expander.secureStream = loadedPlaylist_.secureStream;
                            expander.versions = loadedPlaylist_.versions;
                            expander.updatedAt = loadedPlaylist_.updatedAt;
                            expander.terse = loadedPlaylist_.terse;

                            // Blocks the worker until the expander finishes and build() returns
                            // the new Playlist.
                            finalPlaylist_ = expander.expand(files_, titles_, descriptions_, trackTypes_).build();
                        }

                    }
                    // Otherwise fall thru
                }

                // Cancellation is checked before the result, so a playlist built by a cancelled
                // expander is neither stored nor broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (finalPlaylist_ != null) {
                    // AudioService is told before the broadcast, and the static field is replaced
                    // so a later ACTION_SAVE writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(finalPlaylist_);
                    if (finalPlaylist_ != null) {
                        Intent expandBroadcastIntent = new Intent();
                        expandBroadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(finalPlaylist_);
                        expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist_.id);
                        broadcaster.sendBroadcast(expandBroadcastIntent);
                    }
                    // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
                    // is not the final status in this case.
                    if (saveAfterExpanding) {
                        // Save only after the expanded playlist has been broadcast
                        savePlaylist(finalPlaylist_, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist as it stands; if nothing was loaded or expanded it is
                // null and savePlaylist reports ERROR_SAVING.
                Playlist playlist_ = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist_, filename);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }

        }

    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist_ = null;

        // A new loader per call, stored in the field so onStartCommand and onDestroy can cancel it
        // mid-read.
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before reading, so time spent reading the file does not count toward the
                // playlist's age.
                final long nowMillisecs = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing usable was read
                } else {
                    // How old is playlist based on file's save time
                    final long playlistAgeMillisecs = nowMillisecs - this.loader.timestamp;

                    // With one day allowed (86,400,000 ms), a file stamped two days ago has age
                    // 172,800,000 and is STALE; a timestamp in the future gives a negative age and
                    // is also STALE; a limit of 0 accepts any age.
                    if (maxAgeMillisecs > 0
                            && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // Caller will call expander
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist_ is FRESH, not "EXPANDED"
                        playlist_ = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh load notifies AudioService; a stale one leaves both
                        // AudioService and loadedPlaylist untouched.
                        AudioService.onPlaylistLoaded(playlist_);
                    }
                }

            } catch (FileNotFoundException fileNotFoundException) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass and Java rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist_;

    }

    /**
     * Write to storage
     * @param playlist_ - existing Playlist to save
     * @param filename - storage item name
     */
    private void savePlaylist(Playlist playlist_, String filename) {
        if (playlist_ == null
                || filename == null
                || "".equals(filename)
                ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the expand path reaches this method with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field with a saving loader, together with status SAVING, makes
            // onDestroy leave this write alone.
            this.loader = new Playlist.PlaylistLoader(playlist_);

            if (loader != null) {

                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        }

    }

    private static final String EXTRA_STATUS = "com.valdaZa.PlaylistManager.extra.STATUS";

    /**
     * Current status
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so once this returns, readStatus in any component of the
        // app sees the new value.
        this.status = status;

        persistStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Mark for posterity
     * @param key preference key
     * @param status status to store under the key
     */
    private void persistStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = this
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status
                = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create Intent that can enqueue a pending action
     * @param context_ activity asking for the intent
     * @param filename item name of Playlist to load
     * @return promise to call service onHandleIntent in the future
     */
    static Intent createLoadIntent(Context context_, String filename) {
        // An explicit intent naming this class, so only this service handles the load.
        Intent intent = new Intent(
                ACTION_LOAD,
                null, // URI
                context_,
                // Class of the service to be called
                Audio596932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, so the Playlist is used however old it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Create and send a broadcast to listeners
     * @param filename item name of Playlist that was saved
     */
    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * Create and send a broadcast to listeners
     * @param filename item name of Playlist if known
     * @param playlistId id of Playlist if known
     */
    private void broadcastError(String filename, String playlistId) {

        // Status is always included and taken from the field, so callers set it before calling;
        // filename and id are added only when non-null and are optional for receivers.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * @return prefix shared by the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        // Receivers build their filter actions from this, for example the prefix plus
        // "broadcast.ERROR".
        return actionPrefix;
    }

}
