package com.valdaZa;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the play modes. A playlist is made
 * by a PlaylistExpander from the screen's four parallel string arrays (files, titles,
 * descriptions, types), or read back from its JSON file by a PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL: the user asked for another track. AUTOMATIC: the track ended. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	/** Settings key and string resource of the media server that remote paths are relative to. */
	static final String MEDIA_SERVER = "media_server";

	/** The expander's path, e.g. "Audio596876/playlist_0". */
	public String id;
	/** Asset folder of the tracks: folder "music" and uri "a.mp3" open the asset "music/a.mp3". */
	public String folder;
	/** Address of the media server that the array's remote paths ("/...") are relative to. */
	public String name;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State state = AudioService.State.Stopped;
	public String ownerClassName;
	/** Carried from the playlist to its expanded version by the playlist managers. */
	public String uriPrefix, title, fileNamePattern, description, listFile;
	public String secureStream, versions, updatedAt, terse, source, author, date;
	public int trackCount;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	private static final Random random = new Random();

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of track index, which is also its cache key. */
	public String itemAt(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (AudioItem.isSame(items.get(i), item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Moves to the following track. A finished track (AUTOMATIC) is played again under ONE_TRACK
	 * repeat. Past the last track the list starts over unless repeat is OFF, a new round in a new
	 * order when shuffling; with repeat OFF, a finished list leaves no current track (-1) and a
	 * MANUAL step stays on the last one.
	 */
	public void next(AdvanceType type) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return;
		int index = currentIndex + 1;
		if (index >= items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				currentIndex = type == AdvanceType.AUTOMATIC ? -1 : items.size() - 1;
				return;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE)
				shuffle();
			index = 0;
		}
		currentIndex = index;
	}

	/** Moves to the track before; from the first one to the last unless repeat is OFF. */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		int index = currentIndex - 1;
		if (index < 0)
			index = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
		currentIndex = index;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** Same id and the same tracks, in any order. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id))
				&& uris(true).equals(other.uris(true));
	}

	/** Same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		return isSamePlaylist(other) && uris(false).equals(other.uris(false));
	}

	/** True for this very instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * Called before the comparisons above. They compare the tracks as they are at the time and
	 * keep nothing between calls, so there is nothing to prepare.
	 */
	public static void prepareSync() {
	}

	private List<String> uris(boolean sorted) {
		List<String> uris = new ArrayList<String>();
		for (AudioItem item : items)
			uris.add(String.valueOf(item.uri));
		if (sorted)
			Collections.sort(uris);
		return uris;
	}

	/** True when a track type of the arrays names a remote playlist, which the manager expands. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		int count = Math.min(types.length, resources.getStringArray(filesArrayId).length);
		for (int i = 0; i < count; i++)
			if (isRemotePlaylist(types[i]))
				return true;
		return false;
	}

	private static boolean isRemotePlaylist(String type) {
		type = type.trim().toLowerCase(Locale.US);
		return "m3u".equals(type) || "pls".equals(type);
	}

	/** The media server setting: the app's preference "media_server", else the string resource. */
	static String mediaServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(MEDIA_SERVER, context.getString(R.string.media_server));
	}

	/**
	 * Builds a playlist from a screen's four parallel arrays. Types are "asset", "remote",
	 * "stream" (AudioItem.Type in lower case) or "m3u" / "pls", a remote playlist that expand
	 * fetches and replaces by its tracks. Remote paths beginning with "/" are taken relative to the
	 * media server (name).
	 */
	public static class PlaylistExpander {
		public String path;
		public String name;
		public String folder;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String uriPrefix, title, fileNamePattern, description, listFile;
		public String secureStream, versions, updatedAt, terse, source, author, date;
		public int trackCount;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started, running, cancelled, failed;

		/** For a screen: remote paths are resolved against the media server setting. */
		public PlaylistExpander(Context context) {
			this(null, mediaServer(context));
		}

		/** For a playlist manager: the playlist's id and media server. */
		public PlaylistExpander(String path, String name) {
			this.path = path;
			this.name = name;
		}

		/** Adds the tracks of the arrays; used on the screens, whose arrays hold no remote playlist. */
		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * Adds the tracks of the arrays, fetching each remote playlist over HTTP. A playlist that
		 * cannot be fetched makes the expansion fail: build then returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					String type = types[i].trim().toLowerCase(Locale.US);
					String file = files[i].startsWith("/") && !"asset".equals(type) && name != null
							? name.replaceAll("/+$", "") + files[i] : files[i];
					if (isRemotePlaylist(type))
						addRemotePlaylist(file, type, descriptions[i]);
					else
						items.add(new AudioItem(titles[i], descriptions[i], file, AudioItem.Type.valueOf(type.toUpperCase(Locale.US))));
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** M3U: "#EXTINF:seconds,title" before each address. PLS: FileN=address, TitleN=title. */
		private void addRemotePlaylist(String address, String type, String description) throws IOException {
			List<String> files = new ArrayList<String>();
			List<String> titles = new ArrayList<String>();
			Map<String, String> pls = new HashMap<String, String>();
			String title = null;
			for (String line : fetch(address)) {
				line = line.trim();
				if ("pls".equals(type)) {
					int eq = line.indexOf('=');
					if (eq > 0)
						pls.put(line.substring(0, eq).trim().toLowerCase(Locale.US), line.substring(eq + 1).trim());
				} else if (line.startsWith("#EXTINF:")) {
					title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					files.add(line);
					titles.add(title);
					title = null;
				}
			}
			for (int n = 1; pls.containsKey("file" + n); n++) {
				files.add(pls.get("file" + n));
				titles.add(pls.get("title" + n));
			}
			for (int i = 0; i < files.size(); i++) {
				String uri = new URL(new URL(address), files.get(i)).toString();
				String trackTitle = titles.get(i);
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
				items.add(new AudioItem(trackTitle, description, uri, AudioItem.Type.REMOTE));
			}
		}

		private List<String> fetch(String address) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(address + ": HTTP " + connection.getResponseCode());
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				for (String line; !cancelled && (line = reader.readLine()) != null; )
					lines.add(line);
				return lines;
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when expanding failed. It is shuffled when shuffleMode says so. */
		public Playlist build() {
			if (failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.folder = folder != null ? folder
					: path != null && path.indexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/')) : "";
			playlist.name = name;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.uriPrefix = uriPrefix;
			playlist.title = title;
			playlist.fileNamePattern = fileNamePattern;
			playlist.description = description;
			playlist.listFile = listFile;
			playlist.trackCount = trackCount;
			playlist.secureStream = secureStream;
			playlist.versions = versions;
			playlist.updatedAt = updatedAt;
			playlist.terse = terse;
			playlist.source = source;
			playlist.author = author;
			playlist.date = date;
			playlist.items.addAll(items);
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		/** May be called from another thread; expand stops at the next track or line. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, with its save time, and reads it back.
	 * state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** Save time of the file read by load, or of the last save (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
		public void load(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				playlist = fromJson(json);
				timestamp = json.getLong("timestamp");
				setState(LoaderState.FINISHED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			OutputStream out = null;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist).put("timestamp", timestamp);
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				setState(LoaderState.FINISHED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			} finally {
				if (out != null)
					out.close();
			}
		}

		/** The playlist read by load, or null. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/** A cancel set meanwhile is kept. */
		private void setState(LoaderState next) {
			if (state != LoaderState.CANCELLED)
				state = next;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
				items.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("uri", item.uri).put("subtitle", item.subtitle).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("type", item.type.name()));
			return new JSONObject().put("id", playlist.id).put("folder", playlist.folder).put("name", playlist.name)
					.put("loadMode", playlist.loadMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("ownerClassName", playlist.ownerClassName)
					.put("currentIndex", playlist.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.folder = json.optString("folder", null);
			playlist.name = json.optString("name", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			try {
				playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
							o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
					item.subtitle = o.optString("subtitle", "");
					item.artist = o.optString("artist", "");
					item.album = o.optString("album", "");
					item.year = o.optString("year", "");
					playlist.items.add(item);
				}
			} catch (IllegalArgumentException e) {
				throw new JSONException(e.getMessage());
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
