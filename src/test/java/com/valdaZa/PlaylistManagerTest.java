/*
 * Checks each screen's playlist manager service by sending it the intents its screen sends and
 * reading back its local broadcasts, the STATUS in its own preferences and the playlist held in
 * its static slot. The parameters pair each screen with its slot name, and the static set and get
 * methods for that slot are called reflectively. A loopback HTTP server serves files from
 * sample-media/ and is stored as the media_server preference; its gate latch can hold a request so
 * a cancel arrives while the expansion is still fetching. run() queues an intent and then idles
 * both the manager's worker looper and the main looper, so the worker's results and the broadcasts
 * they send are all in place before the asserts.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each playlist manager started with the intents its screen sends, answering with its local
 * broadcasts and the STATUS kept in its preferences. The four managers are one template, so every
 * test runs on all four. A local server serves sample-media/ as the media server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys carry this shared prefix, while actions and broadcasts use each screen's own
	 * prefix.
	 */
	private static final String EXTRA = "com.valdaZa.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The second value names the static pair set<slot> and get<slot> on that screen's manager
		// class.
		return Arrays.asList(new Object[][] { { "Audio596876", "CurrentPlaylist" }, { "Audio596930", "CurrentPlaylist" },
				{ "Audio596932", "LoadedPlaylist" }, { "Audio596935", "CurrentPlaylist" } });
	}

	private final String screen;
	private final String slot;
	private final String prefix;
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Application app;
	private IntentService service;
	private ServiceController<AudioService> player;
	private int startId;
	private HttpServer server;
	/**
	 * Volatile because the server thread reads it while the cancel test replaces it; a count of
	 * zero lets every request through at once.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Counted down by the first request, so the cancel test knows the expansion has reached the
	 * server.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);

	public PlaylistManagerTest(String screen, String slot) {
		this.screen = screen;
		this.slot = slot;
		// For example com.valdaZa.Audio596876.PlaylistManager., with the trailing dot that
		// intent() and the broadcast filter append to.
		prefix = "com.valdaZa." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requested.countDown();
			try {
				// Holds the response until the gate opens or 10 seconds pass, then serves it
				// either way.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The request path is resolved under sample-media in the working directory.
			File file = new File("sample-media", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 means no body, used for a missing file and for an empty one.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// commit writes synchronously, so the manager sees the server URL on its first intent.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("media_server", url("")).commit();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The manager class is named after the screen plus _PlaylistManager and is only created
		// here; intents come through onStartCommand.
		service = Robolectric.buildService(Class.forName("com.valdaZa." + screen + "_PlaylistManager")
				.asSubclass(IntentService.class)).create().get();
		// The slot is static, so it is emptied before each test.
		setPlaylist(null);
	}

	@After
	public void tearDown() {
		// Opens the gate so a held request can finish before the server stops.
		gate.countDown();
		server.stop(0);
		if (player != null)
			player.destroy();
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = screen + "/playlist_0";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.fromResources(app, R.array.Audio596935_track_files, R.array.Audio596935_track_titles,
				R.array.Audio596935_track_descriptions, R.array.Audio596935_track_types).build();
		saved.setCurrentIndex(2);
		setPlaylist(saved);
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("SAVED", status());
		setPlaylist(null);

		// A one-day maximum age (86400000 ms) keeps the just-saved file fresh.
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
		assertEquals(saved.id, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("FRESH", status());
		Playlist loaded = getPlaylist();
		// A new object is read from the file, yet its order, current index, folder and repeat mode
		// survive the round trip.
		assertNotSame(saved, loaded);
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(screen, loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertTrue(loaded.getItem(3).type.isLiveStream());
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = screen + "/playlist_0";
		new Playlist.PlaylistLoader(expander.build()).save(app, FILE);
		// 20 ms of sleep makes the file older than the 10 ms maximum age below, so that load
		// reports STALE.
		Thread.sleep(20);
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		// A truncated JSON object, so reading the file fails and the status is ERROR_LOADING.
		out.write("{\"timestamp\":".getBytes());
		out.close();
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
		assertEquals(null, getPlaylist());
	}

	@Test
	public void expandFetchesTheRemotePlaylistThenSaves() throws Exception {
		// The player holds the playlist as it was before expansion
		player = Robolectric.buildService(AudioService.class).create();
		Playlist skeleton = skeleton();
		player.get().setPlaylist(skeleton);
		setPlaylist(skeleton);
		run(expandIntent());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals("SAVED", status());
		Playlist playlist = getPlaylist();
		assertEquals(screen + "/playlist_0", playlist.id);
		// Five array entries give six items: the two entries after the live stream come from the
		// remote M3U, item 5 being its second.
		assertEquals(6, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("tone_a.wav", playlist.itemAt(0));
		// Remote entries are resolved against the media_server URL; asset entries keep their bare
		// file name.
		assertEquals(url("/tone.wav"), playlist.itemAt(2));
		assertTrue(playlist.getItem(2).isDownloadable());
		assertTrue(playlist.getItem(3).type.isLiveStream());
		assertEquals(url("/m3u/second.wav"), playlist.itemAt(5));
		assertEquals("Second Remote Tone", playlist.getItem(5).title);
		assertTrue(app.getFileStreamPath(FILE).isFile());
		// The player's playlist is replaced by the expanded object itself.
		assertSame(playlist, player.get().getPlaylist());
	}

	@Test
	public void expandFailsWhenTheRemotePlaylistCannotBeFetched() throws Exception {
		// Media server base under a path with no files, so the remote fetch gets 404.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("media_server", url("/gone")).commit();
		Playlist skeleton = skeleton();
		setPlaylist(skeleton);
		run(expandIntent());
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(skeleton.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("ERROR_EXPANDING", status());
		// A failed expansion leaves the skeleton in the slot.
		assertSame(skeleton, getPlaylist());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// Holds the expansion's first request until run() opens the gate.
		gate = new CountDownLatch(1);
		Playlist skeleton = skeleton();
		setPlaylist(skeleton);
		// Queued without idling, so the expansion is still running when CANCEL is sent.
		service.onStartCommand(expandIntent(), 0, ++startId);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		run(intent("CANCEL"));
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", status());
		assertSame(skeleton, getPlaylist());
	}

	/** As the screen's expandPlaylist: the playlist before expansion, named by its path. */
	private Playlist skeleton() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = screen + "/playlist_0";
		return expander.build();
	}

	/** Audio596876's arrays: two assets, a remote file, a live stream and a remote M3U. */
	private Intent expandIntent() {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596876_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596876_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596876_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596876_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, app, service.getClass());
	}

	/** Starts the intent and waits until the worker thread has handled all it was given. */
	private void run(Intent intent) {
		service.onStartCommand(intent, 0, ++startId);
		// Opening the gate releases any held request before the loopers are idled.
		gate.countDown();
		// The worker looper is the IntentService's private mServiceLooper; idling it handles every
		// queued intent in order.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		// Then the main looper delivers the local broadcasts that the worker sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
		return actions;
	}

	private String status() {
		// The preferences file is the prefix without its trailing dot.
		return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private void setPlaylist(Playlist playlist) throws Exception {
		// The slot methods are static, hence invoke with a null target.
		service.getClass().getDeclaredMethod("set" + slot, Playlist.class).invoke(null, playlist);
	}

	private Playlist getPlaylist() throws Exception {
		return (Playlist) service.getClass().getDeclaredMethod("get" + slot).invoke(null);
	}

	private String url(String path) {
		// With an empty path this is the server root, stored as media_server in setUp.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
