/*
 * Robolectric test of the preferences screen. It reads the default play mode before the screen
 * exists, then opens the activity and finds the play-mode ListPreference inside the fragment held
 * in podcast_pref_content. It checks that the summary follows a newly chosen value and that
 * getDefaultPlayMode reads the choice back, then presses Up.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeListShowsTheModeAndChoosingDownloadIsStored() {
        // Read before any screen is built, so STREAM is the value given when nothing has been
        // chosen yet.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferences.DEFAULT_PLAY_MODE);
        assertEquals("Stream episodes", playMode.getSummary().toString());

        // The list holds enum names, so "DOWNLOAD" is set; both the summary and the stored
        // preference must follow it.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download episodes before playing", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
