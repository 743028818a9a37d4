package com.valdaZa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the player buttons through onClick, row taps through onTrackSelected and
 * row long-presses through onCreateContextMenu; refreshPlaylistAdapter passes this activity to
 * AudioListAdapter as all of those listeners.
 */
public class Audio596932 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener {

    /**
     * Holds the theme style read once in onCreate; -1 marks it unread. It is passed to
     * AppInfo.getAppName when a share message falls back to the app name.
     */
    int themeStyle = -1;
    //------------------------------------------------------------------------------
    // Activity savedInstanceState bundle keys
    protected final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Each key pairs a put in onSaveInstanceState with a get in refreshPlaylist. The scroll key is
     * written only while the track info dialog is showing and its view exists, so its read falls
     * back to 0; the parcelable key is written only while a lookup is pending, so its read yields
     * null otherwise.
     */
    protected final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    protected final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    protected final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Saves lastBadHtml, the uri of the last live stream whose statistics could not be read, so a
     * recreated screen still skips that stream in onPrepareDialog.
     */
    protected final static String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    protected final static String KEY_STATUS_TEXT = "StatusText";
    //------------------------------------------------------------------------------
    // Local broadcasts listened for
    private final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.valdaZa.Audio596932.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * These five actions make up the filter PlaylistManagerReceiver is registered with in onStart,
     * and its onReceive compares against the same constants, so both sides must stay equal.
     */
    private final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.valdaZa.Audio596932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.valdaZa.Audio596932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.valdaZa.Audio596932.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_MANAGER_ERROR = "com.valdaZa.Audio596932.PlaylistManager.broadcast.ERROR";
    /**
     * The SetRingtoneReceiver filter in onStart is built from these two actions.
     */
    private final static String ACTION_SET_RINGTONE_RINGTONE_SET = "com.valdaZa.SetRingtoneService.RINGTONE_SET";
    private final static String ACTION_SET_RINGTONE_ERROR = "com.valdaZa.SetRingtoneService.ERROR";

    //------------------------------------------------------------------------------
    // Context menu groups and dialog ids
    private final static int AUDIO_CONTEXT_MENU_GID_SET_AS_RINGTONE = 1;
    /**
     * Group ids 1, 2 and 3 are also the permission request codes, passed through
     * requestStoragePermission to onRequestPermissionsResult, which maps each back to a
     * RingtoneManager type; any other code there goes to super. Every context menu item uses its
     * group id as the action and its item id as the track position.
     */
    private final static int AUDIO_CONTEXT_MENU_GID_SET_AS_NOTIFICATION = 2;
    private final static int AUDIO_CONTEXT_MENU_GID_SET_AS_ALARM = 3;
    private final static int AUDIO_CONTEXT_MENU_GID_SHARE = 4;
    private final static int AUDIO_CONTEXT_MENU_GID_TRACK_INFO = 6;
    private final static int AUDIO_CONTEXT_MENU_GID_DOWNLOAD_AND_PLAY = 11;
    private final static int AUDIO_CONTEXT_MENU_GID_DOWNLOAD = 12;
    private final static int AUDIO_CONTEXT_MENU_GID_CANCEL_DOWNLOAD = 13;
    private final static int AUDIO_CONTEXT_MENU_GID_PLAY_AFTER_DOWNLOAD = 14;
    private final static int AUDIO_CONTEXT_MENU_GID_PLAY_DOWNLOAD = 15;
    private final static int AUDIO_CONTEXT_MENU_GID_PAUSE = 16;
    private final static int AUDIO_CONTEXT_MENU_GID_STOP = 17;
    private final static int AUDIO_CONTEXT_MENU_GID_RESTART = 18;
    private final static int AUDIO_CONTEXT_MENU_GID_DELETE_CACHED_DOWNLOAD = 19;
    /**
     * Dialog ids are used only with showDialog, removeDialog, onCreateDialog and onPrepareDialog,
     * a separate namespace from the menu group ids, so sharing the value 2 with the notification
     * group causes no clash.
     */
    private final static int AUDIO_ITEM_DESCRIPTION_DIALOG = 2;
    private final static int AUDIO_ITEM_INFO_DIALOG = 3;

    //------------------------------------------------------------------------------
    // Parent hierarchy
    private static boolean s_isParentReachable = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentHelper s_reachableCheck = new AndromoActivity.ParentHelper();

    @Override
    protected boolean isParentReachable() {
        return s_reachableCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //------------------------------------------------------------------------------
    // Analytics event names and screen titles
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //------------------------------------------------------------------------------
    // Activity state variables
    private AudioService audioService;
    /**
     * binding turns true when bindService is called and bound when playerConnection connects.
     * onStart binds only when both are false, so a second onStart before the connection arrives
     * does not bind twice; onStop unbinds when either is true and clears both.
     */
    private boolean bound = false;
    private boolean binding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent cache sync; onStop cancels it and clears the field, and a STATE_CHANGED
     * broadcast or a cache service connection replaces it with a new task.
     */
    private CacheSyncTask cacheSyncTask;

    //------------------------------------------------------------------------------
    // Object lifetime state (from instance state)
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a connected service plays track 0 and
     * clears it; refreshPlaylist sets it false.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    //------------------------------------------------------------------------------
    // Layout views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for while the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the animation when it finds this set, and the flag is kept across
     * recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item: it follows the expandable flag,
     * set in refreshPlaylist and restored from saved state.
     */
    private boolean needsRefresh;
    private LocalBroadcastManager localBroadcastManager;

    //------------------------------------------------------------------------------
    // Track info and help dialogs
    boolean showingTrackInfo;
    /**
     * The texts shown in the description dialog. showTrackInfo sets them, onPrepareDialog shows
     * each section whose text is non-empty, and they are saved and restored so the managed dialog
     * can be refilled after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. The TRACK_INFO context action sets it before showing
     * the progress dialog, onPrepareDialog reads it to start the lookup, and showTrackInfo, a
     * cancel or onDestroy clears it. It is saved as a parcelable so a recreated screen resumes the
     * lookup.
     */
    AudioItem pendingItem;
    private CacheController cacheController;
    private Playlist playlist;
    /**
     * Both are -1 when nothing is pending. They carry the chosen action and track across the
     * write-settings screen, the rationale dialog and the permission request, whose callbacks only
     * get back a request code.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshPlaylistAdapter and the player connection first sees a playlist and a service uses it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Set once in refreshPlaylist from the default display's rotation.
     */
    private int displayRotation = -1;
    // Track info message sources
    TrackInfoTask pendingTask;
    /**
     * volatile, so a value written on one thread is seen by reads on another without locking;
     * differsFromLastBad compares stream uris against it.
     */
    volatile String lastBadHtml;
    //------------------------------------------------------------------------------
    // Control variables
    private PlayerType streamType = PlayerType.STREAM;
    private TextView titleView;
    /**
     * One Toast is kept and reused by showToast, so repeated messages update a single toast.
     */
    private Toast toast = null;
    /**
     * The last text passed to setTitleText, even when no title view was found. Several places
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved so a recreated screen shows it again.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tints, replaced by applyColors: activeTint colors the controls and the indicators
     * when on, inactiveTint the shuffle and repeat indicators when off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected; shareActionEnabled decides whether the share item stays in the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each progressBlinker tick; the tick shows or hides the current time view from the
     * value before the flip.
     */
    private boolean blinkVisible = false;
	/**
	 * True once bindService for AudioCacheService succeeds or its connection arrives, and false
	 * after a disconnect or onStop's unbind; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper, the main
     * thread; track info results and dialog removals are posted through it so the dialog work
     * happens there.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must provide the music_controls stub, the recycler view and the
        // contentAdLayout that onCreate and refreshPlaylist look up; recyclerView is used without
        // a null check.
        setContentView(R.layout.audio_main);
    }



    //------------------------------------------------------------------------------
    // Lifetime

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // localBroadcastManager must be set here because onStart registers the receivers on it and
        // always runs after onCreate.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of the activity
        setToolbarTitle(R.string.Audio596932_activity_title);

        // The controls come from a ViewStub. With NO_ID as the inflated id, ViewStub leaves the id
        // the root view has in R.layout.music_controls instead of giving it the stub's id.
        ViewStub playerControl = (ViewStub)findViewById(R.id.music_controls);
        if (playerControl != null) {
            playerControl.setLayoutResource(R.layout.music_controls);
            playerControl.setInflatedId(View.NO_ID);
            View inflated = playerControl.inflate();
            if (inflated == null) {
                playerControl.setVisibility(View.GONE);
            }
        }

        // Hook up Play button handler
        if (playButton == null) {
            // Play and pause are kept in fields because setPlayPauseVisible toggles them later;
            // the other buttons only need a click listener. Each lookup is null-checked so a
            // layout without a control still works.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Hook up Pause button handler
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Hook up Back button handler
        ImageButton backButton = (ImageButton)findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        // Hook up Forward button handler
        ImageButton fwdButton = (ImageButton)findViewById(R.id.next);
        if (fwdButton != null) {
            fwdButton.setOnClickListener(this);
        }
        // Hook up shuffle indicator handler
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        // Hook up repeat indicator handler
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The playlist recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size, so it can skip a full relayout of the parent on item changes.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks themeStyle as not yet read, so it is read once per instance.
        if (-1 == themeStyle) {
			themeStyle = AppInfo.getThemeStyle(this);
		}

		// Runs after the list view and layout manager exist, because building a resource playlist
		// calls refreshPlaylistAdapter, which returns early without a recycler view.
		refreshPlaylist(savedInstanceState);
    }

	/**
	 * Restores the fields saved by onSaveInstanceState, then picks one of three paths: an idle
	 * manager and an expandable list start an asynchronous load, an idle manager and a fixed list
	 * build the playlist at once from resource arrays, and a busy manager leaves the list to the
	 * broadcast that follows its work. It ends by setting up the volume stream, the content ad,
	 * the rotation and the tints.
	 */
	private void refreshPlaylist(Bundle savedInstanceState) {
		// True when a track info dialog or a pending lookup was showing before recreation; then
		// loadPlaylist is passed 0 as its maximum age instead of a day.
		boolean alreadyDisplayingTrackInfo = false;
		if (savedInstanceState != null) {
			// Managed dialogs shown with showDialog are recreated by the framework after a
			// configuration change, and onPrepareDialog refills them from these fields, so they
			// must be restored here first.
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			alreadyDisplayingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			// A non-null item means a lookup was running; the recreated progress dialog's
			// onPrepareDialog starts it again from this item.
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (null != pendingItem) {
				alreadyDisplayingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Only a saved non-null status replaces the title; otherwise the layout's text stays.
			if (null != statusText) setTitleText(statusText);
			// needsRefresh and playlistExpandable restored here are recomputed below only when the
			// playlist manager is idle.
			startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (null != intent && null == savedInstanceState) {
			// -1 means no track was requested. The value is used by refreshPlaylistAdapter or by
			// the service connection, whichever runs with both a list and a service present. A
			// recreated screen asks again for none, so a track already playing goes on.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// isLoadingOrExpanding asks the manager whether work for this screen is still running; a
		// new request is made only when it is not, so a recreated screen does not start a second
		// load while the first one's broadcast is on its way.
		if (!Audio596932_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable list is built by the playlist manager and arrives by broadcast; a
			// fixed one is built here from the arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio596932_track_types, R.array.Audio596932_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; when track info is showing, accept it regardless of age
				needsRefresh = true;
				// A day is the largest age of saved list the
				// manager is asked to accept.
				loadPlaylist(showingTrackInfo || alreadyDisplayingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same path, load mode, modes and owner, so the
				// resource-built list and the manager-built one carry matching settings.
				expander.path = "Audio596932/playlist_2";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio596932_track_files, R.array.Audio596932_track_titles,
						R.array.Audio596932_track_descriptions, R.array.Audio596932_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences first, so the user's last
				// choice applies to a freshly built list.
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				// A new instance has no connected service yet, since playerConnection only runs
				// after onStart binds; so refreshPlaylistAdapter just shows the list, and any
				// autoPlayTrack waits for the connection.
				playlist = loaded.build();
				// Show contents immediately
				refreshPlaylistAdapter();
			}
		} else {
			if (null == savedInstanceState) {
				// On a fresh start with the manager busy there is no saved value, so expandability
				// is recomputed; after recreation the restored flags are kept.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596932_track_types, R.array.Audio596932_track_files);
			}
			if (Audio596932_PlaylistManager.isExpanding(this)) {
				// The menu usually does not exist yet here, so startRefreshAnimation only records
				// startProgressPending for onCreateOptionsMenu.
				startRefreshAnimation();
			}
		}

		// Set up to adjust hardware-volume controls on STREAM audio channel
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up to get ads if ads are specified for this app
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Ads load into contentAdLayout here and again in onDelayedAdLoad.
		AdManager.loadContentAd(this, adLayout);

		// Save the display rotation
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// displayRotation stays -1 when no display is returned.
		if (d != null) displayRotation = d.getRotation();
		// -1 asks applyColors to derive the tints from the toolbar theme rather than from a
		// toolbar swatch.
		applyColors(-1);
	}

    /**
     * Sets activeTint from the suggestion, or from the contrast color of the toolbar theme when
     * the suggestion is -1, then sets inactiveTint to a blend of the toolbar color with
     * activeTint. Play, pause, prev, next and the three texts get activeTint; the shuffle and
     * repeat indicators get inactiveTint until updateShuffleIndicator and updateRepeatIndicator
     * recolor them. The int -1 is also opaque white, 0xFFFFFFFF, so a white suggestion takes the
     * theme path.
     */
    private void applyColors(int suggestions) {
        if (suggestions == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                // Without a toolbar_theme attribute, activeTint keeps its previous value, at first
                // the field's initial value.
                activeTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
        	activeTint = suggestions;
        }
        // Without a toolbar theme both tints end up equal, so on and off indicators look the same.
        inactiveTint = activeTint;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            inactiveTint = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), activeTint);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(activeTint);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != v) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != v) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (null != tv) {
            tv.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int colorSuggestions) {
        // -1 means no header color, and then only the tints are reapplied; as in applyColors,
        // opaque white is the int -1 and is skipped too.
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout podcastControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != podcastControls) {
                podcastControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(colorSuggestions);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * we start by attempting to bind to the service
     */
    @Override
    public void onStart() {
        // Binds to AudioService with the START action and player type 0 and to AudioCacheService,
        // registers the three local receivers, then refreshes the controls. The service connection
        // usually arrives later, so this first refresh normally shows the idle state and
        // playerConnection refreshes again once connected.
        super.onStart();
        // streamType is reread on every start, so a player type changed in the preferences takes
        // effect on return.
        streamType = PodcastPreferences.getPlayerType(this);
        // Start and/or bind to the service
        if (!bound && !binding) {
            // Set before binding so that a repeated onStart, or onStop, sees the bind in progress.
            binding = true;
            // Start/connect the audio services for on-demand playback
            Intent intent = new Intent("com.valdaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; cacheBound stays false
            // then and onStop does not unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create intent filter for messages from the AudioService
        if (null == audioReceiver) {
            IntentFilter filter = new IntentFilter("com.valdaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valdaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.valdaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.valdaZa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Create a receiver to get results and errors from SetRingtoneService
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE_RINGTONE_SET);
            filter.addAction(ACTION_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Create a receiver to get results from the playlist manager
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Ensure the UI shows the current playlist state
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        // Runs only when returning from stopped, not on first start. For an expandable list it
        // reads the manager's last status: after an expansion the list is expanded again, after a
        // save the saved list is reloaded if it is at most a day old, and any other status changes
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio596932_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saving on every pause lets restoreListPosition scroll back after the list is rebuilt or
        // the screen returns.
        super.onPause();
        // Remember which list position is visible
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        // Saves the expandable list, cancels the cache sync, unbinds both services and unregisters
        // the receivers; onStart redoes the binds and registrations, so the two must stay paired.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio596932_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is already saving or expanding, so it does not
            // overlap with work on the same playlist file.
            savePlaylist();
        }
        // cancel(true) sets isCancelled, which both loops in doInBackground check for every track,
        // and keeps onPostExecute from redrawing the list.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Perform any cleanup of unneeded resources, etc.
        if (bound || binding) {
            // A bind still connecting is dropped too. Both flags are reset so the next onStart
            // binds again.
            unbindService(playerConnection);
            bound = false;
            binding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (null != audioReceiver) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends the once-a-second progressUpdater chain, since it reposts
        // only while seekBar is set; titleView is looked up again by the next setTitleText.
        titleView = null;
        seekBar = null;
        // Also clears any pending animation request, so the next onCreateOptionsMenu does not
        // start a stale spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup, and drops the pending item and the service reference so
        // this instance holds neither after destroy.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a restart for a configuration change; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //------------------------------------------------------------------------------
    // Instance state

    @SuppressWarnings("NullableProblems")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is written only when present, matching the null result on restore. The
        // dialog's scroll offset is read from its live ScrollView only while the dialog is
        // showing; otherwise the key is absent and restore uses 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (null != v) {
                    infoScrollY = v.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //------------------------------------------------------------------------------
    // Refresh the playlist from the web service

    private void expandPlaylist() {
        // Hands the manager a playlist built from an expander with this screen's path, modes and
        // owner but no resource arrays, through the static setLoadedPlaylist, before starting it;
        // the intent then carries the four resource array ids and the save file name. The result
        // comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either stops the
        // spinner started here.
        Intent intent = new Intent("com.valdaZa.Audio596932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596932_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio596932/playlist_2";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
        Audio596932_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.valdaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596932_track_files);
		intent.putExtra("com.valdaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596932_track_titles);
		intent.putExtra("com.valdaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596932_track_descriptions);
		intent.putExtra("com.valdaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596932_track_types);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596932_playlist.json");
        // Asks for a save after expanding; the EXPANDED handler, unlike the LOADED one, does not
        // call savePlaylist itself.
        intent.putExtra("com.valdaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved position. With a playlist and a connected service it handles a pending autoplay once:
	 * the request is cleared whether or not a track was started.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
			AudioListAdapter audiolistAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596932);
			recyclerView.setAdapter(audiolistAdapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (null != adapter) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                // First check for explicit, externally set track to play.
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only if the service is stopped, or paused on another list.
                // Example: autoPlayTrack 3 with the service paused on this same list leaves it
                // paused; with it stopped, track 3 plays; with it playing, nothing changes. In
                // every case autoPlayTrack goes back to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Next check for externally triggered autoplay.
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
	}

    //------------------------------------------------------------------------------
    // @Implement AudioListAdapter.OnItemClickListener
    
    @Override
    public final void onTrackSelected(int position) {
        // A negative position such as RecyclerView.NO_POSITION is ignored.
        if (position < 0) { return; }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the displayed list's current index first; then, if the adapter has an item at index
     * and the service is connected, gives the service this playlist and starts it with a play
     * intent carrying the index. startService keeps the service running apart from this activity's
     * binding, and the bind in the not-bound path reconnects the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // An index outside the adapter's range gives no item, and then nothing is sent to the
        // service.
        AudioItem item = null != adapter ? adapter.getItem(index) : null;
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0; // Reset the retry count
            audioService.setAutoPlay(false); // Drop any play that waits for a playlist
            // Start the audioService for on-demand playback
            Class<?> serviceClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
            intent.putExtra("com.valdaZa.extra.TRACK_INDEX", index);
            startService(intent);
            // Get rid of cached titleView
            titleView = null;
            // Bind in case the service hasn't started yet
            if (!bound) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already running so refresh UI
                refreshPlayerUi();
            }
        }
    }
    
    //------------------------------------------------------------------------------
    // Persisted state management

    private SharedPreferences getPrefs() {
        // Shuffle and repeat are stored in this named file, reachable by any code that opens it by
        // name, while the list position uses getPreferences, which is private to this activity
        // class.
        return getSharedPreferences("com.valdaZa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the running service, the displayed list, the indicator and the stored
     * preference, so the next getRepeatMode returns it; commit writes synchronously. A null or
     * empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences p = getPrefs();
        if (null != p) {
            SharedPreferences.Editor ed = p.edit();
            if (null != ed) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The displayed list and the service's list can be different objects. SHUFFLE always
     * reshuffles the displayed list, and reshuffles the service's list only when its order differs
     * from the displayed one. When both are one object, as after playerConnection adopts the
     * service's list, the first shuffle already leaves them in the same order, so the list is not
     * shuffled twice. SEQUENTIAL only sets the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist activePlaylist = null;
        if (null != playlist) { // The one that's stored and displayed, maybe not running
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (null != audioService) { // The one that's actually running, maybe not displayed
            activePlaylist = audioService.getPlaylist();
        }
        if (null != activePlaylist) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The list shows the tracks in their new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) adapter.notifyDataSetChanged();
        SharedPreferences p = getPrefs();
        if (null != p) {
            SharedPreferences.Editor ed = p.edit();
            if (null != ed) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stored value first, then the displayed list, the service, and OFF. loadRepeatMode returns
     * null only when getPrefs returns null, because a missing key reads as OFF, so the stored
     * value, defaulting to OFF, is what decides while preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: a missing preference reads as SEQUENTIAL, so the fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (null == playlistMode) {
            if (null != playlist) {
                playlistMode = playlist.shuffleMode;
            } else if (null != audioService) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p = getPrefs();
        if (null != p) {
            // Enum.valueOf throws IllegalArgumentException if the stored string names no
            // RepeatMode constant.
            String sMode = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(sMode);
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences p = getPrefs();
        if (null != p) {
            String sMode = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(sMode);
        }
        return playlistMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (null != p) {
            int i = p.getInt("listIndex", 0);
            if (null != layoutManager) layoutManager.scrollToPosition(i);
        }
    }

    private void saveListPosition() {
        if (null != layoutManager) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example on an empty
            // list or when one row is taller than the view; 0 is stored then.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (null != p) {
                SharedPreferences.Editor ed = p.edit();
                if (null != ed) {
                    ed.putInt("listIndex", firstItem);
                    if (null != playlist) {
                        // Also records the playlist's state name and current index next to the
                        // list position.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    // We want an options menu so we override these methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflates the options, keeps share as an always-shown action only when
        // shareActionEnabled, and keeps the refresh item only when needsRefresh. refreshItem is
        // remembered for the refresh animation; when the item is removed, refreshItem is null and
        // startRefreshAnimation falls back to setting startProgressPending.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before the menu existed.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked items follow the current getShuffleMode
        // and getRepeatMode, including changes made with the indicator buttons.
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (null != playlistMenu) {
            SubMenu playlistOptions = playlistMenu.getSubMenu();
            if (null != playlistOptions) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                MenuItem playlistModeMenuItem = playlistOptions.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != playlistModeMenuItem) {
                    playlistModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenu) {
            SubMenu repeatOptions = repeatMenu.getSubMenu();
            if (null != repeatOptions) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem repeatModeMenuItem;
                // OFF and any unlisted mode check the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItem = repeatOptions.findItem(R.id.repeat_mode_single);
                        if (null != repeatModeMenuItem) {
                            repeatModeMenuItem.setChecked(true);
                        }
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItem = repeatOptions.findItem(R.id.repeat_mode_all);
                        if (null != repeatModeMenuItem) {
                            repeatModeMenuItem.setChecked(true);
                        }
                        break;
                    case OFF:
                    default:
                        repeatModeMenuItem = repeatOptions.findItem(R.id.repeat_mode_off);
                        if (null != repeatModeMenuItem) {
                            repeatModeMenuItem.setChecked(true);
                        }
                        break;
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        // Repeat items act only when a playlist exists and otherwise fall through to super; share,
        // stop, goto_current_track and refresh always report the item as handled.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String msg = "";
                // If a track is playing or paused use the service's track, otherwise the playlist's current one
                if (audioService != null && audioService.isPrepared()) {
                    // With a prepared track, the message is built from the service's now-playing
                    // text, skipped when empty or equal to no_track, followed after a space by the
                    // current item's uri if it is shareable. Example: text Song and a shareable
                    // uri u give the listening_to string for Song, a space and u; an empty text
                    // with a shareable uri gives u alone.
                    String titleOfItemCurrentlyListeningTo = audioService.getNowPlayingText();
                    if (titleOfItemCurrentlyListeningTo != null && titleOfItemCurrentlyListeningTo.length() > 0 && !titleOfItemCurrentlyListeningTo.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, titleOfItemCurrentlyListeningTo);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no prepared track, the displayed list's current item is described
                    // instead, when it has one.
                    msg = describeItem(playlist.getCurrentItem());
                }
                // An empty message falls back to the listening_to string with the app name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    // The stop action is sent to the bound service's runtime class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
            case R.id.refresh:
                // Save the list position before refreshing the list
                saveListPosition();
                // The position is saved first so the rebuilt list can scroll back to it in
                // refreshPlaylistAdapter.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				handled = true;
                break;
			default:
                handled = false;
                break;
        }
		if (handled) return handled;
        // Fall through to super's behavior
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a list is displayed, and isSamePlaylist matches them.
     * The receivers, the play/pause toggle and the prev/next buttons use it so playback of a list
     * not shown here does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //------------------------------------------------------------------------------
    // @Implement AudioListAdapter.OnItemContextListener (See also context menu event handlers below)

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Builds the menu only for a valid position. Each entry's item id is the position and its
        // group id the action, which onContextItemSelected decodes. Track info is offered only
        // when the item exists, and the ringtone entry also needs a phone-capable device.
        if (null != playlist && playlist.isValidIndex(position)) { // Context menu requires an item, not a divider
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_CONTEXT_MENU_GID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GID_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GID_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GID_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the action and track in fields for the asynchronous callbacks, then takes one of
     * three paths: with the permission already granted it acts at once and clears both fields;
     * when a rationale is wanted a dialog shows and its OK makes the request; otherwise the
     * request is made directly. The answer reaches onRequestPermissionsResult with
     * permissionRequestCode as its code.
     */
    private void requestStoragePermission(int permissionRequestCode, int pendingTrackIndex) {

        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission if accepted.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any answer other than OK, and a cancel below, drops the pending
                                // action.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio596932.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio596932.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio596932.this.permissionRequestCode = -1;
                                        Audio596932.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio596932.this.permissionRequestCode = -1;
                                Audio596932.this.pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission was already granted, go directly
            switch (permissionRequestCode) {
                // Request codes other than the three sound groups do nothing here.
                case AUDIO_CONTEXT_MENU_GID_SET_AS_RINGTONE: // Ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_CONTEXT_MENU_GID_SET_AS_NOTIFICATION: // Notification
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_CONTEXT_MENU_GID_SET_AS_ALARM: // Alarm
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; closing the dialog with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Requests needed permissions for set as ringtone, etc.
     *
     * @param requestCode int sent in the original request
     * @param permissions String[] of permissions requested
     * @param grantResults int[] of permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 act on the saved pendingTrackIndex only when the first result is a grant; a
        // cancelled request gives empty arrays and does nothing. Other codes go to super. Both
        // fields are cleared afterwards in every case.
        switch (requestCode) {
            case AUDIO_CONTEXT_MENU_GID_SET_AS_RINGTONE: { // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case AUDIO_CONTEXT_MENU_GID_SET_AS_NOTIFICATION: { // Notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case AUDIO_CONTEXT_MENU_GID_SET_AS_ALARM: { // Alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1; // Reset requestCode to something unambiguous
        pendingTrackIndex = -1; // Reset as above
    }

    /**
     * Records the action and track, then asks the user; OK opens the system screen for this
     * package's write-settings access with request code 50, which onActivityResult matches. Any
     * other answer or a cancel clears both fields.
     */
    private void requestWriteSettings(int permissionRequestCode, int pendingTrackIndex) {

        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        // Ask the user to allow modifying system settings; the result comes back in onActivityResult
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio596932.this.permissionRequestCode = -1;
                            Audio596932.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio596932.this.permissionRequestCode = -1;
                    Audio596932.this.pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // The result code is not consulted; write access is checked directly with
        // canWriteSettings. When granted and an action is still pending, the flow continues to the
        // storage permission step; otherwise both fields are cleared.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // Try again, now that modifying system settings is allowed
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // If not enabled, give up
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE hides
     * the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clears the pending task and item before posting, so a cancel that arrives later finds
     * nothing to stop, and does the dialog work on the handler's thread. A null or empty result
     * gives only the item title and an empty statistics section; the non-stream lookups always
     * pass null. Artist, album and year are always empty here, so onPrepareDialog hides those
     * sections.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing the progress dialog also makes the framework forget it, so the next
                    // showDialog for it creates a fresh one and runs onPrepareDialog again.
                    removeDialog(AUDIO_ITEM_INFO_DIALOG);
                    if (null != result && result != LoadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        // Example: title News and song title Live give News, two line separators,
                        // then Live.
                        if (result.getSongTitle().length() > 0) {
                            infoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // A nonzero streamStatus picks the online string; the statistics follow on
                        // separate lines: current with unique listeners, peak, maximum and
                        // bitrate.
                        infoShoutcast = getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + sep + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new dialog starts at the top; only a recreated one restores a saved
                    // offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog through onCreateDialog the first time and
                    // calls onPrepareDialog on every show, which is where these fields reach the
                    // views.
                    showDialog(AUDIO_ITEM_DESCRIPTION_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null text and for the uri recorded in lastBadHtml. Example: with lastBadHtml u1,
     * u1 gives false and u2 gives true.
     */
    private boolean differsFromLastBad(String text) {
        return text != null && !text.equals(lastBadHtml);
    }

	/**
	 * The description dialog's view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. Both OK and a cancel clear showingTrackInfo, so
	 * a closed dialog is not brought back after recreation. The progress dialog's cancel stops the
	 * lookup and removes the dialog, so the next request builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context;
		switch(id) {
			case AUDIO_ITEM_DESCRIPTION_DIALOG:
				context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
 				dialog = new AlertDialog.Builder(context).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}  
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case AUDIO_ITEM_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(AUDIO_ITEM_INFO_DIALOG);
                        }
                    }
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the description dialog from the info fields: the title, with track_has_no_title
		// for an empty one, then five sections, each shown with its heading and rule when its text
		// is non-empty and set to GONE otherwise. For the progress dialog it starts the lookup for
		// pendingItem.
		super.onPrepareDialog(id, dialog);
		TextView tv;
		View headerView = null, ruleView = null;
		if (id == AUDIO_ITEM_DESCRIPTION_DIALOG) {
			if (showingTrackInfo && null != trackInfoView) {
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != tv) {
					if (infoTitle != null && infoTitle.length() > 0) {
						tv.setText(infoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				ruleView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (null != headerView) headerView.setVisibility(View.VISIBLE);
					if (null != ruleView) ruleView.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(infoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headerView) headerView.setVisibility(View.GONE);
					if (null != ruleView) ruleView.setVisibility(View.GONE);
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				ruleView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (null != headerView) headerView.setVisibility(View.VISIBLE);
					if (null != ruleView) ruleView.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(infoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headerView) headerView.setVisibility(View.GONE);
					if (null != ruleView) ruleView.setVisibility(View.GONE);
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				ruleView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (null != headerView) headerView.setVisibility(View.VISIBLE);
					if (null != ruleView) ruleView.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(infoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headerView) headerView.setVisibility(View.GONE);
					if (null != ruleView) ruleView.setVisibility(View.GONE);
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (null != headerView) headerView.setVisibility(View.VISIBLE);
					if (null != ruleView) ruleView.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(infoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headerView) headerView.setVisibility(View.GONE);
					if (null != ruleView) ruleView.setVisibility(View.GONE);
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				ruleView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (null != headerView) headerView.setVisibility(View.VISIBLE);
					if (null != ruleView) ruleView.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(infoDescription);
						tv.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// infoScrollY is read when the posted runnable runs, after the dialog's
						// layout, so the ScrollView has content to scroll to the saved offset.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (null != headerView) headerView.setVisibility(View.GONE);
					if (null != ruleView) ruleView.setVisibility(View.GONE);
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}	
			}
		} else if (id == AUDIO_ITEM_INFO_DIALOG) {
			// Preparing the progress dialog is what starts the lookup. A live stream uses
			// MetadataFetchTask, an asset uses AssetInfoTask on its file descriptor, and any other
			// item uses StreamInfoTask. Each one ends in showTrackInfo.
			if (null != pendingItem) {
                // item is captured as a final local because the callbacks run after pendingItem
                // may have been cleared or replaced.
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // Web-streamed track
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        // A live stream not recorded as failing is fetched with MetadataFetchTask,
                        // and a failure records its uri. Example: s1 fails and is recorded, so
                        // info for s1 then shows at once without a fetch; a failing s2 replaces
                        // s1, so s1 would be fetched again.
                        MetadataFetchTask task = new MetadataFetchTask(new TaskCallback<LoadResult>() {

                            @Override
                            public void updateUi(boolean success, LoadResult result) {
                                // A stream whose statistics could not be read is not asked again
                                if (!success) lastBadHtml = item.uri;
                                showTrackInfo(item, result);
                            }
                        });
                        // Kept so the progress dialog's cancel and onDestroy can stop it.
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // This stream already failed before, so don't try it again
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Non-stream lookups ignore both success and the TrackInfo result, so their
                    // dialog shows only the title and description.
                    TaskCallback<TrackInfo> listener = new TaskCallback<TrackInfo>() {
                        @Override
                        public void updateUi(boolean success, TrackInfo result) {
                            showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset()) {
                        // Stored track
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileStr = item.uri;
                            String folder = null != playlist ? playlist.folder : null;
                            // With folder "audio" and uri "a.mp3" the path is "audio/a.mp3". A
                            // null or empty folder, or no playlist yet (a restored dialog while the
                            // list loads), leaves the uri as it is.
                            final String assetPath = (folder != null && (!"".equals(folder))) ? (folder + "/" + fileStr) : fileStr;
                            // openFd throws an IOException, such as FileNotFoundException, for a
                            // missing asset or one stored compressed; the catch below then shows
                            // the dialog without statistics.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // Posting lets the dialog being prepared finish showing before it is
                            // removed and the empty info is shown.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(AUDIO_ITEM_INFO_DIALOG);
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote but not web-streamed track
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example a restored progress dialog whose lookup had
                // already ended, the dialog is removed by a posted runnable so it goes away after
                // the current show returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(AUDIO_ITEM_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    // @Override for Activity (See also @Implement AudioListAdapter.OnItemContextListener above)

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu, and the group id selects the
        // action. An id of -1 goes to super.
        final int index = item.getItemId();
        // onCreateContextMenu only adds positions validated against the playlist, so -1 never
        // comes from it and goes to super.
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start
                // the lookup.
                case AUDIO_CONTEXT_MENU_GID_TRACK_INFO:
                    if (null != playlist) {
                        AudioItem aItem = playlist.getItem(index);
                        if (aItem != null) {
                            pendingItem = aItem;
                            showDialog(AUDIO_ITEM_INFO_DIALOG);
                        }
                    }
                    break;
                // Builds a PendingIntent that asks AudioService to play this index, carrying the
                // playlist id, the manager prefix, the title, and a second PendingIntent that can
                // reload the saved list, then queues the download with it. Only downloadable,
                // non-live items qualify.
                case AUDIO_CONTEXT_MENU_GID_DOWNLOAD_AND_PLAY:
                    if (null != playlist) {
                        AudioItem aItem = playlist.getItem(index);
                        // Play after download completes
                        if (null != aItem && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from PendingIntentIds.
                            // PendingIntent equality ignores extras, so with a repeated code and
                            // an equal intent, getService with flags 0 would hand back the
                            // existing one with its old extras and old track index.
                            int autoPlayRequestCode = PendingIntentIds.next();
                            Playlist aPlaylist = playlist;
                            String itemTitle = aItem.title;
                            Intent autoPlayIntent = new Intent("com.valdaZa.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
                            if (null != aPlaylist) {
                                autoPlayIntent.putExtra("com.valdaZa.extra.PLAYLIST_ID", aPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.valdaZa.extra.PLAYLIST_MANAGER_PREFIX", Audio596932_PlaylistManager.getActionPrefix());
                            if (null != itemTitle && !itemTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.valdaZa.extra.TITLE", itemTitle);
                            }
                            // Give AudioService an intent it can use to reload the playlist
                            Intent loadIntent = Audio596932_PlaylistManager.createLoadIntent(this, "Audio596932_playlist.json");
                            autoPlayIntent.putExtra("com.valdaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                            PendingIntent autoPlayPI = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                            if (null != autoPlayPI) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent, which starts the service
                                // if needed.
                                if (null != cacheService) {
                                    cacheService.download(aItem.uri, false, true, autoPlayPI);
                                } else {
                                    // AudioCacheService will be triggered by intent as well, starting it if necessary
                                    Intent queueIntent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.valdaZa.extra.FROM_URI", aItem.uri);
                                    queueIntent.putExtra("com.valdaZa.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.valdaZa.extra.AUTOPLAY_INTENT", autoPlayPI);
                                    startService(queueIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download with autoplay off; the same downloadable and non-live
                // checks as above apply.
                case AUDIO_CONTEXT_MENU_GID_DOWNLOAD:
                    if (null != playlist) {
                        AudioItem aItem = playlist.getItem(index);
                        if (null != aItem && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.requestDownload(aItem.uri);
                            } else {
                                // AudioCacheService will be triggered by intent as well, starting it if necessary
                                Intent queueIntent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.valdaZa.extra.FROM_URI", aItem.uri);
                                queueIntent.putExtra("com.valdaZa.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing is sent.
                case AUDIO_CONTEXT_MENU_GID_CANCEL_DOWNLOAD:
                    if (null != playlist && null != cacheService) {
                        AudioItem aItem = playlist.getItem(index);
                        if (null != aItem) {
                            cacheService.cancelDownload(aItem.uri);
                        }
                    }
                    break;
                // Both play entries start the track through playTrackAt, the same path as a row
                // tap.
                case AUDIO_CONTEXT_MENU_GID_PLAY_AFTER_DOWNLOAD:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_CONTEXT_MENU_GID_PLAY_DOWNLOAD:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the pressed row is the current track of the list
                // the service is playing; on any other row they do nothing.
                case AUDIO_CONTEXT_MENU_GID_PAUSE:
                    if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0; // Reset the retry count
                        audioService.setAutoPlay(false); // Drop any play that waits for a playlist
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GID_STOP:
                    if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0; // Reset the retry count
                        audioService.setAutoPlay(false); // Drop any play that waits for a playlist
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the playing track, the service seeks to 0 and the cache size is reset; for
                // any other track only the cache size is reset, and only with a bound cache
                // service. The list is redrawn only when something was reset.
                case AUDIO_CONTEXT_MENU_GID_RESTART:
                    if (null != audioService && null != playlist) {
                        boolean restarted = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0; // Reset the retry count
                            audioService.setAutoPlay(false); // Drop any play that waits for a playlist
                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setSize(playlist.itemAt(index), 0);
                            }
                            restarted = true;
                        } else if (null != cacheService) {
                            cacheService.setSize(playlist.itemAt(index), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                case AUDIO_CONTEXT_MENU_GID_DELETE_CACHED_DOWNLOAD:
                    if (null != playlist) {
                        AudioItem aItem = playlist.getItem(index);
                        if (null != aItem) {
                            if (null != cacheService) {
                                cacheService.deleteCache(aItem.uri);
                            } else {
                                // AudioCacheService will be triggered by intent as well, starting it if necessary
                                Intent deleteIntent = new Intent("com.valdaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valdaZa.extra.FROM_URI", aItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Write-settings access comes first: with it granted the storage permission step
                // runs, otherwise the user is sent to grant it and onActivityResult continues.
                // Example on API 23 and later without access: the dialog, the system screen,
                // onActivityResult with code 50, requestStoragePermission, the permission prompt,
                // onRequestPermissionsResult and finally setAsSound.
                case AUDIO_CONTEXT_MENU_GID_SET_AS_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ask for permission to write to Settings first
                        if (canWriteSettings()) {
                            requestStoragePermission(AUDIO_CONTEXT_MENU_GID_SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettings(AUDIO_CONTEXT_MENU_GID_SET_AS_RINGTONE, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GID_SET_AS_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(AUDIO_CONTEXT_MENU_GID_SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(AUDIO_CONTEXT_MENU_GID_SET_AS_NOTIFICATION, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GID_SET_AS_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(AUDIO_CONTEXT_MENU_GID_SET_AS_ALARM, index);
                        } else {
                            requestWriteSettings(AUDIO_CONTEXT_MENU_GID_SET_AS_ALARM, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GID_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(index);
                            if (null != aItem) {
                                String msg = describeItem(aItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer; every known group returns true below,
                    // even when its checks kept it from acting.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for a ringtone a phone-capable device; each failure shows its own toast.
     * Passing all, it sends the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setAsSound(int pendingTrackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem aItem = null;
                if (playlist.isValidIndex(pendingTrackIndex)) {
                    aItem = playlist.getItem(pendingTrackIndex);
                }
                if (null != aItem) {
                    if (aItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else  if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Ask SetRingtoneService to install the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valdaZa.SetRingtoneService.AUDIO_ITEM", aItem);
                        intent.putExtra("com.valdaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valdaZa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * setAsSound is only called with those three.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Builds the text inside the listening_to string. With a title, the non-empty subtitle, artist
     * and album follow in parentheses separated by commas, and a shareable uri follows after a
     * space. Example: title Song, empty subtitle, artist Band and album LP give Song (Band, LP).
     * With no title the uri alone is used; a null item leaves the text empty.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;

            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            } else {
                String meta = item.subtitle;
                String artist = item.artist;
                String album = item.album;
                boolean haveMeta = (meta != null && meta.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                if (haveMeta || haveArtist || haveAlbum) {
                    title = title + " (";
                    if (haveMeta) {
                        title += meta;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                    } else if (haveAlbum) {
                        title += album;
                    }
                    title += ")";
                }
                msg = title;
                if (item.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    //------------------------------------------------------------------------------
    // View.OnClickListener
    
    @Override
    public void onClick(View v) {
        // Play hands the displayed list to the service and plays its current index, or 0 without a
        // list; pause and stop send their actions; prev and next move the service when it plays
        // this list and otherwise only the displayed list's index; the indicators toggle shuffle
        // and cycle repeat.
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // Start the audio service for on-demand playback
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0; // Reset the retry count
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valdaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without the service on this list, the previous track only becomes current in the
                // displayed list and the rows are redrawn; nothing plays.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // As with prev: next with MANUAL only moves the displayed index when the service
                // is not on this list.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the current stored mode and shows the matching message; the stored
                // mode changes only through setShuffleMode.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: // Off goes to single
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // Single goes to all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // All goes to off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    // Local broadcast messages from AudioService

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service is playing this displayed list, so
         * playback of another list does not change these controls. STATE_CHANGED updates the
         * buttons, seek bar and title for the new state, then redraws the rows and starts a new
         * cache sync.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.valdaZa.broadcast.STATE_CHANGED".equals(action)) {
                String serviceStateString = intent.getStringExtra("com.valdaZa.extra.STATE");
                // Enum.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name.
                AudioService.State serviceState = AudioService.State.valueOf(serviceStateString);
                switch (serviceState) {
                    // Preparing resets the position to 0:00 and shows the pause button;
                    // startBlinking stops the blink and leaves the time visible.
                    case Preparing:
                        // Our title is now the preparing title from the service
                        if (null != audioService) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        isAutoRefreshEnabled();
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        startBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        // Paused starts the blink, so the current time flashes until a later state
                        // calls startBlinking.
                        if (null != progressBlinker) progressBlinker.start();
                        break;
                    case Stopped:
                        // Finish current progress operations
                        if (seekBar == null) {
                            // seekBar may be null after onStop cleared it, so it is looked up
                            // again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        // Make sure the Play button is visible
                        setPlayPauseVisible(false);
                        startBlinking();
                        // Clear the title unless it already shows the no-track status
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // do nothing
                        } else {
                            // The title is cleared only when it holds a real status; a null status
                            // or the no_track text is left alone.
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
                // Each state change queues a fresh sync so cache statuses such as PLAYING, PAUSED
                // or STOPPED follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio596932.this;
                cacheSyncTask.execute();
            } else if ("com.valdaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar's max, the track duration set
                // in refreshPlayerUi. Without a seek bar the update is ignored.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valdaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleUpdateEnabled();
                String titleStr = intent.getStringExtra("com.valdaZa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. When the service is stopped and the
                // title holds a real status, the title is cleared instead of showing the new text.
                if (titleStr == null || titleStr.length() == 0) {
                    titleStr = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        // If stopped, erase the title
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            titleStr = "";
                        }
                    }
                }
                setTitleText(titleStr);
            } else if ("com.valdaZa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.valdaZa.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line and become statusText, so while titleView is
                // cached refreshPlayerUi does not overwrite them with the now-playing text.
                String message = intent.getStringExtra("com.valdaZa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    // Local broadcast messages from SetRingtoneService

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SET_RINGTONE_RINGTONE_SET.equals(action)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    //------------------------------------------------------------------------------
    // Local broadcast messages from PlaylistManager

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED take the manager's list, reapply the stored shuffle and repeat
         * modes, sync the service, redraw and update the indicators; LOADED also saves the list
         * and refreshes the controls. NOT_LOADED starts an expansion instead. Among the error
         * statuses only ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action)) {
                // Whether the service is running the list being replaced
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // playlistMatch is computed before playlist is replaced because it compares the
                // service's list with the old displayed one. The modes are read here, also before
                // the replacement, so the user's stored choice overrides whatever the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio596932_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Now save it so it can be used until the next refresh
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0; // Reset the retry count
                    }
                    isAutoRefreshEnabled();
                    refreshPlayerUi();
                    isLoggingEnabled();
                    // A list paused on the service resumes blinking after the reload.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (null != progressBlinker) progressBlinker.start();
                    }
                    isCacheEnabled();
                }
            } else if (ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved playlist, so build a new one
                expandPlaylist();
            } else if (ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action)) {
                // Whether the service is running the list being replaced
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio596932_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0; // Reset the retry count
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when no list was delivered.
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
            } else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String errorStatus = intent.getStringExtra("com.valdaZa.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist before calling, so playlist and newPlaylist are the same list
        // here. When the service's list matches it, only its state is copied before it is handed
        // over. When it does not match but isSamePlaylist holds, the service's current track is
        // carried over: its index is kept if it still points at the playing item, otherwise the
        // playing item is searched in the new list by item and then by uri. When the service has a
        // different list, the method returns and the service keeps it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 2 no longer holds the playing item, and that
                    // item sits at 4 in the new list, so 4 becomes the new list's current index.
                    if (currentTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = newPlaylist.indexOf(current);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's state so the rows can show the service's
                // playing or paused state.
                newPlaylist.state = audioService.getState();
            }
            // A service with no list gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    //------------------------------------------------------------------------------
    // Refresh animation
    
	private void startRefreshAnimation() {
        // With the refresh item present, the progress view replaces its icon now; otherwise the
        // request is kept in startProgressPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
	}
	
	private void stopRefreshAnimation() {
        // Setting a null action view brings back the item's icon.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
	}

    //------------------------------------------------------------------------------
    // Constant flags

    private static boolean isAutoRefreshEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isTitleUpdateEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    //------------------------------------------------------------------------------
    // Local broadcast messages from AudioCache service

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // No cache service, or a null or empty uri, counts as not available. Otherwise the file
        // must exist at the path the cache service gives for the uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A task to sync the cache to the playlist and reflect accurate state in the UI
     */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set before execute; doInBackground reads the activity's playlist, services and settings
		 * from the background thread.
		 */
		Audio596932 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns true when any cache flag changed. With a player service it reconciles pins and
		 * statuses, requests queued downloads, marks tracks no longer playing as STOPPED and sets
		 * the playing track's status; without one it only reconciles pins. Each loop checks
		 * isCancelled for every track, so a cancel from onStop ends it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean cacheChanged = false;
			// No playlist or no cache service means nothing to sync, and false is returned.
			if (activityPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoStart = CacheSettings.isAutoQueueEnabled();
				AudioCacheService audioCacheService = activity.cacheService;
				if (activity.audioService != null) {
					boolean playerIsRunningThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player runs another list, each item is compared with
					// AudioItem.empty() instead of the playing item.
					AudioItem localPlaying = playerIsRunningThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						// Verify downloads match playlist items
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String currentURI = item.uri;
							boolean isExactlyTheItem = item.isSameAs(localPlaying);
							if (audioCacheService.isTracked(currentURI)) {
								CacheItem cacheItem = audioCacheService.getItem(currentURI);
								// Pin rules: a pinned item stays pinned only while caching is
								// enabled and its file exists; an unpinned DOWNLOADED item gets
								// pinned in that case and is reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(currentURI))) {
										audioCacheService.setPinned(currentURI, false);
										cacheChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(currentURI)) {
										audioCacheService.setPinned(currentURI, true);
									} else {
										audioCacheService.setStatus(currentURI, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.Status currentStatus = cacheItem.status;
								// With auto-queue on, a QUEUED downloadable non-live item is
								// requested; an item still marked PLAYING or STREAMING that is not
								// the one playing on this list is set to STOPPED.
								if (autoStart && currentStatus == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.requestDownload(item.uri);
									}
								} else if ((currentStatus == CacheItem.Status.PLAYING || currentStatus == CacheItem.Status.STREAMING) && (!playerIsRunningThisPlaylist || !isExactlyTheItem)) {
									// It was playing but it won't be anymore, so mark it stopped
									audioCacheService.setStatus(currentURI, CacheItem.Status.STOPPED);
									cacheChanged = true;
								}
							}
							// The playing item gets STREAMING or PLAYING from isStreaming, or
							// PAUSED when paused; in any other player state it is skipped without
							// a change.
							if (playerIsRunningThisPlaylist && isExactlyTheItem) {
								// The track being synced is the one being played
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audioCacheService.setStatus(currentURI, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(currentURI, CacheItem.Status.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									audioCacheService.setStatus(currentURI, CacheItem.Status.PAUSED);
								}
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a player only the pin rules apply; continue skips tracks that need
					// no change, so cacheChanged is set only for real updates.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String currentURI = item.uri;
							if (audioCacheService.isTracked(currentURI)) {
								CacheItem cacheItem = audioCacheService.getItem(currentURI);
								if (cacheItem.pinned) {
									if (cachingEnabled && activity.isCachedFileAvailable(currentURI)) {
										continue;
									}
									audioCacheService.setPinned(currentURI, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(currentURI)) {
										audioCacheService.setPinned(currentURI, true);
									} else {
										audioCacheService.setStatus(currentURI, CacheItem.Status.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The raw AsyncTask type makes the result an Object, boxed from the boolean returned
			// above.
			Boolean changed = (Boolean)result;
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && changed && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The maximum age is in milliseconds: a day is 86,400,000, and refreshPlaylist passes 0 when
	 * track info was showing.
	 */
	private void loadPlaylist(long playlistTTLMills) {
		Intent intent = new Intent("com.valdaZa.Audio596932.PlaylistManager.action.LOAD", null, this,
				Audio596932_PlaylistManager.class);
		intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596932_playlist.json");
		intent.putExtra("com.valdaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistTTLMills);
		startService(intent);
	}

	/**
	 * The list travels through the static setLoadedPlaylist before the service starts; the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valdaZa.Audio596932.PlaylistManager.action.SAVE", null, this,
				Audio596932_PlaylistManager.class);
		intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596932_playlist.json");
		Audio596932_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	//------------------------------------------------------------------------------
    // Refresh the UI to reflect the state of AudioService
    private void refreshPlayerUi() {
		// Looked up on every call because onStop clears seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service on this list: enable the bar, and for a prepared track set its
			// range to the duration, fill the title, position and total time, and start the
			// once-a-second updater while playing. Otherwise the controls go idle with no_track as
			// the title.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek bar's range is the track duration, so its progress uses the same
					// units as getCurrentPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
			    	// The title is replaced only when no title view is cached or it holds nothing
			    	// or no_track, so an error or status already shown stays.
			    	if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
			    		setTitleText(audioService.getNowPlayingText());
			    	}
				    int seekPosition = audioService.getCurrentPosition();
					// -1 from getCurrentPosition or getDuration shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
				    	// Reset the progress bar
						seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
					}
				    int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
				    if (audioService.isPlaying()) {
	                    // progressUpdater reposts itself every 1000 ms while playing, so one post
	                    // here starts the chain.
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
				} else {
					// Reset the progress bar
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				        // Only user drags seek. The setProgress calls from progressUpdater and the
				        // receiver also reach this listener with fromUser false, and those must
				        // not move the playback position.
				        if (fromUser) {
				        	if (null != audioService) {
				        		if (isPlayingPlaylist()) {
				        			audioService.seekTo(progress);
								}
					            setCurrentTimeText(TimeFormatter.format(progress));
				        	}
				        }
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				// Reset the progress bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
		    	// Set an idle status
		    	setPlayPauseVisible(false);
		    	setCurrentTimeText("0:00");
		    	setTotalTimeText("0:00");
		    	setTitleText(getString(R.string.no_track));
		    	startBlinking();
	            // Refresh all rows of the list so that the playing/paused indicators go away
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (null != adapter) adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Right after connecting, a cache sync runs so the rows reflect the cache state without
     * waiting for a playback change.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
			cacheService = (AudioCacheService)sb.serviceRef.get();
			cacheBound = true;
			cacheService.select("audio_cache.dat");
			cacheService.mergeAndDelete("Audio596932_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio596932.this;
			cacheSyncTask.execute();
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            cacheController = null;
            isCacheEnabled();
		}
	};

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service and refreshes the controls, then reconciles playlists: a non-empty
        // service list that isSamePlaylist as ours replaces ours, so both sides share one object
        // with its index and state; an empty or missing service list gets ours; a non-empty
        // different list is left alone. A pending autoplay then plays without checking the service
        // state, unlike refreshPlaylistAdapter.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            bound = true;
            refreshPlayerUi();
            isLoggingEnabled();
            if ((audioService != null) && isPlayingPlaylist()) {
		    	if (audioService.getState() == AudioService.State.Paused) {
                    if (null != progressBlinker) progressBlinker.start();
		    	}
		    }
            if (playlist != null && audioService != null) {
                // Use the service's playlist if it matches ours, otherwise give it ours
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0; // Reset the retry count
                        // isCacheEnabled always returns false, so the service is told not to
                        // wait for a playlist to auto-play.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Service didn't have a playlist, so share ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0; // Reset the retry count
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Example: launched with AutoPlayTrack 2, track 2 plays here and autoPlayTrack
                // becomes -1, so a later refreshPlaylistAdapter does not play it again.
                if (autoPlayTrack >= 0) {
                    // First check for explicit, externally set track to play.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Next check for externally triggered autoplay.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only bound is cleared; audioService keeps its last value.
            bound = false;
        }
    };

    /**
     * Each tick shows the current time if blinkVisible was true and hides it if false, then flips
     * the flag; a Paused state starts it and startBlinking stops it with the time left visible.
     * Ticks do nothing until setCurrentTimeText has cached currentTimeView.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Updates the bar and time from the service and reposts itself after 1000 ms while the service
     * is playing. The chain ends when playback stops or when seekBar is cleared in onStop, and it
     * does nothing without a service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // -1 means no position; the bar clamps it to 0 and the time shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    //------------------------------------------------------------------------------
    // Setup the music player controls

    private void setPlayPauseVisible(boolean isPlaying) {
        // Shows exactly one of play and pause: pause only when the caller says playing and the
        // service plays this list. Example: true while the service plays another list still shows
        // play.
        boolean playing = isPlaying && isPlayingPlaylist();

        // play hides/shows the play button
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause hides/shows the pause button
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != indicator) {
            // SHUFFLE only tints the current image; SEQUENTIAL and any other mode reset the
            // shuffle drawable and use inactiveTint.
            switch (playlistMode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != indicator) {
            // OFF uses the repeat drawable with inactiveTint, ONE_TRACK the repeat-one drawable
            // with activeTint, and ALL_TRACKS the repeat drawable with activeTint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused; a null or empty message shows
            // nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void setTotalTimeText(String timeStr) {
		// The view is cached on first use; in a layout without it the call does nothing.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
    }

    private void setCurrentTimeText(String timeStr) {
		// Same lazy lookup; startBlinking and progressBlinker use this cached view, so they act
		// only after a first call here.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
    }

    private void setTitleText(String title) {
    	// Remember the status text so it can be saved and compared later
        statusText = title;
        // Update the displayed title
		if (titleView == null) {
			// titleView may have been cleared by onStop or playTrackAt, and is found again here.
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
    }

    private void startBlinking() {
        // Stops the blink and leaves the current time visible; without a cached time view it does
        // nothing.
        if (null != progressBlinker && null != currentTimeView) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
