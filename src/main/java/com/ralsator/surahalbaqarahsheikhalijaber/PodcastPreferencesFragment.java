package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the play-mode setting and keeps each list preference's summary equal to its current entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen preferenceScreen = this.a.a(d_3, b());

        final PreferenceManager preferenceManager = this.a;
        boolean result = false;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        }

        if (result && preferenceScreen != null) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // The screen must define a ListPreference keyed DEFAULT_PLAY_MODE, because onResume uses
        // this reference directly.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

	@Override
	public void onPause()
	{
		super.onPause();
		// The listener is only registered between onResume and onPause. Changes made while paused
		// are caught by the summary refresh in onResume.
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
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		if (sharedPreferences != null)
		{
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference preference = findPreference(key);
		// Only list preferences get their summary refreshed. Other keys are ignored.
		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}
}
