/*
 * A manual runner rather than a check, since it asserts nothing: it prints the launcher's title,
 * then each adapter item indented by two spaces.
 */
package com.mivorio.dev455392.app1067059;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what the launcher shows:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println(launcher.getTitle());
        // The cast holds only while the launcher's whole content view is the ListView.
        ListView list = (ListView) shadowOf(launcher).getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + list.getAdapter().getItem(i));
    }
}
