/*
 * Runs each test once per screen class named in screens(), loading the class by name so the same
 * steps cover all four screens. Each test starts the Activity through Robolectric and acts as a
 * user would, clicking views, menu items and row context menus. It then waits with host.runUntil
 * until the rows, the player or a dialog show the expected result. The host stands in for the
 * system and the network: tests read its request log, hold or fail paths, grant permissions and
 * fetch the AudioService and AudioCacheService instances it runs. Screens that show a refresh item
 * are treated as expandable, and several tests branch on that.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What each audio screen does, through its real Activity and the real
 * services, with ScreenHost playing the host. Rows 0 and 1 are bundled tones, row 2 a remote file,
 * row 3 a live stream; an expandable screen adds the tracks of its remote M3U.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class AudioScreensTest {

	/**
	 * The name pattern puts the screen's class name into each test's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio596876" }, { "Audio596930" }, { "Audio596932" }, { "Audio596935" } });
	}

	private final String screen;
	private ScreenHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public AudioScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// A new host for each test, closed in tearDown after the activity.
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		// controller stays null when a test fails before starting the screen.
		if (controller != null)
			controller.close();
		host.close();
	}

	private void start(Intent intent) throws Exception {
		// The class is looked up by name; asSubclass fails at once for a class that is not an
		// Activity, and setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Class.forName("com.valdaZa." + screen).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
	}

	/** Starts the screen and waits for its list. */
	private void open() throws Exception {
		open(null);
	}

	private void open(Intent intent) throws Exception {
		start(intent);
		// Four rows is the smallest list a screen shows. The spinner check also waits out an
		// expansion that is still running.
		run(() -> rows() >= 4 && !refreshing());
	}

	private void run(BooleanSupplier condition) throws Exception {
		host.runUntil(condition);
	}

	private int rows() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// An adapter that is not yet set counts as an empty list.
		return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
	}

	private String row(int position) {
		// A row's texts joined with " | ", as in "Tone A | A bundled tone.".
		return ScreenHost.texts(ScreenHost.row(activity, position));
	}

	private boolean playing(int position) {
		// A row counts as playing while its playing indicator is visible.
		return ScreenHost.row(activity, position).findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** The refresh item turns into a spinner while the playlist is expanded. */
	private boolean refreshing() {
		// A screen without the refresh item is never refreshing.
		MenuItem refresh = menu().findItem(R.id.refresh);
		return refresh != null && refresh.getActionView() != null;
	}

	/** Whether the options menu, as it opens, checks the item. */
	private boolean checked(int id) {
		activity.onPrepareOptionsMenu(menu());
		return menu().findItem(id).isChecked();
	}

	private List<String> contextMenu(int position) {
		// Titles in menu order, so tests can compare the leading entries with subList.
		List<String> titles = new ArrayList<String>();
		for (MenuItem item : ScreenHost.contextMenu(activity, position))
			titles.add(item.getTitle().toString());
		return titles;
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as none, so dialogText then gives "".
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private String dialogText() {
		return dialog() == null ? "" : ScreenHost.texts(dialog().getWindow().getDecorView());
	}

	private void answerDialog(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		// Idles so that whatever the button's listener posts has run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shared() {
		// Takes the next started activity off the queue, so each share is read exactly once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private AudioService player() {
		// The AudioService instance the host is running for this test.
		return host.get(AudioService.class);
	}

	private int requests(String path) {
		// How many times the host logged a request for that path.
		return Collections.frequency(host.requests, path);
	}

	@Test
	public void opensThePlaylist() throws Exception {
		start(null);
		// Waits for either rows or the spinner, to tell the two kinds of screen apart before any
		// expansion ends.
		run(() -> rows() > 0 || refreshing());
		boolean expandable = menu().findItem(R.id.refresh) != null;
		if (expandable) {
			// Expanded by the playlist manager from the arrays and the remote M3U while the spinner turns
			assertTrue(refreshing());
			// Six rows: the four array tracks plus the two tracks of the remote M3U.
			run(() -> rows() == 6 && !refreshing());
			assertEquals("Second Remote Tone | A track of the remote M3U playlist.", row(5));
		}
		assertEquals("Tone A | A bundled tone.", row(0));
		assertEquals("Live Tone | A live stream of the media server.", row(3));
		// Before anything has played, the title reads "No track".
		assertEquals("No track", text(R.id.track_title));
		controller.close();
		if (expandable) {
			// The next start loads the playlist that was saved: no second expansion
			start(null);
			run(() -> rows() == 6);
			assertFalse(refreshing());
			// One request over both starts: the second start read no M3U.
			assertEquals(1, requests("/m3u/playlist.m3u"));
		}
	}

	@Test
	public void playsAndControlsTheTrack() throws Exception {
		open();
		// Clicking a row plays it. The pause button replacing play, and the row's indicator, mark
		// the playback.
		ScreenHost.row(activity, 0).performClick();
		run(() -> shown(R.id.pause) && playing(0));
		assertEquals("Tone A", text(R.id.track_title));
		// 3:00 is 180000 ms: 180 seconds, shown as 3 minutes and zero-padded 00 seconds.
		assertEquals("3:00", text(R.id.time_total));
		// Advances the main looper's clock by 2000 ms. The current time shows this as 2000 / 1000
		// = 2 seconds, "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", text(R.id.time_current));
		// The notification while playing reopens this screen
		assertEquals(activity.getClass().getName(), shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent)
				.getSavedIntent().getComponent().getClassName());

		click(R.id.pause);
		run(() -> shown(R.id.play) && !playing(0));
		assertEquals(AudioService.State.Paused, player().getState());
		click(R.id.play);
		run(() -> shown(R.id.pause) && playing(0));
		// Still 0:02: the pause kept the position, and the clock was not advanced while paused.
		assertEquals("0:02", text(R.id.time_current));

		// Next and prev move the indicator between rows 0 and 1 and change the title with it.
		click(R.id.next);
		run(() -> playing(1) && "Tone B".equals(text(R.id.track_title)));
		click(R.id.prev);
		run(() -> playing(0) && "Tone A".equals(text(R.id.track_title)));

		// The user drags the seek bar's thumb
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, as with a real drag. 60000 ms shows as 60 seconds, "1:00".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		run(() -> player().getCurrentPosition() >= 60000);
		assertEquals("1:00", text(R.id.time_current));

		shadowOf(activity).clickMenuItem(R.id.stop);
		run(() -> shown(R.id.play) && !playing(0));
		// After stop the title is empty, unlike the "No track" shown before any playback.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(AudioService.State.Stopped, player().getState());
	}

	@Test
	public void shufflesAndRepeats() throws Exception {
		open();
		// The shuffle indicator toggles the mode and announces it with a toast; the menu's radio
		// items follow the new mode.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertTrue(checked(R.id.shuffle_mode_on));
		// The rows show the new order
		for (int i = 0; i < rows(); i++)
			assertTrue(row(i).startsWith(player().getPlaylist().getItem(i).title + " | "));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertTrue(checked(R.id.shuffle_mode_off));

		// Three clicks bring repeat back to OFF: first one track, then all tracks, then off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertTrue(checked(R.id.repeat_mode_all));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

		// The submenus set the same modes, without a toast
		int toasts = ShadowToast.shownToastCount();
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		assertTrue(checked(R.id.repeat_mode_single));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void optionsMenuRefreshesSharesStopsAndFinds() throws Exception {
		open();
		// Row 2 is the remote file, so its share text adds the file's URL.
		ScreenHost.row(activity, 2).performClick();
		run(() -> playing(2));
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Remote Tone " + host.url("/tone.wav"), shared());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.stop);
		run(() -> !playing(2) && player().isStopped());
		// Here only expandable screens take the refresh path.
		if (menu().findItem(R.id.refresh) != null) {
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertTrue(refreshing());
			run(() -> !refreshing());
			// Two requests for the M3U, one from open and one from this refresh; the list stays at
			// six rows.
			assertEquals(2, requests("/m3u/playlist.m3u"));
			assertEquals(6, rows());
		}
	}

	@Test
	public void refreshGoesOnFromThePlayingTrack() throws Exception {
		open();
		ScreenHost.row(activity, 1).performClick();
		run(() -> playing(1));
		// Kept to detect, by identity, that the refresh installs a new Playlist object.
		Playlist before = player().getPlaylist();
		// The screens without the refresh item expand their arrays again all the same
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Row 1 still plays after the refresh, and next goes on from it to row 2.
		run(() -> player().getPlaylist() != before && !refreshing() && playing(1));
		click(R.id.next);
		run(() -> playing(2) && "Remote Tone".equals(text(R.id.track_title)));
	}

	@Test
	public void showsTrackInfo() throws Exception {
		// The tags a device would read: an asset is read through its file descriptor, at its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The screen's own copy of tone_a, in the asset folder named after the screen.
		AssetFileDescriptor afd = host.app.getAssets().openFd(screen + "/tone_a.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The remote track is matched by its URL with empty headers.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host.url("/tone.wav"), new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
		open();

		// Only Audio596876 shows the tags: the others clear artist, album and year for every track (their showTrackInfo says so)
		boolean tags = "Audio596876".equals(screen);
		ScreenHost.pick(activity, 0, "Track info");
		run(() -> dialogText().contains(tags ? "Ann" : "Tone A"));
		// Tags appear as label and value pairs before the description, and an OK button closes the
		// dialog.
		assertEquals(tags ? "Tone A | Artist | Ann Artist | Year | 1999 | Description | A bundled tone. | OK"
				: "Tone A | Description | A bundled tone. | OK", dialogText());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ScreenHost.pick(activity, 2, "Track info");
		run(() -> dialogText().contains(tags ? "Remote Album" : "Remote Tone | Description"));
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ScreenHost.pick(activity, 3, "Track info");
		// The live row shows the stream's statistics, read from the media server the host
		// provides.
		run(() -> dialogText().contains("Stream online"));
		assertTrue(dialogText(), dialogText().startsWith("Live Tone\n\nSample Live Tone | Stream | Stream online\n"
				+ "Listeners: 3 (4 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 64 kbit/s | Description |"));
		answerDialog(DialogInterface.BUTTON_POSITIVE);

		// A stream whose statistics cannot be read shows its description, and is not asked again
		host.missing.add("/live/7.html");
		ScreenHost.pick(activity, 3, "Track info");
		run(() -> dialogText().startsWith("Live Tone | Description"));
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ScreenHost.pick(activity, 3, "Track info");
		run(() -> dialogText().startsWith("Live Tone | Description"));
		// Two requests in all: one from the first live dialog and one that failed. The third live
		// dialog sent none.
		assertEquals(2, requests("/live/7.html"));
	}

	@Test
	public void setsATrackAsRingtone() throws Exception {
		open();
		// Setting a ringtone for a bundled tone needs two grants, one after the other.
		ScreenHost.pick(activity, 0, "Set as ringtone");
		// First the grant to write the settings, in the settings screen
		assertTrue(dialogText().startsWith("Setting a default sound needs the permission to change system settings."));
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// The settings screen is opened for a result, with this app's package as its data.
		Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.valdaZa", settings.getDataString());
		// After host.grant answers the settings screen, the storage permission is asked for.
		host.grant(activity);
		// Then the storage permission
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		host.grant(activity);
		// Done once the system's default ringtone URI is set.
		run(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

		ScreenHost.pick(activity, 3, "Set as alarm sound");
		// A live stream is refused with a toast.
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrack() throws Exception {
		open();
		ScreenHost.pick(activity, 0, "Share");
		// A bundled tone is shared by title only; the remote one adds its URL.
		assertEquals("Listening to Tone A", shared());
		ScreenHost.pick(activity, 2, "Share");
		assertEquals("Listening to Remote Tone " + host.url("/tone.wav"), shared());
	}

	@Test
	public void playsAndCachesThroughTheRowMenu() throws Exception {
		open();
		String uri = host.url("/tone.wav");
		AudioCacheService cache = host.get(AudioCacheService.class);
		// A remote row offers the download and stream items first; the live row offers no
		// download.
		assertEquals(Arrays.asList("Download and play", "Download", "Play as stream"), contextMenu(2).subList(0, 3));
		assertFalse(contextMenu(3).contains("Download"));

		ScreenHost.pick(activity, 2, "Play as stream");
		// Played from the network, so nothing is cached yet.
		run(() -> playing(2) && player().isStreaming());
		assertEquals(Arrays.asList("Download and play", "Download", "Pause", "Stop", "Rewind"), contextMenu(2).subList(0, 5));
		ScreenHost.pick(activity, 2, "Stop");
		run(() -> player().isStopped() && !playing(2));

		// A download that is cancelled leaves nothing
		host.held.add("/tone.wav");
		// The held path keeps the download mid-file, so that it can be cancelled.
		ScreenHost.pick(activity, 2, "Download");
		run(() -> contextMenu(2).contains("Cancel download"));
		ScreenHost.pick(activity, 2, "Cancel download");
		// The cancel reaches the downloader before the rest of the file can
		run(() -> true);
		host.release();
		// Back to "Download": the cancelled download left no cached file.
		run(() -> contextMenu(2).contains("Download"));
		assertFalse(cache.isCached(uri));

		ScreenHost.pick(activity, 2, "Download");
		// "Discard downloaded file" appears once the file is cached.
		run(() -> contextMenu(2).contains("Discard downloaded file"));
		File file = new File(cache.getPath(uri));
		assertTrue(file.isFile());
		// "Play" now plays the cached file, not the stream.
		ScreenHost.pick(activity, 2, "Play");
		run(() -> playing(2) && player().isPlaying());
		assertFalse(player().isStreaming());
		// The rows follow the cache: the sync that follows the playback pins the downloaded file
		run(() -> cache.getItem(uri).pinned && cache.getItem(uri).status == CacheItem.Status.PLAYING);

		// Three seconds of playback give Rewind a position to reset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		ScreenHost.pick(activity, 2, "Pause");
		run(() -> player().isPaused() && shown(R.id.play));
		ScreenHost.pick(activity, 2, "Rewind");
		run(() -> "0:00".equals(text(R.id.time_current)));
		assertEquals(0, player().getCurrentPosition());
		ScreenHost.pick(activity, 2, "Stop");
		run(() -> player().isStopped());

		ScreenHost.pick(activity, 2, "Discard downloaded file");
		// Discarding deletes the file and brings the download items back.
		run(() -> !file.exists() && contextMenu(2).contains("Download and play"));
		ScreenHost.pick(activity, 2, "Download and play");
		run(() -> playing(2) && player().isPlaying());
		assertFalse(player().isStreaming());
		// The download ran again and left a new file.
		assertTrue(new File(cache.getPath(uri)).isFile());
	}

	@Test
	public void keepsItsStateWhenRecreated() throws Exception {
		// Started to play a track; recreated, the screen does not ask for it again
		open(new Intent().putExtra("AutoPlayTrack", 0));
		boolean expandable = menu().findItem(R.id.refresh) != null;
		run(() -> playing(0));
		click(R.id.next);
		run(() -> playing(1));
		// A dialog open at recreate must come back in the new activity.
		ScreenHost.pick(activity, 1, "Track info");
		run(() -> dialogText().startsWith("Tone B"));

		controller.recreate();
		// The new activity replaces the old one, so the field must follow it.
		activity = controller.get();
		run(() -> shown(R.id.pause));
		// Same dialog text as before; playback was not restarted at row 0.
		assertTrue(dialogText().startsWith("Tone B | Description | Another bundled tone."));
		assertEquals("Tone B", text(R.id.track_title));
		assertTrue(playing(1));

		// The playlist is saved on stop and loaded again on restart
		controller.pause().stop();
		// Only expandable screens save a playlist file, named after the screen.
		if (expandable)
			run(() -> activity.getFileStreamPath(screen + "_playlist.json").isFile());
		controller.restart().resume();
		run(() -> rows() >= 4 && playing(1));
		assertNotNull(player().getPlaylist());
		// The restored playlist points at row 1, the track that was playing.
		assertTrue(player().getPlaylist().isCurrentIndex(1));

		// Recreated while the list is expanded again and a bundled track's tags are still read
		if (expandable) {
			// AsyncTask.execute(Runnable) runs on AsyncTask's default serial executor. This task
			// therefore blocks tasks executed there after it until the latch opens, so a
			// track-info read queued behind it stays pending across the recreate.
			CountDownLatch reading = new CountDownLatch(1);
			AsyncTask.execute(() -> {
				try {
					reading.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			// Holds the M3U answer so the refresh stays in progress across the recreate.
			host.held.add("/m3u/playlist.m3u");
			int asked = requests("/m3u/playlist.m3u");
			shadowOf(activity).clickMenuItem(R.id.refresh);
			// Waits until the refresh has asked for the M3U, one request more than before.
			run(() -> requests("/m3u/playlist.m3u") > asked);
			ScreenHost.pick(activity, 0, "Track info");
			controller.recreate();
			activity = controller.get();
			// Both held parts are released only after the recreate, so their results must reach
			// the new activity.
			reading.countDown();
			host.release();
			// The new activity ends with the expanded list and no spinner.
			run(() -> rows() >= 6 && !refreshing());
		}
	}
}
