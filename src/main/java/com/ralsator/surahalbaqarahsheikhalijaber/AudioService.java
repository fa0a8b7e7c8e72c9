/*
 * Started and bound at once, its core loop is play, then playTrack, then prepareAsync, then
 * onPrepared, with onCompletion and onError moving on through moveOn. setState is the one place a
 * state change spreads: into Playlist.playerState, into the player statuses of the audio cache
 * map, into a STATE_CHANGED broadcast and into the notification. Playlists arrive from the screens
 * through setPlaylist, or from the playlist managers' threads through the static onPlaylist...
 * calls, which reach the live instance in runningService and run on the main thread. The map
 * registered under audio_cache.dat supplies downloaded files and stored positions.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist through MediaPlayer. The screens bind to it (START), hand it
 * their playlist, drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and follow it
 * through local broadcasts. While playing it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Mirrored into Playlist.playerState and carried by name in STATE_CHANGED broadcasts.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.ralsator.surahalbaqarahsheikhalijaber.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * TRACK_INDEX, SEEK_TO, PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT are read from PLAY
     * intents; PLAYER_TYPE goes both in and out.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app get them.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // the cache file both screens select in AudioCacheService; its map holds the downloads
    private static final String CACHE_FILE = "audio_cache.dat";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * The same id serves startForeground and the paused notify, so each replaces the other rather
     * than stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    // the live instance, for the playlist managers' static calls
    private static volatile WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    public PlaybackState state = PlaybackState.Stopped;
    // index in the playlist of the track last played
    public int currentTrack = -1;
    // the PLAYER_TYPE extra of the screen that plays: 0 for Audio215164, 2 for the episode
    public int playerType;
    // errors since a screen last reset it; when it reaches the playlist size playback stops
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next releasePlayer; isPrepared also requires a player.
     */
    private boolean prepared;
    /**
     * Set by setDataSource when a downloaded file is used, cleared by releasePlayer.
     */
    private boolean playingCachedFile;
    private boolean resumePlayback;
    /**
     * Position passed to seekTo once preparation finishes; 0 means no seek.
     */
    private int seekOnPrepared;

    // a PLAY for a playlist the service does not hold waits here until the manager has loaded it
    private String pendingPlaylistId;
    private int pendingTrack;
    private String pendingTitle;

    /**
     * Bound to the main looper so work coming from the managers' threads runs where the player and
     * state live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; recreating an existing channel with the same id is
        // allowed and keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Each new instance replaces the reference, so the static calls always reach the latest
        // one.
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Frees the player, gives up audio focus and drops the notification, whatever state
        // playback was in.
        releasePlayer();
        setControlling(false);
        stopForeground(true);
        // Cleared only if it still points here, so a newer instance that already replaced it is
        // not lost.
        if (runningService.get() == this) {
            runningService = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    /**
     * START binds without playing.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START in particular has no branch here.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT play only when the playlist reports that it moved, using its new
            // current index.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), -1);
            }
        }
        // Not sticky: if the process is killed the service is not recreated until something starts
        // it again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The playlist managers call this from their worker thread after loading a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        updateRunningService(playlist);
    }

    /**
     * The playlist managers call this from their worker thread after expanding a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        updateRunningService(playlist);
    }

    // Posted to the main thread, so it runs before the manager's broadcast reaches the screens.
    private static void updateRunningService(final Playlist newPlaylist) {
        // With no live service, nothing happens here.
        final AudioService service = runningService.get();
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A waiting PLAY for this playlist plays now. A fresh copy of the playlist the service holds
     * replaces it, kept on the current track; while that track is not in the copy, the old
     * playlist stays.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A pending PLAY is identified by the playlist id only; the same id arriving again
        // afterwards is treated as a refresh.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            errorCount = 0;
            playTrack(findTrack(newPlaylist, pendingTrack, pendingTitle), -1);
            return;
        }
        // Ignored when nothing is playing from a playlist, when this is the very object already
        // held, or when Playlist.isSameAs says it is a different playlist.
        if (playlist == null || playlist == newPlaylist || !playlist.isSameAs(newPlaylist)) {
            return;
        }
        int index = -1;
        if (currentItem != null) {
            // The exact track is sought first, then any track with the same uri, so a retitled
            // track is still found.
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
        }
        if (index == -1) {
            return;
        }
        // The copy is given the current index and state before it replaces the old playlist.
        newPlaylist.setCurrentIndex(index);
        currentTrack = index;
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    // The track of that title, when the index no longer points at it
    private static int findTrack(Playlist playlist, int index, String title) {
        AudioItem item = playlist.getItem(index);
        // Example: index 3 with title B, where item 3 is now titled C, scans from 0 and returns
        // the first item titled B; no match or a null title keeps 3.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    private void play(Intent intent) {
        // Without the extra, the previous player type stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Without TRACK_INDEX the playlist's current track is used, or 0 when no playlist is held
        // yet.
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A PLAY naming a playlist other than the one held, or arriving when none is held, goes
        // this way.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Sent when a download finishes, for a playlist the service no longer holds: its
            // manager loads it and takePlaylist plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // The pending fields are set before send, so takePlaylist finds them whenever the
                // load finishes.
                pendingPlaylistId = playlistId;
                pendingTrack = trackIndex;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent leaves nothing waiting and reports the missing
                    // playlist.
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else {
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (playlistId != null) {
            // The title correction applies only to intents that name the playlist.
            trackIndex = findTrack(playlist, trackIndex, intent.getStringExtra(EXTRA_TITLE));
        }
        // Example: index -1 on a five-track playlist becomes 0; on an empty playlist the index
        // stays and playTrack reports the error.
        if (!playlist.isValidIndex(trackIndex) && playlist.size() > 0) {
            // no track picked yet: the first
            trackIndex = 0;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Every check is needed: a stopped service, or a different track at the same index, must
        // restart preparation.
        if (mediaPlayer != null && state != PlaybackState.Stopped && trackIndex == currentTrack
                && item != null && item.isSameAs(currentItem)) {
            // the same track: a paused one resumes, one playing or preparing goes on
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(trackIndex, seekTo);
    }

    /**
     * Starts preparing the playlist's track at index; seekTo below 0 starts at the beginning, or
     * with resume playback at the position the cache holds for it.
     */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // A null item, whether from no playlist or from getItem, stops here before the old player
        // is touched.
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Computed before currentTrack and currentItem change, so the old item still gets its
        // STOPPED cache status below.
        boolean trackChanged = index != currentTrack || !item.isSameAs(currentItem);
        if (trackChanged) {
            // the track left behind no longer plays
            setCacheStatus(currentItem, PlaybackState.Stopped);
        }
        currentTrack = index;
        currentItem = item;
        if (trackChanged) {
            Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
            trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(trackIntent);
        }
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);

        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (seekTo < 0 && resumePlayback && cache != null) {
            // The stored progress is handed straight to seekTo; an explicit SEEK_TO always wins
            // over it.
            seekTo = cache.getProgress(item.uri);
        }
        // Negative values become 0, which onPrepared treats as no seek.
        seekOnPrepared = Math.max(seekTo, 0);

        setControlling(true);
        // Preparing leaves the cache status alone, but it still broadcasts and starts the
        // foreground notification.
        setState(PlaybackState.Preparing);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            setDataSource(item, cache);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure before preparation starts is handled like a player error: counted,
            // reported and skipped.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void setDataSource(AudioItem item, AudioCacheMap cache) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.audioFolder));
            // The descriptor can be closed right after setDataSource, which does not need it to
            // stay open.
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } else if (item.isResource()) {
            // The resource is addressed by its numeric id in an android.resource URI.
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + item.getResourceId(this)));
        } else if (item.isLocalFile()) {
            Uri uri = Uri.parse(item.uri);
            // A file: URI is reduced to its path; a plain path parses with itself as the path.
            mediaPlayer.setDataSource(uri.getPath() != null ? uri.getPath() : item.uri);
        } else {
            // a remote item plays from its downloaded file when the cache holds one
            if (!item.isLiveStream() && cache != null && cache.hasFile(item.uri)) {
                String path = cache.getFilePath(item.uri);
                if (path != null && new File(path).exists()) {
                    mediaPlayer.setDataSource(path);
                    playingCachedFile = true;
                    return;
                }
            }
            mediaPlayer.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        // a pause that came while preparing keeps the prepared track paused
        if (state == PlaybackState.Preparing) {
            // When a PAUSE arrived during preparation the state is Paused, so the player stays
            // unstarted until resume sees prepared and starts it.
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        moveOn(Playlist.AdvanceType.AUTOMATIC);
    }

    /**
     * An unplayable track is reported and skipped. Once as many errors as tracks have come since
     * a screen reset errorCount, playback stops.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Example: with three tracks, the first two errors skip ahead and the third stops
        // playback; takePlaylist resets the count for a pending PLAY.
        errorCount++;
        broadcastError(getString(R.string.error_message, nowPlayingText));
        if (playlist != null && errorCount < playlist.size()) {
            moveOn(Playlist.AdvanceType.MANUAL);
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // The playlist picks the next track by its repeat and shuffle modes; past the end it stops.
    private void moveOn(Playlist.AdvanceType advanceType) {
        if (playlist != null && playlist.next(advanceType)) {
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        broadcastPosition();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus losses are negative codes, transient or not; gaining focus back never resumes
        // playback.
        if (focusChange < 0 && state == PlaybackState.Playing) {
            pause();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            // There is nothing to pause in the player yet; onPrepared sees Paused and leaves the
            // track unstarted.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            // Not prepared yet: returning to Preparing lets onPrepared start the track.
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        if (mediaPlayer != null && prepared) {
            // The final position must be broadcast before release, after which getCurrentPosition
            // returns -1.
            broadcastPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        setControlling(false);
        // stopSelf ends the started part; a service that screens are still bound to stays alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playingCachedFile = false;
    }

    private void setState(PlaybackState newState) {
        // The field is set first so anything reading the service during the broadcasts sees the
        // new state.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        setCacheStatus(currentItem, newState);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem never returns null, so the extra is always present.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    /**
     * The screens read the player's status of a remote item from the audio cache: PLAYING for its
     * downloaded file, STREAMING, PAUSED or STOPPED. A download under way keeps its status.
     */
    private void setCacheStatus(AudioItem item, PlaybackState newState) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only remote items have their cache entries touched, and Preparing leaves the status
        // unchanged.
        if (cache == null || item == null || !item.isRemote() || newState == PlaybackState.Preparing) {
            return;
        }
        CacheItem.CacheStatus status = cache.getStatus(item.uri);
        // Example: a track still downloading that starts streaming keeps DOWNLOADING instead of
        // becoming STREAMING.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }
        if (newState == PlaybackState.Playing) {
            status = playingCachedFile ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
        } else {
            status = newState == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED;
        }
        cache.setStatus(item.uri, status);
    }

    /**
     * Foreground with the now-playing text while preparing or playing; a paused track keeps its
     * notification, a stopped one removes it.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // Not ongoing while paused, so a paused notification can be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // tapping it opens the screen that owns the playlist
            Intent ownerIntent = new Intent();
            ownerIntent.setClassName(this, playlist.ownerClassName);
            ownerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // target each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, ownerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            // Leaving the foreground while keeping the notification, then notifying with the same
            // id, swaps in the paused icon.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // -1 when no track is prepared; the file is the empty string when nothing has played.
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * "Take control of audio": true asks for the audio focus, false gives it up. Losing the focus
     * pauses playback.
     */
    public void setControlling(boolean controlling) {
        if (controlling) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * With resume playback on, a track played without a SEEK_TO starts at the position the audio
     * cache holds for it.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    /**
     * @return the duration in milliseconds, 0 before the track is prepared
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    /**
     * @return the position in milliseconds, -1 when no track is prepared
     */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Before the track is prepared the position is kept for when it is.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            // A seek is only kept while Preparing; in Paused or Stopped without a prepared player
            // the position is dropped.
            seekOnPrepared = position;
        }
    }

    /**
     * @return the item last played, or the empty item
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlayingCachedFile() {
        return mediaPlayer != null && playingCachedFile;
    }

    /**
     * @return true while a remote item plays from the network rather than from its download
     */
    public boolean isStreaming() {
        return mediaPlayer != null && currentItem != null && currentItem.isRemote() && !playingCachedFile;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist only; currentTrack, currentItem and the player are left as they
        // are.
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not stored anywhere.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
