/*
 * Shows a list of audio tracks with playback controls and keeps them in step with a bound
 * AudioService and AudioCacheService. onCreate builds the playlist from resource arrays, or asks
 * Audio596935_PlaylistManager to load or expand a saved one; that service's broadcasts later
 * replace the playlist field and pass it on to the player. onStart binds both services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them again.
 * Playback commands go to the player as intents, and its state broadcasts come back to refresh the
 * seek bar, title and buttons. CacheSyncTask reconciles each track's cache state in the
 * background, and a context menu adds sound-setting, sharing, track info and download actions.
 */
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
 * Implements the control-button click listener and the adapter's item and context callbacks;
 * refreshAdapter builds the adapter with this activity in all three listener roles, so row taps
 * and long presses arrive in onTrackSelected and onCreateContextMenu.
 */
public class Audio596935
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.OnItemClickListener,
                   AudioListAdapter.OnItemContextListener
{
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. The list
     * position, player state and current track go to getPreferences, the activity's own file, so
     * the two sets of keys live in different files.
     */
    private static final String AUDIO_PREFS = "com.valdaZa.AudioActivity";
    /**
     * Managed dialog ids: 3 is the spinner shown while track info is fetched and 2 is the track
     * info itself. onPrepareDialog starts the fetch when 3 is prepared and fills the views when 2
     * is prepared.
     */
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult only acts on results
     * carrying this code.
     */
    private static final int REQUEST_CODE = 50;
    /**
     * One day, the maximum age of the saved playlist file that loadPlaylist passes by default.
     */
    private static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

    private static boolean featureEnabled = true;
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Vibrant palette color from the toolbar, used as the control bar's background.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved and
     * restored with the instance state, and compared with the no_track string to decide when the
     * title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent cache reconciliation task. onStop cancels it; a new one starts when the cache
     * service connects and on every player state change.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text fields and scroll offset of the track info dialog. They are saved and restored across
     * recreation, so onPrepareDialog can refill a reopened dialog without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. The context menu sets it, showTrackInfo, a cancel or
     * a failed asset open clears it, and it is saved in the bundle so a recreated activity still
     * has it.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; the spinner's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isNewTrackInfo compares against it
     * so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager service must
     * expand instead of one built in place. It decides how onCreate gets the list, whether onStop
     * saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once playlist and service are both ready; cleared wherever it is
     * acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains state for a configuration change and reset in every onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null until the options menu is created, or when the menu has no
     * refresh item; showRefreshAction puts a progress view on it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
     * the spinner once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; saved with the instance state and cleared by the
     * dialog's OK and cancel.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the theme style from AppInfo; used for the app name in share texts.
     */
    int themeStyle = -1;
    /**
     * Pending sound request across the asynchronous permission and settings steps: the menu group
     * (1 ringtone, 2 notification, 3 alarm) and the track index, both -1 when nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls, starting at 0xDFFFFFFF until applyThemeColors sets it.
     * secondaryColor tints the shuffle and repeat indicators while their modes are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once the connection reports in. bindPending marks a bindService call not
     * yet connected, so onStart does not bind twice and onStop still unbinds a connection that
     * never completed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context menu's sound and share entries and for the share action in the
     * toolbar; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;
    /**
     * Phase of the blink: the next tick shows the label when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; showTrackInfo and onPrepareDialog post their dialog work here.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Consumed by
     * onServiceConnected or refreshAdapter, whichever runs with both service and playlist present.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, reconciles the player's playlist with this activity's, refreshes the controls
     * and carries out any auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the code below still checks
            // audioService for null before each use.
            Audio596935.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio596935.this.serviceBound = true;

            // Refreshed first, so the controls show the player's state before the playlist
            // hand-over below.
            Audio596935.this.refreshPlaybackUi();
            // A player paused on our own list makes the current time blink.
            if (Audio596935.this.audioService != null && Audio596935.this.isCurrentPlaylist() && Audio596935.this.audioService.getState() == AudioService.State.Paused) {
                if (Audio596935.this.progressBlinker != null) {
                    Audio596935.this.progressBlinker.start();
                }
            }
            if (Audio596935.this.playlist != null && Audio596935.this.audioService != null) {
                Playlist servicePlaylist = Audio596935.this.audioService.getPlaylist();
                // A player with no list, or an empty one, takes ours without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio596935.this.audioService.setPlaylist(Audio596935.this.playlist);
                    Audio596935.this.audioService.retryCount = 0;
                    Audio596935.this.audioService.setAutoPlay(false);
                } else if (Audio596935.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // Found the currently playing playlist
                    Audio596935.this.playlist = servicePlaylist;
                    // With the service's instance adopted, both sides share one current index and
                    // state; retries are reset, auto-play is turned off, and the adapter is
                    // switched to that instance.
                    Audio596935.this.audioService.retryCount = 0;
                    Audio596935.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio596935.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over autoPlayPending; both flags are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    Audio596935.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio596935.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons show the saved modes, which getPlaylistMode and getRepeatMode read from
            // preferences first.
            Audio596935.this.updateShuffleIcon(Audio596935.this.getPlaylistMode());
            Audio596935.this.updateRepeatIcon(Audio596935.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio596935.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It selects the shared cache file, passes the
     * activity-named file to mergeAndDelete, then runs a CacheSyncTask now that the cache can be
     * queried.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio596935_cache.dat");
            // CacheSyncTask needs audioCacheService, which is set just above; the task reads it
            // through the activity reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio596935.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time label between visible and invisible. resetBlinker
            // stops the ticks and forces the label visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the player reports playing, so the loop ends
            // by itself on pause or stop; refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596935_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor)
    {
        // -1 means no vibrant swatch was found, and the control bar keeps its background.
        if (vibrantColor != -1)
        {
            this.swatchColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }
        // primaryColor is passed on as is; when it is -1, applyThemeColors derives the tint from
        // the toolbar theme instead.
        applyThemeColors(primaryColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The player, ringtone and playlist manager services report through local broadcasts;
        // onStart registers the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596935_activity_title);

        // The control bar starts as a ViewStub and is inflated here, before the button lookups
        // below, so those lookups can find views from the inflated layout.
        ViewStub box = (ViewStub) findViewById(R.id.music_controls);
        if (box != null)
        {
            box.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root view instead
            // of taking one from the stub.
            box.setInflatedId(View.NO_ID);
            if (box.inflate() == null)
            {
                box.setVisibility(View.GONE);
            }
        }
        // Each button lookup is skipped when the field is already set, and a missing view is
        // tolerated by the null checks.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several methods, so the layout
        // must supply R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the unset marker.
        if (themeStyle == -1)
        {
            themeStyle = AppInfo.getThemeStyle(this);
        }
        boolean savedTrackInfoShowing;
        // Restores what onSaveInstanceState wrote; each key must match the one used there.
        if (savedInstanceState != null)
        {
            savedTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = savedTrackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was in flight counts as a showing dialog when the playlist load age is
            // chosen below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                savedTrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restores the title at once, before the player reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            savedTrackInfoShowing = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no auto-play request. A recreated screen asks again for none, so a track
            // already playing goes on.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // While the playlist manager is still loading or expanding, its result broadcast will
        // deliver the list, so no new request is made; otherwise the list is loaded or built now.
        if (!Audio596935_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable lists come from the manager's saved JSON file; others are built in place
            // from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596935_track_types, R.array.Audio596935_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The max age is one day normally, and 0 when the track info dialog is or was
                // showing before recreation.
                loadPlaylist(!trackInfoShowing && !savedTrackInfoShowing ? DEFAULT_MAX_AGE_MS : 0L);
            }
            else
            {
                // Built synchronously from the resource arrays with the saved modes and the fixed
                // path, then shown at once through refreshAdapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio596935/playlist_3";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio596935_track_files, R.array.Audio596935_track_titles, R.array.Audio596935_track_descriptions, R.array.Audio596935_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist's owner, so every list built by this activity carries
                // the same owner.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596935_track_types, R.array.Audio596935_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner for an expansion still running; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast hides it.
            if (Audio596935_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 derives the tint from the toolbar theme; onToolbarSwatchReady may apply a palette
        // color later.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls: play, pause, previous, next, the title and both time labels take
     * primaryColor; the shuffle and repeat indicators take secondaryColor. With color -1,
     * primaryColor becomes the contrast color of the toolbar theme's color.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, primaryColor keeps its previous value, initially
            // 0xDFFFFFFF.
            if (theme != 0)
            {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
            }
        }
        else
        {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        // The theme is read again for the blend; without a theme attribute secondaryColor stays
        // equal to primaryColor.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor pending, so repeated starts do not stack bindings; the
        // bind intent carries the START action and player type 0.
        if (this.serviceBound || this.bindPending) {
            // Service is already started
        } else {
            bindPending = true;
            Intent intent = new Intent("com.valdaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so its connection
        // reruns the cache sync after each return to the screen.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valdaZa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valdaZa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valdaZa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valdaZa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valdaZa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valdaZa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valdaZa.Audio596935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes with whatever audioService holds now; the full reconciliation follows when the
        // connection callback runs.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react to a restart: an EXPANDED status runs the expansion
        // again, a SAVED one reloads the file with a one-day max age.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio596935_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_MAX_AGE_MS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // List position and player state are saved on every pause, so refreshAdapter can scroll
        // back to the row.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable lists are saved through the manager on stop, unless it is already saving or
        // expanding.
        if (this.playlistExpandable)
        {
            if (!Audio596935_PlaylistManager.isSavingOrExpanding(this))
            {
                requestSave();
            }
        }
        // With cancel(true), doInBackground's loop ends between items and AsyncTask calls
        // onCancelled instead of onPostExecute, so no redraw follows.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds a completed or a pending connection, clearing bindPending with it.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        // Unbound without a check, since onStart binds it every time.
        this.unbindService(this.cacheServiceConnection);

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Nulling these makes refreshPlaybackUi look the seek bar up again and lets setTrackTitle
        // and refreshPlaybackUi replace the title on the next start.
        this.titleView = null;
        this.seekBar = null;

        // Also clears progressWhenReady.
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch and forgets its item.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Note the item whose track info is being fetched
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // Save the current state of the track info dialog, if applicable
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is only taken from a showing dialog; otherwise nothing is written for
        // it and onCreate falls back to 0.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        // Note whether the user was waiting for the refresh action to become ready
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        // Note whether we need the refresh action
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        // Note whether the playlist is expandable
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Note the current status text
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts the PlaylistManager service to expand the playlist.
        Intent i = new Intent("com.valdaZa.Audio596935.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596935_PlaylistManager.class);
        // The manager's current playlist is set first, built from these settings only; the track
        // data reaches the service as the four resource array ids in the intent, together with the
        // JSON file name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio596935/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio596935_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.valdaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596935_track_files);
        i.putExtra("com.valdaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596935_track_titles);
        i.putExtra("com.valdaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596935_track_descriptions);
        i.putExtra("com.valdaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596935_track_types);
        i.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596935_playlist.json");
        i.putExtra("com.valdaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, scrolls to the saved row, and honours a pending
     * auto-play request when the service is connected.
     */
    private void refreshAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596935));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after every playlist swap, so a reload scrolls back to the saved row.
        restoreListPosition();

        if (playlist != null)
        {
            if (this.audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Starts only when nothing would be interrupted: the player is stopped, or
                    // paused on a different list. A list playing, or paused on our own playlist,
                    // is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                    {
                        // Tell the service to switch to this playlist and start playback
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when playback was not started, so the request is used once.
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                    {
                        // Tell the service to switch to this playlist and start playback
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared whenever the service is present, acted on or not.
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track on our playlist, makes it the player's playlist and starts the play action
     * with that index. Nothing plays when the adapter has no item at the position or the service
     * is not connected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.valdaZa.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Nulling titleView lets the next refreshPlaybackUi fetch the now playing text.
                this.titleView = null;
                // Without a live binding the same intent is used to bind again, and
                // onServiceConnected refreshes the controls; otherwise they refresh at once.
                if (!this.serviceBound) {
                    this.bindPending = true;
                    this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                AUDIO_PREFS,
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the player and our playlist, updates the icon and stores the name under
     * REPEAT_MODE. Menu entries pass a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf in getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on our list and on the player's, shuffling on SHUFFLE, then redraws
     * the rows, updates the icon and stores the name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The player's list is shuffled only when hasSameOrder says its order differs
                    // from ours; when both fields hold one instance it was already shuffled above.
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        // The list shows the tracks in their new order.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode defaults to OFF when nothing is stored, so the playlist, service and
        // OFF fallbacks run only when getPrefs gives null.
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // getSavedPlaylistMode defaults to SEQUENTIAL when nothing is stored, so the fallbacks run
        // only when getPrefs gives null.
        Playlist.ShuffleMode mode = this.getSavedPlaylistMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the activity's own preferences, which saveListState writes; with nothing saved the
        // list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row, and when a playlist exists its state name and current
     * index, to the activity's own preferences.
     */
    private void saveListState() {
        // Save the current position in the list
        if (this.layoutManager != null) {
            // NO_POSITION, when no row is fully visible or the list is empty, is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.state.name());
                        int currentTrack = this.playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     * <p/>
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * onPrepareOptionsMenu().
     * <p/>
     * <p>The default implementation populates the menu with standard system
     * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
     * they will be correctly ordered with application-defined menu items.
     * Deriving classes should always call through to the base implementation.
     * <p/>
     * <p>You can safely hold on to <var>menu</var> (and any items created
     * from it), making modifications to it as desired, until the next
     * time onCreateOptionsMenu() is called.
     * <p/>
     * <p>When you add items to the menu, you can implement the Activity's
     * {@link #onOptionsItemSelected} method to handle them there.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with the share icon, or removed when
        // shareActionShown is false.
        if (this.shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set; a spinner asked for before the
        // menu existed is shown now.
        if (this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
            {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     * <p/>
     * <p>The default implementation updates the system menu items based on the
     * activity's state.  Deriving classes should always call through to
     * the base class implementation.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark the items for the current shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null)
            {
                // Only two shuffle entries exist, so any mode other than SEQUENTIAL checks
                // shuffle_mode_on.
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        // Mark the items for the current repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // OFF and any mode not listed check repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Only shows a no-current-track message.
            case (R.id.goto_current_track):
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case (R.id.refresh):
                // Saves the scroll row before expanding, since the expanded-list broadcast resets
                // the adapter and restores the row from preferences.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices are handled only with a playlist; without one they fall through to
            // super.
            case (R.id.repeat_mode_all):
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case (R.id.repeat_mode_off):
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case (R.id.repeat_mode_single):
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case (R.id.share):
                // Share text prefers the player's now playing text and its shareable uri, skipping
                // a no_track text. Without a prepared player it describes our current item, and
                // when nothing gives text it names the app.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamInfo = this.audioService.getCurrentItem();
                    if (streamInfo != null && streamInfo.hasShareableUri())
                    {
                        // A space separates title and uri, added only when a title came first.
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += streamInfo.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // A current index of -1 means no current item, so describeItem is only reached
                    // with one.
                    shareText = describeItem(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Shuffle entries leave handled false, so super.onOptionsItemSelected still receives
            // them.
            case (R.id.shuffle_mode_off):
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case (R.id.shuffle_mode_on):
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case (R.id.stop):
                // Stop needs the connected service for its action name; without it the item is
                // still consumed.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Whether or not the playlist associated with this activity is the
     * currently playing playlist.
     *
     * @return True if the two are the same, false if they are different.
     */
    private boolean isCurrentPlaylist() {
        boolean matches = false;
        if (this.audioService != null && this.playlist != null) {
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                matches = true;
            }
        }
        return matches;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added with the row position as item id and one group id per action;
        // onContextItemSelected dispatches on those group ids.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);

                // A null item still gets the sound and share entries, but no header title from the
                // item and no track info entry.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with a phone radio.
                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 means no row and
        // goes to super.
        int selectedItemIndex = item.getItemId();
        Intent intent = null;

        if (selectedItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
            // write-settings access the storage permission step follows; otherwise the user is
            // first sent to the system settings screen, and onActivityResult resumes.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission( 1, selectedItemIndex);
                    } else {
                        this.requestSettingsPermission( 1, selectedItemIndex);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, selectedItemIndex);
                    } else {
                        this.requestSettingsPermission( 2, selectedItemIndex);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission( 3, selectedItemIndex);
                    } else {
                        this.requestSettingsPermission( 3 , selectedItemIndex);
                    }
                }
                break;

            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(selectedItemIndex);
                        if (audioItem != null) {
                            // describeItem's text; an empty one falls back to naming the app.
                            String shareText = this.describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows the spinner; preparing that dialog starts the fetch for
            // pendingItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(selectedItemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(selectedItemIndex);
                    // Only downloadable, non-live items. The download carries a PendingIntent for
                    // the PLAY action on this track index, and that play intent carries a second
                    // PendingIntent for the manager's load intent on the saved JSON file.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own id from PendingIntentIds.next, so the
                        // play and load intents are kept apart.
                        int pendingIntentId = PendingIntentIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playServiceIntent = new Intent("com.valdaZa.audio.action.PLAY", null, Audio596935.this, AudioService.class);
                        playServiceIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", selectedItemIndex);
                        playServiceIntent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playServiceIntent.putExtra("com.valdaZa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.valdaZa.extra.PLAYLIST_MANAGER_PREFIX", Audio596935_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playServiceIntent.putExtra("com.valdaZa.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio596935_PlaylistManager.createLoadIntent(Audio596935.this, "Audio596935_playlist.json");

                        playServiceIntent.putExtra("com.valdaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio596935.this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(Audio596935.this, pendingIntentId, playServiceIntent, 0);
                        if (playIntent != null)
                        {

                            // A bound cache service takes the request directly; otherwise the
                            // DOWNLOAD action is started with the uri, the autoplay flag and the
                            // play intent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valdaZa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valdaZa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valdaZa.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a plain download with autoplay off, by the same two routes.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(selectedItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valdaZa.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.valdaZa.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; while it is unbound nothing happens.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(selectedItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
                this.playTrack(selectedItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                this.playTrack(selectedItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, like stop below, acts only on the row that is the current track of the list
            // the player holds.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (matchingPlaylist && this.playlist.isCurrentIndex(selectedItemIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(selectedItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track of the playing list it seeks to 0 and zeroes the cached size;
            // for another row only the size is zeroed, which needs the cache service. The rows are
            // redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean reloadCacheItem = false;
                    if (matchingPlaylist && this.playlist.isCurrentIndex(selectedItemIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.itemAt(selectedItemIndex), 0);
                        }
                        reloadCacheItem = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.itemAt(selectedItemIndex), 0);
                        reloadCacheItem = true;
                    }
                    if (reloadCacheItem) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file directly, or through the DELETE action while the cache
            // service is unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(selectedItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.valdaZa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valdaZa.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the event, even when nothing was done.
        return true;
    }

    // Asks for permission to write external storage before setting a sound.
    private void requestRingtonePermission(int type, int index) {
        // Stored before any prompt, because the permission result callback receives no track
        // index.
        permissionRequestType = type;
        permissionItemIndex = index;
        // Without storage permission, a rationale dialog comes first when the platform asks for
        // one, else the request goes out at once. The request code is the type, which
        // onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button
                                        ActivityCompat.requestPermissions(Audio596935.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel button
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    default:
                                        // Other button
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: group 1, 2 or 3 maps to the RingtoneManager type and the
            // pending request is cleared.
            switch (type) {
                case 1:
                    this.setAsSound( index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound( index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound( index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel, which is why each listener passed here switches on
     * the button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Done after the user responds to the permissions dialog.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types sent by requestRingtonePermission. The track
        // comes from permissionItemIndex, and the pending request is cleared whatever the result.
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // Notification
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // Alarm
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound( permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionItemIndex = -1;
    }

    // Asks the user for permission to modify system settings, then opens the Settings page.
    private void requestSettingsPermission(int type, int index) {
        // Kept so onActivityResult can resume the same sound request after the settings screen.
        permissionRequestType = type;
        permissionItemIndex = index;

            showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK button
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // Opens the write-settings page for the package com.valdaZa.
                                    intent.setData(Uri.parse("package:com.valdaZa"));
                                    // The result comes back to onActivityResult under
                                    // REQUEST_CODE.
                                    startActivityForResult(intent, REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel button
                                    permissionRequestType = -1;
                                    permissionItemIndex = -1;
                                    break;
                                default:
                                    // Other button
                                    permissionRequestType = -1;
                                    permissionItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestType = -1;
                            permissionItemIndex = -1;
                        }
                    }
            );

    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Write-settings access is a runtime grant from API 23 (M); below that it is treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clears the fetch state, then, on the handler's thread, removes the spinner, fills the
        // dialog fields from item and result and shows the track info dialog. A null or empty
        // result gives only title and description; artist, album and year are always cleared.
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    String separator = System.getProperty("line.separator");
                    if (result != null && result != LoadResult.empty()) {
                        // A song title from the stream goes below the item title after a blank
                        // line.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online; the following lines give
                        // current and unique listeners, the peak, the maximum and the bitrate.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String newInfo) {
        boolean isNewInfo = false;
        // True only for a non-null uri that differs from the last failed stream; a null uri counts
        // as not new.
        if (newInfo != null)
        {
            isNewInfo = !newInfo.equals(lastBadHtml);
        }
        return isNewInfo;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed through showDialog and removeDialog, so this runs once per id until
        // removal and onPrepareDialog runs before each showing.
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing either way clears the flag saved with the instance
                                // state.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_ID_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleans up only when a task is running; removing the dialog makes the
                        // next showDialog create it again and run onPrepareDialog anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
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
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // Each section (artist, album, year, stream stats, description) shows its heading,
            // rule and text only when its text is non-empty; otherwise all three are GONE.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_TRACK_INFO_PROGRESS) {
            // Preparing the spinner starts the fetch for pendingItem: live streams fetch stream
            // metadata unless the uri failed before, assets and other uris fetch track info, and
            // each path ends in showTrackInfo or in removing the spinner.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Shoutcast stream
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        TaskCallback<LoadResult> callback = new TaskCallback<LoadResult>() {
                            @Override
                            public void updateUi(boolean success, LoadResult result) {
                                if (success) {
                                    showTrackInfo(item, result);
                                    return;
                                }
                                // The stream is remembered, so its statistics are not fetched again.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, LoadResult.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed before shows its item details with an empty result and
                    // no new fetch.
                    this.showTrackInfo(item, LoadResult.empty());
                    return;
                }
                // Audio file or playlist
                this.pendingItem = item;
                TaskCallback<TrackInfo> callback = new TaskCallback<TrackInfo>() {
                    @Override
                    public void updateUi(boolean success, TrackInfo result) {
                        // Both info tasks end here; the TrackInfo result is not read, so the
                        // dialog shows the item title and description.
                        showTrackInfo(item, LoadResult.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String fromUrl = item.uri;
                        String playlistRoot = playlist != null ? playlist.folder : null;
                        // The path is folder + "/" + uri, so "tracks" and "a.mp3" give
                        // "tracks/a.mp3". A null or empty folder, or no playlist yet (a restored
                        // dialog while the list loads), leaves the uri alone.
                        String assetPath = playlistRoot != null && !"".equals(playlistRoot) ? playlistRoot + "/" + fromUrl : fromUrl;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened removes the spinner without showing info.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after a cancel, only removes the spinner.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, access now granted continues the pending sound
        // request into the storage permission step; without access the request is dropped.
        if (requestCode == REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionItemIndex != -1)
                {
                    requestRingtonePermission(permissionRequestType, permissionItemIndex);
                }
            } else
            {
                permissionRequestType = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if this device has a cellular radio. Returns false
     * if this is a wifi-only device.
     */
    private boolean hasTelephony()
    {
        // Having no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                has = false;
            }
        }
        return has;
    }

    /**
     * Sets a ringtone/notification/alarm sound for this device.
     *
     * @param index
     * @param type
     */
    private void setAsSound(int index, int type)
    {
        // Make sure sdcard is available
        if (isExternalStorageMounted())
        {
            // Send to the service so it can run in the background.
            if (this.playlist != null)
            {
                // isValidIndex is checked before getItem, so an out-of-range index ends in the
                // could-not-get-item toast.
                AudioItem tempItem = null;
                if (this.playlist.isValidIndex(index))
                {
                    tempItem = this.playlist.getItem(index);
                }
                if (tempItem != null)
                {
                    if (tempItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService does the work; its RINGTONE_SET or ERROR broadcast
                        // reaches SetRingtoneReceiver.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.valdaZa.SetRingtoneService.AUDIO_ITEM", tempItem);
                        i.putExtra("com.valdaZa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        i.putExtra("com.valdaZa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // The toast names the sound type through getSoundTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a name appropriate for the given sound type constant.
     *
     * @param type 1 for ringtone, 2 for notification sound or 4 for alarm sound.
     * @return The name.
     * @throws IllegalArgumentException if <code>type</code> isn't recognized.
     */
    private String getSoundTypeName(int type) {
        // Callers pass RingtoneManager constants, not menu groups: group 3 becomes TYPE_ALARM,
        // which is 4, in requestRingtonePermission or onRequestPermissionsResult before it gets
        // here.
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Returns true if external storage is mounted and writable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Gets the descriptive text for the given item.
     *
     * @param item
     * @return
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then
        // the uri after a space if it is shareable, and the whole goes into the listening_to
        // string. An item without a title uses its uri; a null item formats an empty string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasMetadata = false;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                String metadata = "";
                // Non-empty parts are joined by ", " in artist, album, year order inside " (" and
                // ")".
                if (hasArtist || hasAlbum || hasYear) {
                    hasMetadata = true;
                    metadata += " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                nowPlaying = (hasMetadata ? title + metadata : title);
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our playlist to the player and plays its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valdaZa.extra.TRACK_INDEX", position);
                    intent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylist is true only with a connected service, so audioService is
                // non-null in this branch.
                if (isCurrentPlaylist()) {
                    // The currently playing playlist is the one being displayed; do normal previous button behavior.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The currently playing playlist is not the one being displayed.
                    if (playlist != null) {
                        // Have the playlist go to its previous track
                        playlist.previous();
                        // Update the UI to the current track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    // The currently playing playlist is the one being displayed; do normal next button behavior.
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    // The currently playing playlist is not the one being displayed.
                    if (this.playlist != null) {
                        // Have the playlist go to its next track
                        this.playlist.next(Playlist.AdvanceType.MANUAL);
                        // Update the UI to the current track
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode playlistMode = this.getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // Before the menu exists the request is recorded in progressWhenReady, and
        // onCreateOptionsMenu shows the progress view then.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            // Clearing the action view brings back the plain refresh item.
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWhenReady = false;
    }

    // Update player state UI and start progress indicator if playing.
    private void refreshPlaybackUi() {
        // The seek bar is looked up anew each call, since onStop clears it; with no seek bar
        // nothing changes. Controls are live only when the player is connected and holds our
        // playlist; otherwise they reset to 0:00, no_track and the play button.
        boolean serviceConnected = false;
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null) {
                serviceConnected = true;
            }

            if (serviceConnected && this.isCurrentPlaylist()) {
                // This activity refers to the current playlist, and playback controls are enabled.
                this.seekBar.setEnabled(true);
                // Initialize the seek bar depending on the currently playing track
                if (this.audioService.isPrepared()) {
                    // The seek range is the track duration, so progress values use the same unit
                    // as the player's positions.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when it was never set, was cleared by playTrack
                    // or onStop, or still reads no_track, so an error text from the player is
                    // kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int length = this.audioService.getDuration();
                    if (length != -1) {
                        this.setTotalTime(TimeFormatter.format(length));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second updater, which stops by itself when playback
                        // does.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Dragging seeks only while our list is
                // playing; the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio596935.this.audioService != null) {
                                if (isCurrentPlaylist()) {
                                    // This playlist is playing, so update the seek position.
                                    // Otherwise, just show the updated time below the seek bar.
                                    Audio596935.this.audioService.seekTo(progress);
                                }
                                // Update seek position indicator
                                setCurrentTime(TimeFormatter.format(progress));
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
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                // Stops any blinking, since nothing of this list is paused.
                this.resetBlinker();

                // Trigger the adapter's onBindViewHolder() methods to update the data in the visible rows
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Starts the PlaylistManager service to load the saved playlist, if it is not older than the given age.
        Intent intent = new Intent("com.valdaZa.Audio596935.PlaylistManager.action.LOAD", null, this, Audio596935_PlaylistManager.class);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596935_playlist.json");
        intent.putExtra("com.valdaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void requestSave() {
        Intent intent = new Intent("com.valdaZa.Audio596935.PlaylistManager.action.SAVE", null, this, Audio596935_PlaylistManager.class);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596935_playlist.json");
        // The playlist is published to the manager before the service starts, as the intent
        // carries only the file name.
        Audio596935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the player plays our own list; otherwise play shows, so exactly
        // one of the two is visible.
        playing = playing && this.isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and only takes primaryColor; other modes reset to
            // the shuffle icon tinted with secondaryColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon; active modes take primaryColor, OFF and
            // others secondaryColor.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created once and reused, so each message updates the same toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            // Looked up once and cached; onStop does not clear this view.
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the saved state and the no_track
        // checks see the latest text.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void resetBlinker() {
        // Needs the time view; without it the blinker is left running.
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String uri) {
        // False without a bound cache service or with a null or empty uri; otherwise checks for a
        // file at the cache service's path for the uri.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getPath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service list that neither matches the
        // shown playlist nor is the same playlist as the new one is left in place.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // Callers assign playlist to newPlaylist just before, so this compares the
                // service's list with the new list itself.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if its item is the player's current item;
                    // otherwise that item is searched in the new list, first as an object, then by
                    // uri, giving -1 when absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state before being handed over.
                newPlaylist.state = this.audioService.getState();
            }
            // With no service list, the new list is handed over without index or state changes.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the RINGTONE_SET nor the ERROR result changes anything here.
            String action = intent.getAction();

            if ("com.valdaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Success
            } else if ("com.valdaZa.SetRingtoneService.ERROR".equals(action)) {
                // Fail
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the playlist and goes
     * to the player, a saved list that failed to load triggers expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean switchPlaylist;
            if ("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the player switches only if it has no list
                // or holds the list shown until now.
                switchPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the new list keeps the saved shuffle and
                // repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio596935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is passed back to the manager and saved again.
                    requestSave();
                    if (switchPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A player paused on this list makes the time label blink, as on service
                    // connection.
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A saved list that could not be loaded falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                switchPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio596935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (switchPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager gives no playlist.
                hideRefreshAction();
            }
            else if ("com.valdaZa.Audio596935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Successfully saved the playlist
            }
            else if ("com.valdaZa.Audio596935.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.valdaZa.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a name outside
                    // PlaylistStatus. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns player broadcasts into UI updates, ignoring all of them while the player holds some
     * other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.valdaZa.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String newStateName = intent.getStringExtra("com.valdaZa.extra.STATE");
                // The STATE extra is the name of an AudioService.State constant.
                AudioService.State newState = AudioService.State.valueOf(newStateName);
                switch (newState)
                {
                    case Preparing:
                        if (Audio596935.this.audioService != null) {
                            Audio596935.this.setTrackTitle(Audio596935.this.audioService.getNowPlayingText());
                        }
                        // A preparing track already counts as playing for the buttons, and its
                        // progress starts from 0.
                        Audio596935.this.updatePlayPauseButtons(true);
                        Audio596935.this.resetBlinker();
                        if (Audio596935.this.seekBar != null) {
                            Audio596935.this.seekBar.setProgress(0);
                        }
                        Audio596935.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio596935.this.seekBar == null) {
                            Audio596935.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio596935.this.seekBar != null) {
                            Audio596935.this.seekBar.setProgress(0);
                        }
                        Audio596935.this.setCurrentTime("0:00");
                        Audio596935.this.updatePlayPauseButtons(false);
                        Audio596935.this.resetBlinker();
                        // A real title is cleared on stop; no_track stays in place.
                        if (Audio596935.this.statusText != null && !Audio596935.this.statusText.equals(Audio596935.this.getString(R.string.no_track))) {
                            Audio596935.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh sets the seek range and restarts the progress updater for
                        // the new playback.
                        Audio596935.this.refreshPlaybackUi();
                        Audio596935.this.updatePlayPauseButtons(true);
                        Audio596935.this.resetBlinker();
                        break;
                    case Paused:
                        Audio596935.this.updatePlayPauseButtons(false);
                        if (Audio596935.this.progressBlinker != null) {
                            Audio596935.this.progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Trigger the adapter's onBindViewHolder() methods to update the data in the visible rows
                RecyclerView.Adapter adapter = Audio596935.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change reruns the cache sync, so each row's cache status follows the
                // player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio596935.this;
                cacheSyncTask.execute();
            }
            else if ("com.valdaZa.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                if (Audio596935.this.seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.valdaZa.extra.SEEK_POSITION", 0);
                    Audio596935.this.seekBar.setProgress(progress);
                    Audio596935.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String nowPlaying = intent.getStringExtra("com.valdaZa.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio596935.this.getString(R.string.no_track);
                } else {
                    if (Audio596935.this.audioService != null && Audio596935.this.audioService.getState() == AudioService.State.Stopped
                            && Audio596935.this.statusText != null
                            && !Audio596935.this.statusText.equals(Audio596935.this.getString(R.string.no_track))) {
                        // Use an empty string so old text doesn't show
                        nowPlaying = "";
                    }
                }
                // Update the title text field
                Audio596935.this.setTrackTitle(nowPlaying);
            }
            else if ("com.valdaZa.broadcast.ERROR".equals(intentAction))
            {
                // An error message replaces the title; a missing one leaves it.
                String errorMessage = intent.getStringExtra("com.valdaZa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Audio596935.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player.
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * Set by the creator before execute; the task reads the playlist and both services through
         * it from its background thread.
         */
        Audio596935 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns a Boolean, so the cast holds; nothing is redrawn after
            // cancellation or without a list view.
            Boolean changed = (Boolean) obj;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs a playlist and a bound cache service; otherwise reports no change.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoQueueEnabled();
                // With a player connected, cache entries are reconciled and the playing item's
                // status follows the player; without one, only pins and downloaded entries are
                // reconciled.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When our list is not the one playing, AudioItem.empty() is what each item is
                    // compared with.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned entries lose the pin when caching is off or the file is
                                // gone. Downloaded, unpinned entries are pinned if caching is on
                                // and the file exists, else reset to NONE; both count as a change.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto queue on, queued downloadable non-live items are
                                // requested. A PLAYING or STREAMING mark on a row that is not the
                                // current item of the playing list becomes STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playing list is marked STREAMING or PLAYING
                            // while playing and PAUSED while paused; other player states leave it
                            // as is.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // continue skips the change flag for entries that already
                                    // agree with their files.
                                    if (cachingEnabled && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
