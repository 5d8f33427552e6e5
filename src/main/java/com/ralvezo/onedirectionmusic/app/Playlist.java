/*
 * Models a playlist and the two ways one is made. PlaylistExpander builds a list from resource
 * arrays and expands podcast feeds into their episodes, and PlaylistLoader writes a list to a JSON
 * file and reads it back. advance and previous turn the current item index into a play position,
 * step it under the repeat mode, and turn it back into an index. Under SHUFFLE they go through the
 * order array, which the first step makes if it does not exist yet. shuffle puts the current track
 * first, so calling it after a track is chosen starts the order there.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes. Item indices are
 * the row positions shown in the list; in SHUFFLE mode the play order is a separate array over them.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * MANUAL is the user's next, AUTOMATIC the end of a track.
	 */
	public enum Advance { MANUAL, AUTOMATIC }

	/**
	 * One generator shared by every list and used only by shuffle.
	 */
	private static final Random random = new Random();

	public String playlistId;
	public String rootPath;
	public String folder;
	public String baseUrl;
	public String title;
	public String description;
	public TrackType trackType;
	public AudioService.AudioPlayerState playerState = AudioService.AudioPlayerState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means there is no current track. setCurrentIndex stores any value without a check, and
	 * getItem turns an invalid index into null.
	 */
	private int currentIndex = -1;
	/**
	 * The shuffled play order (item indices), made on the first shuffle.
	 */
	private int[] order;

	/**
	 * Nothing has to be set up before lists are compared; kept as the screen's hook.
	 */
	public static void prepare() {
	}

	/**
	 * True when a track type in the arrays is expandable, i.e. the list has a podcast feed.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {

		// Only the first min(types, files) entries are checked, and an unknown type name throws
		// from valueOf.
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);

		for (int i = 0; i < types.length && i < files.length; i++) {

			if (TrackType.valueOf(types[i]).isExpandable()) return true;
		}

		return false;
	}

	public int size() {

		return items.size();
	}

	public boolean isValidIndex(int index) {

		return index >= 0 && index < items.size();
	}

	/**
	 * Null when the index is not valid.
	 */
	public AudioItem getItem(int index) {

		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {

		return getItem(currentIndex);
	}

	public int getCurrentIndex() {

		return currentIndex;
	}

	public void setCurrentIndex(int index) {

		// There is no range check: an out-of-range value makes getCurrentItem return null, and
		// advance then starts from the first track.
		currentIndex = index;
	}

	public boolean isCurrentTrack(int index) {

		return isValidIndex(index) && index == currentIndex;
	}

	public String getUri(int index) {

		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The first index holding the same track, or -1.
	 */
	public int indexOf(AudioItem item) {

		for (int i = 0; i < items.size(); i++) {

			// The first match is returned, so duplicate tracks resolve to the lowest index.
			if (items.get(i).isSame(item)) return i;
		}

		return -1;
	}

	public int indexOfUri(String uri) {

		for (int i = 0; i < items.size(); i++) {

			// A null uri never matches, not even an item whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		}

		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index, or -1 at the end of the list
	 * (the current index then stays). A track that ended repeats under ONE_TRACK; at the end the
	 * list wraps under ALL_TRACKS, and for the user's next also under ONE_TRACK.
	 */
	public int advance(Advance advance) {

		if (items.isEmpty()) return -1;

		// Only the end of a track repeats under ONE_TRACK; the user's next still moves on.
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {

			return currentIndex;
		}

		// With no valid current track, positionOf gives -1, so playback starts at position 0: the
		// first row, or order[0] under SHUFFLE.
		int position = positionOf(currentIndex) + 1;

		if (position >= items.size()) {

			// Worked example with three tracks and the current one at position 2: under OFF this
			// returns -1 and the index stays 2. Under ALL_TRACKS, or for a manual next under
			// ONE_TRACK, it wraps to position 0.
			if (repeatMode == RepeatMode.OFF || (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)) {

				return -1;
			}

			position = 0;
		}

		// The -1 returns above leave currentIndex untouched; only a real move updates it.
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order. At the first one it stays, or wraps to the last
	 * under ALL_TRACKS.
	 */
	public int previous() {

		if (items.isEmpty()) return -1;

		int position = positionOf(currentIndex) - 1;

		if (position < 0) {

			// Worked example: at position 0 under ALL_TRACKS it goes to position size-1.
			// Otherwise, or when there is no valid current track, it lands on position 0.
			position = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? items.size() - 1 : 0;
		}

		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Makes a new random play order. The current track goes first, so all others play after it.
	 */
	public void shuffle() {

		int size = items.size();
		// Any earlier order is replaced, so shuffling again in the middle of play gives a fresh
		// sequence.
		order = new int[size];

		for (int i = 0; i < size; i++) {

			order[i] = i;
		}

		// Fisher–Yates: each position i swaps with a random j in 0..i, which gives every
		// permutation an equal chance.
		for (int i = size - 1; i > 0; i--) {

			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}

		// Swaps the current track into slot 0. With no current track (-1) nothing matches, and
		// slot 0 stays random.
		for (int i = 1; i < size; i++) {

			if (order[i] == currentIndex) {

				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	public boolean isSamePlaylist(Playlist other) {

		// Lists with null ids are never the same, not even as each other.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * The same instance, or a list with the same id and the same tracks.
	 */
	public boolean matches(Object object) {

		if (object == this) return true;
		if (!(object instanceof Playlist)) return false;

		Playlist other = (Playlist) object;

		// Only the id and the tracks in row order are compared; the current index, modes and play
		// order are not.
		if (!isSamePlaylist(other) || other.items.size() != items.size()) return false;

		for (int i = 0; i < items.size(); i++) {

			if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
		}

		return true;
	}

	/**
	 * The same shuffled play order (or both never shuffled).
	 */
	public boolean isSameOrder(Playlist other) {

		// Only the order arrays are compared, not shuffleMode, so a list set back to SEQUENTIAL
		// still keeps and compares its old order.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * The play position of an item index, -1 when none. Shuffles first when SHUFFLE has no order
	 * yet.
	 */
	private int positionOf(int index) {

		// Under SEQUENTIAL the position is the index itself.
		if (shuffleMode != ShuffleMode.SHUFFLE) return isValidIndex(index) ? index : -1;

		// The order is made here on the first step after SHUFFLE is set, and it puts the current
		// track first.
		if (order == null) shuffle();

		for (int i = 0; i < order.length; i++) {

			if (order[i] == index) return i;
		}

		return -1;
	}

	private int indexAt(int position) {

		// The inverse of positionOf: under SHUFFLE the position is looked up in order; otherwise
		// it is the index.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a list from the track arrays. A podcast feed entry is replaced by the feed's items
	 * that have an enclosure, as remote files. Expanding runs on the caller's thread; cancel() stops
	 * it between tracks.
	 */
	public static class PlaylistExpander {

		/**
		 * Opens asset feeds for expanders made without a Context (the managers'); the screen
		 * always makes one with a Context first.
		 */
		private static Context appContext;

		public String playlistKey;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String playlistId;
		public String baseUrl;
		public String title;
		public String description;
		public TrackType trackType;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * These flags are volatile so another thread can poll progress and call cancel while
		 * expand runs.
		 */
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;
		/**
		 * Set only by a feed error. It makes build return null even when tracks were collected.
		 */
		private boolean failed;

		public PlaylistExpander(Context context) {

			// Overwrites the static context that every expander shares.
			appContext = context.getApplicationContext();
		}

		/**
		 * The root path is the assets folder of the list, as playlistKey is.
		 */
		public PlaylistExpander(String playlistId, String rootPath) {

			this.playlistId = playlistId;
			this.playlistKey = rootPath;
		}

		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {

			appContext = context.getApplicationContext();

			Resources resources = context.getResources();

			return expand(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/**
		 * Adds one track an entry, or a feed's items for a PODCAST_FEED entry. A feed that can't be
		 * read makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {

			running = true;

			try {

				// files drives the loop, so titles, descriptions and types must be at least as
				// long. An unknown type name throws IllegalArgumentException, which is not caught
				// here.
				for (int i = 0; i < files.length && !cancelled; i++) {

					TrackType type = TrackType.valueOf(types[i]);

					if (type.isExpandable()) {

						expandFeed(files[i]);

					} else {

						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}

				// A cancelled run ends with finished false, but build still returns the tracks
				// gathered so far.
				finished = !cancelled;

			} catch (IOException | XmlPullParserException e) {

				e.printStackTrace();
				// After an error, running is still reset below, finished stays false, and the
				// tracks gathered so far stay in items, but build returns null.
				failed = true;
			}

			running = false;
			return this;
		}

		/**
		 * Reads the RSS of a feed (a URL, or a file in the list's assets folder) and adds each
		 * item with an enclosure.
		 */
		private void expandFeed(String file) throws IOException, XmlPullParserException {

			// Any other scheme, or a bare name, is opened from assets as playlistKey/file.
			boolean isUrl = file.startsWith("http://") || file.startsWith("https://");

			try (InputStream in = isUrl ? new URL(file).openStream() : appContext.getAssets().open(playlistKey + "/" + file)) {

				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser work the encoding out from the document itself.
				parser.setInput(in, null);

				AudioItem item = null;

				// Cancel is also checked at each parser event, so a long feed stops part way
				// through; try-with-resources closes the stream either way.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {

					String name = parser.getName();
					boolean start = event == XmlPullParser.START_TAG;

					if (start && "item".equals(name)) {

						item = new AudioItem(null, null, null, TrackType.REMOTE_FILE);

					} else if (item == null) {

						// Tags outside an item, such as the channel's own title, are skipped, and
						// the loop still moves on through parser.next().
						continue;

					} else if (start && "enclosure".equals(name)) {

						item.uri = parser.getAttributeValue(null, "url");

					} else if (start && "title".equals(name)) {

						// nextText reads through the closing title tag, so the next event comes
						// after it.
						item.title = parser.nextText();

					} else if (start && "description".equals(name)) {

						item.description = parser.nextText();

					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {

						// An item without an enclosure url is dropped; one that lacks a title or
						// description keeps null there.
						if (item.uri != null) items.add(item);

						item = null;
					}
				}
			}
		}

		/**
		 * The list of what was expanded so far; null when a feed failed.
		 */
		public Playlist build() {

			if (failed) return null;

			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			// playlistKey fills both rootPath and folder. The new list has no current track and no
			// shuffle order yet.
			playlist.rootPath = playlistKey;
			playlist.folder = playlistKey;
			playlist.baseUrl = baseUrl;
			playlist.title = title;
			playlist.description = description;
			playlist.trackType = trackType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The item list is copied, so later expand calls do not change this playlist, but the
			// AudioItem objects themselves are shared.
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isRunning() {

			return running;
		}

		public boolean isFinished() {

			return finished;
		}

		public boolean isCancelled() {

			return cancelled;
		}

		public void cancel() {

			cancelled = true;
		}
	}

	/**
	 * Loads a list from, and saves it to, a JSON file in the app's files. loadState may be set to
	 * CANCELLED from another thread while a load runs.
	 */
	public static class PlaylistLoader {

		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set on another thread is seen by the read loop.
		 */
		public volatile LoadState loadState = LoadState.IDLE;
		/**
		 * The loaded file's modification time.
		 */
		public long lastModified;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {

			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file; FileNotFoundException when there is none.
		 */
		public void load(Context context, String filename) throws IOException {

			loadState = LoadState.LOADING;

			File file = context.getFileStreamPath(filename);
			// Taken before reading; File.lastModified gives 0 for a missing file, and the open
			// below then throws.
			lastModified = file.lastModified();

			StringBuilder text = new StringBuilder();

			try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {

				char[] buffer = new char[4096];

				for (int count = reader.read(buffer); count != -1; count = reader.read(buffer)) {

					// A cancel is seen once per 4096-char chunk. Returning here leaves json as it
					// was and loadState as CANCELLED.
					if (loadState == LoadState.CANCELLED) return;

					text.append(buffer, 0, count);
				}

				json = new JSONObject(text.toString());

			} catch (JSONException e) {

				loadState = LoadState.FAILED;
				throw new IOException(e);

			} catch (IOException e) {

				loadState = LoadState.FAILED;
				throw e;
			}

			// A cancel that lands after the last chunk is kept, not overwritten with LOADED.
			if (loadState == LoadState.LOADING) loadState = LoadState.LOADED;
		}

		/**
		 * The list that load read.
		 */
		public Playlist read(Context context) {

			Playlist list = new Playlist();
			// This needs a load that succeeded, since json is null until then. Missing keys come
			// back as null through optString's fallback.
			list.playlistId = json.optString("playlistId", null);
			list.rootPath = json.optString("rootPath", null);
			list.folder = json.optString("folder", null);
			list.baseUrl = json.optString("baseUrl", null);
			list.title = json.optString("title", null);
			list.description = json.optString("description", null);
			list.trackType = trackType(json.optString("trackType", null));

			JSONArray array = json.optJSONArray("items");

			for (int i = 0; array != null && i < array.length(); i++) {

				JSONObject object = array.optJSONObject(i);
				AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
						object.optString("description", null), trackType(object.optString("trackType", null)));
				item.album = object.optString("album", null);
				item.artist = object.optString("artist", null);
				item.year = object.optString("year", null);
				list.items.add(item);
			}

			// The list starts with no current track and with default modes, because none of these
			// is stored.
			return list;
		}

		/**
		 * Writes the list given to the constructor as JSON.
		 */
		public void save(Context context, String filename) throws IOException {

			loadState = LoadState.SAVING;

			String text;

			try {

				// This needs the constructor that takes a Playlist. The JSON is built in full
				// before the file is opened, so a JSON error leaves any old file untouched.
				JSONArray array = new JSONArray();

				for (AudioItem item : playlist.items) {

					// Android's JSONObject.put drops a key whose value is null, so null fields are
					// left out, and read gets them back as null.
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year)
							.put("trackType", name(item.trackType)));
				}

				// The current index, the repeat and shuffle modes, the player state and the play
				// order are not written.
				text = new JSONObject().put("playlistId", playlist.playlistId).put("rootPath", playlist.rootPath)
						.put("folder", playlist.folder).put("baseUrl", playlist.baseUrl)
						.put("title", playlist.title).put("description", playlist.description)
						.put("trackType", name(playlist.trackType)).put("items", array).toString();

			} catch (JSONException e) {

				loadState = LoadState.FAILED;
				throw new IOException(e);
			}

			// MODE_PRIVATE replaces the whole file.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {

				out.write(text.getBytes("UTF-8"));

			} catch (IOException e) {

				loadState = LoadState.FAILED;
				throw e;
			}

			// Set on success even if another thread has set CANCELLED meanwhile.
			loadState = LoadState.SAVED;
		}

		public boolean isLoading() {

			return loadState == LoadState.LOADING;
		}

		public boolean isSaving() {

			return loadState == LoadState.SAVING;
		}

		public boolean isCancelled() {

			return loadState == LoadState.CANCELLED;
		}

		public boolean hasFailed() {

			return loadState == LoadState.FAILED;
		}

		private static String name(TrackType type) {

			return type != null ? type.name() : null;
		}

		private static TrackType trackType(String name) {

			// An unknown name throws IllegalArgumentException, which ends the whole read.
			return name != null ? TrackType.valueOf(name) : null;
		}
	}
}
