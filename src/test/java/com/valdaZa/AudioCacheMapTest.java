/*
 * Exercises AudioCacheMap on real files. Each record gets a path from createPath, a file is
 * created there, and then its path and status are set, in that order. The first test checks which
 * records the capacity limit evicts and what the eviction listener hears. The second checks the
 * file names createPath derives from source URLs.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The capacity rule and the paths of AudioCacheMap. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	private String tmpDir;

	@Before
	public void setUp() {
		// java.io.tmpdir is pointed at the app's cache folder before CacheSettings.getDirectory()
		// is asked for, and restored in tearDown because the property is global to the JVM.
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
		CacheSettings.getDirectory().mkdirs();
	}

	@After
	public void tearDown() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	// A record whose file exists
	private File record(AudioCacheMap map, String key, CacheItem.Status status) throws Exception {
		File file = new File(map.createPath(key));
		// createNewFile returns false when the name is already taken, so this also proves that
		// createPath handed out an unused name.
		assertTrue(file.createNewFile());
		map.setPath(key, file.getPath());
		map.setStatus(key, status);
		return file;
	}

	@Test
	public void beyondTheCapacityTheLeastRecentlyUsedFilesGo() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2. Each listener call is logged as the key plus its boolean, so a deletion that
		// failed would show as "kept" rather than "deleted".
		AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + (ok ? " deleted" : " kept")));
		File pinned = record(map, "http://h/pinned.mp3", CacheItem.Status.DOWNLOADED);
		map.setPinned("http://h/pinned.mp3", true);
		File queued = record(map, "http://h/queued.mp3", CacheItem.Status.QUEUED);
		File old = record(map, "http://h/old.mp3", CacheItem.Status.READY);
		File recent = record(map, "http://h/recent.mp3", CacheItem.Status.READY);

		// pinned, queued and recent stay; old was the least recently used that could go
		assertEquals(List.of("http://h/old.mp3 deleted"), deleted);
		assertFalse(old.exists());
		assertFalse(map.isTracked("http://h/old.mp3"));
		assertTrue(pinned.exists() && queued.exists() && recent.exists());
	}

	@Test
	public void createdPathsAreNewReadableNamesInTheCacheFolder() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		// The expected name drops the query and the fragment, decodes %20 to a space and turns the
		// space into an underscore.
		File first = record(map, "http://h/a/My%20Song.mp3?x=1#t", CacheItem.Status.READY);
		assertEquals(new File(CacheSettings.getDirectory(), "My_Song.mp3"), first);
		assertEquals("My_Song.mp3", map.getItem("http://h/a/My%20Song.mp3?x=1#t").fileName);

		// Another source with the same name, and one without a name
		assertEquals(new File(CacheSettings.getDirectory(), "My_Song-1.mp3").getPath(), map.createPath("http://other/My Song.mp3"));
		// With My_Song.mp3 taken, the other source's My Song.mp3 gets a -1 suffix; a URL ending in
		// "/" has no name and gets "audio".
		assertEquals(new File(CacheSettings.getDirectory(), "audio").getPath(), map.createPath("http://h/"));
	}
}
