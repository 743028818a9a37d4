package com.valdaZa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer. The screens bind it with the START action,
 * hand it their playlist and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Each
 * change is reported in a local broadcast, and a notification is shown while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/**
	 * The constant names are sent in the STATE extra, and the screens parse them with valueOf.
	 */
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	static final String ACTION_PLAY = "com.valdaZa.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.valdaZa.audio.action.PAUSE";
	static final String ACTION_STOP = "com.valdaZa.audio.action.STOP";
	static final String ACTION_NEXT = "com.valdaZa.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.valdaZa.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.valdaZa.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.valdaZa.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.valdaZa.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.valdaZa.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valdaZa.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = "com.valdaZa.extra.TITLE";

	static final String BROADCAST_STATE_CHANGED = "com.valdaZa.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.valdaZa.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valdaZa.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.valdaZa.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.valdaZa.broadcast.ERROR";
	static final String EXTRA_STATE = "com.valdaZa.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.valdaZa.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.valdaZa.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.valdaZa.extra.ERROR_MESSAGE";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	/**
	 * A stream that fails is prepared again this many times before the error is reported.
	 */
	private static final int MAX_RETRIES = 2;

	/**
	 * The running service, for the playlist managers' static calls from their worker threads.
	 */
	private static volatile AudioService instance;

	/**
	 * Failed attempts to play a stream that were retried. The screens reset it whenever they hand
	 * over a playlist or give a command, so each request gets its retries again.
	 */
	public int retryCount = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming = false;
	/**
	 * Cleared by a pause while the track is being prepared, so it then stays paused.
	 */
	private boolean startWhenPrepared = true;
	private String nowPlayingText = "";
	private int playerType = 0;

	/**
	 * Set by a PLAY for a playlist the service does not hold: the track of that playlist is played
	 * once the playlist manager has loaded it.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private BroadcastReceiver managerReceiver;

	/**
	 * The cache service tells which remote tracks have a downloaded copy.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			if (service instanceof ServiceBinder)
			{
				AudioService.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			AudioService.this.audioCacheService = null;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				this.getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		this.cacheBound = this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
			this.cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		this.endWaitForPlaylist();
		this.releasePlayer();
		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
		}
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = null;
		if (intent != null)
		{
			action = intent.getAction();
			this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
		}
		if (ACTION_PLAY.equals(action))
		{
			this.onPlayRequest(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			this.pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			this.stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceType.MANUAL);
				this.play(this.playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (this.playlist != null)
			{
				this.playlist.previous();
				this.play(this.playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by the playlist managers on their worker thread with a playlist they have loaded. A
	 * PLAY that waits for this playlist plays it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if ((service != null) && (loaded != null))
		{
			service.handler.post(new Runnable()
			{
				public void run()
				{
					if ((loaded.id != null) && (loaded.id.equals(service.pendingPlaylistId)))
					{
						int index = service.pendingIndex;
						service.endWaitForPlaylist();
						service.setPlaylist(loaded);
						service.play(index);
					}
				}
			});
		}
	}

	/**
	 * Called by the playlist managers on their worker thread with the playlist an expansion built.
	 * It replaces the service's playlist of the same id and goes on from the service's current
	 * track, and a PLAY that waits for it plays it.
	 */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		final AudioService service = instance;
		if ((service != null) && (expanded != null))
		{
			service.handler.post(new Runnable()
			{
				public void run()
				{
					if ((service.playlist != null) && (expanded.id != null) && expanded.id.equals(service.playlist.id))
					{
						expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
						service.setPlaylist(expanded);
					}
				}
			});
		}
		onPlaylistLoaded(expanded);
	}

	/**
	 * TRACK_INDEX -1 plays the playlist's current track. A PLAY that names a playlist the service
	 * does not hold (sent by AudioCacheService after a download) has that playlist loaded first.
	 */
	private void onPlayRequest(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if ((playlistId != null) && ((this.playlist == null) || (!playlistId.equals(this.playlist.id))))
		{
			this.waitForPlaylist(playlistId, index, intent);
			return;
		}
		this.play(index);
	}

	private void waitForPlaylist(String playlistId, int index, Intent intent)
	{
		this.endWaitForPlaylist();
		this.pendingPlaylistId = playlistId;
		this.pendingIndex = index;
		// The manager's broadcasts tell when the playlist could not be loaded.
		final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (prefix != null)
		{
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.managerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent broadcast)
				{
					String status = broadcast.getStringExtra("com.valdaZa.PlaylistManager.extra.STATUS");
					if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(broadcast.getAction())
						|| (PlaylistStatus.ERROR_LOADING.name().equals(status))
						|| (PlaylistStatus.CANCELLED_LOADING.name().equals(status)))
					{
						AudioService.this.endWaitForPlaylist();
					}
				}
			};
			this.broadcaster.registerReceiver(this.managerReceiver, filter);
		}
		// The title is shown while the playlist loads, unless another track plays.
		String title = intent.getStringExtra(EXTRA_TITLE);
		if ((title != null) && (this.state == State.Stopped))
		{
			this.setNowPlayingText(title);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent != null)
		{
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				this.endWaitForPlaylist();
			}
		}
	}

	private void endWaitForPlaylist()
	{
		this.pendingPlaylistId = null;
		if (this.managerReceiver != null)
		{
			this.broadcaster.unregisterReceiver(this.managerReceiver);
			this.managerReceiver = null;
		}
	}

	/**
	 * Plays track index of the playlist, -1 meaning its current track or else the first. When
	 * that track is already loaded, a paused one resumes and a playing one goes on.
	 */
	private void play(int index)
	{
		if (this.playlist == null)
		{
			return;
		}
		if (index < 0)
		{
			index = Math.max(this.playlist.getCurrentIndex(), 0);
		}
		AudioItem item = this.playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		this.playlist.setCurrentIndex(index);
		if ((this.player != null) && (AudioItem.isSame(item, this.currentItem)))
		{
			this.startWhenPrepared = true;
			if (this.state == State.Paused)
			{
				this.player.start();
				this.setState(State.Playing);
			}
			return;
		}
		this.playItem(item);
	}

	/**
	 * Starts preparing the track in a new player; onPrepared starts it. Assets are opened below the
	 * playlist's folder, a remote track with a downloaded copy plays from that file, and any other
	 * remote track is streamed.
	 */
	private void playItem(AudioItem item)
	{
		this.releasePlayer();
		this.currentItem = item;
		this.streaming = false;
		this.startWhenPrepared = true;
		this.setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
		this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		this.setState(State.Preparing);
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		this.player.setOnSeekCompleteListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = this.playlist.folder;
				AssetFileDescriptor afd = this.getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
				try
				{
					this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				String path = this.getCachedPath(item);
				this.streaming = (path == null) && (item.isRemote());
				this.player.setDataSource((path != null) ? path : item.uri);
			}
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * The downloaded copy of a remote track, or null when the cache service holds none.
	 */
	private String getCachedPath(AudioItem item)
	{
		if ((this.audioCacheService != null) && (item.isDownloadable()) && (this.audioCacheService.isCached(item.uri)))
		{
			String path = this.audioCacheService.getPath(item.uri);
			if ((path != null) && (path.length() > 0) && (new File(path).exists()))
			{
				return path;
			}
		}
		return null;
	}

	private void pause()
	{
		if (this.state == State.Playing)
		{
			this.player.pause();
			this.setState(State.Paused);
		}
		else if (this.state == State.Preparing)
		{
			this.startWhenPrepared = false;
		}
	}

	private void stop()
	{
		this.releasePlayer();
		this.setState(State.Stopped);
		this.stopSelf();
	}

	private void releasePlayer()
	{
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (this.startWhenPrepared)
		{
			mp.start();
			this.setState(State.Playing);
		}
		else
		{
			this.setState(State.Paused);
		}
	}

	/**
	 * The next track follows the playlist's repeat and shuffle modes; at the end of a playlist that
	 * does not repeat, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (this.playlist != null)
		{
			this.playlist.next(Playlist.AdvanceType.AUTOMATIC);
			AudioItem next = this.playlist.getCurrentItem();
			if (next != null)
			{
				this.playItem(next);
				return;
			}
		}
		this.stop();
	}

	/**
	 * A stream is prepared again up to MAX_RETRIES times; otherwise playback stops and ERROR
	 * carries the message.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if ((this.streaming) && (this.retryCount < MAX_RETRIES))
		{
			this.retryCount += 1;
			this.playItem(this.currentItem);
			return true;
		}
		this.releasePlayer();
		this.setState(State.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.playback_error, this.nowPlayingText));
		this.broadcast(intent);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		this.broadcast(intent);
	}

	/**
	 * Sends STATE_CHANGED, keeps the held playlist's state in step (its rows show the playing
	 * track) and shows the notification while a track plays.
	 */
	private void setState(State newState)
	{
		this.state = newState;
		if (this.playlist != null)
		{
			this.playlist.state = newState;
		}
		if (newState == State.Playing)
		{
			this.startForeground(R.id.audio_playback_notification, this.buildNotification());
		}
		else if (newState != State.Preparing)
		{
			this.stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
		this.broadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		this.nowPlayingText = (text != null) ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
		this.broadcast(intent);
	}

	/**
	 * Local broadcast, in the category the screens' filters name.
	 */
	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Its content intent opens the screen that owns the playlist.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(this.nowPlayingText)
			.setOngoing(true);
		if ((this.playlist != null) && (this.playlist.ownerClassName != null))
		{
			Intent intent = new Intent().setClassName(this, this.playlist.ownerClassName);
			intent.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, PendingIntentIds.next(), intent, 0));
		}
		return builder.build();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist()
	{
		return this.playlist;
	}

	/**
	 * Keeps the playlist object, which the screens share, and never starts playback by itself. The
	 * playlist handed over takes the service's state; the one it replaces is left Stopped.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		if ((this.playlist != null) && (this.playlist != newPlaylist))
		{
			this.playlist.state = State.Stopped;
		}
		this.playlist = newPlaylist;
		if (newPlaylist != null)
		{
			newPlaylist.state = this.state;
		}
	}

	/**
	 * False drops a PLAY that waits for its playlist to be loaded.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		if (!autoPlay)
		{
			this.endWaitForPlaylist();
		}
	}

	public State getState()
	{
		return this.state;
	}

	public AudioItem getCurrentItem()
	{
		return this.currentItem;
	}

	public boolean isPlaying()
	{
		return this.state == State.Playing;
	}

	public boolean isPaused()
	{
		return this.state == State.Paused;
	}

	public boolean isStopped()
	{
		return this.state == State.Stopped;
	}

	/**
	 * True when a track is loaded, playing or paused.
	 */
	public boolean isPrepared()
	{
		return (this.state == State.Playing) || (this.state == State.Paused);
	}

	/**
	 * True when the current track comes over the network rather than from an asset or a
	 * downloaded copy.
	 */
	public boolean isStreaming()
	{
		return this.streaming;
	}

	/**
	 * In milliseconds; -1 when no track is loaded.
	 */
	public int getCurrentPosition()
	{
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 when no track is loaded.
	 */
	public int getDuration()
	{
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	/**
	 * POSITION_CHANGED follows once the player has moved.
	 */
	public void seekTo(int position)
	{
		if (this.isPrepared())
		{
			this.player.seekTo(position);
		}
	}

	public String getNowPlayingText()
	{
		return this.nowPlayingText;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
