/*
 * Activity that hosts the preferences fragment under a toolbar with up navigation, and offers a
 * static reader for the default play mode held in the default shared preferences.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    /**
     * The fragment looks up its list preference by this same key.
     */
    public static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    ///////////////////////////////////////////////////////////////////////////

    public PodcastPreferences()
    {
    }

    /**
     * Returns STREAM when no value is stored; valueOf throws if the stored text names no PlayMode
     * constant.
     */
    public static PlayMode getDefaultPlayMode(final Context context)
    {
        PlayMode result = PlayMode.STREAM;

        // The default preferences are the store the fragment's ListPreference writes to.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
            result = PlayMode.valueOf(preferences.getString(DEFAULT_PLAY_MODE, PlayMode.STREAM.name()));

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    protected Toolbar toolbar;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // The fragment replaces whatever is in the content container, so only one copy is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // The toolbar is optional: without it the activity keeps whatever action bar the theme
        // supplies.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setDisplayShowTitleEnabled(true);
            // Shows the up arrow; selecting it arrives as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow closes this screen instead of navigating to a parent activity.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // ActivityTracker is told about each stop of this screen.
        ActivityTracker.onActivityStopped(this);
    }
}
