/*
 * Checks Playlist's navigation, shuffling and resource expansion, and AudioItem parceling, under
 * Robolectric. Each test builds its own playlists through the tracks helper or the expander, so no
 * state passes between tests. The tests drive next, previous and setCurrentIndex directly and read
 * the index back after each step.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.valdaZa.Playlist.AdvanceType.AUTOMATIC;
import static com.valdaZa.Playlist.AdvanceType.MANUAL;

/**
 * The playlist rules that playback and the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist of count tracks, all of type asset, named tone_0.wav upward; the same name
	 * array is passed three times, and the repeat mode is set on the built playlist.
	 */
	private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "tone_" + i + ".wav";
			types[i] = "asset";
		}
		Playlist playlist = new Playlist.PlaylistExpander("Audio596876/playlist_0", null).expand(files, files, files, types).build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// With repeat off, a manual next at the last track stays there, but an automatic next past
		// it gives -1, so playback ends instead of wrapping.
		Playlist off = tracks(3, Playlist.RepeatMode.OFF);
		off.next(MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		off.next(MANUAL);
		assertEquals(2, off.getCurrentIndex());
		off.next(AUTOMATIC);
		assertEquals(-1, off.getCurrentIndex());

		// One-track repeat holds the index only on automatic advance: manual next still moves and
		// wraps, 1 to 2 to 0, and previous from 0 wraps to 2.
		Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		one.next(AUTOMATIC);
		assertEquals(1, one.getCurrentIndex());
		one.next(MANUAL);
		one.next(MANUAL);
		assertEquals(0, one.getCurrentIndex());
		one.previous();
		assertEquals(2, one.getCurrentIndex());

		Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		all.next(AUTOMATIC);
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffleReordersTheTracksAndKeepsTheCurrentOne() {
		// With thirty tracks, a shuffle leaves the order unchanged with odds of one in 30
		// factorial, so the hasSameOrder check below does not rest on luck in practice.
		Playlist inOrder = tracks(30, Playlist.RepeatMode.ALL_TRACKS);
		Playlist playlist = tracks(30, Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(7);
		AudioItem current = playlist.getCurrentItem();
		playlist.shuffle();
		assertSame(current, playlist.getCurrentItem());
		// isSamePlaylist ignores order but not size: the shuffled list matches the unshuffled 30
		// tracks and fails against 29.
		assertTrue(playlist.isSamePlaylist(inOrder));
		assertFalse(playlist.hasSameOrder(inOrder));
		assertFalse(playlist.isSamePlaylist(tracks(29, Playlist.RepeatMode.ALL_TRACKS)));

		// Past the end, a sequential list starts over in its order; a shuffled one in a new order.
		Playlist sequential = tracks(30, Playlist.RepeatMode.ALL_TRACKS);
		sequential.setCurrentIndex(29);
		sequential.next(AUTOMATIC);
		assertTrue(sequential.hasSameOrder(inOrder));
		Playlist before = tracks(30, Playlist.RepeatMode.ALL_TRACKS);
		before.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist shuffled = tracks(30, Playlist.RepeatMode.ALL_TRACKS);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// In shuffle mode, wrapping from 29 lands on 0 in an order unlike before's, which has the
		// same mode but never advanced, while the tracks stay the same.
		shuffled.setCurrentIndex(29);
		shuffled.next(AUTOMATIC);
		assertEquals(0, shuffled.getCurrentIndex());
		assertFalse(shuffled.hasSameOrder(before));
		assertTrue(shuffled.isSamePlaylist(before));
	}

	@Test
	public void screensBuildTheirArraysAgainstTheMediaServer() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(app, R.array.Audio596876_track_types, R.array.Audio596876_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio596930_track_types, R.array.Audio596930_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio596932_track_types, R.array.Audio596932_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio596935_track_types, R.array.Audio596935_track_files));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The folder is taken from this path: the part before the slash, Audio596932, is asserted
		// as playlist.folder.
		expander.path = "Audio596932/playlist_2";
		Playlist playlist = expander.fromResources(app, R.array.Audio596932_track_files, R.array.Audio596932_track_titles,
				R.array.Audio596932_track_descriptions, R.array.Audio596932_track_types).build();
		assertEquals("Audio596932", playlist.folder);
		assertEquals(4, playlist.size());
		// The fourth entry is a stream address rather than a file name, and its item's type
		// reports a live stream.
		assertEquals("http://localhost:8000/live/stream.wav", playlist.itemAt(3));
		assertTrue(playlist.getItem(3).type.isLiveStream());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("Live", "On air", "http://localhost:8000/live/stream.wav", AudioItem.Type.STREAM);
		item.artist = "Artist";
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed before reading; otherwise createFromParcel would start
		// after the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals("Live", copy.title);
		assertEquals("On air", copy.description);
		assertEquals("Artist", copy.artist);
		assertEquals("2020", copy.year);
		assertTrue(copy.isSameAs(item));
		assertTrue(copy.type.isLiveStream());
		assertFalse(copy.isDownloadable());
	}
}
