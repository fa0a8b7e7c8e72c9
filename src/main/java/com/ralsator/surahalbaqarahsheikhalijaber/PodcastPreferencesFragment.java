/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its selected entry. The play-mode summary is set on every resume. While resumed, the
 * fragment listens to the default shared preferences so that changes update summaries at once, and
 * onPause removes the listener.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // This key must match the one PodcastPreferences.getPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		if (sharedPreferences != null)
		{
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshed here because the listener is unregistered while paused, so a change made
		// meanwhile would otherwise leave an out-of-date summary.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		if (sharedPreferences != null)
		{
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only keys that belong to a ListPreference on this screen get a summary update, and other
		// keys are ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
