/*
 * Drives AudioService with start-command intents such as a screen sends, while a local broadcast
 * receiver collects every state, position, now-playing text, track and error broadcast into one
 * list. setUp wires the cache service's binder into the application's bindService, creates the
 * audio service, reaches its instance through its binder and hands it the playlist before any
 * command is sent. Each test then alternates send or play with idle, because the shadow media
 * player prepares, plays, advances its position and completes only as main-looper time moves
 * forward. states() drains the collected list, so each of its results holds only what was
 * broadcast since the previous call, while last() reads the list without clearing it.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AudioService bound and started as the screens do it, playing Audio596932's tracks (two assets, a
 * remote file, a live stream) on Robolectric's media player: every source lasts 5 s and takes
 * 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Length every shadow media source reports; completion tests idle for this plus the 100 ms
	 * preparation delay to reach a track's end.
	 */
	private static final int DURATION = 5000;
	/**
	 * Data source of track 2 (Remote Tone); the error and download tests key an injected exception
	 * and a cache entry on it, so it must equal the playlist's URL for those tests to reach that
	 * track.
	 */
	private static final String REMOTE = "http://localhost:8000/tone.wav";

	/**
	 * Filled by the receiver on the main looper; states() clears it, so a last() call made after
	 * states() finds nothing.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private AudioCacheService cache;
	private Playlist playlist;
	/**
	 * Raised before every startCommand so that each command carries a new start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		// A fresh process: receivers that earlier tests in this JVM left registered are gone.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// MediaInfo takes the duration, then the preparation delay: every source lasts 5000 ms and
		// turns prepared 100 ms after prepareAsync.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Only these five actions are recorded; anything else the service broadcasts never reaches
		// the list.
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction("com.valdaZa.broadcast." + action);
		// A broadcast matches a filter only if all its categories are in the filter, so broadcasts
		// tagged with the default category would be dropped without this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The service binds the cache service, which tells it which tracks have a downloaded copy.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Maps the cache component to the binder from the real onBind, so the service's
		// bindService to the cache is answered with the real cache instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cache.onBind(new Intent(AudioCacheService.ACTION_START)));
		Intent start = new Intent("com.valdaZa.audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The same start intent is used for onBind, and the instance is taken from the binder's
		// serviceRef, as a bound screen would take it.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio596932/playlist_2";
		// The owner class becomes the target of the foreground notification's content intent,
		// which playsAnAssetTrackInTheForeground checks.
		expander.ownerClassName = "com.valdaZa.Audio596932";
		playlist = expander.fromResources(app, R.array.Audio596932_track_files, R.array.Audio596932_track_titles,
				R.array.Audio596932_track_descriptions, R.array.Audio596932_track_types).build();
		// Set before any command, so every play in these tests resolves its index against this
		// playlist.
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// Integer.MIN_VALUE means no index extra at all, as for pause, stop, next and previous.
		if (index != Integer.MIN_VALUE)
			intent.putExtra("com.valdaZa.extra.TRACK_INDEX", index);
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void play(int index) {
		send(service.getPlayAction(), index);
	}

	private void idle(long millis) {
		// Advances the paused main looper's clock and runs every task due by then; idle(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The STATE extras broadcast since the last call. */
	private List<String> states() {
		// Keeps only STATE_CHANGED extras but clears every collected broadcast, other actions
		// included.
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith("STATE_CHANGED"))
				states.add(intent.getStringExtra("com.valdaZa.extra.STATE"));
		broadcasts.clear();
		return states;
	}

	private Intent last(String action) {
		// Returns the latest matching broadcast since the last clear, or null if there is none.
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals("com.valdaZa.broadcast." + action))
				found = intent;
		return found;
	}

	@Test
	public void playsAnAssetTrackInTheForeground() {
		play(0);
		idle(0);
		assertEquals("Tone A", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.valdaZa.extra.NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals(List.of("Preparing"), states());
		// Still preparing after idle(0), so the duration is reported as -1 until the 100 ms delay
		// has passed.
		assertEquals(-1, service.getDuration());
		idle(100);
		assertEquals(List.of("Playing"), states());
		idle(1000);
		// 100 ms went to preparation, so the 1000 ms idled since then are all playback time.
		assertEquals(1000, service.getCurrentPosition());
		assertEquals(DURATION, service.getDuration());
		assertTrue(service.isPrepared());
		assertFalse(service.isStreaming());
		assertEquals(AudioService.State.Playing, playlist.state);
		assertTrue(playlist.isCurrentIndex(0));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's content intent opens the class named by the expander's
		// ownerClassName.
		assertEquals("com.valdaZa.Audio596932",
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pausesResumesAndStops() {
		play(0);
		// 100 ms preparation plus 1000 ms playing, so the pause lands at position 1000 and the
		// following 2000 ms do not move it.
		idle(1100);
		send(service.getPauseAction(), Integer.MIN_VALUE);
		idle(2000);
		assertEquals(List.of("Preparing", "Playing", "Paused"), states());
		assertEquals(1000, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		// The play button sends the current index: the paused track goes on where it was.
		play(playlist.getCurrentIndex());
		idle(500);
		assertEquals(List.of("Playing"), states());
		// Playback resumes from 1000, and 500 ms later the position reads 1500.
		assertEquals(1500, service.getCurrentPosition());
		send(service.getStopAction(), Integer.MIN_VALUE);
		idle(0);
		assertEquals(List.of("Stopped"), states());
		// After stop, position and duration both read -1 and the service has stopped itself.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// A pause while the track is prepared leaves it paused once it is ready.
		play(1);
		send(service.getPauseAction(), Integer.MIN_VALUE);
		idle(200);
		assertEquals(List.of("Preparing", "Paused"), states());
		assertSame(playlist.getItem(1), service.getCurrentItem());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
		play(3);
		idle(200);
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isStreaming());
		// Repeat off: next on the last track keeps it playing.
		send(service.getNextAction(), Integer.MIN_VALUE);
		idle(200);
		// No state broadcast at all: track 3 goes on playing without being prepared again.
		assertEquals(List.of(), states());
		// All tracks with shuffle: past the last track a new round starts in a new order.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// A random new order may begin with the playing track, which then just goes on: this seed
		// gives Tone B, Tone A, Live Tone, Remote Tone.
		((Random) ReflectionHelpers.getStaticField(Playlist.class, "random")).setSeed(3);
		send(service.getNextAction(), Integer.MIN_VALUE);
		idle(200);
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(playlist.isCurrentIndex(0));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		// Under repeat all, previous from the first position of the new round lands on the last
		// position, 3.
		send(service.getPreviousAction(), Integer.MIN_VALUE);
		idle(200);
		assertSame(playlist.getItem(3), service.getCurrentItem());
		// One track repeats only a finished track; next moves on.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getNextAction(), Integer.MIN_VALUE);
		idle(200);
		// Next from position 3 under one-track repeat lands on position 0 rather than replaying
		// track 3.
		assertSame(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void completionAdvancesUntilTheEnd() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(2);
		// Track 2 is playing at 100 ms and ends at 5100; one-track repeat prepares it again,
		// playing at 5200, which gives the four states with the same item.
		idle(100 + DURATION + 100);
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
		assertSame(playlist.getItem(2), service.getCurrentItem());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The repeated track ends at 10200 with repeat off, so track 3 prepares and is playing at
		// 10300.
		idle(DURATION + 100);
		assertEquals(List.of("Preparing", "Playing"), states());
		assertSame(playlist.getItem(3), service.getCurrentItem());
		// Track 3 ends at 15300; as the last track with repeat off it stops the service and the
		// current index becomes -1.
		idle(DURATION);
		assertEquals(List.of("Stopped"), states());
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void seekMovesThePlayerAndReportsThePosition() {
		// A seek sent before anything plays leaves no POSITION_CHANGED broadcast behind.
		service.seekTo(2500);
		play(0);
		idle(200);
		assertNull(last("POSITION_CHANGED"));
		service.seekTo(2500);
		idle(0);
		assertEquals(2500, last("POSITION_CHANGED").getIntExtra("com.valdaZa.extra.SEEK_POSITION", 0));
		idle(1000);
		// Playback resumes from the 2500 ms seek, so 1000 ms later the position is 3500.
		assertEquals(3500, service.getCurrentPosition());
	}

	@Test
	public void anUnplayableStreamIsRetriedThenReported() {
		// Every player given this data source throws on it, so each preparation attempt fails at
		// once, within idle(0).
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unsupported"));
		play(2);
		idle(0);
		assertEquals("Unable to play Remote Tone", last("ERROR").getStringExtra("com.valdaZa.extra.ERROR_MESSAGE"));
		// Three preparations are the first attempt and two retries, matching retryCount 2; then
		// the error is broadcast and the service stops.
		assertEquals(List.of("Preparing", "Preparing", "Preparing", "Stopped"), states());
		assertEquals(2, service.retryCount);
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile() throws IOException {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Runs pending main-looper work before the cache is touched.
		idle(0);
		cache.download(REMOTE, false, false, null);
		File file = new File(cache.getPath(REMOTE));
		file.deleteOnExit();
		// An empty file at the cache path is enough: the service picks the local copy over the URL
		// once the entry exists and is pinned.
		file.createNewFile();
		cache.setPinned(REMOTE, true);
		play(2);
		idle(200);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		// The first player created received the file path as its data source, not the remote URL.
		assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItThenPlays() {
		// With no playlist set, a play naming a playlist id makes the service fire the load
		// pending intent and wait.
		service.setPlaylist(null);
		Intent load = new Intent("com.valdaZa.Audio596932.PlaylistManager.action.LOAD")
				.setClassName(app, "com.valdaZa.Audio596932_PlaylistManager");
		Intent intent = new Intent("com.valdaZa.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.valdaZa.extra.TRACK_INDEX", 1)
				.putExtra("com.valdaZa.extra.PLAYLIST_ID", playlist.id)
				.putExtra("com.valdaZa.extra.PLAYLIST_MANAGER_PREFIX", "com.valdaZa.Audio596932.PlaylistManager.")
				.putExtra("com.valdaZa.extra.TITLE", "Tone B")
				.putExtra("com.valdaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		controller.withIntent(intent).startCommand(0, ++startId);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// The most recently started service is the playlist manager's LOAD.
		assertEquals(load.getAction(), started.get(started.size() - 1).getAction());
		// While waiting, the now-playing text comes from the intent's TITLE extra.
		assertEquals("Tone B", service.getNowPlayingText());
		// The static callback completes the wait: the service adopts the playlist and plays the
		// requested index 1.
		AudioService.onPlaylistLoaded(playlist);
		idle(200);
		assertSame(playlist, service.getPlaylist());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// A playlist that could not be loaded ends the wait.
		service.setPlaylist(null);
		controller.withIntent(intent).startCommand(0, ++startId);
		Intent notLoaded = new Intent("com.valdaZa.Audio596932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		// A PLAYLIST_NOT_LOADED broadcast under the manager prefix from the intent ends the wait,
		// so the later callback is ignored.
		LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded.addCategory(Intent.CATEGORY_DEFAULT));
		idle(0);
		// Clears what the failed wait broadcast, so the final states() sees only what the ignored
		// callback might have produced.
		broadcasts.clear();
		AudioService.onPlaylistLoaded(playlist);
		idle(200);
		assertNull(service.getPlaylist());
		assertEquals(List.of(), states());
	}
}
