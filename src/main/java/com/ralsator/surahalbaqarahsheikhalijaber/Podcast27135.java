/*
 * Gets its data through local broadcasts from Podcast27135_PlaylistManager. onCreate registers the
 * receiver and, unless the manager is busy, asks it to load the saved file. A NOT_LOADED reply
 * leads to expandPlaylist, and LOADED or EXPANDED replies rebuild the list from the manager's
 * static loaded playlist. The tapped row's position is passed as TRACK_INDEX, which matches the
 * playlist index because titles are listed in item order.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast list: has Podcast27135_PlaylistManager load the saved podcast playlist, or expand
 * the feed named by the track arrays when there is none, lists its episodes and opens
 * Podcast27135_Episode on the tapped one.
 */
public class Podcast27135 extends AndromoActivity {

    /**
     * The same file name serves the load in onCreate, the save after expanding and the load intent
     * in createAutoplayIntent, so all three use one file.
     */
    static final String SAVED_PLAYLIST = "Podcast27135_playlist.json";
    /**
     * Path id of the built playlist; its first segment, Podcast27135, becomes ownerName.
     */
    static final String PLAYLIST_PATH = "Podcast27135/playlist_0";

    private Playlist playlist;
    private ListView listView;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast27135_activity_title);

        listView = (ListView) findViewById(R.id.episode_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast27135.this, Podcast27135_Episode.class);
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });

        // Registered in onCreate and removed in onDestroy, so replies still arrive while the
        // screen is stopped, but not after it is destroyed.
        playlistReceiver = new PlaylistManagerReceiver();
        IntentFilter filter = new IntentFilter(Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Podcast27135_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A saved playlist up to a day old is shown; without one the feed is expanded anew. While
        // the manager is at work, its broadcast brings the playlist.
        if (!Podcast27135_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent loadIntent = Podcast27135_PlaylistManager.newLoadIntent(this, SAVED_PLAYLIST);
            // 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
            loadIntent.putExtra(Podcast27135_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            startService(loadIntent);
        }
    }

    /** The manager expands the feed named by the track arrays into the playlist it holds, then saves it. */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_PATH;
        builder.activityClassName = getClass().getName();
        // Without loadTracks the builder gives an empty playlist, titled with this activity's
        // title. It is set as the manager's before the request goes out, so the expansion has that
        // held playlist to fill.
        Podcast27135_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent(Podcast27135_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Podcast27135_PlaylistManager.class);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast27135_track_files);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast27135_track_titles);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast27135_track_descriptions);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast27135_track_types);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_FILENAME, SAVED_PLAYLIST);
        // Saved under SAVED_PLAYLIST once expanded, so the next onCreate within a day can load it
        // instead of fetching the feed again.
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist() {
        playlist = Podcast27135_PlaylistManager.getLoadedPlaylist();
        List<String> titles = new ArrayList<>();
        // With no loaded playlist the list is set empty rather than keeping old rows.
        if (playlist != null) {
            for (AudioItem item : playlist.items)
                titles.add(item.title);
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.podcast_episode_row, titles));
    }

    /**
     * The intent that plays the track once its download is done: a PLAY to AudioService for the
     * podcast player (type 2), carrying the manager's load intent so the service can get the
     * playlist back.
     */
    public static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        if (playlist != null)
            playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        // An empty title counts like null and the extra is left out.
        if (title != null && !title.isEmpty())
            playIntent.putExtra(AudioService.EXTRA_TITLE, title);
        Intent loadIntent = Podcast27135_PlaylistManager.newLoadIntent(context, SAVED_PLAYLIST);
        // A fresh request code on each call keeps this load PendingIntent from matching an earlier
        // one, since PendingIntents with equal intents and request codes are shared.
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        // The caller's requestCode decides which earlier play PendingIntent, if any, this one
        // matches and reuses.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so no broadcast reaches the screen once it is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** LOADED and EXPANDED show the new playlist, NOT_LOADED expands the feed, ERROR is shown. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Podcast27135_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(context, getString(R.string.error_message,
                        intent.getStringExtra(Podcast27135_PlaylistManager.EXTRA_STATUS)), Toast.LENGTH_LONG).show();
            } else {
                // Only the filter's four actions reach the receiver, so this branch covers LOADED
                // and EXPANDED.
                showPlaylist();
            }
        }
    }
}
