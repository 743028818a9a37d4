/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for per-track download state, and turns button, menu and
 * context-menu actions into intents or direct calls on those services. The playlist is either
 * built in place from resource arrays or loaded, expanded and saved in the background by
 * Audio596930_PlaylistManager, which reports back through local broadcasts caught by
 * PlaylistManagerReceiver. onStart sets up the service bindings and the three receivers, and
 * onStop tears them down, so the service fields can be null between those calls and each use
 * checks them. Playback changes reach the controls bar through AudioServiceReceiver and a
 * one-second progressUpdater loop, while CacheSyncTask reconciles cache records off the main
 * thread. Shuffle and repeat choices persist in shared preferences and are pushed to both the
 * local playlist and the service's copy.
 */
package com.valdaZa;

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
 * The activity is its own row-click listener, row-context listener and controls-bar click
 * listener, so the adapter and the buttons call straight back into onTrackSelected,
 * onCreateContextMenu and onClick on this instance.
 */
public class Audio596930 extends AndromoActivity implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener, View.OnClickListener {

    //+--------------------------------------------------------------------------------------------+
    // Base class members
    //

    private static boolean defaultEnabled = true;

    /**
     * One helper is shared by every instance of this screen; isParentReachable passes it this
     * activity and the "material" key and returns its answer unchanged.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved and
     * restored across recreation, and compared with the no_track string to decide whether a later
     * update may overwrite it.
     */
    private String statusText;
    /**
     * Toolbar swatch color used for the controls bar background; it is only set when
     * onToolbarSwatchReady receives a color other than -1.
     */
    private int swatchColor;
    /**
     * Most recent cache reconciliation task. syncCache replaces it on every call, and onStop
     * cancels the one held here and clears the field.
     */
    private Audio596930.CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio596930_activity_title); }

    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Supplies the layout the base class inflates; onCreate later looks up the music_controls
     * stub, the recycler and the buttons inside it, so those ids must exist in audio_main.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }

    /**
     * Overridden with an empty body and no super call, so the base class's handling of this
     * callback does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    //+--------------------------------------------------------------------------------------------+

    private AudioService audioService;
    /**
     * True from the cache-service connection until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means that receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers register through this in-process broadcast manager, so they only see
     * broadcasts sent through LocalBroadcastManager inside the app, not system-wide ones.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * its sections and onSaveInstanceState reads the scroll offset from its scrollview child.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState
     * stores them and onCreate reads them back, so the dialog can be redrawn after recreation
     * without fetching again; trackInfoScrollY is the saved vertical scroll of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched or is about to be. It is set before showDialog(3), saved
     * as a Parcelable across recreation, and cleared by showTrackInfo, a failed asset open or a
     * cancelled progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Background info task in flight for dialog 3. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose statistics fetch reported failure; hasNewHtml compares
     * against it so that stream is not fetched again. Volatile, so a write made on any thread is
     * seen by the others.
     */
    volatile String lastFailedHtml;
    /**
     * True when the resource arrays describe tracks that Audio596930_PlaylistManager must expand.
     * It decides whether the playlist is loaded, saved and refreshed through that service or built
     * directly from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks for track 0 to start once the service connects or the adapter is refreshed with a
     * service present; each of those paths clears it after acting, and onCreate clears it at
     * start.
     */
    private boolean resumePlaybackPending;
    @SuppressWarnings("unused")
    private boolean configChanging;

    /**
     * Assigned in onCreate and dereferenced without a null check in several handlers, so those
     * handlers rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, found in onCreateOptionsMenu only when needRefreshAction is true;
     * startRefreshAnimation swaps its action view for a progress layout and stopRefreshAnimation
     * removes it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed. onCreateOptionsMenu starts
     * it once refreshMenuItem is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open. Its OK button or a cancel clears it,
     * onPrepareDialog fills nothing while it is false, and a true value at recreation makes
     * onCreate reload the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It may be a different object from the service's playlist:
     * isSamePlaylist decides whether the two describe the same list, and onServiceConnected swaps
     * in the service's object when they do.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;

    /**
     * Views cached on first lookup by the setters and refreshPlaybackUi; onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so those two are looked up again
     * afterwards.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate reads the app's theme style; the share texts use it to resolve the app
     * name for their fallback line.
     */
    int themeStyle = -1;

    /**
     * Request kind (one of the PERMISSION_REQUEST_ constants) and row index held while a
     * permission dialog, the system prompt or the write-settings screen is up; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * These three values double as the request code passed to requestPermissions, so
     * onRequestPermissionsResult maps the code straight back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * the pending ringtone request.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on another screen applies
     * when this one becomes visible again.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, so rapid shuffle or repeat taps replace the text of one
     * toast instead of queueing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Starting controls colors: white with alpha 0xDF. applyTheme replaces them, except that
     * primaryColor keeps this value when applyTheme gets -1 and the theme has no toolbar_theme
     * attribute.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if neither is set, and onStop unbinds if either is and then
     * clears both, keeping binds and unbinds paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu and the share action; each context-menu entry is
     * added, and each action runs, only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink: each blinker tick shows or hides timeCurrentView according
     * to this value and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction of the activity, which happens on the main thread, so runnables
     * posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra, or -1. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first runs with both the service and the
     * playlist present acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. The binder is cast to ServiceBinder and the service object is
     * read from its serviceRef reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, which is why audioService is null-checked before
            // each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist reconciliation below; when the
            // playlists end up matching, later broadcasts and playTrack refresh them again.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A service that is already paused on this playlist gets the blinking time
                    // label right away.
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // A non-empty service list that describes the same playlist replaces the local object,
            // so its selection and state are shown. An empty or missing service list receives this
            // screen's playlist. A non-empty list for another playlist is left as it is.
            if (playlist != null) {
                if (audioService != null) {
                    // If audio service has a playlist use it instead of whatever is here.
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            // retryCount and autoplay are reset whenever the service gets or keeps
                            // this playlist, before any explicit play request below.
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A requested track wins over a resume request, and both are cleared after use
                    // so a later reconnect does not play again. For example, an AutoPlayTrack
                    // extra of 3 plays index 3 here once and autoPlayTrack returns to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePlaybackPending = false;
                    } else if (resumePlaybackPending) {
                        playTrack(0);
                        resumePlaybackPending = false;
                    }
                }
            }

            // The indicators show the saved modes, which take precedence over the service's own in
            // getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // nulls it.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Names the shared cache store first, then passes this screen's own store name to
            // mergeAndDelete, before the first sync runs.
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio596930_cache.dat");
            // The first reconciliation runs here, once the cache service exists; before this point
            // doInBackground would see cacheService as null and report no change.
            syncCache();
        }

        // cacheController is dropped because it belonged to the lost connection.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Item Click ---------------------------------------------------------------------------------

    @Override
    public final void onTrackSelected(int position) {
        // A negative position, such as RecyclerView.NO_POSITION from a row that is being removed,
        // is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the chosen index current, then asks AudioService to play it. Nothing is sent when the
     * adapter has no item at that index or the service is not connected, although the playlist's
     * current index has already moved by then.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item is taken from the adapter rather than the playlist, so it matches what the
        // tapped row shows.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so the TRACK_INDEX
                // extra refers to positions in this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // The play action string comes from the service instance and the intent targets
                // its runtime class.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;
                // If the connection has not arrived yet, the same intent is used to bind;
                // otherwise the controls are refreshed straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    //+--------------------------------------------------------------------------------------------+

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file, separate from the
        // activity-private preferences that hold the list position.
        return getSharedPreferences("com.valdaZa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * persists the mode name. commit writes synchronously, so getRepeatMode right after this call
     * reads the new value. A non-empty message is toasted; menu choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String alternateMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (alternateMessage != null && alternateMessage.length() > 0) {
            showToast(alternateMessage);
        }
    }

    /**
     * Applies the mode to both playlist objects. When turning shuffle on, the local list is
     * reshuffled, and the service list only if its order differs from the local one afterwards;
     * when both fields hold the same object the second shuffle is skipped because the orders
     * already match.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String alternateMessage) {
        Playlist serviceList = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist to compare against, the service list is always
                // reshuffled.
                if (this.playlist == null ? true : !serviceList.hasSameOrder(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The list shows the tracks in their new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (alternateMessage != null && alternateMessage.length() > 0) {
            showToast(alternateMessage);
        }
    }

    /**
     * The saved preference comes first. readSavedRepeatMode returns OFF when nothing is saved, so
     * the playlist, service and OFF fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL. A
     * missing preference already yields SEQUENTIAL, so the later fallbacks run only without a
     * preference file.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    /**
     * Playlist.RepeatMode.valueOf throws IllegalArgumentException if the stored string is not the
     * name of one of its constants.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same rule for shuffle: the stored name must match a Playlist.ShuffleMode constant or valueOf
     * throws.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 if none was saved. It uses
     * getPreferences, the activity's own file, not the file from getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION), plus
     * the playlist's state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //+--------------------------------------------------------------------------------------------+

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch: the controls bar keeps its layout background, but the text color is
        // still applied below.
        if (color != -1) {
            swatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Colors the controls bar. With -1 the primary color is the contrast color of the toolbar
     * theme's color; otherwise it is the color passed in. The secondary color, used for inactive
     * shuffle and repeat indicators, blends the toolbar color with the primary one.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Secondary starts equal to primary, so it still has a value when the theme has no
        // toolbar_theme attribute and no blend can be made.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeId), this.primaryColor);
        }

        ImageView buttonImage;

        buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    /**
     * Lowercases "Audio" and appends the suffix, so the result is always "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //+--------------------------------------------------------------------------------------------+

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base call comes first because it sets the content view through setContentView(),
        // which every lookup below depends on.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596930_activity_title);

        // The controls bar is a ViewStub with the music_controls id. NO_ID as the inflated id
        // leaves the inflated root with whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // A null inflation result hides the stub instead of leaving an empty placeholder.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up only if not already cached, then wired to onClick like the
        // other controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the list that adapter content changes do not change its own size,
        // so item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; the value is reused by the share fallback texts.
        if (this.themeStyle == -1) {
            this.themeStyle = AppInfo.getThemeStyle(this);
        }

        // restoredState is true when the track-info dialog was open or a track-info fetch was in
        // flight before recreation. The playlist is then reloaded with a max age of 0 instead of
        // 24 hours.
        boolean restoredState = false;
        // Restoring statusText also pushes it to the title view, so the bar shows the last text
        // before the service reconnects and refreshes it.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredState = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A recreated screen asks again for none, so a track
            // already playing goes on.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Load or generate the playlist if it applies:
        resumePlaybackPending = false;

        // If the manager is already loading or expanding, the playlist arrives later through
        // PlaylistManagerReceiver, so no load is started here.
        if (!Audio596930_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio596930_track_types,
                    R.array.Audio596930_track_files);
            if (this.playlistIsExpandable) { // Generate new playlist
                this.needRefreshAction = true;
                // A saved list up to a day old is accepted. The argument
                // is sent as MAX_AGE_MILLISECS to the PlaylistManager.
                loadPlaylist(this.showingTrackInfo || restoredState ? 0L : DateUtils.DAY_IN_MILLIS); // 0 = do not consider data to be stale
            } else { // load fixed playlist from resources
                // Fixed playlist: built directly from the resource arrays with the saved modes and
                // shown at once, with no background service involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio596930/playlist_1";
                expander = expander.fromResources(this, R.array.Audio596930_track_files,
                        R.array.Audio596930_track_titles,
                        R.array.Audio596930_track_descriptions,
                        R.array.Audio596930_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else { // playlist is loading or expanding
            // Only a fresh start recomputes these flags; after recreation the saved values are
            // already restored above. The chained assignment gives both flags the same result.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio596930_track_types, R.array.Audio596930_track_files);
            }
            // Resumes the refresh spinner for an expansion still running from before; if the menu
            // does not exist yet the request waits in startProgressWhenReady.
            if (Audio596930_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Initial colors come from the theme; onToolbarSwatchReady may recolor the controls later.
        applyTheme(-1);
    }

    //+--------------------------------------------------------------------------------------------+

    @Override
    public void onStart() {
        // Runs every time the screen becomes visible; each binding and receiver set up here has a
        // matching teardown in onStop.
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is already under way or done, so a bind started by playTrack is not
        // repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and a PLAYER_TYPE extra of 0, the same
            // value the other play intents in this class use.
            Intent serviceIntent = new Intent("com.valdaZa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unconditionally here and unbound unconditionally in onStop,
        // which keeps the pair balanced.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each filter lists exactly the actions its receiver's onReceive checks for, with
        // CATEGORY_DEFAULT added.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valdaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.valdaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.valdaZa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valdaZa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valdaZa.Audio596930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Shows whatever is known now; onServiceConnected refreshes again once the service
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // When a stopped screen returns, an expandable playlist follows the manager's last status:
        // EXPANDED starts a new expansion and SAVED reloads the file if it is under a day old;
        // other statuses do nothing.
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio596930_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Saved on every pause so restoreListPosition can return to it after a playlist refresh or
        // a new start.
        super.onPause();

        saveListPosition();

        // configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container when the base class signals a delayed ad
        // load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding; then
        // everything onStart set up is undone.
        super.onStop();
        if (this.playlistIsExpandable && !Audio596930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) sets the cancelled flag that doInBackground checks before each track, and
        // the field is cleared so the task is not cancelled twice.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only when a bind was requested, since unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;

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

        // Cached views are cleared so the next lookups find the current views.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stops the refresh spinner and clears any spinner request waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any in-flight info task and drops the pending item and service reference before
        // the base teardown.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate reads back: the pending item, the last failed URI, the
        // track-info fields, the menu flags and the status text.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion. A playlist with the saved modes and no tracks from resources
     * is set as the manager's current playlist, and the intent names the resource arrays to expand
     * and the JSON file to save to afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR,
     * and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valdaZa.Audio596930.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio596930/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio596930_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valdaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596930_track_files);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596930_track_titles);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596930_track_descriptions);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596930_track_types);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596930_playlist.json");
        intent.putExtra("com.valdaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596930);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // If currently playing this playlist then restart if loaded 1-st time or status is changed
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist; a playing service, or one paused on this list, is left alone.
            // autoPlayTrack is reset either way, so the request acts at most once.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePlaybackPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, the method ends without touching
                // resumePlaybackPending.
                return;
            }
            resumePlaybackPending = false;
        }
    }

    //+--------------------------------------------------------------------------------------------+

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh items are kept or removed according to shareMenuEnabled and
        // needRefreshAction.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh); // has to be here to call startRefreshAnimation
            // A spinner requested before the menu existed starts now that refreshMenuItem is
            // known.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the submenu items that match the current shuffle
        // and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = 0;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    // default falls through into OFF, so any other mode checks the off item.
                    default:
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, so after the mode change the base class also
        // sees them.
        boolean handled = false;
        final int selected = item.getItemId();
        switch (selected) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list scrolls back
                // to it when the new adapter is set.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items act only with a playlist present; otherwise handled stays false and the
            // base class gets the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // With a prepared service, the text is the now-playing title (unless it is the
            // no_track placeholder) followed by the current item's URI if shareable. Otherwise the
            // local current item is described. An empty result falls back to a listening_to line
            // naming the app.
            case R.id.share: {
                String text = "";
                AudioItem item2;
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            // A space separates title and URI only when there is already text; a
                            // shareable URI alone becomes the whole text.
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        item2 = playlist.getCurrentItem();
                        text = describeItem(item2);
                    }
                }
                // The fallback text names the app, resolved from themeStyle.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeStyle));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // handled is true even without a service, so the base class never sees a stop
                // request.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * False while either side is missing; otherwise asks the local playlist whether the service's
     * list is the same playlist, which does not need to be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    //+--------------------------------------------------------------------------------------------+

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors service broadcasts onto the controls bar. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so playback from another list does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio596930.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valdaZa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valdaZa.extra.STATE");
                // valueOf throws if the STATE extra is null or not the name of a State constant.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        // Stopped: looks the seek bar up if it is not cached, zeroes the bar and
                        // time, shows play, stops the blink, and blanks the title unless it shows
                        // no_track.
                        if (Audio596930.this.seekBar == null) {
                            Audio596930.this.seekBar = (SeekBar) Audio596930.this.findViewById(R.id.seekbar);
                        }
                        if (Audio596930.this.seekBar != null) {
                            Audio596930.this.seekBar.setProgress(0);
                        }
                        Audio596930.this.setCurrentTime("0:00");
                        Audio596930.this.updatePlayPauseButtons(false);
                        Audio596930.this.resetBlink();
                        if (Audio596930.this.statusText != null) {
                            if (!Audio596930.this.statusText.equals(Audio596930.this.getString(R.string.no_track))) {
                                Audio596930.this.setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Preparing already shows the pause button, resets the position to 0:00, and
                    // takes the title from the service's now-playing text.
                    case Preparing: {
                        if (Audio596930.this.audioService != null) {
                            Audio596930.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio596930.this.updatePlayPauseButtons(true);
                        Audio596930.this.resetBlink();
                        if (Audio596930.this.seekBar != null) {
                            Audio596930.this.seekBar.setProgress(0);
                        }
                        Audio596930.this.setCurrentTime("0:00");
                        break;
                    }
                    // Playing re-reads duration and position from the service through
                    // refreshPlaybackUi, which also restarts the one-second progress loop.
                    case Playing: {
                        Audio596930.this.refreshPlaybackUi();
                        Audio596930.this.updatePlayPauseButtons(true);
                        Audio596930.this.resetBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time label; resetBlink in the
                    // other states stops it.
                    case Paused: {
                        Audio596930.this.updatePlayPauseButtons(false);
                        if (Audio596930.this.blinker != null) {
                            Audio596930.this.blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After any state change every row is redrawn and cache statuses are reconciled,
                // since a row's playing or paused mark may have moved.
                RecyclerView.Adapter adapter = Audio596930.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio596930.this.syncCache();
            } else if ("com.valdaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached; the next
                // refreshPlaybackUi looks it up again.
                if (Audio596930.this.seekBar != null) {
                    int position = intent.getIntExtra("com.valdaZa.extra.SEEK_POSITION", 0);
                    Audio596930.this.seekBar.setProgress(position);
                    Audio596930.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valdaZa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, other text is blanked
                // unless the bar currently shows no_track, so a stopped player keeps an empty
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio596930.this.getString(R.string.no_track);
                } else if (Audio596930.this.audioService != null && Audio596930.this.audioService.getState() == AudioService.State.Stopped) {
                    if (Audio596930.this.statusText != null) {
                        if (!Audio596930.this.statusText.equals(Audio596930.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio596930.this.setTrackTitle(nowPlayingText);
            } else if ("com.valdaZa.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.valdaZa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio596930.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valdaZa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the saved modes, carry over the service's selection and refresh the list
     * and indicators; LOADED also saves and refreshes the controls, EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restartPlaylist = false;
            String action = intent.getAction();
            if ("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartPlaylist is true when the service has no playlist or one that is the same
                // playlist as the old local list, so the service gets the new object; a service
                // holding another list is left alone. For example, a bound service with no
                // playlist gives true.
                if (audioService == null) {
                    restartPlaylist = false;
                } else {
                    if (!(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                        restartPlaylist = false;
                    } else {
                        restartPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null current playlist leaves the screen unchanged.
                Playlist newPlaylist = Audio596930_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaylistSelection runs after the assignment above, so inside it
                    // this.playlist and newPlaylist are the same object.
                    restorePlaylistSelection(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading hands this playlist, with its selection and
                    // modes, back to the manager for the JSON file.
                    savePlaylist();
                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load reports no usable playlist, a full expansion from the resource
                // arrays is started instead.
                expandPlaylist();
            } else if ("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    restartPlaylist = false;
                } else {
                    if (!(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                        restartPlaylist = false;
                    } else {
                        restartPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio596930_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistSelection(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.valdaZa.Audio596930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valdaZa.Audio596930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors without a status are ignored, and only ERROR_EXPANDING needs action,
                // stopping the spinner. PlaylistStatus.valueOf throws on a status name it does not
                // know.
                String status = intent.getStringExtra("com.valdaZa.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }
                    case ERROR_SAVING: {
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    //+--------------------------------------------------------------------------------------------+

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a row. The group id encodes the action and the item id
        // carries the row position, which onContextItemSelected reads back. A row without an item
        // still gets the ringtone, notification, alarm and share entries under a generic header,
        // but no track-info entry.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled) {
            if (this.isPhoneAvailable()) { // tablet without phone gets notification sound by default
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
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

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as the row index.
     * Groups 1 to 3 set a sound type after the needed permissions, 4 shares, 6 opens track info,
     * and 11 to 19 act on playback and the download cache for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case 1: {
                if (this.ringtoneEnabled) {
                    // Write-settings access is checked first. Only once it is held does the
                    // storage step run; returning from the settings screen resumes it in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // The shared text comes from describeItem for that row; a missing item
                        // toasts instead and no chooser starts.
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String text = describeItem(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        this.pendingTrackItem = item2;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Group 11 downloads a file and plays it afterwards; live streams and
                    // non-downloadable items are skipped. The play request is wrapped in a
                    // PendingIntent for the cache service to fire, carrying the row index,
                    // playlist id, manager prefix, title if any, and a second PendingIntent that
                    // runs the playlist load.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from PendingIntentIds, so
                        // two downloads do not resolve to one shared PendingIntent.
                        int requestCode = PendingIntentIds.next();
                        String title = item2.title;
                        Intent playServiceIntent = new Intent("com.valdaZa.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", index);
                        playServiceIntent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playServiceIntent.putExtra("com.valdaZa.extra.PLAYLIST_ID", playlist.id);
                        }
                        playServiceIntent.putExtra("com.valdaZa.extra.PLAYLIST_MANAGER_PREFIX", Audio596930_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playServiceIntent.putExtra("com.valdaZa.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio596930_PlaylistManager.createLoadIntent(this, "Audio596930_playlist.json");
                        playServiceIntent.putExtra("com.valdaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        @SuppressWarnings("WrongConstant") PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item2.uri, false, true, pendingIntent);
                            } else { // Post work to the AudioCacheService to do later
                                Intent intent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valdaZa.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.valdaZa.extra.AUTOPLAY", true);
                                intent.putExtra("com.valdaZa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 queues a download without autoplay: directly when the cache service is
            // bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valdaZa.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.valdaZa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels only while the cache service is bound; there is no intent fallback
            // here.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        this.cacheService.cancelDownload(item2.uri);
                    }
                }

                break;
            }
            // Groups 14 and 15 both play the row through playTrack.
            case 14: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 15: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this playlist; any other row is ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Group 18: a current track is seeked to 0 and, when the cache service is bound, that
            // item's size is set to 0 there; a non-current row only gets the size reset. Rows
            // redraw only if one of these happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setSize(playlist.itemAt(index), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setSize(playlist.itemAt(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the row's cached file, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item2.uri);
                        } else {
                            Intent intent = new Intent("com.valdaZa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valdaZa.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
        }
        // Every group handled above returns true, even when its conditions stopped it from acting.
        return true; // finished processing context menu item selection
    }

    /**
     * Second step of setting a sound. Records the request; if storage write permission is held it
     * calls setAsRingtone at once and clears the record. Otherwise it shows a rationale first when
     * Android advises one, or asks directly; the answer comes to onRequestPermissionsResult with
     * the kind as request code.
     */
    private void requestStoragePermission(int kind, int index) {
        this.pendingPermissionRequest = kind;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative, any other button and cancel all clear the pending record; only
                        // OK goes on to the system prompt, which keeps it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio596930.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        } else {
            switch (kind) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the request code back to a sound type and uses the saved row index. The pending record
     * is cleared whatever the outcome, including for unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * OK opens the system write-settings page for the package; the outcome comes back through
     * onActivityResult with REQUEST_SYSTEM_SETTINGS, since that screen returns no grant result.
     * The pending record stays set until then.
     */
    private void requestWriteSettingsPermission(int kind, int index) {
        this.pendingPermissionRequest = kind;
        this.pendingPermissionIndex = index;
        String msg = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valdaZa"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (M) there is no runtime grant for system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-checks the grant itself rather than the result code. If granted and a request is
        // still pending, it continues with the storage step; otherwise the record is cleared.
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when an info fetch finishes or is skipped. It clears the pending fields at once, then
     * on the main thread closes the progress dialog, fills the track-info fields and shows dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Audio596930.this.removeDialog(3);
                // A null result, or one equal by reference to LoadResult.empty(), shows only the
                // item title, and the statistics text is blank so onPrepareDialog hides that
                // section.
                if (result == null || result == LoadResult.empty()) {
                    Audio596930.this.trackInfoTitle = item.title;
                    Audio596930.this.trackInfoShoutcast = "";
                } else {
                    // With a result, the song title is placed two line breaks below the item
                    // title, and the statistics list status, current and unique listeners, peak,
                    // maximum and bitrate one per line. For example, item "Radio" with song "Tune"
                    // gives "Radio", two separators, then "Tune".
                    String delim = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        Audio596930.this.trackInfoTitle = item.title + delim + delim + result.getSongTitle();
                    } else {
                        Audio596930.this.trackInfoTitle = item.title;
                    }
                    int statusResId;
                    // Any non-zero streamStatus counts as online.
                    if (result.streamStatus != 0) {
                        statusResId = R.string.metadata_status_online;
                    } else {
                        statusResId = R.string.metadata_status_offline;
                    }
                    Audio596930.this.trackInfoShoutcast = Audio596930.this.getString(statusResId) + delim +
                            Audio596930.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delim +
                            Audio596930.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + delim +
                            Audio596930.this.getString(R.string.metadata_max_listeners, result.maxListeners) + delim +
                            Audio596930.this.getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Artist, album and year are blank here, so onPrepareDialog hides those sections.
                Audio596930.this.trackInfoArtist = "";
                Audio596930.this.trackInfoAlbum = "";
                Audio596930.this.trackInfoYear = "";
                Audio596930.this.trackInfoDescription = item.description;

                // A new dialog starts scrolled to the top; only a restored one reuses a saved
                // offset.
                Audio596930.this.trackInfoScrollY = 0;
                Audio596930.this.showingTrackInfo = true;
                Audio596930.this.showDialog(2);
                Audio596930.this.hasNewHtml(item.uri);
            }
        });
    }

    // Checks whether the cached file of a track is present on storage
    private boolean cacheFileExists(String fileName, String uri) {
        // fileName only gates the check; the path tested comes from the cache service for the URI.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Runs a CacheSyncTask over this screen's playlist. The rows are redrawn when it changes
     * anything.
     */
    private void syncCache() {
        // Each call starts a new task and replaces the field, and onStop cancels only the task
        // held in it. The task reads the activity's fields through the activity reference set
        // here.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Background reconciliation between the playlist and the cache service's records. With the
     * audio service bound it also marks the current track as playing, streaming or paused, turns
     * stale playing marks into STOPPED and queues downloads; without it only pinned and downloaded
     * marks are fixed. Returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596930 activity;

        CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isAutoQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // isCurrentTrack is also combined with isCurrentPlaylist below before any mark
                    // is set.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (this.activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // Pinned records lose the pin when caching is off or the file is gone.
                            // A downloaded, unpinned record is pinned if its file exists with
                            // caching on, and otherwise reset to NONE; both branches count as a
                            // change.
                            if (cacheItem.pinned) {
                                if (!cacheEnabled || !this.activity.cacheFileExists(cacheItem.fileName, uri)) {
                                    this.activity.cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName, uri)) {
                                    this.activity.cacheService.setPinned(uri, true);
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status cacheState = cacheItem.status;
                            // With auto-queue on, a QUEUED downloadable file starts downloading. A
                            // PLAYING or STREAMING mark on any track that is not the service's
                            // current one becomes STOPPED.
                            if (downloadEnabled && cacheState == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // it plays and PAUSED while paused. A stopped service leaves the mark as
                        // is and skips the change flag for that track.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded rules run; records
                    // needing no change continue without setting the change flag.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName, uri)) {
                                    continue;
                                }
                                this.activity.cacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName, uri)) {
                                    this.activity.cacheService.setPinned(uri, true);
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!this.isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Two managed dialogs: 2 shows track info and 3 is a spinner while the info loads. Cancelling
     * 3 cancels the fetch and removes the dialog, so the next showDialog(3) creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared so onSaveInstanceState stores false and onPrepareDialog stops
                        // filling the view.
                        Audio596930.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio596930.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only when a task exists; with no task the spinner just closes
                        // through the normal cancel.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * True when the URI differs from the last failed one; a null URI gives false.
     */
    private boolean hasNewHtml(String uri) {
        if (uri != null) {
            if (!uri.equals(this.lastFailedHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the fetch behind dialog 3. Managed dialogs
     * run this on each show, including the re-show after recreation.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // Nothing is filled when the dialog was already closed or its view is gone.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section (heading, divider line, text) is shown only when its text is
                // non-empty and hidden otherwise.
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View below = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (below != null) {
                        below.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (below != null) {
                        below.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                below = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (below != null) {
                        below.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (below != null) {
                        below.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                below = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearsText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (below != null) {
                        below.setVisibility(View.VISIBLE);
                    }
                    if (yearsText != null) {
                        yearsText.setText(this.trackInfoYear);
                        yearsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (below != null) {
                        below.setVisibility(View.GONE);
                    }
                    if (yearsText != null) {
                        yearsText.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                below = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (below != null) {
                        below.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (below != null) {
                        below.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                below = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (below != null) {
                        below.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the text height is
                        // known; it restores trackInfoScrollY, which is 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio596930.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (below != null) {
                        below.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 3: {
                final AudioItem trackItem = this.pendingTrackItem;
                // A restored dialog 3 with no pending item closes itself; the removal is posted to
                // run after this callback returns.
                if (trackItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio596930.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams fetch statistics unless their URI last failed, in which case the
                // dialog shows at once with the empty result.
                if (trackItem.type.isLiveStream()) {
                    String uri = trackItem.uri;
                    if (this.hasNewHtml(uri)) {
                        this.pendingTrackItem = trackItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TaskCallback<LoadResult>() {
                            @Override
                            public void updateUi(boolean success, LoadResult result) {
                                // A stream whose statistics could not be read is remembered in
                                // lastFailedHtml, so it is not fetched again.
                                if (!success) {
                                    Audio596930.this.lastFailedHtml = trackItem.uri;
                                }
                                Audio596930.this.showTrackInfo(trackItem, result);
                            }
                        });
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    // Files and non-live URIs use a task whose result is ignored: the callback
                    // passes null to showTrackInfo, so only the item's title and description
                    // appear.
                    this.pendingTrackItem = trackItem;
                    TaskCallback<TrackInfo> onResult = new TaskCallback<TrackInfo>() {
                        @Override
                        public void updateUi(boolean success, TrackInfo result) {
                            Audio596930.this.showTrackInfo(trackItem, null);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(onResult);
                        this.pendingTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3". A null or empty folder
                            // opens the URI as is, as does a restored dialog while the list loads.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio596930.this, trackItem.uri, Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(onResult);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and for the ringtone type a phone present. Each failure toasts a message and
     * returns; on success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) { // Must be a file because android does not access streams
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only check this case if we want to set ringtone and the device is not a phone
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valdaZa.SetRingtoneService.AUDIO_ITEM", item); // AudioItem needs to be Parcelable
        intent.putExtra("com.valdaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.valdaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Any type other than the three RingtoneManager constants used here throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line: title, then artist, album and year in parentheses joined by ", " as
     * present, then the URI if shareable, all inside the listening_to string. Without a title the
     * URI alone is used. For example, title "Song", album "Best", year "1999" and no artist give
     * "Song (Best, 1999)". A null item uses an empty selection.
     */
    private String describeItem(AudioItem item) {
        String selection = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                selection = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    selection = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, selection);
    }

    //+--------------------------------------------------------------------------------------------+

    @Override
    public void onClick(View view) {
        // A null view is ignored; every other click is routed by view id.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play gives the service this playlist and starts its current index, or 0 when there is no
        // playlist.
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                audioService.setPlaylist(playlist);
                this.audioService.retryCount = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist; otherwise they
            // just move the local selection and redraw rows, with a toast when there is no
            // playlist.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Until the menu item exists, the request is recorded for onCreateOptionsMenu to pick up.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the running spinner and any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    //------------------------------------------------------------------------------------------------------------------

    private void refreshPlaybackUi() {
        // Does nothing without a seek bar. When another playlist or no service is active, every
        // control is reset to the no_track defaults. Otherwise it sets the bar's range and
        // position, both time labels and the title, restarts the one-second loop while playing,
        // and installs a fresh seek listener.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar); // optional
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view lookup is pending or the status is
                    // missing or the placeholder, so other text already shown stays.
                    if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int millisecs = this.audioService.getDuration();
                    if (millisecs != -1) {
                        setTotalTime(TimeFormatter.format(millisecs));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Each refresh while playing posts another progressUpdater; from then on
                        // the loop reposts itself every second while playback continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The time label follows the drag whenever a service
                        // exists, but seekTo is sent only when it plays this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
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
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; resetBlink stops it
     * and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the bar and time label from the service position and reposts itself after 1000 ms
     * while playing; the chain ends once playback stops, or when the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valdaZa.Audio596930.PlaylistManager.action.LOAD", null, this, Audio596930_PlaylistManager.class);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596930_playlist.json");
        intent.putExtra("com.valdaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valdaZa.Audio596930.PlaylistManager.action.SAVE", null, this, Audio596930_PlaylistManager.class);
        intent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596930_playlist.json");
        Audio596930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the service's selection into a newly loaded playlist and gives that playlist to the
     * service. When the service list neither matches this.playlist nor is the same playlist as
     * newPlaylist, it returns without touching the service. Otherwise a valid index found below is
     * made current, and the service's state is copied in.
     */
    private void restorePlaylistSelection(Playlist newPlaylist) {
        if (this.audioService == null || newPlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepareSync();

            if (!serviceList.matches(this.playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int index = serviceList.getCurrentIndex();
                // A -1 index, or one pointing at a different item from the service's current one,
                // triggers a search of newPlaylist by item and then by URI. For example, service
                // index 2 with another current item found at 5 in the new list makes 5 current.
                if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        index = newPlaylist.indexOf(serviceItem); // try to restore selection based on AudioPlayer track ID
                        if (index == -1) { // track ID and URL are both keys
                            index = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            newPlaylist.state = this.audioService.getState();
        }

        this.audioService.setPlaylist(newPlaylist);
        this.audioService.retryCount = 0;
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isItPlaying) {
        boolean showPauseButton = isItPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary color; every other mode resets the
     * drawable and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton buttonImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ by color: secondary for OFF, primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            switch (mode) {
                case OFF: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Lazily cached; the lookup is retried on each call while the view is still null.
     */
    private void setTotalTime(String timeString) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is updated even without a view, so the text survives recreation and the no_track
     * checks elsewhere see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until setCurrentTime has found the time view; otherwise stops the blinker and
     * leaves the label visible.
     */
    private void resetBlink() {
        if (this.blinker != null) {
            if (this.timeCurrentView != null) {
                this.blinker.stop();
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

}
