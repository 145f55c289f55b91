package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import com.mivorio.dev455392.app1067059.CacheItem.CacheState;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowThePlaylistAndTapAndLongPressReachTheListenersWithTheirPosition() {
        Playlist playlist = new Playlist.PlaylistBuilder("show", "Show")
                .addTracks(new String[] {"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3"},
                        new String[] {"First", "Second"}, new String[] {"", ""}, new String[] {"remote", "remote"})
                .build();
        playlist.getItem(1).duration = 125;
        CacheSource cache = new CacheSource() {
            @Override
            public int getProgress(String url) {
                return 0;
            }

            @Override
            public CacheState getState(String url) {
                return url.endsWith("b.mp3") ? CacheState.DOWNLOADED : CacheState.NONE;
            }
        };
        final List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> calls.add("menu " + position), playlist, cache,
                R.layout.podcast_list_row_podcast39751));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Second", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("2:05", ((TextView) row.findViewById(R.id.row_duration)).getText().toString());
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.row_status)).getText().toString());

        row.performClick();
        row.performLongClick();
        assertEquals("[click 1, menu 1]", calls.toString());
    }
}
