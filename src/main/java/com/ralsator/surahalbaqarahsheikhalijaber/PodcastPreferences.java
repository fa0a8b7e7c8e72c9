/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button, plus a
 * static reader for the chosen play mode. getPlayMode reads DEFAULT_PLAY_MODE from the default
 * shared preferences, the key the fragment's list edits, so it follows the user's last choice.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * text is not a PlayerType name.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            playerType = PlayerType.valueOf(sharedPreferences.getString(
                    "DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playerType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace removes any fragment already in the container, so a recreated activity does not
        // stack a second copy.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The layout may lack a toolbar, in which case the theme's action bar, if there is one,
        // gets the up button and title.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdHelper is notified each time this screen stops.
        AdHelper.onActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selected_id = item.getItemId();

        // The up button finishes this screen and returns to the activity below it.
        if (selected_id == android.R.id.home) {
            finish();
        }

        return (super.onOptionsItemSelected(item));
    }
}
