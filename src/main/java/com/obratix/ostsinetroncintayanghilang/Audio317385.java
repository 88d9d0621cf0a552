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
 * The activity is its own click listener for the control buttons and the adapter's track-click and
 * context-menu listener, so every tap ends up in onClick, onTrackClick, onCreateTrackContextMenu
 * or onContextItemSelected.
 */
public class Audio317385  extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar background colour passed to onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, recorded even when no title view is found. It is saved
     * under StatusText, and comparing it with R.string.no_track decides whether updatePlaybackUi,
     * the Stopped state and the now-playing broadcast replace or clear the title.
     */
    private String statusText;
    /**
     * Playback service taken from streamControl's binder. It is null before the first connection,
     * when the binder's reference yields nothing, and after onDestroy, so every use checks it
     * first.
     */
    private AudioService service;
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Set from bindService's result in onStart and again on connection; onStop unbinds the cache
     * service only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its background pass reads this activity's playlist and
     * service fields from a worker thread.
     */
    private CacheSyncTask mAudioCacheSyncTask;
    /**
     * Inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the info last prepared for dialog 2. fillTrackInfo sets them, they
     * survive recreation through the bundle, and onPrepareDialog shows each non-empty one as its
     * own section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is parcelled under GettingTrackInfo, and
     * when a restored bundle holds one, onCreate treats the info dialog as open and loads the
     * playlist file with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup for pendingItem; cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared by showTrackInfo before the result is shown.
     */
    MetadataTask pendingTask;
    /**
     * A live-stream url equal to this value is not looked up again by dialog 3, which shows empty
     * info for it instead. It is restored from LastBad7Html and, being volatile, a write from any
     * thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays are expandable. The list then goes through the playlist
     * manager service: loaded in onCreate, reloaded or re-expanded in onRestart and saved in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * onServiceConnected and refreshList consume it, whichever finds both first, and onCreate
     * starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; expanding its action view is how the refresh animation is shown. Null
     * before the options menu is built and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation requested before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it later. Saved under StartProgressWhenActionReady so a recreated screen starts it as
     * well.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * under NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while info dialog 2 is meant to be showing; saved in the bundle and cleared by the
     * dialog's OK button and its cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. The manager's loaded or expanded list replaces it, and
     * onServiceConnected swaps in the service's own list when it has the same id, so the rows show
     * the service's current index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager pendingServiceHolder;
    /**
     * The views below are looked up lazily by their setters; onStop clears trackTitleView and
     * seekBar so the next start looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App name resource from AppInfo.getAppNameRes, filled in onCreate when still -1; both share
     * paths turn it into a label when no track text is available.
     */
    int appCode = -1;
    /**
     * pendingRequestCode and pendingTrack carry a sound request, code 1 to 3 plus a track index,
     * across the rationale dialog, the system permission prompt and the write-settings screen. -1
     * means no request, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Read again in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * activeColor paints the controls and active mode indicators, inactiveColor the inactive
     * indicators; applyTheme overwrites both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart and
     * playTrack do not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: the first four gate the context menu entries and their handlers,
     * shareMenuEnabled the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: the next tick shows the time label when true and hides it when false.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * screen; the metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service; the connect callback refreshes the controls, reconciles
     * the two playlists and carries out any pending auto-play.
     */
    private ServiceConnection streamControl = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder's serviceReference can yield null, which is why service is checked before
            // each use below.
            Audio317385.this.service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio317385.this.serviceBound = true;
            // Updating the controls first shows the service's current state before any playlist is
            // swapped or handed over.
            Audio317385.this.updatePlaybackUi();
            if (Audio317385.this.service != null && Audio317385.this.isPlayingOurPlaylist()
                    && Audio317385.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio317385.this.startPausedBlink();
            }
            // Three cases: the service has a non-empty list with the same id, which is adopted
            // here; the service has no list or an empty one, so ours is handed over; or it plays a
            // list with another id, which is left alone.
            if (Audio317385.this.playlist != null && Audio317385.this.service != null) {
                Playlist servicePlaylist = Audio317385.this.service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio317385.this.playlist.hasSameId(servicePlaylist)) {
                        Audio317385.this.playlist = servicePlaylist;
                        // Every hand-over in this class also clears the service's errorCount and
                        // turns auto-resume off, so a new list starts without earlier error state.
                        Audio317385.this.service.errorCount = 0;
                        Audio317385.this.service.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio317385.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio317385.this.service.setPlaylist(Audio317385.this.playlist);
                    Audio317385.this.service.errorCount = 0;
                    Audio317385.this.service.setAutoResume(false);
                }
                // A track index from the launching intent wins over the plain auto-play flag. Both
                // are cleared once used, so a later rebind in onStart does not start playback
                // again. As in refreshList, they play only when the service is stopped, or paused
                // on another playlist.
                final boolean mayPlay = Audio317385.this.service.isStopped() || Audio317385.this.service.isPaused()
                        && !Audio317385.this.playlist.hasSameId(Audio317385.this.service.getPlaylist());
                if (Audio317385.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Audio317385.this.playTrack(Audio317385.this.autoPlayTrack);
                    }
                    Audio317385.this.autoPlayTrack = -1;
                    Audio317385.this.autoPlayPending = false;
                } else if (Audio317385.this.autoPlayPending) {
                    if (mayPlay) {
                        Audio317385.this.playTrack(0);
                    }
                    Audio317385.this.autoPlayPending = false;
                }
            }
            // The indicators read the stored modes, falling back to the playlist and then the
            // service only when no prefs object exists.
            Audio317385.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio317385.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; onStart keeps cacheBound from bindService's result.
     */
    private ServiceConnection cacheControl = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio317385.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio317385.this.cacheBound = true;
            // The cache is switched to audio_cache.dat before this screen's own file is merged
            // into it, so the merge lands in that shared cache.
            Audio317385.this.audioCacheService.switchCache("audio_cache.dat");
            Audio317385.this.audioCacheService.loadAndMerge("Audio317385_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio317385.this.cacheBound = false;
            Audio317385.this.pendingServiceHolder = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Without a time view there is nothing to blink and the phase is left unchanged.
            if (Audio317385.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space while hidden, so the controls around it do not
                // shift.
                Audio317385.this.currentTimeView.setVisibility(Audio317385.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Example: with timeVisible false the label is hidden and the flag turns true, so
                // the next tick shows it again; the tick period comes from BlinkTimer.
                Audio317385.this.timeVisible = !Audio317385.this.timeVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service's position once a second. It posts itself
     * again only while the service plays, so pausing or stopping ends the loop; updatePlaybackUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio317385.this.service != null) {
                if (Audio317385.this.seekBar != null) {
                    int position = Audio317385.this.service.getPosition();
                    // -1 means the service has no position yet; the label then reads 0:00.
                    if (position != -1) {
                        Audio317385.this.seekBar.setProgress(position);
                        Audio317385.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio317385.this.seekBar.setProgress(position);
                        Audio317385.this.setCurrentTimeText("0:00");
                    }
                    if (Audio317385.this.service.isPlaying()) {
                        Audio317385.this.seekBar.postDelayed(Audio317385.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Returns "audio_event": the lowercased activity type plus a fixed suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Builds the share text "title (artist, album, year)" inside R.string.listening_to, leaving
     * out empty parts. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)"; title "Song" with album "B" only gives "Song (B)"; a title alone stays "Song". With
     * no title, the uri alone is used and the details are dropped. With neither title nor uri, the
     * result is empty, and the callers fall back to the app label.
     */
    private String buildTitleText(final AudioItem item) {
        // The result starts empty; only a title or a url fills it.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With all three parts the result is "Song (A, B, 1999)": artist first, then
                // album, then year, each after ", " except the first part present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A url is appended after a space, so title "Song" with url U gives "Song U". The
                // title cannot be empty at this point, so the length test always picks the spaced
                // form.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Empty text stays empty so the share callers can detect it and use the app label;
        // anything else is wrapped in R.string.listening_to.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }
    
    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so only newer devices
        // need Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Applies the mode to this screen's playlist and to the service's, then stores it under
     * PLAYLIST_MODE. Choosing SHUFFLE reshuffles the local list every time. The service list is
     * reshuffled only when there is no local list or hasSameTracks reports a different
     * order.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode playlistMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is a separate object; it gets the mode only when the service is bound
        // and holds a list.
        final Playlist servicePlaylist = (this.service != null) ? this.service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        // Stored under PLAYLIST_MODE so getShuffleMode, the options menu checks and later playlist
        // builds all read the same choice.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously and returns only after the change is stored.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * SEQUENTIAL resets the shuffle icon and uses inactiveColor; SHUFFLE keeps the icon and uses
     * activeColor. Any other mode sets the inactive filter itself and returns early, skipping the
     * shared colour call at the end.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the repeat mode to the service and the local playlist, repaints the indicator and
     * stores the mode under REPEAT_MODE. A null or empty toastText shows nothing, which the
     * options menu paths rely on.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in inactiveColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with activeColor by the call after the switch.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it to Audio317385_playlist.json. The built playlist is handed over through the static
     * setCurrentPlaylist before startService. Results come back as broadcasts to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio317385_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio317385/playlist_798632_245788_317385";
        // Shuffle and repeat come from the stored preferences, and the id is this class's name, as
        // for the resource-built playlist in onCreate, so both ways of building give playlists
        // with the same id.
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio317385_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The four array ids name the track files, titles, descriptions and types from which the
        // manager rebuilds the list.
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317385_track_files);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317385_track_titles);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317385_track_descriptions);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317385_track_types);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME", "Audio317385_playlist.json");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * App-wide prefs file for the shuffle and repeat modes. The list position lives elsewhere, in
     * getPreferences, which Android names after the activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.obratix.ostsinetroncintayanghilang.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; with
     * nothing stored, the default name gives OFF. The playlist and service fallbacks are reached
     * only when no prefs object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.service != null) {
                return this.service.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name throws from valueOf.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.PlaylistMode playlistMode;
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.service != null) {
                return this.service.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    
    private void savePlaylist() {
        // The playlist goes through the manager's static holder before the SAVE intent starts the
        // service, the same hand-over expandPlaylist uses.
        final Intent intent = new Intent("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.action.SAVE", null, this, Audio317385_PlaylistManager.class);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME", "Audio317385_playlist.json");
        Audio317385_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void savePlaybackState() {
        // Stores the first fully visible row under listIndex, which refreshList scrolls back to,
        // plus the playlist's playback state and current index when there is a list. Without a
        // layout manager nothing is stored.
        if (this.layoutManager != null) {
            int listIndex;
            // -1 means no row is fully visible, for example when one row is taller than the list;
            // the position is then stored as 0.
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences;
            if ((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
                final SharedPreferences.Editor edit;
                if ((edit = preferences.edit()) != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    private void loadPlaylistFile(final long maxAgeMillis) {
        // maxAgeMillis goes to the manager as MAX_AGE_MILLISECS; the callers pass 86400000, one
        // day in milliseconds, or 0. The outcome arrives as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes the receiver rebuild the list with expandPlaylist.
        final Intent intent = new Intent("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.action.LOAD", null, this, Audio317385_PlaylistManager.class);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME", "Audio317385_playlist.json");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    private boolean hasTelephony() {
        final TelephonyManager tm;
        // A missing TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false, which hides the ringtone entry and refuses
        // ringtones in setAsMedia.
        return (tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)) == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void startRefreshAnimation() {
        // If the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
        // starts the animation once it does; otherwise the view is expanded now and the flag
        // cleared.
        this.refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
    }
    
    private void stopRefreshAnimation() {
        // Works with or without the menu item and always clears the pending flag, so a later menu
        // build does not start the animation again.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }
    
    private void resetProgress() {
        // Zeroes the seek bar and sets the label to 0:00, looking the bar up first if onStop
        // cleared it.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    private void setCurrentTimeText(final String text) {
        // Looks the view up when the field is null, as after onStop, and skips the update if the
        // layout has no such view.
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(final String text) {
        // statusText is set even if no title view exists, so the text is still saved in the bundle
        // and compared later.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    private void updatePlaybackUi() {
        // The bar is always looked up again, since onStop drops the reference and the layout may
        // be new.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service plays this list the bar is enabled and, once prepared, gets the
            // duration, position, title and progress loop; otherwise everything resets to the
            // no-track state and the rows are redrawn.
            if (this.service != null && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.service.isPrepared()) {
                    this.seekBar.setMax(this.service.getDuration());
                    // The service's now-playing text replaces the title only when no title view
                    // has been found yet, no title was set, or it reads no_track, so a title set
                    // by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.service.getNowPlayingText());
                    }
                    final int position;
                    if ((position = this.service.getPosition()) != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration;
                    if ((duration = this.service.getDuration()) != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.service.isPlaying()) {
                        // Starts the one-second progress loop while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each call and replaces the earlier one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser is false for setProgress calls from the progress loop and the
                        // receivers, so only a user drag seeks; the service is seeked only when it
                        // plays this list.
                        if (fromUser && Audio317385.this.service != null) {
                            if (Audio317385.this.isPlayingOurPlaylist()) {
                                Audio317385.this.service.seekTo(progress);
                            }
                            Audio317385.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Passes the service's playing flag; updatePlayPauseButtons checks the playlist
                // again.
                this.updatePlayPauseButtons(this.service.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopPausedBlink();
                final RecyclerView.Adapter adapter;
                // recyclerView is set in onCreate and taken as non-null here.
                if ((adapter = this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this screen's playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isCachedFileAvailable(final String fileName) {
        // True only with a bound cache service, a non-empty name and a file on disk at the path
        // the cache service gives for that name.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }
    
    private boolean isNewHtml(final String url) {
        // False for null or for the url last recorded as bad, so dialog 3 skips the network lookup
        // for that stream.
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    private boolean isPlayingOurPlaylist() {
        // The service counts as playing this screen's list when its playlist has the same id as
        // ours; a null service or list gives false. Most UI updates and every AudioServiceReceiver
        // broadcast depend on this check.
        return this.service != null && this.playlist != null && this.playlist.hasSameId(this.service.getPlaylist());
    }
    
    private void startPausedBlink() {
        // Blinks the time label while paused; called on the Paused broadcast and when a newly
        // bound or reloaded service is found paused on this list.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    private void stopPausedBlink() {
        // Stops only when the time view exists, and forces the label visible so the blink cannot
        // leave it hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateModeIndicators() {
        // Repaints both indicators from the stored modes.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    /**
     * color == -1 means no colour is supplied. The active colour then comes from the toolbar theme's
     * text colour, or keeps its current value when the theme attribute is missing. The inactive
     * colour is derived from the active one, so they must be set in this order.
     */
    private void applyTheme(final int color) {
        if (color == -1) {
            final int themeRes = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeHelper.getTextColor(ThemeHelper.getThemedContext(this, themeRes));
            }
        }
        else {
            this.activeColor = color;
        }
        // inactiveColor starts as a copy of activeColor and is derived from it when the theme
        // defines a toolbar theme.
        this.inactiveColor = this.activeColor;
        final int themeRes = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeHelper.getInactiveColor(ThemeHelper.getThemedContext(this, themeRes), this.activeColor);
        }
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators are painted inactive here; updateModeIndicators repaints them for
        // the actual modes.
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }
    
    /**
     * type takes the RingtoneManager type values 1, 2 and 4 (ringtone, notification, alarm); any
     * other value throws.
     */
    private String getRingtoneTypeName(final int type) {
        int msg;
        switch (type) {
            case 1: {
                msg = R.string.ringtone;
                break;
            }
            case 2: {
                msg = R.string.notification_sound;
                break;
            }
            case 4: {
                msg = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(msg);
    }
    
    /**
     * track is the track index and type the ringtone type. Mounted external storage is required. Live
     * streams are refused with a toast, and so are ringtones on devices without telephony. The
     * work itself runs in SetRingtoneService.
     */
    private void setAsMedia(final int track, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An out-of-range index yields a null item and the could-not-get-item toast below.
                if (this.playlist.isValidIndex(track)) {
                    audioItem = this.playlist.getItem(track);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; notification and alarm sounds are allowed without
                    // telephony.
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    private void showToast(final String text) {
        // Null or empty text shows nothing; otherwise the single Toast is created once and then
        // reused.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by which; the cancel listener
        // covers back presses and taps outside.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    private void requestWritePermissionAndSave(final int requestCode, final int track) {
        // Codes 1, 2 and 3 stand for ringtone, notification and alarm. The code and track are
        // stored first because the rationale dialog and onRequestPermissionsResult read them back
        // later.
        this.pendingRequestCode = requestCode;
        this.pendingTrack = track;
        // With storage access already granted, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio317385.this.pendingRequestCode = -1;
                                Audio317385.this.pendingTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code, which equals the requestCode set above.
                                ActivityCompat.requestPermissions(Audio317385.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio317385.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio317385.this.pendingRequestCode = -1;
                                Audio317385.this.pendingTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio317385.this.pendingRequestCode = -1;
                        Audio317385.this.pendingTrack = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly; the answer arrives
            // in onRequestPermissionsResult with this code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Code 3 maps to sound type 4, the alarm type; codes 1 and 2 pass through unchanged. Any
        // other code sets nothing.
        switch (requestCode) {
            case 1: {
                this.setAsMedia(track, 1);
                break;
            }
            case 2: {
                this.setAsMedia(track, 2);
                break;
            }
            case 3: {
                this.setAsMedia(track, 4);
                break;
            }
            default: {
                break;
            }
        }
        // The request is finished, so both pending values are cleared.
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }
    
    private void requestSettingsPermissionAndSave(final int requestCode, final int track) {
        // Explains why write-settings access is needed, then opens the system write-settings
        // screen for this package with request 50. onActivityResult rechecks canWriteSettings and,
        // when allowed, goes on to the storage step with the stored code and track.
        this.pendingRequestCode = requestCode;
        this.pendingTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio317385.this.pendingRequestCode = -1;
                        Audio317385.this.pendingTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obratix.ostsinetroncintayanghilang"));
                        Audio317385.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio317385.this.pendingRequestCode = -1;
                        Audio317385.this.pendingTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio317385.this.pendingRequestCode = -1;
                Audio317385.this.pendingTrack = -1;
            }
        });
    }
    
    // Hands the given playlist to the service, keeping the current track position when it is the same playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if (this.service != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debug();
                // When the service still holds this.playlist as the same object, no index is
                // recovered and only the playback state is copied.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A service playing a list with another id keeps it; the new list is not
                    // handed over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by url. Example: service index -1 and the current item's url
                    // at row 5 of the new list give index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), this.service.getCurrentItem())) {
                        final AudioItem current = this.service.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so its rows show the same
                // state.
                newPlaylist.playbackState = this.service.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over unchanged.
            this.service.setPlaylist(newPlaylist);
            this.service.errorCount = 0;
        }
    }
    
    private void playTrack(int index) {
        // Sets the index on the local list, then, if the adapter has a row there and a service is
        // bound, hands the list over and sends the play action with TRACK_INDEX. Without a service
        // only the local index moves.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.errorCount = 0;
            this.service.setAutoResume(false);
            final Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forces the title view to be looked up again by the next setTrackTitle.
            this.trackTitleView = null;
            // If not yet connected, the same intent binds the service and onServiceConnected then
            // updates the controls; otherwise they update now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.streamControl, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }
    
    private void refreshList() {
        // Shows the current playlist, scrolls to the saved row, and then plays any pending
        // auto-play request.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as all three listeners; later calls
            // only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio317385));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits for both a list and a bound service; onServiceConnected covers the case
        // where the service connects last.
        if (this.playlist != null && this.service != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.hasSameId(this.service.getPlaylist());
                // && binds tighter than ||: play when stopped, or when paused on a different list.
                // Example: when paused on this same list, the track is not restarted and the
                // paused position stays.
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no request the method ends here.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.hasSameId(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    private void fillTrackInfo(final AudioItem audioItem, final AudioInfo audioInfo) {
        String shoutcast;
        // audioInfo is compared by reference with AudioInfo.empty(), so only a real lookup result
        // adds the status section.
        if (audioInfo != null && audioInfo != AudioInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the track title after a blank line, for example
            // "Station", a blank line, then the current song.
            this.trackInfoTitle = audioInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + audioInfo.getSongTitle() : audioItem.title;
            // Status lines: online or offline from status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each on its own line.
            shoutcast = new StringBuilder()
                    .append(this.getString(audioInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(audioInfo.currentListeners), Integer.valueOf(audioInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(audioInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(audioInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(audioInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    private void showTrackInfo(final AudioItem audioItem, final AudioInfo audioInfo) {
        // Pending state is cleared first so a recreated screen does not start the lookup again;
        // the dialog switch itself is posted through the handler.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it again.
                    Audio317385.this.removeDialog(3);
                    Audio317385.this.fillTrackInfo(audioItem, audioInfo);
                    // New info always opens scrolled to the top.
                    Audio317385.this.trackInfoScrollY = 0;
                    Audio317385.this.showingTrackInfo = true;
                    Audio317385.this.showDialog(2);
                    Audio317385.this.isNewHtml(audioItem.url);
                }
            });
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's list.
            if (!Audio317385.this.isPlayingOurPlaylist()) {
                return;
            }
            if ("com.obratix.ostsinetroncintayanghilang.broadcast.STATE_CHANGED".equals(action)) {
                // The state string names an AudioService.PlaybackState constant; the player type
                // extra is read but not used.
                final String state = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.STATE");
                intent.getIntExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Preparing shows the new title and the pause button at once, with the
                        // position reset and any blink stopped.
                        if (Audio317385.this.service != null) {
                            Audio317385.this.setTrackTitle(Audio317385.this.service.getNowPlayingText());
                        }
                        Audio317385.this.updatePlayPauseButtons(true);
                        Audio317385.this.stopPausedBlink();
                        if (Audio317385.this.seekBar != null) {
                            Audio317385.this.seekBar.setProgress(0);
                        }
                        Audio317385.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio317385.this.resetProgress();
                        Audio317385.this.updatePlayPauseButtons(false);
                        Audio317385.this.stopPausedBlink();
                        // A stopped player clears the title unless it already shows no_track.
                        if (Audio317385.this.statusText != null && !Audio317385.this.statusText.equals(Audio317385.this.getString(R.string.no_track))) {
                            Audio317385.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing rebuilds the controls, which also restarts the progress loop.
                        Audio317385.this.updatePlaybackUi();
                        Audio317385.this.updatePlayPauseButtons(true);
                        Audio317385.this.stopPausedBlink();
                        break;
                    }
                    case Paused: {
                        Audio317385.this.updatePlayPauseButtons(false);
                        Audio317385.this.startPausedBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter;
                // Rows are redrawn on every state change so each shows its current state.
                if ((adapter = Audio317385.this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obratix.ostsinetroncintayanghilang.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio317385.this.seekBar != null) {
                    // Position in the seek bar's units, 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.obratix.ostsinetroncintayanghilang.extra.SEEK_POSITION", 0);
                    Audio317385.this.seekBar.setProgress(position);
                    Audio317385.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.obratix.ostsinetroncintayanghilang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. With the service stopped and a real title
                // showing, the text is emptied, matching the Stopped case above.
                if (text != null && text.length() != 0) {
                    if (Audio317385.this.service != null && Audio317385.this.service.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio317385.this.statusText != null
                            && !Audio317385.this.statusText.equals(Audio317385.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio317385.this.getString(R.string.no_track);
                }
                Audio317385.this.setTrackTitle(text);
                return;
            }
            // Only ERROR reaches the body; TRACK_CHANGED and any other action end here with no
            // effect.
            if (!"com.obratix.ostsinetroncintayanghilang.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obratix.ostsinetroncintayanghilang.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio317385.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * services from a worker thread.
         */
        Audio317385 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // The isWifi result decides whether a cached file still counts as kept, and the
                // isOnline result whether queued downloads are started.
                final boolean storageAvailable = NetworkUtils.isWifi();
                final boolean downloadAllowed = NetworkUtils.isOnline();
                if (this.activity.service != null) {
                    final boolean ours = this.activity.playlist.hasSameId(this.activity.service.getPlaylist());
                    // The current item is taken from the service only when it plays our list;
                    // otherwise AudioItem.empty() is compared, and the current-track marks below
                    // also require ours.
                    final AudioItem current = ours ? this.activity.service.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            final boolean isCurrent = track.isSameTrackAs(current);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // Kept items lose the flag when the isWifi check fails or their
                                // file is gone. Items not kept but DOWNLOADED become kept if their
                                // file exists, and otherwise fall back to NONE.
                                if (cacheItem.persisted) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemPersisted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPersisted(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED remote, non-live track is queued again when online; a
                                // PLAYING or STREAMING mark on any track that is not the current
                                // one of our list becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.stream.isLive()) {
                                        this.activity.audioCacheService.queueDownload(track.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ours || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of our list is marked STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves its mark and moves to the
                            // next track.
                            if (ours && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.service.isPlaying()) {
                                    if (this.activity.service.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.service.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the kept-file rules run; playback marks are left
                    // alone.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persisted) {
                                    // A kept item whose file is still there needs no change.
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPersisted(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPersisted(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the main thread; redraws the rows only when doInBackground reported a change and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Handles the manager's results. LOADED and EXPANDED install the new list, push the stored
     * modes into it and sync it with the service; NOT_LOADED falls back to expanding; an ERROR
     * during expansion ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Decides whether the new list is handed to the service at the end.
            boolean updateService = true;
            if ("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // No hand-over without a service, or while it plays a list with another id; a
                // service without a list does get ours.
                if (Audio317385.this.service == null
                        || Audio317385.this.service.getPlaylist() != null && !Audio317385.this.service.getPlaylist().hasSameId(Audio317385.this.playlist))
                {
                    updateService = false;
                }
                // The stored modes override whatever the loaded file held.
                final Playlist.RepeatMode repeatMode = Audio317385.this.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Audio317385.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio317385_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio317385.this.playlist = loadedPlaylist;
                    Audio317385.this.playlist.repeatMode = repeatMode;
                    Audio317385.this.playlist.playlistMode = playlistMode;
                    Audio317385.this.syncServicePlaylist(Audio317385.this.playlist);
                    Audio317385.this.refreshList();
                    Audio317385.this.updateModeIndicators();
                    // A loaded list is saved back right away.
                    Audio317385.this.savePlaylist();
                    if (updateService)
                    {
                        // A second hand-over after syncServicePlaylist, with errorCount cleared
                        // again.
                        Audio317385.this.service.setPlaylist(Audio317385.this.playlist);
                        Audio317385.this.service.errorCount = 0;
                    }
                    Audio317385.this.updatePlaybackUi();
                    // Blinking resumes if the service is paused on this list.
                    if (Audio317385.this.service != null && Audio317385.this.isPlayingOurPlaylist()
                            && Audio317385.this.service.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        Audio317385.this.startPausedBlink();
                    }
                }
                return;
            }
            if ("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resources and saved.
                Audio317385.this.expandPlaylist();
                return;
            }
            if ("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (Audio317385.this.service == null
                        || Audio317385.this.service.getPlaylist() != null && !Audio317385.this.service.getPlaylist().hasSameId(Audio317385.this.playlist))
                {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio317385.this.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Audio317385.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio317385_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    Audio317385.this.playlist = expandedPlaylist;
                    Audio317385.this.playlist.repeatMode = repeatMode;
                    Audio317385.this.playlist.playlistMode = playlistMode;
                    Audio317385.this.syncServicePlaylist(Audio317385.this.playlist);
                    Audio317385.this.refreshList();
                    Audio317385.this.updateModeIndicators();
                    if (updateService)
                    {
                        Audio317385.this.service.setPlaylist(Audio317385.this.playlist);
                        Audio317385.this.service.errorCount = 0;
                    }
                }
                // The refresh animation ends even when no list came back.
                Audio317385.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches the body; a PLAYLIST_SAVED broadcast ends here.
            if (!"com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // STATUS names a PlaylistStatus; only ERROR_EXPANDING acts, by ending the
                    // refresh animation.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio317385.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.obratix.ostsinetroncintayanghilang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obratix.ostsinetroncintayanghilang.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    @Override
    public final void onTrackClick(final int trackIndex) {
        // Negative indexes are ignored; anything else goes to playTrack, which checks the adapter
        // row.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        eventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        // Group ids match onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share; the item id is always the track index.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // With no item only the header changes; the sound and share entries are still
                // added.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same rule setAsMedia applies.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio317385_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 comes back from the write-settings screen opened by
        // requestSettingsPermissionAndSave.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // With access granted, a stored request goes on to the storage permission step;
                // without it the request is dropped.
                if (this.pendingRequestCode != -1 && this.pendingTrack != -1) {
                    this.requestWritePermissionAndSave(this.pendingRequestCode, this.pendingTrack);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        // The buttons reach here because onCreate registers this activity as their listener.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.service != null) {
                    // Play always hands the local list to the service first, then starts at its
                    // current index, or 0 with no list.
                    this.service.setPlaylist(this.playlist);
                    this.service.errorCount = 0;
                    final Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.service != null) {
                    this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.service != null) {
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays our list; otherwise only
                // the local index moves and the rows are redrawn.
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter;
                    if ((adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter;
                    if ((adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Group ids come from onCreateTrackContextMenu, and the item id is the track index. 6 opens track
     * info. 1 to 3 set the ringtone, notification or alarm sound after the write-settings and
     * storage checks. 4 shares. 11 to 19 drive caching and playback of a single track. Anything
     * unmatched goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // -1 is the no-id value; such items go to super.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // The label lets inner cases leave both switches with break groups and end at the
                // final return true; a plain break in the inner switch reaches the event lines and
                // return true. Only the inner default goes to super.
                groups:
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            // With write-settings access the storage permission is checked next;
                            // without it the settings screen is offered first. Groups 1 to 3 share
                            // this flow.
                            if (this.canWriteSettings()) {
                                this.requestWritePermissionAndSave(1, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionAndSave(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestWritePermissionAndSave(2, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionAndSave(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestWritePermissionAndSave(3, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionAndSave(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                final AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    final String titleText = this.buildTitleText(selected);
                                    // Empty title text falls back to listening_to with the app
                                    // label.
                                    final String shareText = titleText.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appCode)) : titleText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isRemote() && !selected.stream.isLive()) {
                                        // Extras do not make PendingIntents distinct, so each play
                                        // intent gets its own request code from
                                        // NotificationIds.nextId(). Without that, a PendingIntent
                                        // created earlier for another track could be reused.
                                        final int requestCode = NotificationIds.nextId();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = selected.title;
                                        // The play intent carries the track index, player type 0,
                                        // the playlist id, the manager prefix and, when present,
                                        // the title; it is sent later through pendingPlay.
                                        final Intent playIntent = new Intent("com.obratix.ostsinetroncintayanghilang.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_MANAGER_PREFIX", Audio317385_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TITLE", title);
                                        }
                                        // A PendingIntent for the manager's load of this playlist
                                        // file, with its own fresh request code, travels inside
                                        // the play intent.
                                        final Intent loadIntent = Audio317385_PlaylistManager.createLoadIntent(this, "Audio317385_playlist.json");
                                        playIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlay != null) {
                                            // A bound cache service gets the download directly;
                                            // otherwise the cache service is started with
                                            // DOWNLOAD, AUTOPLAY true and the pending play intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.url, false, true, pendingPlay);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.obratix.ostsinetroncintayanghilang.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", selected.url);
                                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY_INTENT", pendingPlay);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent ends here with an error toast.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isRemote() && !selected.stream.isLive()) {
                                        // Queues a download without auto-play, directly or by
                                        // starting the cache service with AUTOPLAY false.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(selected.url);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.obratix.ostsinetroncintayanghilang.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", selected.url);
                                        downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                // Cancelling needs a bound cache service; without one nothing
                                // happens and true is still returned.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.url);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both ids simply play the track.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            case 16: {
                                // Pause and stop act only on the current track of the list the
                                // service plays; other rows are ignored.
                                if (this.service != null && this.playlist != null
                                        && this.playlist.hasSameId(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.service.errorCount = 0;
                                    this.service.setAutoResume(false);
                                    this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.service != null && this.playlist != null
                                        && this.playlist.hasSameId(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.service.errorCount = 0;
                                    this.service.setAutoResume(false);
                                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 18: {
                                if (this.service != null && this.playlist != null) {
                                    boolean restarted = false;
                                    // For the current track of our list the player also seeks to
                                    // 0; for other tracks only the position kept by the cache
                                    // service is reset. The rows are then redrawn.
                                    if (this.playlist.hasSameId(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.service.errorCount = 0;
                                        this.service.setAutoResume(false);
                                        this.service.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemPosition(this.playlist.getItemUrl(itemId), 0);
                                        }
                                        restarted = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemPosition(this.playlist.getItemUrl(itemId), 0);
                                        restarted = true;
                                    }
                                    if (restarted) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        // Deletes the cached file, directly or through a DELETE
                                        // intent to the cache service.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCache(selected.url);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.obratix.ostsinetroncintayanghilang.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", selected.url);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        eventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                // Group 6 keeps the item in pendingItem and shows progress dialog 3;
                // onPrepareDialog starts the lookup for it.
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.stream.isLive();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Receivers for the services' local broadcasts are registered with this manager in
        // onStart.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio317385_activity_title);
        final ViewStub viewStub;
        // The controls are inflated into the stub; a null result hides it.
        if ((viewStub = this.findViewById(R.id.music_controls)) != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated controls have in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton;
        if ((prevButton = this.findViewById(R.id.prev)) != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton;
        if ((nextButton = this.findViewById(R.id.next)) != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton;
        if ((shuffleButton = this.findViewById(R.id.indicator_shuffle)) != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton;
        if ((repeatButton = this.findViewById(R.id.indicator_repeat)) != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Fills the app name resource once; the share fallbacks use it.
        if (this.appCode == -1) {
            this.appCode = AppInfo.getAppNameRes(this);
        }
        boolean restoringTrackInfo;
        // A saved bundle restores the dialog state, title and refresh flags; a pending lookup
        // counts as showing info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, not on recreation.
        if (intent != null && bundle == null) {
            // -1 means no track was requested. Any other value is played once the service binds or
            // the list refreshes. A recreated screen does not play it again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With the manager idle, an expandable list is loaded from its file, at most a day old, or
        // with age 0 while restoring track info; a plain list is built from the resources and
        // shown at once.
        if (!Audio317385_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317385_track_types, R.array.Audio317385_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio317385/playlist_798632_245788_317385";
                final Playlist.PlaylistBuilder builder = playlistBuilder.withResources(this, R.array.Audio317385_track_files, R.array.Audio317385_track_titles, R.array.Audio317385_track_descriptions, R.array.Audio317385_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy, its broadcast will bring the list; only a fresh start
            // computes the flags, and a running expansion shows the animation.
            if (bundle == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317385_track_types, R.array.Audio317385_track_files));
            }
            if (Audio317385_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad repeats this load.
        AdHelper.loadInto(this, this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay;
        if ((defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes colours from the theme until onToolbarSwatchReady supplies them.
        this.applyTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the info view; closing it either way clears showingTrackInfo so a recreated
        // screen does not reopen it. Dialog 3 is the lookup progress.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio317385.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio317385.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so a
                // later request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio317385.this.pendingTask != null) {
                            Audio317385.this.pendingTask.cancel(true);
                            Audio317385.this.pendingTask = null;
                            Audio317385.this.pendingItem = null;
                            Audio317385.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share always shows as an action when enabled, and is removed otherwise.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable playlists; a pending animation starts now that the
        // item exists.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the service reference dropped before the base
        // teardown.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.service = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row before the rebuild; refreshList restores it.
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String text = "";
                // With a prepared service the text is its now-playing text in listening_to, plus
                // the current item's url after a space; example: "Song" and url U give the
                // listening_to text for "Song" followed by " U". Otherwise the local current item
                // goes through buildTitleText.
                if (this.service != null && this.service.isPrepared()) {
                    final String nowPlaying = this.service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.service.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTitleText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to the app label.
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appCode)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle items set the mode but leave handled false, so super also receives them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.service != null) {
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position each time the screen leaves the foreground; configChanging goes
        // back to false.
        this.savePlaybackState();
        this.configChanging = false;
    }
    
    /**
     * Dialog 2 fills the info view from the trackInfo fields and hides the heading, divider and
     * text of each empty section. Dialog 3 starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is meant to show and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; the
                            // offset comes from the bundle or is 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio317385.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
                return;
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use MetadataLookupTask on the url unless isNewHtml rejects it, in
                // which case empty info shows at once.
                if (item.stream.isLive()) {
                    if (this.isNewHtml(item.url)) {
                        this.pendingItem = item;
                        final MetadataCallback streamListener = new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(final AudioInfo info) {
                                Audio317385.this.showTrackInfo(item, info);
                            }
                        };
                        final MetadataLookupTask lookupTask = new MetadataLookupTask(streamListener);
                        this.pendingTask = lookupTask;
                        lookupTask.execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfo(item, AudioInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Other tracks use AssetMetadataLoader for assets and MetadataLoader for
                // everything else; both report to showTrackInfo.
                final MetadataCallback fileListener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(final AudioInfo info) {
                        Audio317385.this.showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataLoader assetLoader = new AssetMetadataLoader(fileListener);
                    this.pendingTask = assetLoader;
                    try {
                        final String uri = item.url;
                        final String folder = this.playlist.folder;
                        // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // An unreadable asset still opens dialog 2, with only the item's own title
                        // and description.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio317385.this.removeDialog(3);
                                    Audio317385.this.fillTrackInfo(item, null);
                                    Audio317385.this.trackInfoScrollY = 0;
                                    Audio317385.this.showingTrackInfo = true;
                                    Audio317385.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                final MetadataLoader loader = new MetadataLoader(fileListener);
                this.pendingTask = loader;
                loader.execute(new String[] { item.url });
                return;
            }
            // Without a pending item, as after a recreation, the progress dialog is removed;
            // posting runs the removal after this prepare returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio317385.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem;
        // Checks the submenu entries that match the stored modes each time the menu is prepared.
        if ((shuffleItem = menu.findItem(R.id.shuffle_mode)) != null) {
            final SubMenu shuffleMenu;
            if ((shuffleMenu = shuffleItem.getSubMenu()) != null) {
                final MenuItem shuffleChoice;
                if ((shuffleChoice = shuffleMenu.findItem((this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem;
        if ((repeatItem = menu.findItem(R.id.repeat_mode)) != null) {
            final SubMenu repeatMenu;
            if ((repeatMenu = repeatItem.getSubMenu()) != null) {
                final Playlist.RepeatMode repeatMode;
                if ((repeatMode = this.getRepeatMode()) == Playlist.RepeatMode.ALL_TRACKS) {
                    final MenuItem repeatChoice;
                    if ((repeatChoice = repeatMenu.findItem(R.id.repeat_mode_all)) != null) {
                        repeatChoice.setChecked(true);
                    }
                }
                else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    final MenuItem repeatChoice;
                    if ((repeatChoice = repeatMenu.findItem(R.id.repeat_mode_single)) != null) {
                        repeatChoice.setChecked(true);
                    }
                }
                else {
                    final MenuItem repeatChoice;
                    if ((repeatChoice = repeatMenu.findItem(R.id.repeat_mode_off)) != null) {
                        repeatChoice.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 map to sound types 1, 2 and 4 for the stored track; an empty result, as
        // when the request is interrupted, counts as denied. Both pending values are cleared
        // afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMedia(this.pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMedia(this.pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMedia(this.pendingTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: EXPANDED re-expands, SAVED reloads with a one-day
        // limit, and other states leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio317385_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys mirror the reads in onCreate.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is meant to show;
        // otherwise the key is left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById;
            if ((viewById = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; serviceBinding blocks a second bind
        // before onServiceConnected runs.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.obratix.ostsinetroncintayanghilang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.streamControl, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound keeps bindService's result, so a failed bind is tried again on the next
            // start.
            this.cacheBound = this.bindService(new Intent("com.obratix.ostsinetroncintayanghilang.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheControl, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and dropped in onStop.
        if (this.mAudioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obratix.ostsinetroncintayanghilang.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.mAudioServiceReceiver = new AudioServiceReceiver();
            if (this.mAudioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.mAudioServiceReceiver, intentFilter);
            }
        }
        if (this.mRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obratix.ostsinetroncintayanghilang.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.mRingtoneReceiver = new SetRingtoneReceiver();
            if (this.mRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.mRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.mPlaylistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.obratix.ostsinetroncintayanghilang.Audio317385.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (this.mPlaylistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.mPlaylistManagerReceiver, playlistManagerFilter);
            }
        }
        // With a service reference from an earlier connection the controls show its state; with
        // none they show the no-track state.
        this.updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Saved only for expandable lists, and only while the manager is not already saving or
        // expanding.
        if (this.playlistExpandable && !Audio317385_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.mAudioCacheSyncTask != null) {
            this.mAudioCacheSyncTask.cancel(true);
            this.mAudioCacheSyncTask = null;
        }
        // Also unbinds a bind still in progress, so no connection outlives the started state.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.streamControl);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheControl);
            this.cacheBound = false;
        }
        if (this.mAudioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.mAudioServiceReceiver);
            this.mAudioServiceReceiver = null;
        }
        if (this.mRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.mRingtoneReceiver);
            this.mRingtoneReceiver = null;
        }
        if (this.mPlaylistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.mPlaylistManagerReceiver);
            this.mPlaylistManagerReceiver = null;
        }
        // Views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * backgroundColor is the toolbar colour; -1 leaves the controls' background unchanged. foregroundColor goes to
     * applyTheme, where -1 means the colour is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout;
            if ((linearLayout = this.findViewById(R.id.music_controls)) != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(foregroundColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
