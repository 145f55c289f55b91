/*
 * Preference screen built from XML that keeps each list preference's summary set to its chosen
 * entry, listening for changes only while resumed.
 */
package com.mivorio.dev455392.app1067059;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences);

        // The key matches PodcastPreferences.DEFAULT_PLAY_MODE, so this list edits the value
        // getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering here pairs with registering in onResume, so no callbacks arrive while the
        // screen is paused.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The listener only sees later changes, so the summary is refreshed from the current entry
        // on each resume.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        Preference changedPref = findPreference(key);

        // Only list preferences get a summary update; other kinds of preference are left
        // unchanged.
        if (changedPref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) changedPref;
            changedPref.setSummary(listPref.getEntry());
        }
    }
}
