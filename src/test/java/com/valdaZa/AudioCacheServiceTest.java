/*
 * Drives AudioCacheService end to end on Robolectric's main thread. setUp redirects
 * java.io.tmpdir, clears the cache registration, starts a loopback HTTP server with three paths
 * and listens for the cache broadcasts, then starts the service. Each test calls the service's
 * methods directly. runUntil then runs the helper services it started and pumps the main looper
 * until an expected broadcast or state shows up. The assertions read the service's items, the
 * cache folder, the files folder and the notification manager. tearDown resets the static settings
 * the tests change.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it: bound, started, and asked through its binder. The
 * test plays the host: it runs the helper services that the service starts, and a local HTTP
 * server stands for the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Name of the cache file the tests select. Once saved, it lives in the app's files folder,
	 * where getFileStreamPath finds it.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Intents with this action are bound for AudioService. runUntil records them in played instead
	 * of running that service.
	 */
	private static final String PLAY = "com.valdaZa.audio.action.PLAY";

	/**
	 * 200 KiB, filled with 7 in setUp. answer sends it as two halves of 100 KiB each.
	 */
	private final byte[] song = new byte[200 * 1024];
	/**
	 * Holds the /slow.mp3 answer between its halves. tearDown opens it so that no server thread
	 * waits out its 10 seconds.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Every cache broadcast, in arrival order. received returns the first with a given action, so
	 * tests clear the list before a step whose events they check.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<Intent> played = new ArrayList<>();
	/**
	 * One controller per service class name, since Android keeps a single instance of a started
	 * service.
	 */
	private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	private Application app;
	private ExecutorService executor;
	private HttpServer server;
	private String tmpDir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Shared by the service's own starts and the helpers' starts, so each start command gets a new
	 * id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Android points java.io.tmpdir at the app's cache folder when the process starts
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		// Clears any cache that an earlier test registered under this name, as a fresh process
		// would have none.
		AudioCacheService.registerCache(CACHE_FILE, null);

		Arrays.fill(song, (byte) 7);
		executor = Executors.newCachedThreadPool();
		// Port 0 lets the system pick a free port, which url reads back. The server listens on
		// loopback only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool, so a /slow.mp3 answer parked on the latch does not hold up other
		// requests.
		server.setExecutor(executor);
		server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", song, false));
		// Same bytes as the song but with an HTML type, so only the Content-Type can make this
		// download fail.
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", song, false));
		server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", song, true));
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String event : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
		                                   "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR" })
			filter.addAction("com.valdaZa.AudioCache.broadcast." + event);
		// A filter must list every category an intent carries, so the default category is added to
		// match broadcasts that have it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startService();
	}

	@After
	public void tearDown() {
		// Opened first, so a slow answer can finish instead of leaving a thread parked while the
		// server and the executor shut down.
		slowRelease.countDown();
		server.stop(0);
		executor.shutdownNow();
		controller.destroy();
		for (ServiceController<? extends Service> helper : helpers.values())
			helper.destroy();
		AudioCacheService.registerCache(CACHE_FILE, null);
		// The flag is static and one test turns caching off, so it is set back here.
		CacheSettings.cachingEnabled = true;
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	// Sends the body in two halves; a slow answer waits for the test between them
	private void answer(HttpExchange exchange, String type, byte[] body, boolean slow) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is declared up front, so the client sees a fixed Content-Length while
		// only the first half has arrived.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, 0, body.length / 2);
			out.flush();
			// The wait is capped at 10 seconds, so a test that never releases the latch still
			// ends.
			if (slow) slowRelease.await(10, TimeUnit.SECONDS);
			out.write(body, body.length / 2, body.length - body.length / 2);
		} catch (InterruptedException e) {
			// shutdownNow interrupts the server thread, and the flag is set again so the executor
			// sees it.
			Thread.currentThread().interrupt();
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// Started as the screens start it, and reached through its binder as their cacheConnection does
	@SuppressWarnings("unchecked")
	private void startService() {
		Intent intent = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
		// create and then startCommand with a new id, the order in which Android runs a started
		// service.
		controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
		// The binder is cast to ServiceBinder, and its serviceRef yields the service instance
		// itself, so tests call its methods directly.
		service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).serviceRef.get();
	}

	/**
	 * The host's part: runs each service that was started (one instance per class, as Android
	 * keeps it), records AudioService's PLAY intents, and delivers the main thread's messages,
	 * until the condition holds.
	 */
	@SuppressWarnings("unchecked")
	private void runUntil(BooleanSupplier condition) throws Exception {
		// The ten-second deadline is checked on each pass; a condition that never holds fails with
		// "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent intent;
			// Drains every intent started since the last pass, including those that helpers start
			// while they run.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				// AudioService is never run here; the tests check only the PLAY intent's extras.
				if (PLAY.equals(intent.getAction())) {
					played.add(intent);
					continue;
				}
				ServiceController<? extends Service> helper = helpers.get(name);
				if (helper == null) {
					// Created on first use and kept, so later intents reach the same instance with
					// its state.
					helper = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					helpers.put(name, helper);
				}
				// onStartCommand is called directly with the next id. Work the helper hands to
				// other threads gets time from the sleep below.
				helper.get().onStartCommand(intent, 0, ++startId);
			}
			// Delivers what background threads posted to the main thread, local broadcasts
			// included.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private Intent received(String event) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals("com.valdaZa.AudioCache.broadcast." + event))
				return intent;
		return null;
	}

	private void runUntilReceived(String event) throws Exception {
		runUntil(() -> received(event) != null);
	}

	private boolean downloadNotificationShown() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
	}

	// Selects the cache file, which does not exist yet
	private void selectCacheFile() throws Exception {
		service.select(CACHE_FILE);
		// The file does not exist yet, so selecting it ends in an ERROR broadcast. The list is
		// cleared so that later ERROR checks see only new events.
		runUntilReceived("ERROR");
		broadcasts.clear();
	}

	// Selects the cache file and downloads the song into it
	private String downloadSong(boolean autoplay, PendingIntent autoplayIntent) throws Exception {
		selectCacheFile();
		// The query is part of the key but not of the file name, which becomes song.mp3.
		String uri = url("/song.mp3?id=1");
		// true means the download was accepted. It then proceeds through the helper services that
		// runUntil starts.
		assertTrue(service.download(uri, false, autoplay, autoplayIntent));
		// The last download's end saves the cache file
		runUntil(() -> received("DOWNLOADED") != null && received("SAVED") != null);
		return uri;
	}

	@Test
	public void downloadWritesTheFileAndPlaysIt() throws Exception {
		// The PLAY intent names AudioService by class and carries track index 2, which must
		// survive until the intent is finally started.
		Intent play = new Intent(PLAY).setClassName(app, "com.valdaZa.AudioService").putExtra("com.valdaZa.extra.TRACK_INDEX", 2);
		// Wrapped in a PendingIntent for the service to send when the download ends;
		// PendingIntentIds.next() supplies the request code.
		PendingIntent autoplay = PendingIntent.getService(app, PendingIntentIds.next(), play, 0);
		String uri = downloadSong(true, autoplay);

		String path = received("DOWNLOADED").getStringExtra("com.valdaZa.extra.TO_PATH");
		assertEquals(service.getPath(uri), path);
		// Named after the URL's last path segment, without its ?id=1 query, inside the audio_cache
		// folder of the cache directory.
		assertEquals(new File(app.getCacheDir(), "audio_cache/song.mp3").getAbsolutePath(), path);
		// Both halves arrived in order: every byte matches.
		assertTrue(Arrays.equals(song, Files.readAllBytes(new File(path).toPath())));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertEquals("song.mp3", service.getItem(uri).fileName);

		// The sent PendingIntent arrives as a started-service intent with the PLAY action, so
		// runUntil records it in played.
		runUntil(() -> !played.isEmpty());
		assertEquals(2, played.get(0).getIntExtra("com.valdaZa.extra.TRACK_INDEX", 0));
		assertFalse(downloadNotificationShown());
		// The save after the last download wrote the cache file.
		assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
	}

	@Test
	public void downloadsThatStartNothingLeaveNoNotification() throws Exception {
		String uri = downloadSong(false, null);
		broadcasts.clear();

		// Asking again for a cached URL still returns true but only broadcasts ALREADY_IN_CACHE.
		// Nothing is started, so idling the main looper is enough.
		assertTrue(service.download(uri, false, false, null));
		shadowOf(Looper.getMainLooper()).idle();
		Intent already = received("ALREADY_IN_CACHE");
		assertNotNull(already);
		assertEquals(service.getPath(uri), already.getStringExtra("com.valdaZa.extra.TO_PATH"));
		// The repeated request moved the item from DOWNLOADED to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(downloadNotificationShown());

		CacheSettings.cachingEnabled = false;
		// With caching off, the same kind of call is refused with false, unlike the cached request
		// above, which returned true.
		assertFalse(service.download(url("/other.mp3"), false, false, null));
		assertFalse(downloadNotificationShown());
	}

	@Test
	public void htmlAnswerIsRejected() throws Exception {
		selectCacheFile();
		// Same bytes as the song, so only its text/html type can cause the rejection.
		String uri = url("/page.html");
		assertTrue(service.download(uri, false, false, null));
		runUntilReceived("ERROR");

		Intent error = received("ERROR");
		// The ERROR broadcast names the source URL under EXTRA_FILE and quotes the rejected type
		// in its message.
		assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(error.getStringExtra("com.valdaZa.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
		assertFalse(service.isCached(uri));
		// Nothing is left in the cache folder, not even a partly written file.
		assertEquals(0, new File(app.getCacheDir(), "audio_cache").list().length);
		assertFalse(downloadNotificationShown());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		selectCacheFile();
		String uri = url("/slow.mp3");
		assertTrue(service.download(uri, false, false, null));
		// DOWNLOADING arrives while the server still holds the second half, so the cancel comes in
		// mid-download.
		runUntilReceived("DOWNLOADING");
		assertTrue(downloadNotificationShown());

		service.cancelDownload(uri);
		// Waits until the cancel's start intent has been handed to its helper, so the cancel lands
		// before the rest of the body is released.
		runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		slowRelease.countDown();
		// The item's status is the only end signal, because no DOWNLOADED broadcast is expected.
		runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);

		assertFalse(service.isCached(uri));
		// Stopped halfway, the part already written is removed too.
		assertEquals(0, new File(app.getCacheDir(), "audio_cache").list().length);
		assertNull(received("DOWNLOADED"));
		assertFalse(downloadNotificationShown());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = downloadSong(false, null);
		String path = service.getPath(uri);

		// true means the request was accepted. The file goes later, announced by the DELETED
		// broadcast.
		assertTrue(service.deleteCache(uri));
		runUntilReceived("DELETED");

		assertEquals(path, received("DELETED").getStringExtra("com.valdaZa.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// After deletion the item stays known, with status READY, rather than being dropped.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		String uri = downloadSong(false, null);
		broadcasts.clear();
		// Changed after the last save, so the 1234 seen after reloading can only come from the
		// save started next.
		service.setSize(uri, 1234);
		Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class);
		// ACTION_SAVE_CACHE is delivered as a new start command to the running service.
		controller.withIntent(save).startCommand(0, ++startId);
		runUntilReceived("SAVED");

		// A new process: nothing registered, a new service selects the file again
		controller.destroy();
		AudioCacheService.registerCache(CACHE_FILE, null);
		startService();
		broadcasts.clear();
		// An item noted before the first file is chosen is merged into it
		service.setStatus("http://host/new.mp3", CacheItem.Status.STOPPED);
		service.select(CACHE_FILE);
		// LOADED marks the end of reading the saved file.
		runUntilReceived("LOADED");

		// The item noted before select survives the load.
		assertEquals(CacheItem.Status.STOPPED, service.getItem("http://host/new.mp3").status);
		CacheItem item = service.getItem(uri);
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// 1234 is the size set before the save, not the song's real length, so the value was read
		// from the saved file.
		assertEquals(1234, item.size);
		assertEquals("song.mp3", item.fileName);
		assertTrue(new File(service.getPath(uri)).exists());
	}

	@Test
	public void mergeAndDeleteTakesInAnOldScreenCache() throws Exception {
		// Named as one screen's own cache file and written with AudioCacheSaver, as that screen
		// would have written it.
		String old = "Audio596876_cache.dat";
		// Default capacity and no listener. It holds one pinned, downloaded item whose file sits
		// in the cache folder.
		AudioCacheMap oldMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		File oldSong = new File(app.getCacheDir(), "old.mp3");
		Files.write(oldSong.toPath(), song);
		oldMap.setPath("http://host/old.mp3", oldSong.getAbsolutePath());
		oldMap.setPinned("http://host/old.mp3", true);
		oldMap.setStatus("http://host/old.mp3", CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.save(app, old, oldMap);

		selectCacheFile();
		service.setStatus("http://host/new.mp3", CacheItem.Status.STOPPED);
		// The old file is merged into the selected cache and then deleted; the new item set just
		// before must survive.
		service.mergeAndDelete(old);
		runUntilReceived("LOADED");
		// The old file's deletion may still be pending when LOADED arrives, so it is waited for
		// separately.
		runUntil(() -> !app.getFileStreamPath(old).exists());

		assertEquals(old, received("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached("http://host/old.mp3"));
		assertEquals(CacheItem.Status.STOPPED, service.getItem("http://host/new.mp3").status);
		// Nothing stays registered under the old name.
		assertNull(AudioCacheService.getRegisteredCache(old));
		// Known to be gone, so asking again starts no load
		service.mergeAndDelete(old);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
