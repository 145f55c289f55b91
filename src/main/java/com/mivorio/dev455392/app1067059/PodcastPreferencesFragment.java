package com.mivorio.dev455392.app1067059;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // Throws if a_4 has not been set yet.
        if (a_4 == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = a_4.a(d_3, b());
        boolean oldScreenSet = false;
        // The old screen is handled only when the new one differs, so reinflating the same screen
        // does nothing.
        if (screen != a_4.c)
        {
            if (a_4.c != null)
                a_4.c.l();

            a_4.c = screen;
            oldScreenSet = true;
        }

        if (oldScreenSet && screen != null)
        {
            b = true;
            // Posting is skipped while e already has a message 1 pending, so at most one is
            // queued.
            if (c && !e.hasMessages(1))
                e.obtainMessage(1).sendToTarget();

        }

        // The key must match PodcastPreferences.DEFAULT_PLAY_MODE. onResume relies on this field
        // being non-null.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is unregistered here and registered again in onResume, so changes are only
        // handled while the screen is visible.
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        playModePreference.a((CharSequence)playModePreference.f().toString());

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        Preference connectionPref = a(key);

        // Only list preferences are updated. Changes to other keys are ignored.
        if (connectionPref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.a(listPref.f());
        }
    }
}
