/*
 * Owns one MediaPlayer and one current Playlist. onStartCommand turns PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents into play, pause, stop and load calls, and the player's prepared, completion
 * and error callbacks move through the playlist. Every state change goes through setState, which
 * updates the playlist's copy, toggles the foreground notification and broadcasts STATE_CHANGED. A
 * static instance lets playlist managers hand over lists from their worker threads, and
 * receivePlaylist applies them on the main thread. Audio focus is requested on each start and
 * given up on stop or destroy.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, driven by the screens' action intents, and
 * reports its state, position, now-playing text, track changes and errors as local broadcasts. It
 * runs in the foreground while a track prepares or plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.obratix.ostsinetroncintayanghilang.audio.action.";
    private static final String EXTRA = "com.obratix.ostsinetroncintayanghilang.extra.";
    private static final String BROADCAST = "com.obratix.ostsinetroncintayanghilang.broadcast.";
    private static final String CHANNEL_ID = "audio_service";
    /**
     * The running service, so the playlist managers can hand it a loaded or expanded list.
     */
    private static AudioService instance;
    /**
     * Tracks that failed since the screens last reset it. A failed track is skipped while the
     * count is below the playlist size; once every track has failed once, playback stops.
     */
    public int errorCount = 0;
    /**
     * Set when a transient loss of audio focus paused playback, which resumes when focus returns.
     */
    private boolean autoResume = false;
    /**
     * Set by a pause pressed while the track prepares, so it is left paused once prepared.
     */
    private boolean pauseWhenPrepared = false;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The track the player holds, which stays when another list is handed over.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the last PLAY intent and echoed in every STATE_CHANGED broadcast; 0 when that
     * intent had none.
     */
    private int playerType = 0;
    /**
     * The id of a playlist whose load this service requested to play pendingTrack of it.
     */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set.
     */
    private int pendingTrack;
    /**
     * Also used as the request code of the notification's PendingIntent.
     */
    private final int notificationId = NotificationIds.nextId();
    private MediaPlayer player;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcaster;

    /**
     * Hands the running service the loaded list when it has the id of its playlist or of a PLAY
     * waiting for it. Managers call this on their worker thread, so the hand-over is posted to
     * the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = AudioService.instance;
        if (service != null) {
            // Posting puts receivePlaylist on the same thread as the action intents and player
            // callbacks, so it never interleaves with them.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(playlist);
                }
            });
        }
    }

    /**
     * The managers pass the list the expansion started from, usually the screens' empty skeleton,
     * which would replace a playing list; the expanded list reaches the service through the
     * screens' PLAYLIST_EXPANDED receivers, so nothing is handed over here.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
    }

    private void receivePlaylist(final Playlist newPlaylist) {
        // PLAY for a list id the service lacks stores that id and, say, track 2. When a list with
        // that id arrives, the pending id is cleared before play(2), so a later list with the same
        // id takes the other branch.
        if (this.pendingPlaylistId != null && this.pendingPlaylistId.equals(newPlaylist.id)) {
            this.pendingPlaylistId = null;
            this.playlist = newPlaylist;
            this.play(this.pendingTrack);
        }
        else if (newPlaylist.hasSameId(this.playlist)) {
            // A list with the id of the current one keeps its modes and points at the track being
            // played, so playback goes on where it is.
            newPlaylist.repeatMode = this.playlist.repeatMode;
            newPlaylist.playlistMode = this.playlist.playlistMode;
            final int index = newPlaylist.indexOf(this.currentItem);
            // A current track absent from the new list leaves the new list's own index in place.
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            this.playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioService.instance = this;
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // One player lives as long as the service; each track reuses it through reset in load.
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // Channels exist only from API 26. IMPORTANCE_LOW plays no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        this.player.release();
        // release frees the player's native resources, and clearing the static instance stops
        // managers from handing lists to a destroyed service.
        this.audioManager.abandonAudioFocus(this);
        AudioService.instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * A PLAY naming a playlist this service does not hold starts that playlist's load intent and
     * plays the track once onPlaylistLoaded hands the list over. START only binds.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (this.getPlayAction().equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load starts only when the intent names a list and a way to load it, and the held
            // list is missing or has another id; otherwise the index plays in the held list.
            if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrack = index;
                try {
                    loadIntent.send();
                }
                catch (final PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves pendingPlaylistId set, so nothing plays until
                    // a list with that id arrives.
                    e.printStackTrace();
                }
            }
            else {
                this.play(index);
            }
        }
        else if (this.getPauseAction().equals(action)) {
            this.pause();
        }
        else if (this.getStopAction().equals(action)) {
            this.stop();
        }
        else if (this.getNextAction().equals(action)) {
            // When next returns false the player is left as it is.
            if (this.playlist.next(Playlist.AdvanceType.MANUAL)) {
                this.load(this.playlist.getCurrentIndex());
            }
        }
        else if (this.getPreviousAction().equals(action)) {
            if (this.playlist.previous()) {
                this.load(this.playlist.getCurrentIndex());
            }
        }
        // Nothing is restarted with a null intent after the process dies.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The player goes on with its track; next and previous move from the new list's index.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return this.playlist != null ? this.playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * True once the track is prepared, while it plays or is paused.
     */
    public boolean isPrepared() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /**
     * True when the current track is played from its URL rather than from an asset.
     */
    public boolean isStreaming() {
        return this.currentItem != null && this.currentItem.isRemote();
    }

    /**
     * The position in milliseconds, -1 while no track is prepared.
     */
    public int getPosition() {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, -1 while no track is prepared.
     */
    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (this.isPrepared()) {
            this.player.seekTo(position);
            this.broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Resumes the track at the index when the player holds it, and loads the track otherwise.
     */
    private void play(final int index) {
        // When getItem gives null, or there is no playlist, the call ends without touching the
        // player or the state.
        final AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // PLAY of the prepared track resumes it from its position. PLAY of any other index, or of
        // the same track while still preparing, reloads from the start.
        if (this.isPrepared() && item.isSameTrackAs(this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            this.start();
        }
        else {
            this.load(index);
        }
    }

    /**
     * Prepares the track at the index: an asset from the playlist's folder, any other track from
     * its URL. A track that cannot be opened fails at once.
     */
    private void load(final int index) {
        final AudioItem item = this.playlist.getItem(index);
        // The index, current item and now-playing text are updated and broadcast before the source
        // is set, so the screens show the new track even if it then fails.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        // A track with an empty or null title shows its URL instead.
        this.nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        this.broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        this.broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", this.nowPlayingText));
        // reset returns the player to its idle state, the only state in which setDataSource is
        // allowed.
        this.player.reset();
        try {
            if (item.isAsset()) {
                // Asset urls are file names relative to the playlist's folder; folder "music" and
                // url "a.mp3" open "music/a.mp3".
                final AssetFileDescriptor fd = this.getAssets().openFd(this.playlist.folder + "/" + item.url);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // Closing right after setDataSource is allowed, as the player no longer needs
                    // the caller's descriptor once the call returns.
                    fd.close();
                }
            }
            else {
                this.player.setDataSource(item.url);
            }
            // Cleared before preparing, so a pause pressed during an earlier track's preparation
            // does not pause this one.
            this.pauseWhenPrepared = false;
            this.player.prepareAsync();
            // onPrepared is delivered later on the main thread, so Preparing is always broadcast
            // before Playing or Paused.
            this.setState(PlaybackState.Preparing);
        }
        catch (final IOException e) {
            this.onTrackFailed();
        }
    }

    private void start() {
        // Focus is requested on every start, including resumes after a pause.
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.player.start();
        this.setState(PlaybackState.Playing);
    }

    private void pause() {
        // A pause while stopped or already paused does nothing.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
        }
        else if (this.state == PlaybackState.Preparing) {
            this.pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // reset drops the track, so isPrepared turns false and a later PLAY of the same index
        // loads it again.
        this.player.reset();
        this.audioManager.abandonAudioFocus(this);
        this.setState(PlaybackState.Stopped);
    }

    /**
     * Counts the failure and skips to the next track until every track has failed once. The
     * ERROR broadcast comes before the next track's Preparing, or after Stopped, so the screens
     * are left showing the message only when playback ends.
     */
    private void onTrackFailed() {
        this.errorCount++;
        // With three tracks and the count at 0, failures 1 and 2 skip ahead when next finds a
        // track. Failure 3 is not below 3, so playback stops, and next is not even called.
        final boolean skip = this.errorCount < this.playlist.size() && this.playlist.next(Playlist.AdvanceType.MANUAL);
        if (!skip) {
            this.stop();
        }
        this.broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", this.getString(R.string.unable_to_play_track, this.nowPlayingText)));
        if (skip) {
            this.load(this.playlist.getCurrentIndex());
        }
    }

    /**
     * Mirrors the state into the playlist and broadcasts it. While preparing or playing the service
     * is in the foreground; a paused track keeps its notification.
     */
    private void setState(final PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // startForeground is called again for each Preparing and Playing, which also refreshes
            // the notification's title with the current track.
            this.startForeground(this.notificationId, this.buildNotification());
        }
        else {
            this.stopForeground(state == PlaybackState.Stopped);
        }
        this.broadcaster.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
    }

    /**
     * Tapping the notification opens the screen whose class name is the playlist's id.
     */
    private Notification buildNotification() {
        // FLAG_UPDATE_CURRENT makes an existing pending intent with this request code carry this
        // intent's current extras.
        final Intent intent = new Intent().setClassName(this, this.playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, this.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // A pause pressed during preparation ends here as Paused at the start of the track,
        // without taking audio focus.
        if (this.pauseWhenPrepared) {
            this.setState(PlaybackState.Paused);
        }
        else {
            this.start();
        }
    }

    /**
     * Moves on by the playlist's repeat mode and order; past the last track without repeat,
     * playback stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (this.playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            this.load(this.playlist.getCurrentIndex());
        }
        else {
            this.stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        this.onTrackFailed();
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * A transient loss pauses and sets autoResume, so the track plays on when focus returns; a
     * permanent loss only pauses.
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // The track must still be paused, so one stopped during the loss stays stopped;
            // autoResume is cleared on every gain, resumed or not.
            if (this.autoResume && this.state == PlaybackState.Paused) {
                this.start();
            }
            this.autoResume = false;
        }
        else if (this.state == PlaybackState.Playing) {
            this.pause();
            // Only AUDIOFOCUS_LOSS leaves autoResume false; LOSS_TRANSIENT and
            // LOSS_TRANSIENT_CAN_DUCK set it.
            this.autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }
}
