/*
 * Opens the podcast preferences screen under Robolectric and checks its behaviour. The play mode
 * starts as STREAM and the toolbar shows the preferences title. The summary of the
 * DEFAULT_PLAY_MODE list preference follows its value, and a changed value is read back by
 * getPlayMode. Choosing the home item finishes the screen.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsAndChangesThePlayModeAndCloses() {
        // Read before this test stores any value, so STREAM comes from the default.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));

        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle());

        // Found by its container id after setup has taken the activity through its lifecycle, so
        // the fragment is already attached.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(activity.getString(R.string.play_mode_stream), playMode.getSummary().toString());

        // setValue stores the enum's name, which is the form getPlayMode reads back as DOWNLOAD.
        // The summary changes with it.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(activity.getString(R.string.play_mode_download), playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        // A menu item with the id android.R.id.home is handled the way the up button is.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
