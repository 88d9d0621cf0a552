/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each stage as a PlaylistStatus. The status is held in a field and also committed to
 * private SharedPreferences, so the static helpers can read it from any context. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved, or an error carrying the status name).
 * The loaded or expanded playlist is kept in a static field that outlives the service instance. A
 * CANCEL intent is handled in onStartCommand on the main thread, so it can mark the loader and
 * expander cancelled while a worker request is still running; the queued cancel intent itself
 * matches no branch in onHandleIntent.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317387_PlaylistManager extends IntentService {
	private static final String INTENT_ACTION_PREFIX = "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.";
	private static final String INTENT_BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	public static final String INTENT_EXTRA_PREFIX = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.";
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_LOADED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = INTENT_BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String PREFS_NAME = "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms, one day; used only when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives after the service instance is destroyed; both LOAD and
	 * EXPAND replace it before they broadcast success.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio317387_PlaylistManager() {
		super("Audio317387_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio317387_PlaylistManager.ACTION_LOAD, null, context, Audio317387_PlaylistManager.class);
		intent.putExtra(Audio317387_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio317387_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is young
	 * enough; every other path returns null, and the status it leaves behind tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing status; a failed one reports
				// ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeSinceLastUpdate = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a file stamped 90000000 ms ago, 90000000 >
					// 86400000 gives STALE and null; a timestamp in the future gives a negative
					// age and also STALE unless maxAgeMillis <= 0.
					if (maxAgeMillis <= 0L || ((timeSinceLastUpdate >= 0L) && (timeSinceLastUpdate <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING plus an error broadcast; only a successful write returns early with a SAVED
	 * broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field means onDestroy sees this writer, and it leaves it alone
			// while status is SAVING.
			if ((loader = new Playlist.PlaylistFile(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio317387_PlaylistManager.ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio317387_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is read from the field, so callers set the status first; every call site
	 * does so.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, not the field, so it works without a service instance; UNKNOWN
	 * is returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, status.name()));
		}

		return status;
	}

	// Prefix shared by the service's actions and broadcasts
	public static String getPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		Audio317387_PlaylistManager.currentPlaylist = newCurrentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isReading()) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isBuilding() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String requestedAction = intent.getAction();
			if (ACTION_CANCEL.equals(requestedAction)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = "";
		String playlistId = "";
		Playlist playlist = null;
		if (intent != null) {
			String requestedAction = intent.getAction();
			if (ACTION_LOAD.equals(requestedAction)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The load counts as cancelled if any of the three sources says so: the CANCEL
					// flag, the loader state, or the expander.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								Audio317387_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
							// apart.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(requestedAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// The intent must carry all four string-array ids; a missing one defaults to
					// 0, and getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean expanded = false;
					// A null filename passes the empty-string test, so saving is attempted and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
					        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
								        sourcePlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Metadata is copied from the source playlist so the built
									// playlist keeps its title, artwork and key alongside the
									// added tracks.
									expander.title = sourcePlaylist.title;
									expander.subtitle = sourcePlaylist.subtitle;
									expander.description = sourcePlaylist.description;
									expander.artwork = sourcePlaylist.artwork;
									expander.key = sourcePlaylist.key;
									Playlist expandedPlaylist = expander.addTracks(
											files, titles, descriptions, trackTypes).build();
									if (expandedPlaylist != null) {
										playlist = expandedPlaylist;
										expanded = true;
									}
								}
							}
						}
					}
					// Cancellation is checked before success, so a build that was cancelled
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one held in
						// playlist.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio317387_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion before the SAVING status.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// EXPAND needs a playlist already in currentPlaylist, normally from an earlier
					// successful LOAD.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(requestedAction)) {
				// savePlaylist sets SAVING again itself; with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
}
