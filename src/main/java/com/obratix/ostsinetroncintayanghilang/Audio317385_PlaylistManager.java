/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Every status change goes both into the volatile field and into private
 * SharedPreferences. The static getters read that stored value, so other components can check
 * progress without an instance. The loaded or expanded playlist sits in a static field, which the
 * expand and save actions read, so one of those must first fill it. Cancel requests are acted on
 * in onStartCommand on the main thread, where they can flag the file or builder that
 * onHandleIntent is still working on.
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

public class Audio317385_PlaylistManager
	extends IntentService
{
	public static final String EXTRA_PLAYLIST_FILENAME = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_STATUS = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.STATUS";

	private static final String STATUS_PREFS_NAME = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PLAYLIST_LOAD = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_ERROR = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it is shared by every instance of the service. It is set after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request; nothing in this class clears it.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audio317385_PlaylistManager() {
		super("Audio317385_PlaylistManager");
	}

    /**
     * A max age of 0 turns the age check in loadPlaylist off, since that check runs only for
     * values above zero. An intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(
        final Context context,
        final String fileName
    ) {
    	final Intent intent = new Intent(
    		Audio317385_PlaylistManager.ACTION_PLAYLIST_LOAD,
    		null,
    		context,
    		Audio317385_PlaylistManager.class
    	);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is not
	 * stale. Every other path returns null with a status recorded, except a cancel, which the
	 * caller reports. Example: a max age of 86400000 ms and a file written 25 hours ago give a
	 * difference of 90000000 ms, which is STALE. A timestamp in the future, giving a negative
	 * difference, is also STALE.
	 */
	private Playlist loadPlaylist(
        final String fileName,
        final long maxAgeMillis
    ) {
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;

		if (this.playlistFile != null) {
	        try {
	            final long nowMillis = System.currentTimeMillis();
	            this.playlistFile.load(this, fileName);
	            // A cancelled or failed open returns null. A cancel leaves the status to the caller,
	            // which reports it; a failure is ERROR_LOADING.
	            if (this.playlistFile.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
	            	return playlist;
	            }
	        	final long fileMillis = this.playlistFile.timestamp;
	            final long diffMillis = nowMillis - fileMillis;

	            // Check if file is too old
	            if (maxAgeMillis > 0L && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
	        		setStatus(PlaylistStatus.STALE);
	        		return null;
	        	}

	            playlist = this.playlistFile.toPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            // AudioService is told about the load before onHandleIntent sends the loaded
	            // broadcast.
	            AudioService.onPlaylistLoaded(playlist);
	        }
	        catch (final FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	        catch (final IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
		return playlist;
	}

	/**
	 * Reads the status that setStatus stored, or UNKNOWN if none was ever written. A stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(Audio317385_PlaylistManager.STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio317385_PlaylistManager.PREF_STATUS)) {
			final String statusName = prefs.getString(Audio317385_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Every action and broadcast name in this class starts with this string; the extra names do
	 * not.
	 */
	public static String getPrefix(){
    	return "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.";
    }

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio317385_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
	 * without writing anything. A successful write gives SAVED and a broadcast that carries the
	 * file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile lets onDestroy see the save. onDestroy skips marking it cancelled
		// while the status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			this.playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            final Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(Audio317385_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(playlistSavedIntent);
		}
		catch (final IOException e) {
            e.printStackTrace();

    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
    	}
	}

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
			getSharedPreferences(Audio317385_PlaylistManager.STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(Audio317385_PlaylistManager.PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

    /**
     * The error broadcast carries the current status name so receivers can tell which failure
     * happened. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(Audio317385_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
        	errorIntent.putExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

	static Playlist getCurrentPlaylist() {
		return Audio317385_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than an instance field, so any component with a
	 * context can poll progress.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Audio317385_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio317385_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio317385_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	// IntentService runs onCreate before any intent is handled, so every broadcast sent from
    	// onHandleIntent finds this manager set.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
        // An unfinished load or read is marked CANCELLED, and a builder that is building or
        // pending is cancelled.
        if (this.status != PlaylistStatus.SAVING &&
        	this.playlistFile != null &&
        	(this.playlistFile.isLoading() || this.playlistFile.isReading())
        ) {
        	this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isBuilding() || this.playlistBuilder.isPending())) {
        	this.playlistBuilder.cancel();
        }
		super.onDestroy();
    }

	@Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                // Without the extra, files older than 86400000 ms (24 hours) count as stale.
                final long maxAge = intent.getLongExtra(
                	Audio317385_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                	86400000L
                );

                if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
                // even if a playlist came back. The file flag can also be set by onStartCommand or
                // onDestroy.
                if (this.cancelled ||
                	(this.playlistFile != null && this.playlistFile.isCancelled()) ||
                	(this.playlistBuilder != null && this.playlistBuilder.isCancelled())
                ) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                	return;
                }
                if (playlist != null) {
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(Audio317385_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    Audio317385_PlaylistManager.currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(
                    		Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILENAME, fileName
                    );
                    playlistLoadedIntent.putExtra(
		                Audio317385_PlaylistManager.EXTRA_PLAYLIST_ID,
		                playlist.id
		            );
                    this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
                else {
                    // The status extra carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                    // tell a missing or outdated file from a read error.
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(Audio317385_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(
                    	Audio317385_PlaylistManager.EXTRA_PLAYLIST_STATUS,
                    	this.status.name()
                    );
                    playlistNotLoadedIntent.putExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
                return;
            }

            // Rebuilds the current playlist from four string-array resources whose ids arrive as
            // extras. The result keeps the original's id, name, title, subtitle, description,
            // artwork and key.
            if (ACTION_PLAYLIST_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

        		final Playlist orig = Audio317385_PlaylistManager.currentPlaylist;
        		if (orig == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
        		}
                final String origPlaylistId = orig.id;
                final int origFilesResId =
            		intent.getIntExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, 0);
                final int origTitlesResId =
                	intent.getIntExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                final int origDescriptionsResId =
            		intent.getIntExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int origTrackTypesResId =
                	intent.getIntExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                final String fileName =
                	intent.getStringExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                // An empty file name turns saving off. A null name passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
            		!"".equals(fileName) &&
                	intent.getBooleanExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (this.cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    return;
                }
                else if (orig != null) {
                	final Resources res = getResources();
                	if (res != null) {
	                	this.playlistBuilder =
							new Playlist.PlaylistBuilder(orig.id, orig.name);
	                	if (this.playlistBuilder != null) {
		                	final String[] filenames = res.getStringArray(origFilesResId);
		                	final String[] titles = res.getStringArray(origTitlesResId);
		                	final String[] descriptions = res.getStringArray(origDescriptionsResId);
		        			final String[] trackTypes = res.getStringArray(origTrackTypesResId);

		        			// Copy the original playlist's properties to the builder
		        			this.playlistBuilder.title = orig.title;
		        			this.playlistBuilder.subtitle = orig.subtitle;
		        			this.playlistBuilder.description = orig.description;
		        			this.playlistBuilder.artwork = orig.artwork;
		        			this.playlistBuilder.key = orig.key;

		                	// Expand the builder with the tracks from the resource arrays
		            		playlist = this.playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
		        		}
                	}
                }
                // A builder cancelled during addTracks or build reports CANCELLED_EXPANDING,
                // whatever playlist was returned.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                	return;
                }
                if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist object, while the static field
                    // below switches to the expanded one.
                    AudioService.onPlaylistExpanded(orig);
                    if (playlist != null) {
	                	final Intent playlistExpandedIntent = new Intent();
	                    playlistExpandedIntent.setAction(Audio317385_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    Audio317385_PlaylistManager.currentPlaylist = playlist;
	                    playlistExpandedIntent.putExtra(
		                    Audio317385_PlaylistManager.EXTRA_PLAYLIST_ID,
		                    playlist.id
		                );
	                    this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                	return;
                }
                return;
            }

            // Saves whatever the static field holds; if nothing was loaded, savePlaylist reports
            // ERROR_SAVING.
            if (ACTION_PLAYLIST_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		final Playlist orig = Audio317385_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(Audio317385_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                savePlaylist(orig, fileName);
                return;
            }

            // No work here, because the cancel was already acted on in onStartCommand when the
            // intent arrived.
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null && Audio317385_PlaylistManager.ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
            if (this.playlistFile != null) {
            	this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
            	this.playlistBuilder.cancel();
            }
        	this.stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
