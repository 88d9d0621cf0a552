/*
 * Models one screen's track list and how to move through it, and builds and saves such lists.
 * PlaylistBuilder gathers tracks, either from resource arrays with remote .m3u expansion or from a
 * saved JSON file. build passes them to the private constructor, which copies the list, selects
 * the first track and draws a shuffle order. next and previous turn the current index into a
 * play-order position with getPosition, step it, and map back with trackAt. PlaylistFile writes a
 * playlist as private JSON and restores it with load followed by toPlaylist.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with their current index, play order and repeat mode. The current
 * index is a position in the list as shown; in SHUFFLE mode next and previous follow the shuffle
 * order instead.
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is a next pressed by the user; AUTOMATIC is the move to the next track when one ends,
	 * which stays on the track under RepeatMode.ONE_TRACK.
	 */
	public enum AdvanceType {
		MANUAL,
		AUTOMATIC
	}

	private static final Random RANDOM = new Random();

	public String id;
	public String key;
	/**
	 * The asset folder: the part of the key before the first '/'.
	 */
	public String folder;
	public String name;
	public String title;
	public String subtitle;
	public String description;
	public String artwork;
	public PlaylistMode playlistMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> tracks;
	/**
	 * A permutation of 0..size-1: in SHUFFLE mode, shuffleOrder[p] is the track index played at
	 * position p.
	 */
	private int[] shuffleOrder;
	/**
	 * An index into tracks, not a play-order position. It is -1 for an empty list, though
	 * setCurrentIndex accepts any value.
	 */
	private int currentIndex;

	private Playlist(final PlaylistBuilder builder) {
		this.id = builder.id;
		this.key = builder.key;
		// For example the key "rock/list1" gives "rock", and a key without '/' gives the whole
		// key.
		this.folder = builder.key != null ? builder.key.split("/")[0] : null;
		this.name = builder.name;
		this.title = builder.title;
		this.subtitle = builder.subtitle;
		this.description = builder.description;
		this.artwork = builder.artwork;
		this.playlistMode = builder.playlistMode;
		this.repeatMode = builder.repeatMode;
		// The copy keeps later additions to the builder out of this playlist.
		this.tracks = new ArrayList<AudioItem>(builder.tracks);
		this.currentIndex = this.tracks.isEmpty() ? -1 : 0;
		// An order is drawn even in SEQUENTIAL mode, so a later switch to SHUFFLE finds one ready.
		shuffle();
	}

	/**
	 * A debugging hook that the screens call before they compare playlists; it does nothing.
	 */
	static void debug() {
	}

	/**
	 * True when any track of the resource arrays is of type playlist, so the list must be
	 * expanded by the playlist manager.
	 */
	public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
		// Returns at the first word that maps to PLAYLIST; an empty array gives false.
		for (final String type : context.getResources().getStringArray(typesResId)) {
			if (AudioItem.StreamType.fromWord(type) == AudioItem.StreamType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return this.tracks.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < this.tracks.size();
	}

	/**
	 * Null for an index outside the list.
	 */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? this.tracks.get(index) : null;
	}

	public String getItemUrl(final int index) {
		return isValidIndex(index) ? this.tracks.get(index).url : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/**
	 * -1 when the list is empty.
	 */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(final int index) {
		// There is no range check; an index outside the list makes getCurrentItem return null.
		this.currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return this.currentIndex == index;
	}

	/**
	 * The index of the first track that isSameTrackAs the item, or -1.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < this.tracks.size(); i++) {
			// Equality is decided by isSameTrackAs, so a duplicate later in the list is never
			// returned.
			if (this.tracks.get(i).isSameTrackAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(final String url) {
		for (int i = 0; i < this.tracks.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null url matches the first track
			// whose url is null.
			if (TextUtils.equals(this.tracks.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. An AUTOMATIC advance under ONE_TRACK stays on the
	 * current track; past the last track ALL_TRACKS and ONE_TRACK wrap to the first, and OFF stays.
	 *
	 * @return false when there is no next track
	 */
	public boolean next(final AdvanceType advanceType) {
		if (this.tracks.isEmpty()) {
			return false;
		}
		// This test comes before the end-of-list test, so ONE_TRACK with AUTOMATIC returns true
		// even on the last track and leaves the index unchanged.
		if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// For example, in SEQUENTIAL with 3 tracks at index 2 under ALL_TRACKS, position 3 wraps
		// to 0. When the current index is not found, getPosition gives -1 and the move lands on
		// position 0.
		int position = getPosition() + 1;
		if (position >= this.tracks.size()) {
			if (this.repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		this.currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first track it wraps to the last,
	 * except under RepeatMode.OFF.
	 *
	 * @return false when there is no previous track
	 */
	public boolean previous() {
		// With an empty list getPosition is -1 in both modes, so the wrap branch is where
		// emptiness returns false.
		int position = getPosition() - 1;
		if (position < 0) {
			if (this.repeatMode == RepeatMode.OFF || this.tracks.isEmpty()) {
				return false;
			}
			// For example, with 4 tracks at position 0 under ALL_TRACKS or ONE_TRACK, position
			// becomes 3. Previous has no special case for ONE_TRACK.
			position = this.tracks.size() - 1;
		}
		this.currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Draws a new shuffle order.
	 */
	public void shuffle() {
		// This is an inside-out Fisher–Yates shuffle: each i takes a random slot j ≤ i and that
		// slot's old value moves to i. With n=2 and j=0 at i=1, [0] becomes [1,0]. When j equals
		// i, the copied zero is overwritten at once.
		this.shuffleOrder = new int[this.tracks.size()];
		for (int i = 0; i < this.shuffleOrder.length; i++) {
			final int j = RANDOM.nextInt(i + 1);
			this.shuffleOrder[i] = this.shuffleOrder[j];
			this.shuffleOrder[j] = i;
		}
	}

	/**
	 * True when both lists have the same tracks in the same shuffle order, so shuffling one
	 * to match the other is not needed.
	 */
	public boolean hasSameTracks(final Playlist other) {
		// List.equals compares the tracks element by element with AudioItem.equals, and
		// Arrays.equals compares the two orders.
		return other != null && other.tracks.equals(this.tracks)
			&& Arrays.equals(other.shuffleOrder, this.shuffleOrder);
	}

	/**
	 * Same playlist id: the same list, though perhaps another copy of it.
	 */
	public boolean hasSameId(final Playlist other) {
		// Two null ids count as the same.
		return other != null && TextUtils.equals(this.id, other.id);
	}

	public boolean isSameObject(final Playlist other) {
		return this == other;
	}

	/**
	 * The place of the current index in play order, -1 when there is none.
	 */
	private int getPosition() {
		// In SEQUENTIAL mode the position is the index itself.
		if (this.playlistMode != PlaylistMode.SHUFFLE) {
			return this.currentIndex;
		}
		// A linear search, because the inverse of shuffleOrder is not kept.
		for (int i = 0; i < this.shuffleOrder.length; i++) {
			if (this.shuffleOrder[i] == this.currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(final int position) {
		// Callers must pass 0 ≤ position < size; next and previous ensure this by wrapping or
		// returning first.
		return this.playlistMode == PlaylistMode.SHUFFLE ? this.shuffleOrder[position] : position;
	}

	/**
	 * Collects the header fields and tracks of a playlist. addTracks expands playlist URLs over
	 * HTTP, so it runs on the manager's worker thread, and cancel stops it from another thread.
	 */
	public static class PlaylistBuilder {
		public String key;
		public String id;
		public String name;
		public String title;
		public String subtitle;
		public String description;
		public String artwork;
		public ExpandMode expandMode;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Filled by addTracks, or directly by PlaylistFile.toPlaylist. The constructor then copies
		 * it.
		 */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile because addTracks runs on a worker thread while cancel and the
		 * state queries are called from other threads.
		 */
		private volatile boolean started;
		private volatile boolean building;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * Holds the open .m3u connection so that cancel on another thread can disconnect it.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The context is not kept; key, id and the modes are set by the caller.
		 */
		public PlaylistBuilder(final Context context) {
		}

		public PlaylistBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four resource arrays (files, titles, descriptions, types).
		 */
		public PlaylistBuilder withResources(final Context context, final int filesResId,
				final int titlesResId, final int descriptionsResId, final int typesResId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry; a track of type playlist is replaced by the entries of its
		 * .m3u, which are resolved against the .m3u URL and titled by their #EXTINF lines. A failed
		 * download makes build return null.
		 */
		public PlaylistBuilder addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			// started never goes back to false, so isPending changes only once per builder.
			this.started = true;
			this.building = true;
			try {
				// The four arrays are indexed in parallel, so titles, descriptions and types must
				// be at least as long as files. Cancellation is checked between entries.
				for (int i = 0; i < files.length && !this.cancelled; i++) {
					final AudioItem.StreamType type = AudioItem.StreamType.fromWord(types[i]);
					if (type == AudioItem.StreamType.PLAYLIST) {
						// A playlist entry's own title is not used; each expanded track gets that
						// entry's description.
						expand(files[i], descriptions[i]);
					}
					else {
						this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			}
			catch (final IOException e) {
				e.printStackTrace();
				// The loop stops at the failing entry. Tracks added so far remain, but build will
				// return null.
				this.failed = true;
			}
			finally {
				// building is cleared on every way out, whether the run completed, was cancelled
				// or failed.
				this.building = false;
			}
			return this;
		}

		private void expand(final String playlistUrl, final String trackDescription) throws IOException {
			final URL base = new URL(playlistUrl);
			// The connection is stored before reading starts so that cancel can reach it.
			this.connection = (HttpURLConnection) base.openConnection();
			try {
				final BufferedReader reader =
					new BufferedReader(new InputStreamReader(this.connection.getInputStream(), "UTF-8"));
				String entryTitle = null;
				String line;
				// cancelled is checked after each line is read; the remaining lines are dropped.
				while ((line = reader.readLine()) != null && !this.cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Text after the first comma is the title; for example "#EXTINF:123,Artist
						// - Song" gives "Artist - Song". Without a comma, indexOf is -1 and the
						// whole line becomes the title.
						entryTitle = line.substring(line.indexOf(',') + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						// Entries resolve against the .m3u URL, so "b.mp3" in ".../dir/list.m3u"
						// becomes ".../dir/b.mp3".
						this.tracks.add(new AudioItem(new URL(base, line).toString(),
							entryTitle != null ? entryTitle : line, trackDescription, AudioItem.StreamType.FILE));
						// The title is reset after each entry so that an #EXTINF applies only to
						// the next entry. Entries without one are titled by their own text.
						entryTitle = null;
					}
				}
			}
			finally {
				this.connection.disconnect();
			}
		}

		/**
		 * Null when an expansion failed.
		 */
		public Playlist build() {
			// Each call makes a new Playlist from the tracks gathered so far.
			return this.failed ? null : new Playlist(this);
		}

		/**
		 * Stops addTracks, closing a download in progress.
		 */
		public void cancel() {
			// The flag is set first so that the read loops stop. The connection is read once into
			// a local, so the null check and the disconnect act on the same object.
			this.cancelled = true;
			final HttpURLConnection open = this.connection;
			if (open != null) {
				open.disconnect();
			}
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		public boolean isBuilding() {
			return this.building;
		}

		/**
		 * True until addTracks starts.
		 */
		public boolean isPending() {
			return !this.started;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum LoadState {
			NONE,
			LOADING,
			READING,
			LOADED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by load's read loop.
		 */
		public volatile LoadState state = LoadState.NONE;
		/**
		 * The save time in milliseconds, read by load.
		 */
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Set by a successful load; toPlaylist needs it.
		 */
		private JSONObject json;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(final Context context, final String fileName) throws IOException {
			this.state = LoadState.LOADING;
			try {
				final BufferedReader reader =
					new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
				final StringBuilder text = new StringBuilder();
				try {
					String line;
					// Lines are joined without their line breaks, which JSON parsing does not
					// need. Cancellation is checked after each line.
					while ((line = reader.readLine()) != null && this.state != LoadState.CANCELLED) {
						text.append(line);
					}
				}
				finally {
					reader.close();
				}
				if (this.state == LoadState.CANCELLED) {
					// A cancelled load returns without error, leaving state CANCELLED and json
					// untouched.
					return;
				}
				this.json = new JSONObject(text.toString());
				// A file without a numeric "timestamp" throws JSONException and ends as FAILED.
				this.timestamp = this.json.getLong("timestamp");
				this.state = LoadState.LOADED;
			}
			catch (final JSONException e) {
				this.state = LoadState.FAILED;
				// JSON errors are wrapped so that callers handle only IOException; both catch
				// blocks set FAILED before rethrowing.
				throw new IOException(e);
			}
			catch (final IOException e) {
				this.state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist of the file that load read.
		 */
		public Playlist toPlaylist(final Context context) throws IOException {
			this.state = LoadState.READING;
			try {
				final PlaylistBuilder builder =
					new PlaylistBuilder(this.json.optString("id", null), this.json.optString("name", null));
				builder.key = this.json.optString("key", null);
				builder.title = this.json.optString("title", null);
				builder.subtitle = this.json.optString("subtitle", null);
				builder.description = this.json.optString("description", null);
				builder.artwork = this.json.optString("artwork", null);
				final JSONArray tracks = this.json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					// The type is written with name() in save and read back with valueOf, so an
					// unknown name makes valueOf throw IllegalArgumentException.
					builder.tracks.add(new AudioItem(track.getString("url"), track.optString("title", null),
						track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("type"))));
				}
				// Only READING becomes LOADED, so a state that another thread changed during
				// parsing is kept.
				if (this.state == LoadState.READING) {
					this.state = LoadState.LOADED;
				}
				// The playlist gets the builder's default SEQUENTIAL and OFF modes, because save
				// stores neither. failed is never set on this path, so build does not return null
				// here.
				return builder.build();
			}
			catch (final JSONException e) {
				this.state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			try {
				// The field and the JSON get the same time, so timestamp matches what a later load
				// reads back.
				this.timestamp = System.currentTimeMillis();
				final JSONObject json = new JSONObject()
					.put("timestamp", this.timestamp)
					.put("id", this.playlist.id)
					.put("key", this.playlist.key)
					.put("name", this.playlist.name)
					.put("title", this.playlist.title)
					.put("subtitle", this.playlist.subtitle)
					.put("description", this.playlist.description)
					.put("artwork", this.playlist.artwork);
				final JSONArray tracks = new JSONArray();
				// Needs the playlist given to the constructor; with the no-argument constructor it
				// is null.
				for (final AudioItem item : this.playlist.tracks) {
					tracks.put(new JSONObject()
						.put("url", item.url)
						.put("title", item.title)
						.put("description", item.description)
						.put("type", item.stream.name()));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file of that name.
				final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					// Written as one UTF-8 block, which matches load's UTF-8 reader.
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
			}
			catch (final JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return this.state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return this.state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return this.state == LoadState.LOADING;
		}

		/**
		 * True while toPlaylist turns the loaded file into a playlist.
		 */
		public boolean isReading() {
			return this.state == LoadState.READING;
		}
	}
}
