/*
 * Runs one audio playlist screen: a track list, a player control bar, per-track context actions
 * and a track info dialog, all driving a separately running AudioService. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers; onStop saves the
 * playlist, cancels the cache pass, unbinds and unregisters, so every callback must cope with
 * either service reference being null. The playlist is built straight from resources when it needs
 * no expansion; otherwise it arrives from Audio596876_PlaylistManager through PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcasts and is then handed to the service. Player state broadcasts update
 * the control bar and start a CacheSyncTask that aligns cache records with files on disk and with
 * what the service is playing. Setting a track as a ringtone, notification or alarm sound passes
 * through a write-settings check, a storage permission request and SetRingtoneService, with the
 * request parked in two pending fields between steps.
 */
package com.valdaZa;

import android.Manifest.permission;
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
 * The activity is its own listener for the control buttons and for the list adapter's tap and
 * long-press callbacks, so the adapter is built with this passed three times.
 */
public class Audio596876 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener
{

	/*
	 * Context menu group IDs
	 */
	private static final int CTX_MENU_GROUP_ID_RINGTONE			= 1;
	/**
	 * Group ids choose the action in onContextItemSelected while the item id carries the track
	 * position, so every group constant must differ from every other one in the same switch.
	 */
	private static final int CTX_MENU_GROUP_ID_NTF_SOUND		= 2;
	private static final int CTX_MENU_GROUP_ID_ALARM_SOUND		= 3;
	private static final int CTX_MENU_GROUP_ID_SHARE			= 4;

	/**
	 * Also used as a group id, so it must stay distinct from the four sound and share groups and
	 * from the cache and playback groups below.
	 */
	private static final int CTX_MENU_TRACK_INFO				= 6;

	/**
	 * These groups are matched in the same switch of onContextItemSelected as the ones above; each
	 * value must be unique across all of them or one case would shadow another.
	 */
	private static final int CTX_MENU_PLAY_AS_STREAM_CACHED		= 11;
	private static final int CTX_MENU_CACHE_ENQUEUE				= 12;
	private static final int CTX_MENU_CACHE_CANCEL_ENQUEUE		= 13;
	private static final int CTX_MENU_PLAY_AS_STREAM			= 14;
	private static final int CTX_MENU_PLAY						= 15;
	private static final int CTX_MENU_PAUSE						= 16;
	private static final int CTX_MENU_STOP						= 17;
	private static final int CTX_MENU_REWIND					= 18;
	private static final int CTX_MENU_CACHE_DISCARD				= 19;

	/*
	 * Permission request codes, one per kind of sound
	 */
	private static final int INTENT_REQUEST_SET_RINGTONE			= 1;
	/**
	 * The same values serve as the permission request code passed to
	 * ActivityCompat.requestPermissions, as the value kept in pendingRequestCode, and as the
	 * switch key in onRequestPermissionsResult and requestStoragePermission.
	 */
	private static final int INTENT_REQUEST_SET_NOTIFICATION_SOUND	= 2;
	private static final int INTENT_REQUEST_SET_ALARM_SOUND			= 3;

	/*
	 * Dialogs
	 */
	private static final int DIALOG_TRACK_INFO					= 2;
	/**
	 * Managed dialog ids: onCreateDialog builds each once, onPrepareDialog runs on every
	 * showDialog, and removeDialog discards the instance so the next show builds it again.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS			= 3;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one helper instance and whatever state it holds is shared by every instance of
	 * this activity.
	 */
	private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource rather than being
		// fixed in code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Supplies the title used for analytics data.
	 * 
	 * @return The title of the current activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio596876_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * @return <code>true</code> if the activity displays a toolbar, <code>false</code> otherwise.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * @return <code>true</code> if the activity is a detail activity, <code>false</code> otherwise.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Empty body with no call to super, so whatever the base activity does on a user leave hint
	 * does not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Brings the cache records of the playlist's tracks in line with the cached files and the
	 * current playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute(); doInBackground and onPostExecute dereference it
		 * without a null check. Both creators, the cache connection and the state receiver, set it
		 * right after construction.
		 */
		Audio596876 owner;

		/**
		 * Runs on the UI thread after the pass; the list is only redrawn when the pass reported a
		 * change and the task was not cancelled, for example by onStop, which avoids touching
		 * views of a stopped screen.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			if ((!this.isCancelled()) && changed)
			{
				if (this.owner.recyclerView != null)
				{
					RecyclerView.Adapter a = this.owner.recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Returns false without work when there is no playlist or no cache service. With the audio
		 * service bound it also writes playing, streaming, paused and stopped statuses; without
		 * it, it only reconciles pinned and downloaded records against files on disk.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((this.owner.playlist != null) && (this.owner.audioCacheService != null))
			{
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoQueueEnabled = CacheSettings.isAutoQueueEnabled();
				if (this.owner.audioService != null)
				{
					// Decides once per pass whether statuses may follow the service; when the
					// service plays another playlist, no track of this list is treated as the one
					// playing.
					boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					AudioItem curTrack = null;
					if (isCurrentPlaylist)
					{
						curTrack = this.owner.audioService.getCurrentItem();
					}
					else
					{
						// An empty item stands in for the current track when the service is on
						// another playlist; every use of isPlayingTrack below is also gated by
						// isCurrentPlaylist.
						curTrack = AudioItem.empty();
					}
					int trackCount = this.owner.playlist.size();
					// isCancelled is checked on each iteration, so cancel(true) from onStop ends
					// the pass between tracks and leaves the remaining records untouched.
					for (int i = 0; (i < trackCount) && (!this.isCancelled()); i += 1)
					{
						AudioItem item = this.owner.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String sourcePath = item.uri;
						boolean isPlayingTrack = item.isSameAs(curTrack);
						boolean itemChanged = false;
						// Only tracks the cache service already tracks get their pin and download
						// state reconciled; an untracked track can still get a playback status
						// further down if it is the one the service is on.
						if (this.owner.audioCacheService.isTracked(sourcePath))
						{
							CacheItem cacheItem = this.owner.audioCacheService.getItem(sourcePath);
							CacheItem.Status itemStatus = cacheItem.status;

							/*
							 * A pinned item whose cached file is gone is unpinned.
							 */
							if (cacheItem.pinned)
							{
								// A file counts only when caching is enabled, the record has a
								// non-empty file name and the file at getPath exists; with caching
								// disabled every pinned record is therefore unpinned.
								boolean hasFile = false;
								if ((cachingEnabled) && (this.owner.audioCacheService != null))
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File f = new File(this.owner.audioCacheService.getPath(sourcePath));
										if (f.exists())
										{
											hasFile = true;
										}
									}
								}
								if (!hasFile)
								{
									// Unpinning marks the track changed, so the list is redrawn
									// even if no status is written later in the pass.
									this.owner.audioCacheService.setPinned(sourcePath, false);
									itemChanged = true;
								}
							}

							/*
							 * A downloaded item is pinned if its file exists, otherwise marked as not downloaded.
							 */
							else if (itemStatus == CacheItem.Status.DOWNLOADED)
							{
								// Same three-part file test as for pinned items. Example: status
								// DOWNLOADED and the file exists, so the record is pinned; file
								// missing, so the status drops to NONE. Both outcomes mark the
								// track changed.
								boolean hasFile = false;
								if ((cachingEnabled) && (this.owner.audioCacheService != null))
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File f = new File(this.owner.audioCacheService.getPath(sourcePath));
										if (f.exists())
										{
											hasFile = true;
										}
									}
								}
								if (hasFile)
								{
									this.owner.audioCacheService.setPinned(sourcePath, true);
								}
								else
								{
									this.owner.audioCacheService.setStatus(sourcePath, CacheItem.Status.NONE);
								}
								itemChanged = true;
							}

							/*
							 * Queued items start downloading when automatic queuing is enabled; items
							 * marked as playing or streaming that are not playing now are reset.
							 */
							itemStatus = cacheItem.status;
							// Queued downloadable tracks that are not live streams get a download
							// request only while auto-queue is enabled; this request alone does
							// not mark the track changed.
							if ((itemStatus == CacheItem.Status.QUEUED) && autoQueueEnabled)
							{
								if ((item != null) && item.isDownloadable())
								{
									if (!item.type.isLiveStream())
									{
										this.owner.audioCacheService.requestDownload(item.uri);
									}
								}
							}
							else if ((itemStatus == CacheItem.Status.PLAYING) || (itemStatus == CacheItem.Status.STREAMING))
							{
								// A PLAYING or STREAMING status left on a track the service is not
								// on now is reset to STOPPED, so only one track shows as active.
								if ((!isCurrentPlaylist) || (!isPlayingTrack))
								{
									this.owner.audioCacheService.setStatus(sourcePath, CacheItem.Status.STOPPED);
									itemChanged = true;
								}
							}
						}

						/*
						 * Record the playback status of the track the service is on.
						 */
						if ((isCurrentPlaylist) && (isPlayingTrack))
						{
							// The service state is copied onto the current track: playing while
							// streaming gives STREAMING, playing from a file gives PLAYING, paused
							// gives PAUSED.
							if (this.owner.audioService.isPlaying())
							{
								if (this.owner.audioService.isStreaming())
								{
									this.owner.audioCacheService.setStatus(sourcePath, CacheItem.Status.STREAMING);
								}
								else
								{
									this.owner.audioCacheService.setStatus(sourcePath, CacheItem.Status.PLAYING);
								}
							}
							else if (this.owner.audioService.isPaused())
							{
								this.owner.audioCacheService.setStatus(sourcePath, CacheItem.Status.PAUSED);
							}
							else
							{
								// A service that is neither playing nor paused leaves this track's
								// status alone. An unpin or status reset made to this track
								// earlier in the same pass still sets changed.
								changed |= itemChanged;
								continue;
							}
							// Any status written in the branch above counts as a change, even when
							// the record already held that status.
							itemChanged = true;
						}
						if (itemChanged)
						{
							changed = true;
						}
					}

				}
				else
				{
					// Without the audio service, playback statuses are left as they are and only
					// pinned and downloaded records are checked against the disk.
					int trackCount = this.owner.playlist.size();
					for (int i = 0; (i < trackCount) && (!this.isCancelled()); i += 1)
					{
						AudioItem item = this.owner.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String sourcePath = item.uri;
						boolean itemChanged = false;
						if (this.owner.audioCacheService.isTracked(sourcePath))
						{
							CacheItem cacheItem = this.owner.audioCacheService.getItem(sourcePath);

							if (cacheItem.pinned)
							{
								boolean hasFile = false;
								if ((cachingEnabled) && (this.owner.audioCacheService != null))
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File f = new File(this.owner.audioCacheService.getPath(sourcePath));
										if (f.exists())
										{
											hasFile = true;
										}
									}
								}
								// A pinned record whose file exists needs nothing, so the loop
								// moves to the next track without marking a change.
								if (hasFile)
								{
									continue;
								}
								else
								{
									this.owner.audioCacheService.setPinned(sourcePath, false);
								}
								itemChanged = true;
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean hasFile = false;
								if ((cachingEnabled) && (this.owner.audioCacheService != null))
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File f = new File(this.owner.audioCacheService.getPath(sourcePath));
										if (f.exists())
										{
											hasFile = true;
										} 
									}
								}
								if (hasFile)
								{
									this.owner.audioCacheService.setPinned(sourcePath, true);
								}
								else
								{
									this.owner.audioCacheService.setStatus(sourcePath, CacheItem.Status.NONE);
								}
								itemChanged = true;
							}
							else
							{
								// Records in any other status are left alone when no service is
								// bound.
								continue;
							}
						}
						if (itemChanged)
						{
							changed = true;
						}
					}
				}
			}
			// Boxed into a Boolean because the raw AsyncTask passes an Object to onPostExecute,
			// which unboxes it.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	/**
	 * The most recently started sync pass; onStop cancels it and clears the field, and each new
	 * pass replaces the reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Last text passed to setTrackTitle. It is saved with instance state and compared with the
	 * no_track string to decide whether a stopped player clears the title or refreshPlaybackUi
	 * keeps it.
	 */
	private String statusText;

	/*
	 * Set while the track info of this item is being loaded.
	 */
	AudioItem pendingItem;

	/*
	 * Source of the last stream whose metadata could not be read.
	 */
	volatile String lastFailedHtml;

	/*
	 * Strings to hold the latest audio track info
	 */
	String trackInfoTitle;
	/**
	 * The track info strings survive recreation through onSaveInstanceState; onPrepareDialog hides
	 * each section whose string is null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;

	/*
	 * Scroll position of the track info dialog
	 */
	int trackInfoScrollY;

	/*
	 * The track info task in progress.
	 */
	TrackInfoTask loadTask;

	/**
	 * Assigned in onCreate; many methods call getAdapter on it without a null check, so they rely
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog is meant to be visible; the OK button and cancel clear it,
	 * and it is saved so the dialog content is filled again after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Null until either built from resources in onCreate or delivered by the playlist manager;
	 * most methods check it before use.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need expansion by the playlist manager; then the playlist
	 * arrives by broadcast, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when the refresh item stays in the options menu; the spinner methods swap its
	 * action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist comes
	 * from the playlist manager.
	 */
	private boolean needRefreshAction;

	/**
	 * When true, track 0 is played once both the playlist and the service are ready;
	 * onServiceConnected or refreshPlaylistAdapter clears it after acting.
	 */
	private boolean pendingAutoPlay;

	/*
	 * True if the Activity will be recreated due to a change in the device
	 * configuration.
	 */
	private boolean configChanging;

	/**
	 * -1 means not read yet; onCreate fills it from AppInfo and the share text uses it to get the
	 * app name.
	 */
	int themeStyle = -1;
	/**
	 * Together with pendingTrackIndex, holds a sound request across the permission dialog, the
	 * system settings screen and the permission result; -1 means nothing pending and every outcome
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private int toolbarColor;

	private Toast toast = null;
	/**
	 * Both start as the same translucent white and are recomputed by applyColorTheme; the inactive
	 * color tints the shuffle and repeat icons when those modes are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Set in onServiceConnected; may be null before binding and after onDestroy, so calls on it
	 * are guarded.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while
	 * the first connection is still pending.
	 */
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * Local broadcasts stay inside the app process; the same manager registers and unregisters all
	 * three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * These flags gate both the context menu entries and the handling of the chosen entry;
	 * shareMenuShown separately controls the share item in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Request code for the system write-settings screen; it differs from the sound request codes 1
	 * to 3 so onActivityResult can recognise it.
	 */
	static private final int INTENT_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Cached lookup of the title view. onStop and playTrack null it so the next setTrackTitle
	 * finds it again, and refreshPlaybackUi treats a cached view with a real status text as a
	 * title to keep.
	 */
	private TextView titleView;
	/**
	 * Looked up again on every refreshPlaybackUi and nulled in onStop; the Stopped broadcast
	 * branch looks it up itself when it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Flipped on each blink tick, so the current time alternates between visible and invisible
	 * while the blink timer runs.
	 */
	private boolean blinkOn = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private CacheController cacheController;

	/**
	 * Display rotation captured once in onCreate.
	 */
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index requested by the launching intent, -1 for none. It is consumed once by whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Updates the seek bar position once a second while the track is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself every second only while the service reports playing, so the loop ends on
		// its own when playback pauses or stops; refreshPlaybackUi starts it again.
		public final void run()
		{
			if (Audio596876.this.audioService != null)
			{
				if (Audio596876.this.seekBar != null)
				{
					int progress = Audio596876.this.audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position is available; the time label
					// then shows 0:00 instead of a formatted value.
					if (progress != -1)
					{
						Audio596876.this.seekBar.setProgress(progress);
						Audio596876.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						Audio596876.this.seekBar.setProgress(progress);
						Audio596876.this.setCurrentTimeText("0:00");
					}
					if (Audio596876.this.audioService.isPlaying())
					{
						Audio596876.this.seekBar.postDelayed(Audio596876.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; its get() can yield null, which is
			// why every use of audioService below is checked.
			ServiceBinder b = (ServiceBinder)service;
			Audio596876.this.audioService = (AudioService)b.serviceRef.get();
			Audio596876.this.serviceBound = true;

			/*
			 * Refresh the UI
			 */
			Audio596876.this.refreshPlaybackUi();
			// A paused service on this playlist resumes the blinking current time right after
			// binding, matching what the Paused broadcast would do.
			if (Audio596876.this.audioService != null)
			{
				if (Audio596876.this.isPlayingThisPlaylist())
				{
					if (Audio596876.this.audioService.getState() == AudioService.State.Paused)
					{
						if (Audio596876.this.blinkHelper != null)
						{
							Audio596876.this.blinkHelper.start();
						}
					}
				}
			}

			// If the service already holds a non-empty copy of this same playlist, the activity
			// adopts the service's instance so both share one current index and state; a non-empty
			// service playlist that is a different one is left in place.
			if ((Audio596876.this.playlist != null) && (Audio596876.this.audioService != null))
			{
				Playlist servicePlaylist = Audio596876.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (Audio596876.this.playlist.isSamePlaylist(servicePlaylist))
					{
						Audio596876.this.playlist = servicePlaylist;
						Audio596876.this.audioService.retryCount = 0;
						Audio596876.this.audioService.setAutoPlay(false);
						// The cast assumes the adapter set in refreshPlaylistAdapter; recyclerView
						// itself must already exist, which onCreate guarantees.
						AudioListAdapter a = (AudioListAdapter)Audio596876.this.recyclerView.getAdapter();
						if (a != null)
						{
							a.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					/*
					 * Empty service playlist
					 */
					Audio596876.this.audioService.setPlaylist(Audio596876.this.playlist);
 					// The retry count is reset and auto-play turned off each time a playlist is
 					// handed to the service, the same pattern as in playTrack and the context
 					// actions.
 					Audio596876.this.audioService.retryCount = 0;
					Audio596876.this.audioService.setAutoPlay(false);
				}

				/*
				 * Track requested through the launching intent
				 */
				if (Audio596876.this.autoPlayTrack >= 0)
				{
					// A track index from the launching intent takes precedence over the generic
					// pending auto-play; both flags are cleared so the start happens once per
					// bind.
					Audio596876.this.playTrack(Audio596876.this.autoPlayTrack);
					Audio596876.this.autoPlayTrack = -1;
					Audio596876.this.pendingAutoPlay = false;
				}
				else if (Audio596876.this.pendingAutoPlay)
				{
					Audio596876.this.playTrack(0);
					Audio596876.this.pendingAutoPlay = false;
				}
			}

			// Icons are redrawn after binding because getShuffleMode and getRepeatMode can fall
			// back to the service's modes.
			Audio596876.this.updateShuffleIcon(Audio596876.this.getShuffleMode());
			Audio596876.this.updateRepeatIcon(Audio596876.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// bindRequested stays true here, so onStart will not bind again until onStop resets
			// both flags.
			Audio596876.this.serviceBound = false;
		}
	};

	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder b = (ServiceBinder)service;
			Audio596876.this.audioCacheService = (AudioCacheService)b.serviceRef.get();
			Audio596876.this.cacheBound = true;
			// The cache file is selected before mergeAndDelete runs with the per-activity file
			// name; only then does the first sync pass start, since the pass needs the cache
			// service.
			Audio596876.this.audioCacheService.select("audio_cache.dat");
			Audio596876.this.audioCacheService.mergeAndDelete("Audio596876_cache.dat");
			Audio596876.this.cacheTask = new CacheSyncTask();
			Audio596876.this.cacheTask.owner = Audio596876.this;
			Audio596876.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// cacheController is dropped along with the connection.
			cacheBound = false;
			cacheController = null;
		}
	};

	private Runnable blinkAction = new Runnable()
	{
		public final void run()
		{
			// Each tick toggles the current time view; the view must have been looked up by
			// setCurrentTimeText first or the tick does nothing.
			if (Audio596876.this.currentTimeView != null)
			{
				if (Audio596876.this.blinkOn)
				{
					Audio596876.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio596876.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio596876.this.blinkOn = !Audio596876.this.blinkOn;
			}
		}
	};
	/**
	 * Field initializers run in textual order, so blinkAction must stay declared above this line;
	 * moved below, the timer would receive null.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(this.blinkAction);
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when posted from a task callback.
	 */
	private final Handler handler = new Handler();

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastAction = intent.getAction();
			String stateName;
			AudioService.State state;
			// Every broadcast is ignored when the service is unbound or playing another playlist,
			// so another screen's playback never changes this control bar.
			if (!Audio596876.this.isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.valdaZa.broadcast.STATE_CHANGED".equals(broadcastAction))
			{
				stateName = intent.getStringExtra("com.valdaZa.extra.STATE");
				// The extra must name a State constant exactly; a missing or unknown name makes
				// valueOf throw.
				state = AudioService.State.valueOf(stateName);
				switch (state)
				{
					// Paused keeps the seek position, shows the play button and starts the
					// blinking time.
					case Paused:
						Audio596876.this.updatePlayPauseVisibility(false);
						if (Audio596876.this.blinkHelper != null)
						{
							Audio596876.this.blinkHelper.start();
						}
						break;

					// Playing refreshes the whole bar first, which also restarts the progress
					// updater, then shows pause and a steady time label.
					case Playing:
						Audio596876.this.refreshPlaybackUi();
						Audio596876.this.updatePlayPauseVisibility(true);
						Audio596876.this.stopBlinkAndShowTime();
						break;

					// Preparing shows the new now-playing text and resets the position to 0:00
					// before any progress arrives.
					case Preparing:
						if (Audio596876.this.audioService != null)
						{
							Audio596876.this.setTrackTitle(Audio596876.this.audioService.getNowPlayingText());
						}
						Audio596876.this.updatePlayPauseVisibility(true);
						Audio596876.this.stopBlinkAndShowTime();
						if (Audio596876.this.seekBar != null)
						{
							Audio596876.this.seekBar.setProgress(0);
						}
						Audio596876.this.setCurrentTimeText("0:00");
						break;

					// onStop nulls seekBar, so a Stopped broadcast after a restart finds it again
					// before resetting it.
					case Stopped:
						if (Audio596876.this.seekBar == null)
						{
							Audio596876.this.seekBar = (SeekBar)Audio596876.this.findViewById(R.id.seekbar);
						}
						if (Audio596876.this.seekBar != null)
						{
							Audio596876.this.seekBar.setProgress(0);
						}
						Audio596876.this.setCurrentTimeText("0:00");
						Audio596876.this.updatePlayPauseVisibility(false);
						Audio596876.this.stopBlinkAndShowTime();
						// The title is blanked only when it holds a real track text; an existing
						// no_track message is kept.
						if ((Audio596876.this.statusText != null) && (!Audio596876.this.statusText.equals(Audio596876.this.getString(R.string.no_track))))
						{
							Audio596876.this.setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// After any state change the list is redrawn and a fresh cache pass starts so the
				// per-track status icons follow the new state.
				RecyclerView.Adapter a = Audio596876.this.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
				Audio596876.this.cacheTask = new CacheSyncTask();
				Audio596876.this.cacheTask.owner = Audio596876.this;
				Audio596876.this.cacheTask.execute();
			}
			else if ("com.valdaZa.broadcast.POSITION_CHANGED".equals(broadcastAction))
			{
				if (Audio596876.this.seekBar != null)
				{
					// A missing position extra counts as 0, which moves the seek bar to the start.
					int position = intent.getIntExtra("com.valdaZa.extra.SEEK_POSITION", 0);
					Audio596876.this.seekBar.setProgress(position);
					Audio596876.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
			{
				String nowPlayingText = intent.getStringExtra("com.valdaZa.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Real text is blanked when the service has
				// already stopped and the title is not no_track, so a late update does not bring
				// back a finished track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = Audio596876.this.getString(R.string.no_track);
				}
				else
				{
					/*
					 * Once playback has stopped, the text is cleared.
					 */
					if (Audio596876.this.audioService != null)
					{
						if (Audio596876.this.audioService.getState() == AudioService.State.Stopped)
						{
							if ((Audio596876.this.statusText != null) && (!Audio596876.this.statusText.equals(Audio596876.this.getString(R.string.no_track))))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				Audio596876.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.valdaZa.broadcast.TRACK_CHANGED".equals(broadcastAction))
			{
			}
			else if ("com.valdaZa.broadcast.ERROR".equals(broadcastAction))
			{
				// A null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.valdaZa.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio596876.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.valdaZa.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.valdaZa.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// The check compares with the playlist held before this broadcast replaced it; it
				// is true when the service has no playlist or holds the same one, and then the new
				// playlist is pushed to the service below.
				boolean runningPlaylistAndServicePlaylistWereSame = false;
				if (Audio596876.this.audioService != null)
				{
					Playlist servicePlaylist = Audio596876.this.audioService.getPlaylist();
					if (servicePlaylist == null)
					{
						runningPlaylistAndServicePlaylistWereSame = true;
					}
					else if (servicePlaylist.isSamePlaylist(Audio596876.this.playlist))
					{
						runningPlaylistAndServicePlaylistWereSame = true;
					}
				}
				// Modes are read before the swap so the loaded playlist takes the current shuffle
				// and repeat setting rather than whatever was stored with it.
				Playlist.RepeatMode ourRepeatMode = Audio596876.this.getRepeatMode();
				Playlist.ShuffleMode ourShuffleMode = Audio596876.this.getShuffleMode();
				Playlist p = Audio596876_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					Audio596876.this.playlist = p;
					Audio596876.this.playlist.repeatMode = ourRepeatMode;
					Audio596876.this.playlist.shuffleMode = ourShuffleMode;
					// The service's current track and state are carried over before the adapter is
					// refreshed, so the list shows the right current item.
					Audio596876.this.syncServicePlaylist(Audio596876.this.playlist);
					Audio596876.this.refreshPlaylistAdapter();
					Audio596876.this.updateShuffleIcon(Audio596876.this.getShuffleMode());
					Audio596876.this.updateRepeatIcon(Audio596876.this.getRepeatMode());
					// Only the loaded branch writes the playlist back to its file; the expanded
					// branch relies on the manager saving after expansion.
					Audio596876.this.savePlaylistToFile();
					if (runningPlaylistAndServicePlaylistWereSame)
					{
						// The flag can only be true when audioService was non-null at the check
						// above.
						Audio596876.this.audioService.setPlaylist(Audio596876.this.playlist);
						Audio596876.this.audioService.retryCount = 0;
					}
					Audio596876.this.refreshPlaybackUi();
					if (Audio596876.this.audioService != null)
					{
						if (Audio596876.this.isPlayingThisPlaylist())
						{
							if (Audio596876.this.audioService.getState() == AudioService.State.Paused)
							{
								if (Audio596876.this.blinkHelper != null)
								{
									Audio596876.this.blinkHelper.start();
								}
							}
						}
					}
				}
			}
			else if ("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// No usable saved playlist, so the playlist is expanded from the track resources
				// instead.
				Audio596876.this.expandPlaylist();
			}
			else if ("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean runningPlaylistAndServicePlaylistWereSame = false;
				if (Audio596876.this.audioService != null)
				{
					Playlist servicePlaylist = Audio596876.this.audioService.getPlaylist();
					if (servicePlaylist == null)
					{
						runningPlaylistAndServicePlaylistWereSame = true;
					}
					else if (servicePlaylist.isSamePlaylist(Audio596876.this.playlist))
					{
						runningPlaylistAndServicePlaylistWereSame = true;
					}
				}
				Playlist.RepeatMode ourRepeatMode = Audio596876.this.getRepeatMode();
				Playlist.ShuffleMode ourShuffleMode = Audio596876.this.getShuffleMode();
				Playlist p = Audio596876_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					Audio596876.this.playlist = p;
					Audio596876.this.playlist.repeatMode = ourRepeatMode;
					Audio596876.this.playlist.shuffleMode = ourShuffleMode;
					Audio596876.this.syncServicePlaylist(Audio596876.this.playlist);
					Audio596876.this.refreshPlaylistAdapter();
					Audio596876.this.updateShuffleIcon(Audio596876.this.getShuffleMode());
					Audio596876.this.updateRepeatIcon(Audio596876.this.getRepeatMode());
					if (runningPlaylistAndServicePlaylistWereSame)
					{
						Audio596876.this.audioService.setPlaylist(Audio596876.this.playlist);
						Audio596876.this.audioService.retryCount = 0;
					}
				}
				// The spinner stops even when the manager has no current playlist to hand over.
				Audio596876.this.stopRefreshSpinner();
			}
			else if ("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.valdaZa.Audio596876.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				// The status extra must name a PlaylistStatus constant or valueOf throws; only an
				// expansion error stops the spinner, other errors leave the screen unchanged.
				String s = intent.getStringExtra("com.valdaZa.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio596876.this.stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's current track and state over to a newly loaded playlist and hands
	 * the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service has no playlist, the
		// new one is simply handed over.
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareSync();
				// Position is carried over only when the service playlist differs from the one
				// this activity held and is the same playlist as the new one; a different playlist
				// on the service returns early and is not replaced.
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// reports as current. Otherwise the new playlist is searched by item, then by
					// URI. Example: service on URI X, new playlist holds X at index 2, so index 2
					// is used.
					if ((servicePlaylistPosition == -1) || (!AudioItem.isSame(servicePlaylist.getItem(servicePlaylistPosition), this.audioService.getCurrentItem())))
					{
						AudioItem nowPlayingItem = this.audioService.getCurrentItem();
						if (nowPlayingItem != null)
						{
							servicePlaylistPosition = newPlaylist.indexOf(nowPlayingItem);
							if (servicePlaylistPosition == -1)
							{
								servicePlaylistPosition = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						}
						else
						{
							servicePlaylistPosition = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(servicePlaylistPosition))
					{
						newPlaylist.setCurrentIndex(servicePlaylistPosition);
					}
				}
				// The player state is copied whenever the service had a playlist, including when
				// it matched the old one.
				newPlaylist.state = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * Fills the track info fields from the loaded stream metadata and shows the track info
	 * dialog on the UI thread.
	 * 
	 * @param item The track whose info is shown.
	 * @param result The stream metadata, or <code>null</code> if there is none.
	 */
	void showTrackInfoDialog(final AudioItem item, final LoadResult result)
	{
		// Both fields are cleared first so a later save of instance state does not restart a
		// finished load.
		Audio596876.this.loadTask = null;
		Audio596876.this.pendingItem = null;
		// Callers include task callbacks, so the dialog work is posted to the UI-thread handler
		// instead of run in place.
		if (Audio596876.this.handler != null)
		{
			Runnable resultAction = new Runnable()
			{
				public final void run()
				{
					Audio596876.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// A null result or the shared empty result, compared by identity, shows only
					// the track title and no stream status section.
					if ((result == null) || (result == LoadResult.empty()))
					{
						Audio596876.this.trackInfoTitle = item.title;
						Audio596876.this.trackInfoShoutcast = "";
					}
					else
					{
						String crlf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							// The song title goes under the item title after two line separators,
							// for example "Station", blank line, "Current song".
							Audio596876.this.trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						}
						else
						{
							Audio596876.this.trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero streamStatus selects the online text; listener counts and
						// bitrate follow, each on its own line.
						sb.append(Audio596876.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(crlf);
						sb.append(Audio596876.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						sb.append(crlf);
						sb.append(Audio596876.this.getString(R.string.metadata_peak_listeners, result.peakListeners));
						sb.append(crlf);
						sb.append(Audio596876.this.getString(R.string.metadata_max_listeners, result.maxListeners));
						sb.append(crlf);
						sb.append(Audio596876.this.getString(R.string.metadata_bitrate, result.bitrate));
						Audio596876.this.trackInfoShoutcast = sb.toString();
					}
					Audio596876.this.trackInfoArtist = "";
					Audio596876.this.trackInfoAlbum = "";
					Audio596876.this.trackInfoYear = "";
					Audio596876.this.trackInfoDescription = item.description;
					Audio596876.this.trackInfoScrollY = 0;
					Audio596876.this.showingTrackInfo = true;
					Audio596876.this.showDialog(DIALOG_TRACK_INFO);
					Audio596876.this.isNewTrackInfo(item.uri);
				}
			};
			Audio596876.this.handler.post(resultAction);
		}
	}

	/**
	 * True only for a non-null URI that is not the last one whose metadata failed, so the fetch is
	 * skipped for the stream that just failed; with no failure recorded, any non-null URI passes.
	 */
	private boolean isNewTrackInfo(String currentHtml)
	{
		boolean result = false;
		if (currentHtml != null)
		{
			if (!currentHtml.equals(Audio596876.this.lastFailedHtml))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while the info is loaded.
	 * 
	 * @param id
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field because a managed dialog is built once per
				// id and onPrepareDialog fills it on every show.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder b = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK and on cancel keeps a closed dialog from
								// being filled again after recreation.
								Audio596876.this.showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio596876.this.showingTrackInfo = false;
							}
						});
				dialog = b.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running load with interruption and removes the
						// dialog, so the next request builds a new progress dialog and starts a
						// new load.
						if (Audio596876.this.loadTask != null)
						{
							Audio596876.this.loadTask.cancel(true);
							Audio596876.this.loadTask = null;
							Audio596876.this.pendingItem = null;
							Audio596876.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	/**
	 * Fills the track info dialog from the stored field values, or starts loading the track info
	 * when the progress dialog is shown.
	 * 
	 * @param id Dialog id.
	 * @param dialog The dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		TextView tv;
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The view is filled only while the dialog is meant to show. Every section below
				// follows one rule: heading, divider and text are shown when the string is
				// non-empty and set to GONE otherwise.
				if ((this.showingTrackInfo) && (this.trackInfoView != null))
				{
					tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
						{
							tv.setText(this.trackInfoTitle);
						}
						else
						{
							tv.setText(this.getString(R.string.track_has_no_title));
						}
					}
					View viewArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View viewArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView textViewArtist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
					{
						if (viewArtistHeading != null)
						{
							viewArtistHeading.setVisibility(View.VISIBLE);
						}
						if (viewArtistLine != null)
						{
							viewArtistLine.setVisibility(View.VISIBLE);
						}
						if (textViewArtist != null)
						{
							textViewArtist.setText(this.trackInfoArtist);
							textViewArtist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewArtistHeading != null)
						{
							viewArtistHeading.setVisibility(View.GONE);
						}
						if (viewArtistLine != null)
						{
							viewArtistLine.setVisibility(View.GONE);
						}
						if (textViewArtist != null)
						{
							textViewArtist.setVisibility(View.GONE);
						}
					}
					View viewAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View viewAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView textViewAlbum = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
					{
						if (viewAlbumHeading != null)
						{
							viewAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (viewAlbumLine != null)
						{
							viewAlbumLine.setVisibility(View.VISIBLE);
						}
						if (textViewAlbum != null)
						{
							textViewAlbum.setText(this.trackInfoAlbum);
							textViewAlbum.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewAlbumHeading != null)
						{
							viewAlbumHeading.setVisibility(View.GONE);
						}
						if (viewAlbumLine != null)
						{
							viewAlbumLine.setVisibility(View.GONE);
						}
						if (textViewAlbum != null)
						{
							textViewAlbum.setVisibility(View.GONE);
						}
					}
					View viewYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View viewYearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView textViewYear = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
					{
						if (viewYearHeading != null)
						{
							viewYearHeading.setVisibility(View.VISIBLE);
						}
						if (viewYearLine != null)
						{
							viewYearLine.setVisibility(View.VISIBLE);
						}
						if (textViewYear != null)
						{
							textViewYear.setText(this.trackInfoYear);
							textViewYear.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewYearHeading != null)
						{
							viewYearHeading.setVisibility(View.GONE);
						}
						if (viewYearLine != null)
						{
							viewYearLine.setVisibility(View.GONE);
						}
						if (textViewYear != null)
						{
							textViewYear.setVisibility(View.GONE);
						}
					}
					View viewShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View viewShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textViewShoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					// The stream status section is filled only for live streams whose metadata was
					// read; every other path sets the string empty and hides it.
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
					{
						if (viewShoutcastHeading != null)
						{
							viewShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (viewShoutcastLine != null)
						{
							viewShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textViewShoutcast != null)
						{
							textViewShoutcast.setText(this.trackInfoShoutcast);
							textViewShoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewShoutcastHeading != null)
						{
							viewShoutcastHeading.setVisibility(View.GONE);
						}
						if (viewShoutcastLine != null)
						{
							viewShoutcastLine.setVisibility(View.GONE);
						}
						if (textViewShoutcast != null)
						{
							textViewShoutcast.setVisibility(View.GONE);
						}
					}
					View viewDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View viewDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView textViewDescription = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
					{
						if (viewDescriptionHeading != null)
						{
							viewDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (viewDescriptionLine != null)
						{
							viewDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (textViewDescription != null)
						{
							textViewDescription.setText(this.trackInfoDescription);
							textViewDescription.setVisibility(View.VISIBLE);

							/*
							 * Restore the saved scroll position of the dialog.
							 */
							final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							// The saved scroll offset is applied through a post, not at once, so
							// it runs after the text set above has been handed to the view.
							if (sv != null)
							{
								sv.post(new Runnable()
								{
									public final void run()
									{
										sv.scrollTo(0, Audio596876.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (viewDescriptionHeading != null)
						{
							viewDescriptionHeading.setVisibility(View.GONE);
						}
						if (viewDescriptionLine != null)
						{
							viewDescriptionLine.setVisibility(View.GONE);
						}
						if (textViewDescription != null)
						{
							textViewDescription.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				// pendingItem decides what to load; it is set by the track info context action or
				// restored from saved state.
				AudioItem pd = this.pendingItem;
				if (pd != null)
				{
					final AudioItem pendingItem = pd;
					// Live streams read stream metadata unless the last failure was this same URI,
					// in which case the dialog opens with the title only.
					if (pd.type.isLiveStream())
					{
						if (this.isNewTrackInfo(pd.uri))
						{
							this.pendingItem = pendingItem;
							TaskCallback<LoadResult> metadataCallback = new TaskCallback<LoadResult>()
							{
								@Override
								public final void updateUi(boolean success, LoadResult result)
								{
									if (success)
									{
										Audio596876.this.showTrackInfoDialog(pendingItem, result);
									}
									else
									{
										// A failed fetch records the URI so reopening info for the
										// same stream skips the network fetch.
										Audio596876.this.lastFailedHtml = pendingItem.uri;
										Audio596876.this.showTrackInfoDialog(pendingItem, LoadResult.empty());
									}
								}
							};
							MetadataFetchTask r = new MetadataFetchTask(metadataCallback);
							this.loadTask = r;
							r.execute(new String[] { pendingItem.uri });
						}
						else
						{
							this.showTrackInfoDialog(pd, LoadResult.empty());
						}
					}
					else
					{
						this.pendingItem = pd;
						// Other tracks load artist, album and year tags; a failed or empty load
						// shows those sections hidden.
						TaskCallback<TrackInfo> infoCallback = new TaskCallback<TrackInfo>()
						{
							@Override
							public final void updateUi(final boolean success, final TrackInfo info)
							{
								// Fields are cleared in the callback, before the post, so a state
								// save in between does not restart the load.
								Audio596876.this.loadTask = null;
								Audio596876.this.pendingItem = null;
								if (Audio596876.this.handler != null)
								{
									Runnable action = new Runnable()
									{
										public final void run()
										{
											Audio596876.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											Audio596876.this.trackInfoTitle = pendingItem.title;
											if (success && (info != null))
											{
												Audio596876.this.trackInfoArtist = info.getArtist();
												Audio596876.this.trackInfoAlbum = info.getAlbum();
												Audio596876.this.trackInfoYear = info.getYear();
											}
											else
											{
												Audio596876.this.trackInfoArtist = "";
												Audio596876.this.trackInfoAlbum = "";
												Audio596876.this.trackInfoYear = "";
											}
											Audio596876.this.trackInfoShoutcast = "";
											Audio596876.this.trackInfoDescription = pendingItem.description;
											Audio596876.this.trackInfoScrollY = 0;
											Audio596876.this.showingTrackInfo = true;
											Audio596876.this.showDialog(DIALOG_TRACK_INFO);
										}
									};
									Audio596876.this.handler.post(action);
								}
							}
						};
						// Asset tracks are opened by file descriptor from the app assets. Example:
						// folder "music" and URI "a.mp3" give the asset name "music/a.mp3"; an
						// empty or missing folder leaves the URI as is.
						if (pd.isAsset())
						{
							AssetInfoTask r = new AssetInfoTask(infoCallback);
							this.loadTask = r;
							try
							{
								String assetName = pendingItem.uri;
								// No playlist yet (a restored dialog while the list loads) means no folder.
								String folder = (this.playlist != null) ? this.playlist.folder : null;
								if ((folder != null) && (!"".equals(folder)))
								{
									assetName = folder + "/" + assetName;
								}
								r.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the dialog still appears, posted
								// to the UI thread, with just the title and description.
								e.printStackTrace();
								this.loadTask = null;
								this.pendingItem = null;
								if (this.handler != null)
								{
									this.handler.post(new Runnable()
									{
										public final void run()
										{
											Audio596876.this.showTrackInfoDialog(pendingItem, null);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask r = new StreamInfoTask(infoCallback);
							this.loadTask = r;
							r.execute(new String[] { pendingItem.uri });
						}
					}
				}
				else
				{
					// No pending item, as after a restore without one, so the progress dialog is
					// removed instead of waiting forever.
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							public final void run()
							{
								Audio596876.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Sets the pending track as the requested sound once storage permission is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case INTENT_REQUEST_SET_RINGTONE:
				// An interrupted request delivers an empty result array, which counts as not
				// granted; no sound is set.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case INTENT_REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case INTENT_REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		// Cleared after every request code, so a later result cannot reuse a stale track index.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int foreColor)
	{
		// -1 means the swatch gave no color, so the control bar keeps its background, but the
		// foreground colors are still applied.
		if (color != -1)
		{
			this.toolbarColor = color;
			LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyColorTheme(foreColor);
	}

	/**
	 * Colors the player controls. A color of -1 takes the color from the toolbar theme.
	 */
	private void applyColorTheme(int foreColor)
	{
		// With -1, the active color is the contrast color of the toolbar theme; when the theme
		// attribute is missing it keeps its previous value, at first the translucent white.
		if (foreColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				activeColor = ThemeUtils.getContrastColor(activeColor);
			}
		}
		else
		{
			activeColor = foreColor;
		}
		// The inactive color defaults to the active one and becomes a blend of the toolbar color
		// and the active color when a toolbar theme exists.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int startColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			int endColor = activeColor;
			inactiveColor = ThemeUtils.blendColors(startColor, endColor);
		}
		// Playback buttons and time labels get the active color while shuffle and repeat start
		// inactive; updateShuffleIcon and updateRepeatIcon later recolor those two by mode.
		ImageView iv = (ImageView)this.findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)this.findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)this.findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView)this.findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		iv = (ImageView)this.findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)this.findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)this.findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/*
		 * Get an instance of the local broadcast manager
		 */
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio596876_activity_title);
		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
		// instead of overwriting it.
		ViewStub layoutStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (layoutStub != null)
		{
			layoutStub.setLayoutResource(R.layout.music_controls);
			layoutStub.setInflatedId(View.NO_ID);
			View contentView = layoutStub.inflate();
			if (contentView == null)
			{
				layoutStub.setVisibility(View.GONE);
			}
		}
		// Button lookups come after the stub is inflated so views supplied by the controls layout
		// can be found.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton ib = (ImageButton)this.findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)this.findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		// The layout must contain the list view; it is used without a null check here and later.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		if (this.themeStyle == -1)
		{
			this.themeStyle = AppInfo.getThemeStyle(this);
		}

		// True when the track info dialog was showing or a load was pending; it selects the zero
		// maximum age passed to requestPlaylistLoad below.
		boolean restoredState = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredState = this.showingTrackInfo;
			this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				restoredState = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if ((intent != null) && (savedInstanceState == null))
		{
			// -1 means the launching intent requested no track. A recreated screen asks again for
			// none, so a track already playing goes on.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.pendingAutoPlay = false;
		// While the manager is already loading or expanding, no new request is sent; a fresh
		// launch only works out whether the playlist is expandable, because a restored instance
		// has that flag in its bundle.
		if (Audio596876_PlaylistManager.isLoadingOrExpanding(Audio596876.this))
		{
			/*
			 * The playlist manager is already working on the playlist.
			 */
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio596876_track_types,
					R.array.Audio596876_track_files);
			}
			if (Audio596876_PlaylistManager.isExpanding(this))
			{
				this.startRefreshSpinner();
			}
		}
		else
		{
			// A playlist that needs no expansion is built synchronously from the four resource
			// arrays and shown at once.
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio596876_track_types,
				R.array.Audio596876_track_files);
			if (!this.playlistExpandable)
			{
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio596876/playlist_0";
				Playlist.PlaylistExpander loaded = pe.fromResources(this,
					R.array.Audio596876_track_files,
					R.array.Audio596876_track_titles,
					R.array.Audio596876_track_descriptions,
					R.array.Audio596876_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshPlaylistAdapter();
			}
			else if ((!this.showingTrackInfo) && (!restoredState))
			{
				// A saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is accepted; the
				// answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				this.needRefreshAction = true;

				/*
				 * Accept a saved playlist up to a day old.
				 */
				this.requestPlaylistLoad(24L * 60 * 60 * 1000);
			}
			else
			{
				this.needRefreshAction = true;
				this.requestPlaylistLoad(0);
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*
		 * Setup ad view
		 */
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		// Colors are applied from the theme now; onToolbarSwatchReady applies them again once a
		// swatch color is known.
		this.applyColorTheme(-1);
	}

	/**
	 * @return The label for the analytics event.
	 */
	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	@Override
	public void onStart()
	{
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start; PLAYER_TYPE 0 is sent with the start action.
		if ((!this.serviceBound) && (!this.bindRequested))
		{
			this.bindRequested = true;
			Intent intent = new Intent("com.valdaZa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
			this.bindService(intent, Audio596876.this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound)
		{
			// cacheBound takes the bindService return value at once, before the connection
			// callback sets it again.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so a start and stop pair registers it once.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valdaZa.broadcast.STATE_CHANGED");
			filter.addAction("com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valdaZa.broadcast.POSITION_CHANGED");
			filter.addAction("com.valdaZa.broadcast.TRACK_CHANGED");
			filter.addAction("com.valdaZa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valdaZa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valdaZa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valdaZa.Audio596876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valdaZa.Audio596876.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Called before the service connects, so the bar shows the no-track state until
		// onServiceConnected refreshes it.
		this.refreshPlaybackUi();
	}

	/**
	 * Reloads or re-expands the playlist when the activity is restarted.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an expanded status re-expands, a
		// saved status reloads a file up to a day old, any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio596876_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.requestPlaylistLoad(24L * 60 * 60 * 1000);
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
	public void onPause()
	{
		super.onPause();
		// The list position, player state and current index are written on every pause.
		this.savePlaybackState();
		this.configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		/*
		 * Store the playlist's serialized form locally for use on future runs
		 */
		if ((this.playlistExpandable) && (!Audio596876_PlaylistManager.isSavingOrExpanding(this)))
		{
			this.savePlaylistToFile();
		}
		if (this.cacheTask != null)
		{
			// The cache pass is cancelled before the cache service is unbound, since the pass
			// calls that service.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// A bind still connecting is dropped too. The flags are reset together so the next onStart
		// binds again.
		if (this.serviceBound || this.bindRequested)
		{
			this.unbindService(Audio596876.this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound)
		{
			// Unbinding here leaves cacheController untouched; only a disconnect clears it.
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// A running track info load is cancelled; instance state has already been saved before
		// onDestroy, so the pending item can be cleared.
		if (this.loadTask != null)
		{
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Only reached when the activity is being recreated for a configuration change; onPause
		// clears the flag again.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is written only when a load was in progress; onCreate then restarts the
		// load through the restored progress dialog.
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view, so it is only stored while the
		// dialog is showing.
		if ((this.showingTrackInfo) && (this.trackInfoView != null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void requestPlaylistLoad(long maxAge)
	{
		// Asks the playlist manager to load the saved playlist file no older than maxAge
		// milliseconds.
		Intent serviceIntent = new Intent("com.valdaZa.Audio596876.PlaylistManager.action.LOAD", null, this,
			Audio596876_PlaylistManager.class);
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596876_playlist.json");
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(serviceIntent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources and save it.
	 */
	private void expandPlaylist()
	{
		// The manager's current playlist is seeded with an expander carrying only the path and
		// modes, and the resource array ids travel in the intent; the manager saves the result and
		// reports PLAYLIST_EXPANDED.
		Intent serviceIntent = new Intent("com.valdaZa.Audio596876.PlaylistManager.action.EXPAND", null, 
			this.getApplicationContext(), Audio596876_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio596876/playlist_0";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = this.getShuffleMode();
		pe.repeatMode = this.getRepeatMode();
		pe.ownerClassName = this.getClass().getName();
		Audio596876_PlaylistManager.setCurrentPlaylist(pe.build());
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596876_track_files);
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596876_track_titles);
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596876_track_descriptions);
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596876_track_types);
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596876_playlist.json");
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(serviceIntent);
		this.startRefreshSpinner();
	}

	/**
	 * Creates or updates the list adapter for the playlist, restores the list position and
	 * starts any pending auto-play track.
	 */
	private void refreshPlaylistAdapter()
	{
		// Creates the adapter on first use and later only swaps its playlist, so the list keeps
		// its adapter instance.
		if (this.recyclerView == null)
		{
			return;
		}
		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
				R.layout.audio_list_row_audio596876));
		}
		else
		{
			AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
			if (a != null)
			{
				a.setPlaylist(this.playlist);
			}
		}

		// The saved scroll position is restored on every refresh, including after a reload.
		this.restoreListPosition();
		if ((this.playlist == null) || (this.audioService == null))
		{
			return;
		}
		if (this.autoPlayTrack >= 0)
		{
			// A requested track starts only when the service is stopped, or paused on a different
			// playlist, so playback of this list is never interrupted. The request is cleared
			// either way.
			boolean isSyncd = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			if ((this.audioService.isStopped()) || ((this.audioService.isPaused() && (!isSyncd))))
			{
				this.playTrack(autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		}
		else if (!this.pendingAutoPlay)
		{
			return;
		}
		else
		{
			boolean isSyncd = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			if ((this.audioService.isStopped()) || ((this.audioService.isPaused() && (!isSyncd))))
			{
				this.playTrack(0);
			}
		}
		this.pendingAutoPlay = false;
	}

	/**
	 * Plays the tapped track.
	 * 
	 * @param index 0-based index of the selected item to play.
	 */
	@Override
	public final void onTrackSelected(int index)
	{
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (index < 0)
		{
			return;
		}
		this.playTrack(index);
		Audio596876.getEventName();
		this.getActivityTitleForAnalytics();
	}

	private void playTrack(int index)
	{
		// The current index is set on the activity's playlist before the service gets it, so the
		// service starts from this index.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		AudioListAdapter a = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (a != null)
		{
			item = a.getItem(index);
		}
		// Nothing is sent when the adapter has no item at the index or the service is not bound.
		if (item != null)
		{
			if (this.audioService != null)
			{
				/*
				 * Start the service on the track, then bind to it or refresh the UI.
				 */
				this.audioService.setPlaylist(this.playlist);
				this.audioService.retryCount = 0;
				this.audioService.setAutoPlay(false);
				Intent eventIntent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
				eventIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", index);
				this.startService(eventIntent);
				// The title view is dropped so the next setTrackTitle looks it up again.
				titleView = null;
				// If the service is not bound yet, the same play intent is used to bind.
				if (!this.serviceBound)
				{
					this.bindRequested = true;
					this.bindService(eventIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.refreshPlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Separate preference file from getPreferences, which holds the list position and player
		// state.
		return this.getSharedPreferences("com.valdaZa.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The mode goes to the service, the local playlist, the icon and preferences; commit
		// writes synchronously, and an empty or null message shows no toast.
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null)
		{
			if (toastMessage.length() > 0)
			{
				this.showToast(toastMessage);
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// The local playlist is reshuffled each time shuffle is chosen, even when it was already
		// on.
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist p = null;
		if (this.audioService != null)
		{
			p = this.audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = mode;
			boolean rand = true;
			if (this.playlist != null)
			{
				// The service's playlist is shuffled only when hasSameOrder reports false, so
				// an order both share is shuffled once.
				rand = !p.hasSameOrder(this.playlist);
			}
			if (mode == Playlist.ShuffleMode.SHUFFLE && rand)
			{
				p.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The list shows the tracks in their new order.
		RecyclerView.Adapter a = this.recyclerView.getAdapter();
		if (a != null)
		{
			a.notifyDataSetChanged();
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null)
		{
			if (toastMessage.length() > 0)
			{
				this.showToast(toastMessage);
			}
		}
	}


	private Playlist.RepeatMode getRepeatMode()
	{
		// Stored modes win. readStoredRepeatMode falls back to OFF when nothing is saved, so the
		// playlist and service fallbacks are only reached when getPrefs returns null.
		Playlist.RepeatMode mode = readStoredRepeatMode();
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: stored value first, defaulting to SEQUENTIAL, so the later
		// fallbacks apply only without preferences.
		Playlist.ShuffleMode mode = readStoredShuffleMode();
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode readStoredRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(s);
		}
		return mode;
	}

	private Playlist.ShuffleMode readStoredShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		return mode;
	}

	private void restoreListPosition()
	{
		// Reads the per-activity preferences; with no saved index the list scrolls to position 0.
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			// NO_POSITION (-1) when no row is fully visible is stored as 0.
			int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION)
			{
				topIndex = 0;
			}
			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);
					if (this.playlist != null)
					{
						// Player state and current index are written only when a playlist exists;
						// the list index is written regardless.
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing shown, the share item is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (this.shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for manager-provided playlists, and a spinner requested
		// before the menu existed starts now.
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.startRefreshSpinner();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// The checked submenu entries follow the current modes each time the menu opens.
				int id = R.id.shuffle_mode_on;
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			// Shuffle choices leave handled false, so the result comes from the superclass call
			// below.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices act only once a playlist exists; without one they also fall to
				// the superclass.
				if (this.playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.goto_current_track:
				handled = true;
				// Always answers with a toast that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				handled = true;
				if (this.audioService != null)
				{
					Intent eventIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(eventIntent);
				}
				break;

			case R.id.refresh:
				handled = true;
				// The list position is saved before re-expansion so the refreshed list can return
				// to it.
				this.savePlaybackState();
				expandPlaylist();
				Audio596876.getEventName();
				this.getActivityTitleForAnalytics();
				break;

			case R.id.share:
				{
					handled = true;
					String defaultText = "";
					// A prepared service gives "listening to" its now-playing text plus a
					// shareable URI. Example: text "Song" and URI U give listening_to("Song")
					// followed by " U". Otherwise the playlist's current item is used, and an
					// empty result falls back to the app name.
					if ((this.audioService != null) && (this.audioService.isPrepared()))
					{
						String s = this.audioService.getNowPlayingText();
						if ((s != null) && (s.length() > 0))
						{
							if (!s.equals(this.getString(R.string.no_track)))
							{
								defaultText = this.getString(R.string.listening_to, s);
							}
						}

						/*
						 * Append the stream address of the playing item
						 */
						AudioItem item2 = this.audioService.getCurrentItem();
						if ((item2 != null) && (item2.hasShareableUri()))
						{
							if (defaultText.length() > 0)
							{
								defaultText += " ";
							}
							defaultText += item2.uri;
						}
					}
					else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
					{
						defaultText = this.buildShareText(this.playlist.getCurrentItem());
					}
					if (defaultText.length() == 0)
					{
						defaultText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeStyle));
					}
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, defaultText);
					startActivity(shareIntent);
				}
				break;

			default:
				break;
		}
		// Returns false only when this switch did not handle the item and the superclass also did
		// not.
		if ((!handled) && (!super.onOptionsItemSelected(item)))
		{
			handled = false;
		}
		else
		{
			handled = true;
		}
		return handled;
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both are present and the service holds this same playlist; many handlers
		// use it to decide between sending service commands and changing local state.
		return (this.audioService != null) &&
			(this.playlist != null) &&
			(this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Builds the context menu of a track: track info, setting it as a sound and sharing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position, which onContextItemSelected uses as the track
		// index; the group id picks the action.
		if (this.playlist == null)
		{
			return;
		}
		if (this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled)
			{
				/*
				 * Ringtones are only offered on devices with telephony.
				 */
				if (this.hasTelephony())
				{
					menu.add(CTX_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationSoundEnabled)
			{
				menu.add(CTX_MENU_GROUP_ID_NTF_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled)
			{
				menu.add(CTX_MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled)
			{
				menu.add(CTX_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		/*
		 * The item id is the index of the track in the playlist
		 */
		final int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Write-settings access is checked first, then storage permission, and setAsSound runs
			// only after both are granted.
			case CTX_MENU_GROUP_ID_RINGTONE:
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(INTENT_REQUEST_SET_RINGTONE, index);
					}
					else
					{
						this.requestWriteSettingsPermission(INTENT_REQUEST_SET_RINGTONE, index);
					}
				}
				break;

			case CTX_MENU_GROUP_ID_NTF_SOUND:
				if (this.notificationSoundEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(INTENT_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
					else
					{
						this.requestWriteSettingsPermission(INTENT_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case CTX_MENU_GROUP_ID_ALARM_SOUND:
				if (this.alarmSoundEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(INTENT_REQUEST_SET_ALARM_SOUND, index);
					}
					else
					{
						this.requestWriteSettingsPermission(INTENT_REQUEST_SET_ALARM_SOUND, index);
					}
				}
				break;

			case CTX_MENU_GROUP_ID_SHARE:
				if (this.shareEnabled)
				{
					Intent shareIntent = null;
					if (this.playlist != null)
					{
						AudioItem item2 = this.playlist.getItem(index);
						if (item2 != null)
						{
							// Share text is built from the item; an empty text falls back to the
							// app name.
							String comment = this.buildShareText(item2);
							if (comment.length() == 0)
							{
								comment = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeStyle));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, comment);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case CTX_MENU_TRACK_INFO:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						// The item is parked in pendingItem; showing the progress dialog makes
						// onPrepareDialog start the matching load.
						this.pendingItem = audioItem;
						this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case CTX_MENU_PLAY_AS_STREAM_CACHED:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
						{
							// Separate request codes from PendingIntentIds keep the play intent
							// and the load intent from matching each other or earlier pending
							// intents.
							int requestCode = PendingIntentIds.next();
							String title = audioItem.title;
							Intent eventIntent = new Intent("com.valdaZa.audio.action.PLAY", null, this, AudioService.class);
							eventIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", index);
							eventIntent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								eventIntent.putExtra("com.valdaZa.extra.PLAYLIST_ID", playlist.id);
							}
							eventIntent.putExtra("com.valdaZa.extra.PLAYLIST_MANAGER_PREFIX", Audio596876_PlaylistManager.getActionPrefix());
							if ((title != null) && (!title.isEmpty()))
							{
								eventIntent.putExtra("com.valdaZa.extra.TITLE", title);
							}

							/*
							 * Lets the service load the playlist if it has none
							 */
							Intent loadIntent = Audio596876_PlaylistManager.createLoadIntent(this, "Audio596876_playlist.json");
							// The service gets a ready-made load intent so it can load this
							// playlist itself when it has none.
							eventIntent.putExtra("com.valdaZa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
							PendingIntent pendingEventIntent = PendingIntent.getService(this, requestCode,
								eventIntent, 0);
							if (pendingEventIntent != null)
							{
								// A bound cache service downloads directly; otherwise the cache
								// service is started with a DOWNLOAD action and the same auto-play
								// intent.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(audioItem.uri, false, true, pendingEventIntent);
								}
								else
								{
									Intent intent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.valdaZa.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.valdaZa.extra.AUTOPLAY", true);
									intent.putExtra("com.valdaZa.extra.AUTOPLAY_INTENT", pendingEventIntent);
									this.startService(intent);
								}
								Audio596876.getEventName();
								this.getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case CTX_MENU_CACHE_ENQUEUE:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.requestDownload(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.valdaZa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.valdaZa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valdaZa.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
				}
				break;

			case CTX_MENU_CACHE_CANCEL_ENQUEUE:
				if (this.playlist != null)
				{
					// Cancelling requires the bound cache service; without it the choice does
					// nothing.
					if (this.audioCacheService != null)
					{
						AudioItem item2b = this.playlist.getItem(index);
						if (item2b != null)
						{
							this.audioCacheService.cancelDownload(item2b.uri);
						}
					}
				}
				break;

			case CTX_MENU_PLAY_AS_STREAM:
				this.playTrack(index);
				Audio596876.getEventName();
				this.getActivityTitleForAnalytics();
				break;

			case CTX_MENU_PLAY:
				this.playTrack(index);
				Audio596876.getEventName();
				this.getActivityTitleForAnalytics();
				break;

			case CTX_MENU_PAUSE:
				// Pause and stop act only on the track the service is on in this same playlist.
				if ((this.audioService != null) && (this.playlist != null))
				{
					if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;

			case CTX_MENU_STOP:
				if ((this.audioService != null) && (this.playlist != null))
				{
					if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;

			case CTX_MENU_CACHE_DISCARD:
				if (this.playlist != null)
				{
					AudioItem item2b = this.playlist.getItem(index);
					if (item2b != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCache(item2b.uri);
						}
						else
						{
							Intent intent = new Intent("com.valdaZa.AudioCache.action.DELETE", null, this.getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.valdaZa.extra.FROM_URI", item2b.uri);
							this.startService(intent);
						}
					}
				}
				break;

			case CTX_MENU_REWIND:
				if ((this.playlist != null) && (this.audioService != null))
				{
					boolean changed = false;
					// The service seeks to 0 only for its current track of this playlist; the
					// cached size for the track is set to 0 whenever the cache service is bound.
					if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setSize(this.playlist.itemAt(index), 0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setSize(this.playlist.itemAt(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter a = this.recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every recognised group reports the event as handled, even when its guards made it do
		// nothing.
		return true;
	}

	private void requestStoragePermission(int requestCode, int index)
	{
		// The request is parked before asking so the permission result and the rationale dialog
		// can find it.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog requests the permission on OK and clears the parked request on
			// cancel, dismissal or the negative button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				permission.WRITE_EXTERNAL_STORAGE))
			{
				/*
				 * Explain why the permission is needed, then request it
				 */
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio596876.this,
										new String[] { permission.WRITE_EXTERNAL_STORAGE },
										Audio596876.this.pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									Audio596876.this.pendingRequestCode = -1;
									Audio596876.this.pendingTrackIndex = -1;
									break;

								default:
									Audio596876.this.pendingRequestCode = -1;
									Audio596876.this.pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface v)
						{
							Audio596876.this.pendingRequestCode = -1;
							Audio596876.this.pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission already granted: the sound is set at once and the parked request cleared.
			switch (requestCode)
			{
				case INTENT_REQUEST_SET_RINGTONE:
					this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case INTENT_REQUEST_SET_NOTIFICATION_SOUND:
					this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case INTENT_REQUEST_SET_ALARM_SOUND:
					this.setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the system screen for this package's write-settings
								// access; the return is handled in onActivityResult under
								// INTENT_REQUEST_WRITE_SETTINGS.
								Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								requestIntent.setData(Uri.parse("package:com.valdaZa"));
								Audio596876.this.startActivityForResult(requestIntent, INTENT_REQUEST_WRITE_SETTINGS);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							Audio596876.this.pendingRequestCode = -1;
							Audio596876.this.pendingTrackIndex = -1;
							break;

						default:
							Audio596876.this.pendingRequestCode = -1;
							Audio596876.this.pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface v)
				{
					Audio596876.this.pendingRequestCode = -1;
					Audio596876.this.pendingTrackIndex = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		boolean isAllowed = true;
		// Before API 23 no runtime check exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			isAllowed = Settings.System.canWrite(this);
		}
		return isAllowed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == INTENT_REQUEST_WRITE_SETTINGS)
		{
			// Back from the settings screen: if access was granted and a request is parked, the
			// flow continues with the storage permission step; otherwise the request is dropped.
			if (this.canWriteSettings())
			{
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
				{
					this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		// Counts as telephony when no TelephonyManager is returned; only a phone type of NONE
		// gives false.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private void setAsSound(int index, int whichSound)
	{
		AudioItem currentItem = null;
		// External storage must be mounted before any sound can be set.
		if (isStorageMounted())
		{
			if (this.playlist != null)
			{
				if (this.playlist.isValidIndex(index))
				{
					currentItem = this.playlist.getItem(index);
				}
				if (currentItem != null)
				{
					/*
					 * A live stream cannot be set as a sound
					 */
					if (currentItem.type.isLiveStream())
					{
						Toast.makeText(this,
							Audio596876.this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone needs telephony; notification and alarm sounds do not.
						if (!this.hasTelephony() && (whichSound == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The work goes to SetRingtoneService with the item, the playlist
							// folder and the RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.valdaZa.SetRingtoneService.AUDIO_ITEM", currentItem);
							intent.putExtra("com.valdaZa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.valdaZa.SetRingtoneService.RINGTONE_TYPE", whichSound);
							this.startService(intent);
						}
					}
					return;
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		String soundName = null;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				soundName = this.getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				soundName = this.getString(R.string.ringtone);
				break;

			default:
				// Only the three RingtoneManager types used above are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundName;
	}

	private static boolean isStorageMounted()
	{
		// Mounted means mounted read-write; a read-only state fails the check.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private String buildShareText(AudioItem item)
	{
		// Example: title T, artist A and year Y with no album give "T (A, Y)"; a shareable URI is
		// appended after a space; without a title, the URI alone is used. The result is always
		// wrapped in the listening_to string.
		String defaultText = "";
		if (item != null)
		{
			defaultText = item.title;
			if ((defaultText != null) && (defaultText.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtistAlbumYear = false;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if ((artist != null) && (artist.length() > 0))
				{
					hasArtist = true;
				}
				if ((album != null) && (album.length() > 0))
				{
					hasAlbum = true;
				}
				if ((year != null) && (year.length() > 0))
				{
					hasYear = true;
				}
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					hasArtistAlbumYear = true;
				}
				if (hasArtistAlbumYear)
				{
					defaultText += " (";
					if (hasArtist)
					{
						defaultText += artist;
						if (hasAlbum)
						{
							defaultText += ", " + album;
						}
						if (hasYear)
						{
							defaultText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						defaultText += album;
						if (hasYear)
						{
							defaultText += ", " + year;
						}
					}
					else if (hasYear)
					{
						defaultText += year;
					}
					defaultText += ")";
				}
				if (item.hasShareableUri())
				{
					if (defaultText.length() > 0)
					{
						defaultText += " ";
					}

					/*
					 * Append the stream address
					 */
					defaultText += item.uri;
				}
			}
			else
			{
				defaultText = "";
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					defaultText = item.uri;
				}
			}
		}
		defaultText = this.getString(R.string.listening_to, defaultText);
		return defaultText;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Play hands the whole playlist to the service and plays its current index, or 0 when
			// there is no playlist.
			if (v.getId() == R.id.play)
			{
				if (this.audioService != null)
				{
					Intent eventIntent;
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;

					eventIntent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
					eventIntent.putExtra("com.valdaZa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					eventIntent.putExtra("com.valdaZa.extra.PLAYER_TYPE", 0);
					this.startService(eventIntent);
					Audio596876.getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (v.getId() == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent eventIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(eventIntent);
				}
			}
			else if (v.getId() == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent eventIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(eventIntent);
				}
			}
			else if (v.getId() == R.id.prev)
			{
				// When the service is not on this playlist, previous and next only move the local
				// current index and redraw the list.
				if (this.isPlayingThisPlaylist())
				{
					Intent eventIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(eventIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (v.getId() == R.id.next)
			{
				if (this.isPlayingThisPlaylist())
				{
					Intent eventIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(eventIntent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter a = this.recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (v.getId() == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes and shows a toast with the new state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (v.getId() == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = this.getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				}
			}
		}
	}

	private void startRefreshSpinner()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		this.startProgressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop drops the cached reference.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			// Not bound or on another playlist: the bar is reset to the no-track state and
			// disabled, and the list redrawn.
			if ((this.audioService == null) || (!this.isPlayingThisPlaylist()))
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinkAndShowTime();
				RecyclerView.Adapter a = this.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared())
			{
				// The seek bar range is the track duration, so progress values are positions in
				// the same unit.
				this.seekBar.setMax(this.audioService.getDuration());
				// The now-playing text replaces the title unless a cached title view already shows
				// a real status text.
				if (!(this.titleView != null && 
					(this.statusText != null) && (!this.statusText.equals(this.getString(R.string.no_track)))))
				{
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int progress = this.audioService.getCurrentPosition();
				if (progress != -1)
				{
					this.seekBar.setProgress(progress);
					this.setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1)
				{
					this.setTotalTimeText(TimeFormatter.format(duration));
				}
				else
				{
					this.setTotalTimeText("0:00");
				}
				// The once-a-second updater starts only while playing.
				if (this.audioService.isPlaying())
				{
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else
			{
				this.seekBar.setProgress(0);
			}
			// A new listener replaces the previous one on every refresh.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek; the service seeks only when it plays this playlist,
					// while the label follows the drag either way.
					if (fromUser)
					{
						if (Audio596876.this.audioService != null)
						{
							if (Audio596876.this.isPlayingThisPlaylist())
							{
								Audio596876.this.audioService.seekTo(progress);
							}
							Audio596876.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseVisibility(this.audioService.isPlaying());
		}
	}

	private void savePlaylistToFile()
	{
		/*
		 * Store the playlist's serialized form locally for use on future runs
		 */
		Intent serviceIntent = new Intent("com.valdaZa.Audio596876.PlaylistManager.action.SAVE", null, this,
			Audio596876_PlaylistManager.class);
		// The manager's current playlist is set to this one before the save request is sent.
		serviceIntent.putExtra("com.valdaZa.PlaylistManager.extra.FILENAME", "Audio596876_playlist.json");
		Audio596876_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(serviceIntent);
	}

	/**
	 * Shows the pause button while this playlist is playing, the play button otherwise.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// The pause button shows only when playing and the service is on this playlist; otherwise
		// the play button shows.
		boolean show = false;
		if (isPlaying)
		{
			if (this.isPlayingThisPlaylist())
			{
				show = true;
			}
		}
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (show)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (show)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			switch (mode)
			{
				// Shuffle on only changes the tint to the active color and keeps the current
				// drawable.
				case SHUFFLE:
					ib.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (mode)
			{
				// All-tracks and single-track repeat use the active color; single uses its own
				// icon.
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				// One toast is reused, so quick taps replace its text instead of queueing new
				// toasts.
				if (this.toast == null)
				{
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null)
				{
					this.toast.setText(message);
					this.toast.show();
				}
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// The status text is stored even when the title view is not found, so it is still saved
		// with instance state.
		this.statusText = text;
		if (this.titleView == null)
		{
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(text);
		}
	}

	private void stopBlinkAndShowTime()
	{
		if (this.blinkHelper != null)
		{
			// The blink can leave the time hidden mid-cycle, so it is made visible after stopping;
			// nothing happens until the time view has been looked up.
			if (this.currentTimeView != null)
			{
				this.blinkHelper.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
