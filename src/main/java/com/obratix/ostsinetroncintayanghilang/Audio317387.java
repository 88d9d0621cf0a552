/*
 * Runs one audio playlist screen: a RecyclerView of tracks plus a control bar that mirrors a bound
 * AudioService, with AudioCacheService bound for per-track downloads. The playlist comes straight
 * from resource arrays or, when expandable, from Audio317387_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist handed to the service. onCreate builds views
 * and starts loading, onStart binds both services and registers three local receivers, and onStop
 * saves an expandable playlist, unbinds and unregisters. Shuffle and repeat modes live in a named
 * preferences file. A track context menu leads to an asynchronous track info dialog, sharing,
 * cache actions and a permission flow for ringtone, notification or alarm sounds.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces itself, so the control buttons and the playlist adapter
 * call straight back into onClick, onTrackClick and onCreateTrackContextMenu. Most state lives in
 * fields that the service connections, receivers and dialog callbacks read and write, so the order
 * of those callbacks matters more than any one method.
 */
public class Audio317387 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean initialized = true;

    /**
     * App-name string resource used by AppInfo.getLabel when a share has no track text; -1 means
     * not yet looked up, and onCreate fills it once.
     */
    int fallbackId = -1;
    /**
     * Sound request waiting on a permission: the type is a request code (1 ringtone, 2
     * notification, 3 alarm) and the track is a playlist index. Both are -1 when nothing is
     * pending, and each path that finishes or abandons the request puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Feature switches read both when the context menu is built and again when an item is chosen,
     * so turning one off hides the entry and also ignores its selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action; when true it pins it to the
     * toolbar with its icon.
     */
    private boolean shareMenuShown = true;
    /**
     * Obtained in onCreate before onStart registers the receivers with it; onStop unregisters them
     * from the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds "audio_event" by lowercasing the fixed word; nothing else feeds into the result.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; updatePlayPauseButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once and reused, so a new message replaces the text of the toast on screen instead
     * of queuing another one.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under "StatusText" and is compared with the no_track string to decide whether the
     * title still needs real text.
     */
    private String statusText;
    /**
     * Tint for buttons, title and times; applyToolbarTheme replaces it with the toolbar text
     * colour or the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when they are off; applyToolbarTheme derives it from activeColor
     * through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bindService call that may
     * still be waiting, so onStart does not bind twice and onStop still knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Blink phase; while false, the next tick hides the elapsed time.
     */
    private boolean indicatorToggled = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it;
     * metadata results go through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself 1000 ms later only while
     * the service reports playing, so a pause or stop ends the loop at its next tick without any
     * explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                boolean playing = (audioService != null && audioService.isPlaying());
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. stopPausedBlink restores VISIBLE so the label is
            // never left hidden.
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the label, the second shows it, and
                // the pattern repeats until the timer stops.
                currentTimeView.setVisibility(indicatorToggled ? View.VISIBLE : View.INVISIBLE);
                indicatorToggled = !indicatorToggled;
            }
        }
    });
    /**
     * Display rotation captured in onCreate from Display.getRotation.
     */
    int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once playlist and service are both ready; cleared after its single
     * attempt.
     */
    private boolean autoPlayOnLoad;
    /**
     * Whether the track resources need the playlist manager to load or expand them. It decides
     * between loadPlaylist and building from resources in onCreate, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Also read by savePlaybackState for the first fully visible row and by refreshPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * Null until the options menu is created with a refresh action.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView playlistView;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The activity's playlist. It may be replaced by the service's own instance in
     * onServiceConnected or by a loaded one from the playlist manager, and it is null until built
     * or loaded.
     */
    private Playlist playlist;
    private AudioCacheManager pendingPlaylistLoad;
    /**
     * Connection to AudioService. On connect it adopts the service, refreshes the controls,
     * reconciles the two playlists and then runs any pending autoplay, in that order, so autoplay
     * sees the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference; later steps still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateMediaControls();
            // Resumes the blink for a pause on this same playlist, so the screen matches a paused
            // state it did not see while unbound.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A non-empty service list with the same id replaces the local one, so both share one
            // object and the adapter is pointed at it. An empty or missing service list receives
            // the local playlist instead. Different ids leave both lists untouched.
            if (playlist != null && audioService != null) {
                Playlist replacement = audioService.getPlaylist();
                if (replacement != null && replacement.size() != 0) {
                    if (playlist.hasSameId(replacement)) {
                        playlist = replacement;
                        // errorCount and auto-resume are reset whenever the playlists are
                        // reconciled here.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(replacement);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested by the launching intent wins over plain autoplay. Both flags
                // are cleared so autoplay fires only once. As in refreshList, they play only when
                // the service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        // Example: with autoPlayTrack 3 and the service stopped, track 3 starts;
                        // with the service paused on this same playlist nothing plays, yet the
                        // request is still dropped below.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }

            // Indicators follow the stored preferences, which getPlaylistMode and getRepeatMode
            // read before any playlist or service value.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes on disconnection.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; cacheBound is also set from bindService's return value in
     * onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Switches to the shared cache file first and then merges this screen's own cache file
            // into it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio317387_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio317387.this.cacheBound = false;
            pendingPlaylistLoad = null;
        }
    };
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask preloadTask;
    /**
     * Track info dialog content. showTrackInfo fills these fields, onPrepareDialog reads them, and
     * onSaveInstanceState with onCreate carry them across recreation so a reopened dialog shows
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; null until that dialog is
     * first created.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before showing the loading dialog, read in
     * onPrepareDialog to start the lookup, cleared when results or an error arrive, and parcelled
     * under "GettingTrackInfo" so a recreated activity keeps waiting for it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the loading dialog's cancel listener and onDestroy can cancel
     * it.
     */
    MetadataTask metadataTask;
    /**
     * URL that isNewHtml compares against; a live item whose URL equals it gets empty info without
     * a new lookup. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Looked up again in updateMediaControls and set to null in onStop, so each start finds it
     * afresh in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toolbar swatch background, applied to the controls bar in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog should be up: set in showTrackInfo, cleared by the dialog's
     * OK and cancel, and saved so that onCreate loads the playlist with a zero max age when it is
     * set.
     */
    boolean showingTrackInfo;

    /**
     * Preferences come first, defaulting to SEQUENTIAL when no mode was stored; the playlist, then
     * the service, then SEQUENTIAL are consulted only when getPrefs returns null. A stored name
     * that is not a PlaylistMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.PlaylistMode
                    .valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getPlaylistMode: preferences with an OFF default, and the playlist, the
     * service and OFF only without preferences; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Named preferences file for the playback modes; it is separate from getPreferences, which
     * refreshPlaylistView and savePlaybackState use for the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.obratix.ostsinetroncintayanghilang.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Counts the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null
                && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }

        return result;
    }

    /**
     * Asks the playlist manager service to expand the track resources into a full playlist. The
     * template playlist, with key, id and the current shuffle and repeat modes, goes through the
     * manager's static setter, while the resource array ids and the JSON file name travel as
     * extras. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.action.EXPAND",
                (Uri)null,
                getApplicationContext(),
                Audio317387_PlaylistManager.class);

        // The id is this class's name, the same id onCreate gives a playlist built from resources.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio317387/playlist_798632_245788_317387";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio317387_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio317387_track_files);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio317387_track_titles);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio317387_track_descriptions);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio317387_track_types);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME",
                "Audio317387_playlist.json");
        // SAVE_AFTER_EXPANDING set to true asks the manager to save the expanded result under the
        // same file name.
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // The spinner runs until stopRefreshAnimation, which the EXPANDED broadcast and an
        // ERROR_EXPANDING status trigger.
        startRefreshAnimation();
    }

    /**
     * Before Android M the permission is granted at install, so the check passes; from M onward
     * the user must allow it in system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and swapping the
     * playlist afterwards, restores the saved first visible row, then runs any pending autoplay.
     * It returns early when the list view is missing or when no autoplay is pending.
     */
    private void refreshPlaylistView() {
        boolean samePlaylist;
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio317387));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the per-activity file written by savePlaybackState; row 0 is used when
        // nothing was saved.
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        if (mPrefs != null) {
            int listIndex = mPrefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            // Play only when the service is stopped, or when it is paused on a different playlist;
            // a pause on this same playlist is left alone. samePlaylist is true when both lists
            // are the same.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The intent's track is dropped even when the service state blocked playing, and
                // autoPlayOnLoad is cleared after this branch too, so the intent's request wins
                // once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }
                samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayOnLoad = false;
        }
    }

    /**
     * True only when the service's playlist has the same id as this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Playback state is not consulted: a paused or stopped service still counts as long as its
        // playlist has the same id.
        return audioService != null && playlist != null &&
               playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Collapses the refresh action and clears progressWhenReady, so a menu rebuilt later does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. When the service holds this playlist it
     * enables seeking, reads duration, position and title from a prepared player, installs the
     * seek listener and starts the progress loop if playing; otherwise it disables and zeroes the
     * controls, shows no_track and stops the blink. Nothing happens when the layout has no seek
     * bar.
     */
    private void updateMediaControls() {
        boolean isCurrentPlaylist;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            isCurrentPlaylist = audioService != null;
            isCurrentPlaylist = isCurrentPlaylist && isCurrentPlaylistPlaying();
            if (isCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, so progress and position share units and
                    // both can be passed to TimeFormatter.
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when it was never shown or still reads no_track;
                    // playTrack sets trackTitleView to null to force this fetch after a new track
                    // starts.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    // A position of -1 shows 0:00 and an empty bar.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Each call posts one more progress tick while playing; the tick keeps itself
                    // going from there.
                    boolean playing = (audioService != null) && audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only changes made by the user seek,
                // so setProgress calls from the progress loop and the broadcasts do not feed back
                // into the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Re-checks the playlist at drag time, since the service may have
                            // switched lists after the listener was installed; the label follows
                            // the thumb even when no seek happens.
                            boolean isCurrentPlaylist = audioService != null && isCurrentPlaylistPlaying();
                            if (isCurrentPlaylist) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopPausedBlink();
                // Rows are redrawn after the controls are reset.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause only while the service is playing this activity's playlist and play in every
     * other case, so exactly one of the two is visible; the playing argument alone does not decide
     * it.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist;
        isCurrentPlaylist = (audioService != null) && isCurrentPlaylistPlaying();
        boolean playingCurrentPlaylist = playing && isCurrentPlaylist;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the current playlist to the JSON file through the manager service, passing the
     * playlist by the static setter. PlaylistManagerReceiver matches the PLAYLIST_SAVED answer
     * without further action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.action.SAVE",
                (Uri)null,
                this,
                Audio317387_PlaylistManager.class);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME",
                "Audio317387_playlist.json");
        Audio317387_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The view is looked up on first use and cached; a missing view is skipped silently.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Does nothing until the time label has been looked up; otherwise stops the timer and makes
     * the label visible whichever phase the blink was in.
     */
    private void stopPausedBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total time label.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts trackIndex of this playlist. The local cursor moves first, even without a service;
     * then, given an item at that adapter position and a service, the playlist is handed over and
     * a play intent with TRACK_INDEX is started. startService keeps the service running beyond any
     * binding, and a bind follows if needed so callbacks reach this activity.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem currentItem = null;
        // Reads through the adapter, so playlistView must already have one; refreshPlaylistView
        // installs it.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            currentItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // errorCount and auto-resume are reset every time the service receives a playlist
            // from this activity.
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    (Uri)null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX",
                    trackIndex);
            this.startService(serviceIntent);

            // Forces updateMediaControls to fetch the new now-playing text.
            trackTitleView = null;

            // Without a bound service the control refresh happens in onServiceConnected; with one
            // it happens right away.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMediaControls();
            }
        }

    }

    /**
     * Maps the sound type codes passed to setRingtone (1 ringtone, 2 notification, 4 alarm) to
     * labels. Any other value, including the permission request code 3, throws
     * IllegalArgumentException, so callers must translate request codes first.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Sets activeColor and inactiveColor, then tints every control. A colour of -1 means take the
     * toolbar theme's text colour; with no toolbar theme the previous activeColor stays. Shuffle
     * and repeat are tinted inactive here whatever their mode, so the indicator updates must run
     * afterwards to show an active mode.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeHelper
                        .getThemedContext(this, theme);
                color = ThemeHelper
                        .getTextColor(themedContext);

                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeHelper
                    .getThemedContext(this, theme);
            inactiveColor = ThemeHelper.getInactiveColor(themedContext, activeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Both repeat modes use activeColor with their own icon; OFF and any other value use the plain
     * repeat icon with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and preferences; commit
     * writes to disk before returning. A null or empty message shows no toast, which the options
     * menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The single toast is created empty on first use and only its text changes per message; null
     * or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value
     * restore the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int color;
            switch (playlistMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicatorButton
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets the mode on the local playlist, shuffling it when turned on, then on the service's
     * playlist. The service list is shuffled as well only when no local playlist exists or its
     * tracks differ from the local one, so a matching list is not shuffled twice. Turning shuffle
     * off only changes the mode field here.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {

                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio317387_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored; any other index goes to playTrack.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id tells onContextItemSelected the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track index. An
     * index outside the playlist leaves the menu empty; an index without an item gets the generic
     * title and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control bar buttons by view id; clicks on other views match no branch and do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands over this playlist and resumes at its current index, or 0 without a playlist;
        // auto-resume is left as it is here, unlike playTrack.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        (Uri)null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service as intents and change nothing locally; the screen
            // updates when the STATE_CHANGED broadcast comes back.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local cursor and redraw the list, and without a playlist they show an error
            // toast.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), (Uri)null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes with a confirming toast; the current mode is read from
            // preferences.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track index. Group 6
     * opens track info, 1 to 3 set a sound, 4 shares, and 11 to 19 drive downloads, playback and
     * the cache. Unknown groups and items with id -1 go to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The item is stored in pendingItem, and showing the loading dialog triggers
        // onPrepareDialog, which starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.stream.isLive();
                    pendingItem = selected;
                    showDialog(LOADING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 equal the permission request codes, so the group passes straight
            // through as the type. Without write-settings access the user is sent to grant it
            // first, and onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Share uses describeTrack's text, or listening_to with the app label when the track
            // has neither title nor url.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeTrack(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, fallbackId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // For remote, non-live items, builds a play intent for this track and playlist, wraps
            // it in a PendingIntent and hands it to the cache service with the download request.
            // Two fresh NotificationIds request codes keep this PendingIntent and the load
            // PendingIntent from being matched to earlier ones.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.stream.isLive()) {
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent(
                                "com.obratix.ostsinetroncintayanghilang.audio.action.PLAY",
                                (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio317387_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio317387_PlaylistManager.createLoadIntent(this,
                                "Audio317387_playlist.json");
                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the call is direct; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true starts the service with the same url and
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.obratix.ostsinetroncintayanghilang.AudioCache.action.DOWNLOAD",
                                    (Uri)null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI",
                                    selected.url);
                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download only, with the same eligibility as group 11 and AUTOPLAY false on
            // the intent route.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selected.url);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.obratix.ostsinetroncintayanghilang.AudioCache.action.DOWNLOAD",
                                    (Uri)null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI",
                                    selected.url);
                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; there is no intent route for
            // it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Pause here, and stop in the next group, apply only when the chosen track is the
            // current one of a service playlist that shares this playlist's id.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass()));
                }
                break;
            // For the current track the player seeks to 0 and the saved position is reset; for any
            // other track only the saved position is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selected.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.obratix.ostsinetroncintayanghilang.AudioCache.action.DELETE",
                                    (Uri)null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI",
                                    selected.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen and starts getting a playlist. The control stub is inflated before the
     * buttons are looked up, the list and layout manager exist before refreshPlaylistView can run,
     * and saved state is restored before the load decision reads showingTrackInfo and
     * needRefreshAction.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio317387_activity_title);

        // The controls layout lives in a ViewStub; a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout rather than overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }

        ImageButton indicatorRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        // playlistView is used without a null check below and in playTrack, so the layout must
        // contain R.id.recycler.
        playlistView = (RecyclerView)findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (fallbackId == -1) {
            fallbackId = AppInfo.getAppNameRes(this);
        }

        // True when the track info dialog was up, or a lookup was pending, before recreation.
        boolean waitingForTrackInfo = false;
        if (savedInstanceState != null) {
            boolean showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            waitingForTrackInfo = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means the loading dialog was open, so a restored loading
            // dialog can restart the lookup in onPrepareDialog.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitingForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                    savedInstanceState
                            .getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means the intent asked for no track. A recreated screen does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;
        // When the manager is already loading or expanding, no new request is made and the running
        // request's broadcast supplies the playlist. needRefreshAction is derived only on a fresh
        // start, since a recreated activity restored it from the bundle.
        if (Audio317387_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Audio317387_track_types,
                                        R.array.Audio317387_track_files);
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Audio317387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio317387_track_types,
                            R.array.Audio317387_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // A saved playlist up to 24 hours old is accepted: 24 × 3600 = 86,400 s, passed as
                // 86,400,000 ms. While track info is showing or pending, the max age passed is 0
                // instead.
                long maxAge = (showingTrackInfo || waitingForTrackInfo) ? 0 : 24 * 3600;
                loadPlaylist(maxAge * 1000);
            } else {
                // Non-expandable tracks are built synchronously from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio317387/playlist_798632_245788_317387";
                Playlist.PlaylistBuilder resourceBuilder =
                        playlistBuilder.withResources(
                                this,
                                R.array.Audio317387_track_files,
                                R.array.Audio317387_track_titles,
                                R.array.Audio317387_track_descriptions,
                                R.array.Audio317387_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();

            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout lLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // AdHelper fills this container; onDelayedAdLoad fills it again later.
        AdHelper.loadInto(this, lLayout);

        WindowManager wMgr = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wMgr.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Theme-derived tint first; onToolbarSwatchReady may replace it with the swatch colour
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Binds both services and registers the three receivers, then refreshes the controls; until
     * the service connects, that refresh shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still waiting for
        // onServiceConnected. onStop unbinds and clears it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the service if
            // it is not already running.
            Intent startIntent = new Intent("com.obratix.ostsinetroncintayanghilang.audio.action.START",
                    (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a refused bind leaves it false and onStop does
        // not try to unbind.
        if (!cacheBound) {
            cacheBound = this.bindService(new Intent("com.obratix.ostsinetroncintayanghilang.AudioCache.action.START",
                    (Uri)null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts on the local
        // manager; they arrive only while registered between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.broadcast.STATE_CHANGED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.POSITION_CHANGED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.TRACK_CHANGED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Outcome broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Loaded, not-loaded, saved, expanded and error answers from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateMediaControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
     * or expanding, so a second request is not started while one is running.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio317387_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running reconciliation is cancelled so its result is not applied, and the reference is
        // dropped.
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        // Unbinds a completed bind, or one still waiting for onServiceConnected.
        if (serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up afresh after the
        // next start.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * For expandable playlists, resumes from the manager's last status: EXPANDED expands again,
     * and SAVED reloads the file with a 24-hour limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio317387_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 leaves the control bar's colour alone; the foreground, possibly -1, goes
     * to applyToolbarTheme, which then falls back to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Cancels any metadata lookup and clears the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is handing over a non-configuration instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves what onCreate reads back, so keys must match on both sides, including the
     * "LastBad7Html" spelling. The dialog scroll offset is measured only while the info dialog is
     * showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * True only when url is non-null and differs from lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resumes a sound request after the system write-settings screen. If access is now allowed and
     * a request is pending, it continues into requestSetRingtone; if not, the pending request is
     * dropped. The base class still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestSetRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, each empty field hides its
     * heading, separator and text, and the title falls back to track_has_no_title. For the loading
     * dialog it starts the lookup that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean haveArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (haveArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean haveAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (haveAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean haveYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (haveYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean haveShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (haveShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean haveDescription =
                            (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (haveDescription) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the pending layout; only the
                            // description section restores the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams get a stream metadata lookup unless their URL equals lastBadHtml, which
            // shows empty info at once. Files go through an asset loader or a URL loader. A
            // missing item, or an asset that cannot be opened, removes the dialog.
            case LOADING_TRACK_INFO_DIALOG:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.stream.isLive()) {
                        if (isNewHtml(item.url)) {
                            this.pendingItem = item;
                            MetadataCallback callback = new MetadataCallback() {
                                public void onMetadataLoaded(AudioInfo stats) {
                                    showTrackInfo(item, stats);
                                }
                            };

                            MetadataLookupTask task =
                                    new MetadataLookupTask(callback);
                            metadataTask = task;

                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, AudioInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            public void onMetadataLoaded(AudioInfo stats) {
                                showTrackInfo(item, stats);
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataLoader loader = new AssetMetadataLoader(callback);
                            metadataTask = loader;
                            try {
                                String assetPath = item.url;
                                String folder = playlist.folder;
                                // Example: folder "audio" and url "a.mp3" open the asset
                                // "audio/a.mp3"; a null or empty folder uses the url as is.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                                loader.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    // Removal is posted so it runs after the dialog's preparation
                                    // returns.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataLoader loader = new MetadataLoader(callback);
                            metadataTask = loader;
                            loader.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(LOADING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and its OK button and cancel both clear
     * showingTrackInfo. The loading dialog is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                         int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case LOADING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next request builds
                // and prepares a fresh one; with no task running only the default dismissal
                // happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Asks the manager to load the JSON playlist within maxAge milliseconds. A PLAYLIST_LOADED
     * answer installs it, and PLAYLIST_NOT_LOADED makes the receiver expand from the resources
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.action.LOAD",
                (Uri)null,
                this,
                Audio317387_PlaylistManager.class);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME",
                "Audio317387_playlist.json");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Turns lookup results into dialog fields. The task and pending item are cleared at once and
     * the UI work is posted to handler. Artist, album and year stay empty, so onPrepareDialog
     * hides those sections, and the description comes from the item itself.
     */
    private void showTrackInfo(final AudioItem item, final AudioInfo stats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);

                    String shoutcast = "";
                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String description = item.description;

                    int scrollY = 0;

                    // AudioInfo.empty() is compared by identity. Only real stats add the
                    // description to the title and build the listener summary.
                    boolean haveStats = stats != null && stats != AudioInfo.empty();
                    if (haveStats) {
                        String endl = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "News" give "Radio", two line
                        // separators, then "News"; an empty song title leaves just "Radio".
                        title = stats.getSongTitle().length() > 0
                                ? item.title + endl + endl + stats.getSongTitle()
                                : item.title;

                        // Stream summary: online when status is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString((stats.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + endl +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + endl +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;
                    trackInfoScrollY = scrollY;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * statusText is updated even if the title view is missing, so saved state and later
     * comparisons see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the refresh action now if the menu item exists; otherwise sets progressWhenReady so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean waitForReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForReady = false;
        }

        progressWhenReady = waitForReady;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the activity's own preferences; commit writes them
     * before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
            SharedPreferences sPrefs = getPreferences(MODE_PRIVATE);
            if (sPrefs != null) {
                SharedPreferences.Editor sEdit = sPrefs.edit();
                if (sEdit != null) {
                    sEdit.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        sEdit.putString("playerState", playlist.playbackState.name());
                        sEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sEdit.commit();
                }
            }
        }
    }

    // Hands a loaded playlist to the service, keeping its current track position when it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded list nothing happens; when the service holds no playlist,
        // the loaded one is handed over directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.debug();
                // When the service already holds this activity's own playlist object, no position
                // is transferred; only the playback state is copied below.
                if (!current.isSameObject(playlist)) {
                    // A service on a playlist with another id is left untouched.
                    if (!current.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    int playlistPosition = current.getCurrentIndex();
                    // The service's index is kept only when it is set and its item still matches
                    // the service's current item; otherwise that item is searched in the loaded
                    // list by item, then by url. Example: the service plays url u, its stale index
                    // points elsewhere, and u sits at index 5 of the loaded list, so index 5
                    // becomes current.
                    if (playlistPosition == -1
                            || !AudioItem.matches(current.getItem(playlistPosition), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playlistPosition = loadedPlaylist.indexOf(serviceItem);
                            if (playlistPosition == -1) {
                                playlistPosition = loadedPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    // An index not valid in the loaded list, including -1, leaves the loaded
                    // list's cursor unchanged.
                    if (loadedPlaylist.isValidIndex(playlistPosition)) {
                        loadedPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * False without a bound cache service or a non-empty path; otherwise checks that a file exists
     * at the service's cached path.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Inflates the list menu, pins or removes share, and keeps the refresh action only while
     * needRefreshAction holds. A spinner requested earlier starts here, now that the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu radio items that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null ) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleModeItemId;
                switch (getPlaylistMode()) {
                    case SEQUENTIAL:
                        shuffleModeItemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        shuffleModeItemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null ) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeItemId = -1;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; false sends the item on to the superclass, which the shuffle
     * choices always do after applying the mode and the repeat choices do when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            (Uri)null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This item reports that there is no current track in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // With a prepared player the text is listening_to applied to the now-playing text,
            // unless that is empty or no_track, followed by the current item's url. Without one it
            // is describeTrack of the local current item. Example: now playing "Song" with url u
            // gives listening_to("Song"), a space, then u. An empty result falls back to the app
            // label.
            case R.id.share:
                String currentAndUrl = "";
                boolean servicePrepared = audioService != null && audioService.isPrepared();
                if (servicePrepared) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack
                            .equals(getString(R.string.no_track))) {
                        currentAndUrl = getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (currentAndUrl.length() > 0) {
                            currentAndUrl += " ";
                        }
                        currentAndUrl += item2.url;
                    }
                } else {
                    boolean havePlaylist = playlist != null
                            && playlist.getCurrentIndex() != -1;
                    if (havePlaylist) {
                        AudioItem item2 = playlist.getCurrentItem();
                        currentAndUrl = describeTrack(item2);
                    }
                }

                if (currentAndUrl.length() == 0) {
                    currentAndUrl = getString(R.string.listening_to,
                            AppInfo.getLabel(Audio317387.this, fallbackId));
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent
                        .putExtra(Intent.EXTRA_TEXT, currentAndUrl);

                startActivity(shareIntent);
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Title "T", album "Al", artist "Ar", no year and url "u" gives listening_to applied to "T
     * (Al, Ar) u". Without a title only the url is used, and with neither the result is empty, so
     * the callers fall back to the app label.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Details inside the parentheses keep album, artist, year order with comma
                // separators. Examples: only a year gives "T (Y)", and artist plus year without
                // album gives "T (Ar, Y)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                result = title;

                if (track.hasUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.url;
                }
            } else {
                // Untitled tracks use the url alone; with no url either, the result stays empty.
                title = track.url;
                if (title != null && title.length() > 0) {
                    result = track.url;
                }
            }
        }

        // An empty result is returned as is, so callers can test its length before falling back.
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
    }

    /**
     * Maps storage permission answers back to sound types for the stored track: request code 1
     * sets a ringtone (type 1), 2 a notification sound (type 2), and 3 an alarm (type 4). Denials
     * set nothing. The pending request is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            case NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            case ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType= -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package and onActivityResult picks up the outcome; Cancel, back or any other button
     * drops the request.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri
                                        .parse("package:com.obratix.ostsinetroncintayanghilang"));
                                startActivityForResult(writeSettingsIntent,
                                        WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. If already granted, it translates the request code to a sound
     * type, calls setRingtone and clears the request. If not, it requests the permission with the
     * type as request code, first explaining through a confirm dialog when the platform says a
     * rationale should be shown; the answer arrives in onRequestPermissionsResult.
     */
    private void requestSetRingtone(int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        boolean canWriteExternalStorage = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!canWriteExternalStorage) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                 int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending type field at click time as the request
                                        // code; Cancel or dismissal drops the pending request.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio317387.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                type);
            }
        } else {
            // Request codes 1, 2 and 3 become sound types 1, 2 and 4; any other value sets
            // nothing.
            switch (type) {
                case RINGTONE_PERMISSIONS:
                    setRingtone(track, 1);
                    break;
                case NOTIFICATION_PERMISSIONS:
                    setRingtone(track, 2);
                    break;
                case ALARM_PERMISSIONS:
                    setRingtone(track, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and other cancellations.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, the device has a phone. Passing all, it hands
     * item, folder and type to SetRingtoneService; each failure shows its own toast. ringtoneType
     * must be 1, 2 or 4, because the messages go through getTypeLabel.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    currentItem = playlist.getItem(trackIndex);
                }

                if (currentItem != null) {
                    if (currentItem.stream.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                      boolean hasPhone = hasCellularPhone();
                      if (!hasPhone && ringtoneType == 1) {
                          Toast.makeText(this,
                                  R.string.unable_to_set_ringtone_on_wifi,
                                  Toast.LENGTH_LONG).show();
                      } else {

                          Intent intent = new Intent(this, SetRingtoneService.class);
                          intent.putExtra("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.AUDIO_ITEM",
                                  currentItem);
                          intent.putExtra("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.AUDIO_FOLDER",
                                  playlist.folder);
                          intent.putExtra("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.RINGTONE_TYPE",
                                  ringtoneType);
                          startService(intent);
                      }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int LOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the write-settings screen's result.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Storage permission request codes; they equal the context menu group ids 1 to 3 and are
     * translated to sound types 1, 2 and 4 before setRingtone.
     */
    private static final int RINGTONE_PERMISSIONS = 1;
    private static final int NOTIFICATION_PERMISSIONS = 2;
    private static final int ALARM_PERMISSIONS = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Mirrors service broadcasts into the controls, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
            if (!currentPlaylistPlaying) {
                return;
            }

            boolean stateChanged =
                    "com.obratix.ostsinetroncintayanghilang.broadcast.STATE_CHANGED".equals(action);
            if (stateChanged) {

                String stateString =
                        intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.STATE");
                intent.getIntExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);

                // The state name must be a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);

                RecyclerView.Adapter adapter;
                switch (state) {
                    // Playing refreshes everything and restarts the progress loop; Paused shows
                    // play and blinks the time; Preparing shows the new title with the pause
                    // button and zero progress; Stopped zeroes the bar and clears the title unless
                    // it already reads no_track.
                    case Playing:
                        updateMediaControls();
                        updatePlayPauseButtons(true);
                        stopPausedBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        stopPausedBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopPausedBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                boolean
                        positionChanged =
                        "com.obratix.ostsinetroncintayanghilang.broadcast.POSITION_CHANGED".equals(action);
                // Position updates move the bar and label; the bar's maximum stays as set by
                // updateMediaControls.
                if (positionChanged) {
                    if (seekBar != null) {

                        int
                                newPosition =
                                intent.getIntExtra("com.obratix.ostsinetroncintayanghilang.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else {
                    boolean
                            nowPlayingTextChanged = "com.obratix.ostsinetroncintayanghilang.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action);
                    if (nowPlayingTextChanged) {

                        String nowPlayingText = intent
                                .getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. When the service is stopped and the title
                        // is not no_track, the text is blanked instead, matching the Stopped
                        // branch.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && (statusText != null &&
                                        !statusText.equals(
                                                getString(R.string.no_track)))) {
                                    nowPlayingText = "";
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        boolean
                                trackChanged =
                                "com.obratix.ostsinetroncintayanghilang.broadcast.TRACK_CHANGED".equals(action);
                        if (!trackChanged) {
                            boolean
                                    error = "com.obratix.ostsinetroncintayanghilang.broadcast.ERROR".equals(action);
                            // Errors replace the title with the message when one is given;
                            // TRACK_CHANGED and any other action leave the screen as it is.
                            if (error) {
                                String errorMessage = intent
                                        .getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace this one, take the
     * stored modes, are synced into the service and shown; a not-loaded answer triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean
                    playlistLoaded =
                    "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            .equals(action);
            if (playlistLoaded) {

                // Computed before playlist is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or one with the same id.
                boolean
                        playlistWasPlaying =
                        (Audio317387.this.audioService != null) &&
                                ((Audio317387.this.audioService.getPlaylist() == null) ||
                                        Audio317387.this.audioService.getPlaylist()
                                                .hasSameId(Audio317387.this.playlist)) ;
                Playlist.RepeatMode repeatMode = Audio317387.this.getRepeatMode();
                Playlist.PlaylistMode mode = Audio317387.this.getPlaylistMode();
                Playlist loadedPlaylist = Audio317387_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    // The service gets the new list before refreshPlaylistView, whose autoplay
                    // checks the service's playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the stored modes, is written back to the file.
                    savePlaylist();

                    // When the service was on the old list, it is handed the new object so it
                    // plays from the same instance the screen shows.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateMediaControls();

                    boolean
                            isCurrentlyPlaying = (audioService != null) &&
                            isCurrentPlaylistPlaying();
                    if (isCurrentlyPlaying) {
                        boolean
                                paused =
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                        // Restarts the blink for a pause on this playlist after the controls were
                        // refreshed.
                        if (paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else {
                boolean
                        playlistNotLoaded =
                        "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                                .equals(action);
                if (playlistNotLoaded) {
                    expandPlaylist();
                } else {
                    boolean
                            playlistExpanded =
                            "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                                    .equals(action);
                    if (playlistExpanded) {
                        boolean
                                playlistWasPlaying =
                                (Audio317387.this.audioService != null) &&
                                        ((Audio317387.this.audioService.getPlaylist() == null) ||
                                                Audio317387.this.audioService.getPlaylist()
                                                        .hasSameId(Audio317387.this.playlist)) ;
                        Playlist.RepeatMode repeatMode = Audio317387.this.getRepeatMode();
                        Playlist.PlaylistMode mode = Audio317387.this.getPlaylistMode();
                        Playlist loadedPlaylist = Audio317387_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.playlistMode = mode;
                            syncServicePlaylist(playlist);

                            refreshPlaylistView();

                            updateShuffleIndicator(getPlaylistMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (playlistWasPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.errorCount = 0;
                            }
                        }

                        // The spinner stops whether or not an expanded playlist was available.
                        stopRefreshAnimation();
                    } else {
                        boolean
                                playlistSaved =
                                "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                        .equals(action);
                        if (!playlistSaved) {
                            boolean error =
                                    "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.broadcast.ERROR"
                                            .equals(action);
                            if (error) {
                                // Only ERROR_EXPANDING has a visible effect; load and save errors
                                // are left alone here. The status name must be a PlaylistStatus
                                // constant, or valueOf throws.
                                String statusName =
                                        intent
                                                .getStringExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    PlaylistStatus status =
                                            PlaylistStatus.valueOf(statusName);
                                    switch (status) {

                                        case ERROR_EXPANDING:
                                            stopRefreshAnimation();
                                            break;
                                        case ERROR_LOADING:
                                        case ERROR_SAVING:
                                        default:
                                            break;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet =
                    "com.obratix.ostsinetroncintayanghilang.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                "com.obratix.ostsinetroncintayanghilang.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player on a background thread. activity
     * must be assigned before execute, since doInBackground reads it without a null check. It
     * returns whether any entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio317387 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean cacheChanged = false;
            Playlist playlist = activity.playlist;
            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean isWifi = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean currentPlaylistPlaying =
                            activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = currentPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean matchesCurrentServiceItem =
                                    playlistItem.isSameTrackAs(currentServiceItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(url);
                                // A persisted entry stays persisted only on Wi-Fi with its file
                                // present, else it is unpersisted; a downloaded, unpersisted entry
                                // becomes persisted under the same conditions, else drops back to
                                // NONE. Example: a persisted entry with its file present but on
                                // mobile data is unpersisted and marks the list for a redraw.
                                if (cacheItem.persisted) {
                                    if (!(isWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersisted(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersisted(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries are queued again when online, for remote non-live
                                // items. Otherwise a PLAYING or STREAMING entry that is not the
                                // service's current item on this playlist is set to STOPPED.
                                if (isOnline && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.stream.isLive()) {
                                        activity.audioCacheService.queueDownload(playlistItem.url);
                                    }
                                } else {
                                    boolean clear =
                                            (cacheItemState == CacheItem.CacheState.PLAYING ||
                                                    cacheItemState == CacheItem.CacheState.STREAMING)
                                                    && (!currentPlaylistPlaying
                                                    || !matchesCurrentServiceItem);
                                    if (clear) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED when paused; any other player state leaves its
                            // entry alone.
                            if (currentPlaylistPlaying && matchesCurrentServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the persistence rule runs; continue skips entries
                    // that need no change so they do not set cacheChanged.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.url;
                            if (activity.audioCacheService.containsItem(playlistUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        playlistUrl);
                                if (cacheItem.persisted) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemPersisted(playlistUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemPersisted(playlistUrl, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(playlistUrl,
                                                        CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // Redraws only for an uncancelled run that changed something, and only while the list
            // view exists.
            if (!isCancelled() && cacheChanged.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
