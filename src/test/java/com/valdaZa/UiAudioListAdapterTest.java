package com.valdaZa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row's long press offers only the playback and cache items that apply to its track, then hands
 * the menu to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UiAudioListAdapterTest
{
	private static final String SONG = "http://127.0.0.1:9/song.mp3";

	private Activity activity;
	private Playlist playlist;
	private RecyclerView list;
	private final List<Integer> handedOn = new ArrayList<Integer>();
	private final AudioCacheMap cache = new AudioCacheMap(16, null);

	@Before
	public void setUp()
	{
		this.activity = Robolectric.buildActivity(Activity.class).setup().get();
		this.playlist = new Playlist.PlaylistExpander("Ui/playlist", "http://127.0.0.1:9")
			.expand(new String[] { "a.ogg", SONG, "http://127.0.0.1:9/live" },
				new String[] { "Asset", "Song", "Live" }, new String[] { "", "", "" },
				new String[] { "asset", "remote", "stream" })
			.build();
		AudioListAdapter adapter = new AudioListAdapter(this.activity, null, new AudioListAdapter.OnItemContextListener()
		{
			@Override
			public void onCreateContextMenu(android.view.ContextMenu menu, int position)
			{
				UiAudioListAdapterTest.this.handedOn.add(position);
			}
		}, this.playlist, R.layout.audio_list_row_audio596876);
		this.list = new RecyclerView(this.activity);
		this.list.setLayoutManager(new LinearLayoutManager(this.activity));
		this.list.setAdapter(adapter);
		this.list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		this.list.layout(0, 0, 480, 800);
		AudioCacheService.registerCache(AudioListAdapter.CACHE_FILE, this.cache);
	}

	@After
	public void tearDown()
	{
		AudioCacheService.registerCache(AudioListAdapter.CACHE_FILE, null);
	}

	private List<Integer> groups(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
		this.list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			assertEquals(position, item.getItemId());
			groups.add(item.getGroupId());
		}
		return groups;
	}

	@Test
	public void stoppedRowsOfferPlayAndTheDownloadsTheirTrackAllows()
	{
		assertEquals(Arrays.asList(15), this.groups(0));
		assertEquals(Arrays.asList(11, 12, 14), this.groups(1));
		assertEquals(Arrays.asList(15), this.groups(2));
		assertEquals(Arrays.asList(0, 1, 2), this.handedOn);
	}

	@Test
	public void playingAndPausedRowsOfferTheirControls()
	{
		this.playlist.setCurrentIndex(2);
		this.playlist.state = AudioService.State.Playing;
		assertEquals(Arrays.asList(16, 17, 18), this.groups(2));
		this.playlist.state = AudioService.State.Paused;
		assertEquals(Arrays.asList(15, 17, 18), this.groups(2));
		assertEquals(Arrays.asList(15), this.groups(0));
	}

	@Test
	public void rowsFollowTheCacheOfTheirTrack()
	{
		this.cache.setStatus(SONG, CacheItem.Status.QUEUED);
		assertEquals(Arrays.asList(13, 14), this.groups(1));
		this.cache.setStatus(SONG, CacheItem.Status.DOWNLOADED);
		assertEquals(Arrays.asList(15, 19), this.groups(1));
	}
}
