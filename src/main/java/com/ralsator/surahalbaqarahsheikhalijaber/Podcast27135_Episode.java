/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services: a player service and an audio cache service. onStart fetches the loaded playlist,
 * shows the chosen track, binds both services and registers three local broadcast receivers, and
 * onStop asks the cache to save, unbinds, unregisters and drops cached views. User actions from
 * the buttons, the context menu and the options menu call a bound service directly or, when it is
 * unbound, send it an intent. Results come back as broadcasts that update the status text, seek
 * bar, play/pause controls and menu items. Fields such as playlist, trackIndex, audioService and
 * audioCacheService are shared state that most methods read and null-check.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single podcast episode, with playback and download controls.
 */
public class Podcast27135_Episode extends AndromoActivity {
/**
 * Looked up lazily by getSeekBar and updateSeekBar, and set to null in onStop, so any method may
 * find it null and must look it up again.
 */
private SeekBar seekBar;

    /**
     * Returns the cache service's status for the file, or defaultStatus when the cache is unbound
     * or reports NONE. Example: while a stream not held in the cache is playing, the cache reports
     * NONE, so refreshPlaybackState shows PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName, CacheItem.CacheStatus defaultStatus) {
        // Starting from NONE means an unbound cache service also falls through to defaultStatus
        // below.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getStatus(fileName);

        if (status == CacheItem.CacheStatus.NONE)
            status = defaultStatus;
        return status;
    }

    /**
     * Callers test the result for null and then use the seekBar field directly, which works
     * because this call has just stored the view there.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * A textColor of -1 means no color was supplied, so the toolbar theme's primary text color is
     * resolved instead. If that theme attribute is missing (id 0), themeColor keeps its previous
     * value. The chosen color then tints the play and pause icons and five text views.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemeWrapper(this, id));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with themeColor.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null)
            txtView.setTextColor(themeColor);
        txtView = (TextView) findViewById(R.id.status_text);
        if (txtView != null)
            txtView.setTextColor(themeColor);
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null)
            txtView.setTextColor(themeColor);

        txtView = (TextView) findViewById(R.id.track_text);
        if (txtView != null)
            txtView.setTextColor(themeColor);
        txtView = (TextView) findViewById(R.id.date_text);
        if (txtView != null)
            txtView.setTextColor(themeColor);
    }

    /**
     * Adds the item only if no item with this id exists yet, so a context menu rebuilt for several
     * anchor views gets no duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(Menu.NONE, id, Menu.NONE, textId);
    }

    /**
     * Position of the parent screen's class in activity_000_classes. onCreate fills it in, and it
     * stays -1 when no entry matches.
     */
    int parentIndex = -1;

    /**
     * Playlist position of the episode on screen, or -1 before any track is shown. showTrack sets
     * it, and it is saved under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Play mode for remote episodes that are not cached. onStart reads it from PodcastPreferences,
     * and playTrack streams when it is STREAM and otherwise downloads first.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Static and false by default. The download, cancel and delete options menu items and the
     * download context menu entries appear only while it is true.
     */
    private static boolean downloadsEnabled;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Obtained in onCreate, before onStart registers the receivers with it and onStop unregisters
     * them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * startService keeps the player running apart from this binding. Binding happens only when not
     * yet bound, and playerBindRequested lets onStop unbind later. When already bound,
     * onServiceConnected will not fire again, so the seek bar is refreshed here instead.
     */
    private void startPlayerService(Intent serviceIntent) {
        // start service with onStartCommand and keep running
        startService(serviceIntent);
        if (!serviceBound) {
            playerBindRequested = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Reads the playerType field at click time, so a play-mode change picked up in onStart applies
     * to the next click.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playerType);
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Shows either the play or the pause button depending on the playback status.
     */
    private void updateControls(boolean isPlaying) {
        // Each view is looked up once and kept, so later calls skip findViewById.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        // The whole buttons area gets the same handler as the visible button, so a tap anywhere on
        // it pauses while playing and plays otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * The TextView is also read by the blink timer and stopBlink, so blinking does nothing until
     * this method or another lookup has stored it.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeText == null)
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeText != null)
            this.currentTimeText.setText(currentTimeText);
    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeText == null)
            this.totalTimeText = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeText != null)
            this.totalTimeText.setText(totalTimeText);
    }

    /**
     * STOPPED and READY clear the text, and every other status shows its display text. The view
     * reference is dropped in onStop and found again on the next call.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        // Example: PAUSED shows PAUSED's display text, while STOPPED shows an empty line under the
        // controls.
        if (statusText != null)
            statusText.setText((status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) ? "" : status.getDisplayText(this));
    }

    /**
     * Uses the same view as setStatusText, so a raw message and a status overwrite each other, and
     * the last call wins.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);
    }

    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, so every visibility
     * update checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;

    /**
     * Returns without changes when there is no playlist or the index has no item, and trackIndex
     * then keeps its old value. Otherwise it fills the header texts, then cache status, saved
     * position, duration, menu items and playback controls for the new track.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String date = "";
        // A parseable publish date is shown relative to now at minute granularity with
        // abbreviations, and an unparseable one is shown as the raw string.
        if (item.publishDate != null && item.publishDate.length() > 0) {
            Date rssDate = DateParser.parse(item.publishDate);
            Date currentDate = new Date();
            if (rssDate != null)
                date = DateUtils.getRelativeTimeSpanString(rssDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.publishDate;
        }

TextView titleTextView = (TextView)findViewById(R.id.title_text);
if (titleTextView != null) titleTextView.setText(title);
        String trackText = "";
TextView trackTextView = (TextView)findViewById(R.id.track_text);
if (this.trackIndex != -1 && playlist != null) {
    // The index is shown 1-based: trackIndex 0 in a 12-item playlist gives the arguments 1 and 12.
    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
} else {
            if (trackTextView != null)
                trackTextView.setVisibility(View.GONE);
        }

TextView dateTextView = (TextView)findViewById(R.id.date_text);
// The date line is hidden when no date text was produced, which includes an empty or missing
// publish date.
if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
} else {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }

TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null)
            descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);

TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
View artistLine = findViewById(R.id.artist_line);
TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
} else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        // The download bar is hidden unless this episode is downloading, so a bar left over from
        // the previous track does not stay on screen.
        updateCacheStatus(item.uri);
        if (getCacheItemStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        // Puts the position saved in the cache for this uri onto the seek bar before any live
        // position from the player replaces it.
        restoreSavedPosition(item.uri);

        // item.duration is in seconds, while the seek bar works in milliseconds like the player
        // and cache positions. For example, 95 seconds gives a maximum of 95000.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormat.formatSeconds(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Changing trackIndex changes which menu items apply, so both menu refreshes run after it
        // is set.
        updateGotoMenuItem();
        refreshMenuItems();

        refreshPlaybackState();
    }

    /**
     * Reads the state from the bound player and returns when it is unbound. It differs from
     * applyPlaybackState only in that the controls follow isPlaying() instead of a state from a
     * broadcast.
     */
    private void refreshPlaybackState()
    {
        if (audioService == null)
            return;

        updateControls(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        // Playing restarts seek updates and stops blinking. The status comes from the cache when
        // it has one for the current uri, else PLAYING.
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            // While paused, the elapsed time flashes until a later state calls stopBlink.
            startBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped zeroes the seek bar and time. With no cache status the fallback is STOPPED,
            // which setStatusText renders as empty.
            resetProgress();
            stopBlink();
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist == null)
                return;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Takes the state reported in a STATE_CHANGED broadcast, so the play/pause controls switch
     * even while audioService is null. updateSeekBar then returns early in that case.
     */
    private void applyPlaybackState(AudioService.PlaybackState state)
    {
        updateControls(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist == null)
                return;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or item. The receivers reject empty uris
     * before comparing, so the empty string never matches a broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
    }

    /**
     * Compares against this activity's playlist object, whose current index may be the service's
     * own instance after onServiceConnected.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service holds the same playlist, whatever its state, so a stopped service
     * with this playlist still counts.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Like isPlaylistPlaying, and additionally requires the service's current track to be the one
     * on screen.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
    }

    /**
     * False while the cache is unbound. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = getCacheItemStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = getCacheItemStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = getCacheItemStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Changes a menu item only when its visibility differs from the computed one, and invalidates
     * the options menu at most once per call. With no cache service or no playlist, all three
     * download-related items are hidden.
     */
    private void refreshMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean needRefresh = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needRefresh = true;
            }
            if (needRefresh)
                supportInvalidateOptionsMenu();
            return;
        }

        String uri = getCurrentUri();
        AudioItem item = playlist.getItem(trackIndex);
        // Counts only remote items the cache does not hold yet. Local files and finished downloads
        // hide the download and cancel items.
        boolean isEpisode = item != null && item.isRemote() && !audioCacheService.hasFile(uri);
        boolean needRefresh = false;
        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean shouldBeVisible = (isEpisode && isDownloadable(uri));
            if (visible != shouldBeVisible) {
                downloadItem.setVisible(shouldBeVisible);
                needRefresh = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            // Here only DOWNLOADING shows the cancel item, while onPrepareOptionsMenu also shows
            // it for QUEUED.
            boolean shouldBeVisible = (isEpisode && isDownloading(uri));
            if (visible != shouldBeVisible) {
                cancelDownloadItem.setVisible(shouldBeVisible);
                needRefresh = true;
            }
        }
        if (deleteItem != null) {
            boolean visible = deleteItem.isVisible();
            boolean shouldBeVisible = (isEpisode && audioCacheService.hasFile(getCurrentUri()));
            if (visible != shouldBeVisible) {
                deleteItem.setVisible(shouldBeVisible);
                needRefresh = true;
            }
        }

        if (needRefresh)
            supportInvalidateOptionsMenu();
    }

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheItemStatus(String uri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Does nothing while the cache is unbound, so the status text keeps whatever was last shown.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null)
            setStatusText(audioCacheService.getStatus(uri));
    }

    /**
     * The item is visible when the service is playing this playlist but the playlist's current
     * index differs from the shown track. It offers a jump back to the playing episode, and the
     * menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only a positive saved position is applied. A saved 0 leaves the seek bar where it is.
     */
    private void restoreSavedPosition(String uri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Looks the seek bar up itself, because onStop may have cleared the field.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on each call because onStop clears the field. It shows the
     * player's live position when the player is prepared on this exact track, otherwise the
     * position saved in the cache. Each call installs a fresh change listener and finally sets the
     * play/pause controls.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isTrackValid = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);

        if (audioService.isPrepared() && isTrackValid) {
            // The player's duration replaces the maximum set from the item's duration in
            // showTrack.
            seekBar.setMax(audioService.getDuration());

            int currentPosition = audioService.getCurrentPosition();
            String currentTimeText;
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                currentTimeText = TimeFormat.formatMillis(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }

            setCurrentTimeText(currentTimeText);

            int totalTime = audioService.getDuration();
            String totalTimeText;
            if (totalTime > 0)
                totalTimeText = TimeFormat.formatMillis(totalTime);
            else
                totalTimeText = "0:00";

            setTotalTimeText(totalTimeText);

            // Only a playing track schedules seekUpdater, which then reposts itself each second
            // while playback continues.
            if (audioService.isPlaying()) {
                // Schedule the next position update
                seekBar.postDelayed(seekUpdater, 1000);
            }
        } else {
            // Not the player's active track, or the player is not prepared, so the cache's saved
            // progress is shown. Without a cache or an item, the bar goes to zero.
            AudioItem item = null;
            if (playlist != null)
                item = playlist.getItem(trackIndex);

            if (audioCacheService != null && item != null) {
                int currentPosition = audioCacheService.getProgress(item.uri);
                String currentTimeText;
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    currentTimeText = TimeFormat.formatMillis(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);
            } else
                seekBar.setProgress(0);
        }

        // Handles only drags by the user. The player seeks only when it is on this track, but the
        // time text and the cache's saved progress always move. That lets a later playTrack start
        // from the dragged spot through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isTrackValid = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
                    if (isTrackValid)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.formatMillis(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the player is playing this very track. Playback of
        // another track leaves the play button visible.
        updateControls(audioService.isPlaying() && isTrackValid);
    }

    /**
     * Flipped by each blink tick. stopBlink does not reset it, so the next blink run starts from
     * its last value.
     */
    private boolean blinkVisible;

    /**
     * Each tick flips the elapsed-time text between visible and invisible. blinkVisible
     * starts false, so the first tick hides the text.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeText != null) {
                                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * This starts the blink timer, so the elapsed-time text flashes on and off while playback is
     * paused. stopBlink ends the flashing.
     */
    private void startBlink() {
        // Only starts the timer. The text view itself is touched by the tick runnable above.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Acts only once the elapsed-time view has been looked up. It sets the view visible again
     * because a tick may have left it invisible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted on the seek bar, so it runs on the main thread. It updates the display only for the
     * active track, but keeps reposting itself every 1000 ms as long as the player is playing. It
     * stops once playback pauses or stops, or after onStop clears seekBar or audioService.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isTrackValid = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
                    if (isTrackValid) {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Reacts to the player's local broadcasts, which are registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.CURRENT_ITEM");

                // Unless the broadcast is for player type 2 and its item is this playlist's
                // current item on the shown track, the screen shows an idle track. Example:
                // viewing track 3 while the service plays track 5 zeroes the progress and shows
                // the play button.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Reset the progress display
                    resetProgress();
                    updateControls(false); // show the play button
                    stopBlink();
                    return;
                }

                // stateName must be the exact name of a PlaybackState constant. valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is absent.
                applyPlaybackState(AudioService.PlaybackState.valueOf(stateName));
                // A change to Playing can make the shown track differ from the playing one, so the
                // goto item is re-evaluated.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    updateGotoMenuItem();
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILE");
                // Positions for other files are ignored. For this file the position is shown and
                // also stored in the cache, so it survives leaving the screen.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, seekPosition);
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now-playing text
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track unless that track is already on screen.
                int track = intent.getIntExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TRACK_INDEX", -1);
                if (track != Podcast27135_Episode.this.trackIndex)
                    showTrack(track);
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.ERROR".equals(action)) {
                // An error is shown only while the player is bound.
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Acts only when the bound player is on this playlist and track. The cache is marked PAUSED
     * first, then the pause is sent as a PAUSE intent to the service rather than called directly.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);

            Intent pauseIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Requires a valid track index. It first hands this playlist to the bound player as type 2 and
     * makes it the controlling player. Then it branches: local files and resources play directly;
     * remote non-live items play from the cache if held, stream in STREAM mode, or otherwise start
     * a download. Live streams get no action.
     */
    private void playTrack(PlayerType playerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // Take control of audio
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setControlling(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isResource()) {
                    Intent playIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 2);
                    // Playback starts from the seek bar's position, and the same value is saved to
                    // the cache so the cache stays in step.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekTo);
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlayerService(playIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasFile(item.uri)) {
                            // Reuse cached file
                            Intent playIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);

                            // If the player is already on this file, its own isStreaming() decides
                            // the label. Otherwise the cached file is reported as PLAYING.
                            boolean isStreaming;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                                isStreaming = audioService.isStreaming();
                            else
                                isStreaming = false;
                            setStatusText(isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startPlayerService(playIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            // Send a song command to the player service
                            Intent playIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);

                            // The inverse check for streaming: if the player is on this file and
                            // already plays the cached copy, the label is PLAYING, otherwise
                            // STREAMING.
                            boolean isPlaying;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                                isPlaying = audioService.isPlayingCachedFile();
                            else
                                isPlaying = false;
                            setStatusText(isPlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startPlayerService(playIntent);
                        } else if (isDownloadable(item.uri)) {
                            // Not yet downloaded, must download first since Download playback mode is selected
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                if (NetworkUtils.isStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // A false result means the cache service could not start the
                                    // download, and the user is told by a toast.
                                    if (!audioCacheService.downloadAudio(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * The Bound flags turn true once a connection delivers its service. The BindRequested flags
     * turn true when bindService is called, keep onStart from binding twice, and tell onStop
     * whether to unbind.
     */
    private boolean serviceBound, cacheBound;
    private boolean playerBindRequested, cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder may yield null. serviceBound then stays false; onStop still unbinds the
            // connection.
            audioService = (AudioService)binder.service.get();
            if (audioService == null)
                return;
            serviceBound = true;
            updateSeekBar();

            // Reconciles playlists. An empty service gets this one. An equal one replaces ours, so
            // index and state come from the service. A different one is replaced only when the
            // service is not preparing, playing or paused, so another playlist's active playback
            // is not taken over.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance lets getCurrentIndex and playerState
                        // reflect playback without further syncing.
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing && servicePlaylist.playerState != AudioService.PlaybackState.Playing && servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                supportInvalidateOptionsMenu();
                // Restores the blinking time when this track is the service's paused item,
                // matching what applyPlaybackState shows for a pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem()))
                            startBlink();
                    }
                }
            } else {
                // With no playlist of our own, the service's playlist is adopted when it is
                // non-empty and of player type 2. Its owner must match this class by exact name or
                // by the owner name appearing in the class name, and then its current track is
                // shown.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast27135_Episode.this.getClass().getName();
                    if (className.equals(audioServicePlaylist.ownerClassName) || className.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the service reference so every later use falls back to its unbound path.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Unlike the player connection, cacheBound turns true even if the binder yields no service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Cache service is now bound. Load the cache contents.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast27135_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // For the track the player is actively on, the live position from the
                        // player wins over the saved one.
                        boolean isActiveTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
                        if (!isActiveTrack)
                            restoreSavedPosition(item.uri);
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the service so every cache-dependent path returns to its fallback.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles download progress and results for the episode on screen. Broadcasts for any other
     * uri are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TOTAL_BYTES", 0);
                        // With a known total, the bar is sized in kilobytes and hides itself once
                        // progress reaches the total's kilobytes. An unknown total of 0 shows only
                        // the byte count and leaves the bar untouched.
                        if (total > 0) {
                            setStatusMessage(TimeFormat.formatBytes(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int maxKb = TimeFormat.toKilobytes(total);
                            int progressKb = TimeFormat.toKilobytes(progress);

                            if (downloadProgressBar == null)
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(maxKb);
                                downloadProgressBar.setProgress(progressKb);
                                downloadProgressBar.setVisibility(progressKb < maxKb ? View.VISIBLE : View.GONE);
                            }
                        } else
                            setStatusMessage(TimeFormat.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        // Progress can move the episode from queued to downloading, which changes
                        // the cancel item, so the menus are refreshed.
                        refreshMenuItems();
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.ERROR_MESSAGE");
                    // A message from the downloader is shown inside error_message. Without one,
                    // the generic ERROR status is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);

                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Except for LOADED, each action applies only when its uri
     * equals the shown episode's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILENAME");
                // Only loads of the two files this screen selects and merges lead to a menu
                // refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27135_cache.dat")))
                    refreshMenuItems();
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    refreshMenuItems();
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    refreshMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // The status is stored as DOWNLOADED. When the player is bound, its current
                    // position is stored with it. Without a player, seekTo stays -1 and only the
                    // status is written.
                    if (audioCacheService != null && playlist != null) {
                        int seekTo = -1;
                        if (audioService != null)
                            seekTo = audioService.getCurrentPosition();
                        if (seekTo != -1)
                            audioCacheService.setProgressAndStatus(fromUri, seekTo, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Shows the deleted message, then after 4000 + 500 = 4500 ms replaces it with
                    // the live state: PLAYING or PAUSED from the player, else the cache status.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    else {
                                        if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else {
                                    if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                refreshMenuItems();
                            }
                        }, 4000 + 500);
                    }
                    Toast.makeText(Podcast27135_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors and status changes carry the uri under the FILE extra, not
                // FROM_URI.
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    refreshMenuItems();
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.STATUS");
                    if (statusStr != null) {
                        // statusStr must name a CacheStatus constant exactly, or valueOf throws
                        // IllegalArgumentException.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        setStatusText(status);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Last toolbar background color applied to the controls and the header.
     */
    private int toolbarColor;

    /**
     * Called with toolbar swatch colors. It paints the control bar and the episode header, then
     * passes the text color on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // -1 means no background color is given. The backgrounds then keep their layout colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
        }
        // textColor is passed on even when it is -1. applyThemeColor then falls back to the
        // theme attribute.
        applyThemeColor(textColor);
    }

    /**
     * May be replaced by the service's instance in onServiceConnected, or by the manager's loaded
     * playlist in onStart and onNewIntent.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The view containing the playback controls -- can be used as a context menu anchor object.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the constructing thread's looper, which is the main thread for an activity, so
     * the delayed status restore runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Color used by applyThemeColor until a theme or swatch color replaces it.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Created once, so updateControls can switch buttonsView between them without new allocations.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();
    private View.OnClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the controls, wires the buttons and context menus, finds the parent index, restores
     * the saved track, loads the ad, routes the volume keys to music, and applies the theme color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27135_activity_title);

        // NO_ID keeps the inflated root's own layout id instead of giving it the stub's id. If
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons lets a long press open the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The outer loop runs once, for level 0. An entry matches when the package name, a dot and
        // the entry together equal the fixed class name, and its position becomes parentIndex.
        if (parentIndex == -1) {
            int topId = R.array.activity_000_classes;
            for (int level = 0; level <= 0; ++level) {
                parentIndex = -1;
                String[] parentClasses = getResources().getStringArray(topId);
                String packagePrefix = getPackageName() + ".";
                int numPeers = parentClasses.length;
                for (int i = 0; i < numPeers; ++i) {
                    if ("com.ralsator.surahalbaqarahsheikhalijaber.Podcast27135".equals(packagePrefix + parentClasses[i])) {
                        parentIndex = i;
                        break;
                    }
                }
                if (parentIndex != -1)
                    break;
            }
        }

        // On a fresh instance playlist is not set yet, so only trackIndex is restored here, and
        // onStart shows that track.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            // Get extras of launch intent
            Intent intent = getIntent();

            if (intent != null) {

                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast27135_PlaylistManager.getLoadedPlaylist();

                showTrack(trackIndex);
            }
        }

LinearLayout anchor = (LinearLayout)findViewById(R.id.contentAdLayout);
AdHelper.loadAd(this, anchor);

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from the current state. Remote episodes not yet cached get
     * download, cancel, stream, pause and stop entries. Other items get play, pause and stop.
     * Rewind and delete are added for both. Nothing is added while the cache or the playlist is
     * missing. The ids 11 to 19 are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentUri())) {
                // Download entries need downloadsEnabled and a status that isDownloadable accepts.
                if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only while the episode is not already streaming, downloading, downloaded or in playback
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the seek bar is past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            // Delete appears whenever the cache holds the file, which for remote items only
            // happens in the branch above the else.
            if (audioCacheService.hasFile(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Each case acts through the bound cache or player service. Download and delete fall back to
     * intents for the cache service when it is unbound. Cases 14 and 15 go on to the final return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets a new request code from IdGenerator
                        // for its autoplay PendingIntent.
                        int code = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast27135.createAutoplayIntent(this, playlist, trackIndex, audioItem.title, code);

                        if (audioCacheService != null)
                            audioCacheService.downloadAudio(getCurrentUri(), false, true, pendingIntent);
                        else {
                            // Send a cache command to the cache service
                            Intent cacheIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", getCurrentUri());
                            cacheIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null)
                    audioCacheService.downloadAudio(getCurrentUri(), false);
                else {
                    // Send a cache command to the cache service
                    Intent cacheIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case 14:
                // Streams whatever play mode the preferences set. Case 15 follows the mode stored
                // in playerType.
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(playerType);
                break;
            case 16:
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    // Rewinds the player and zeroes the progress saved for the playlist's current
                    // item. The seek bar is reset only if this screen shows the active track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteCached(getCurrentUri());
                else {
                    // Send a delete command to the cache service
                    Intent deleteIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later refreshes can
     * toggle them without a menu lookup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown in the toolbar with the share icon.
        // Otherwise it is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs the same ad load as onCreate into contentAdLayout when the base asks for a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
LinearLayout anchor = (LinearLayout)findViewById(R.id.contentAdLayout);
AdHelper.loadAd(this, anchor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes the manager's loaded playlist only if one exists, and shows a track only when the new
     * intent carries TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Use the currently loaded playlist if there is one
            Playlist playlist = Podcast27135_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
                this.playlist = playlist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Options menu actions mirror the context menu. Download and delete fall back to intents when
     * the cache is unbound, while cancel does nothing then.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCached(getCurrentUri());
                else {
                    // Send a delete command to the cache service
                    Intent deleteIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.downloadAudio(getCurrentUri(), false);
                else {
                    // Send a cache command to the cache service
                    Intent cacheIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track. A toast is shown when there is no current
                // index or no playlist.
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.share:
            {
                // The shared text is "title (artist, album, date) uri". Only present parts go in,
                // and a date is added only when it parses. Example: title "Ep 1" with only an
                // artist "A" and a parsed date gives "Ep 1 (A, <date>) <uri>". With no playlist,
                // the activity title is shared instead.
                String title = "";
                String text = getTitle().toString();
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publishDate = audioItem.publishDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = publishDate != null && publishDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null)
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }
                        title = title + " ";
                        title = title + audioItem.uri;
                    }
                    text = title;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // listening_to wraps the built text, and the system chooser picks the receiving
                // app for the plain-text send.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(sendIntent);
                return true;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
        }
        // For "Up" button support
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is prepared. Goto needs the service on this
     * playlist with a current index other than the shown one. The download items need
     * downloadsEnabled, a bound cache and a playlist, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPlaylistPlaying = false;
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistPlaying && trackIndex != -1 && trackIndex != this.trackIndex);
            } else
                gotoCurrentItem.setVisible(false);
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isEpisode = item != null && item.isRemote() && !audioCacheService.hasFile(uri);
            if (downloadItem != null)
                downloadItem.setVisible(isEpisode && isDownloadable(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isEpisode && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(isEpisode && audioCacheService.hasFile(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * trackIndex goes under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("Track", trackIndex);
    }

    /**
     * Order matters. The playlist and track must be in place before the services connect, because
     * onServiceConnected reconciles playlists and reads trackIndex. The player is only bound here,
     * while the cache is also started so it outlives the binding. Each receiver is registered once
     * per start, and onStop releases all of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept across a stop is reused, and only a missing one is fetched from the
        // manager.
        if (playlist == null) {
            playlist = Podcast27135_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A restored or previously shown track wins over the launch intent's TRACK_INDEX.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags guard against a second bind while a connection is pending or live.
        if (!serviceBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast27135_cache.dat");
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        // The player is not connected yet on a normal start, so this usually returns early, and
        // onServiceConnected calls it again once bound.
        updateSeekBar();
    }

    /**
     * Tears down in reverse of onStart. The cache save is requested while audioCacheService is
     * still set, then both services are unbound, the receivers are unregistered, and cached views
     * are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding only when a bind was requested avoids unbinding a connection that was never
        // made. The flags are cleared so the next onStart binds again.
        if (playerBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            playerBindRequested = false;
            audioService = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Clearing seekBar also ends seekUpdater at its next run, and both views are looked up
        // again after the next start.
        statusText = null;

        seekBar = null;
    }
}
