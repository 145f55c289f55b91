/*
 * Checks three separate pieces under Robolectric. Glide's instance must end up with the
 * PREFER_ARGB_8888 decode format. ScrimInsetsFrameLayout must paint its insetForeground over
 * exactly the inset bands and consume the insets. DetachingRecyclerView must drop its adapter when
 * it is removed from its parent.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildPartsTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndAppliesIt() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so reflection reads it.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    @Test
    public void scrimLayoutDrawsItsForegroundOverExactlyTheInsetsAndConsumesThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An opaque red foreground, so the inset bands can be found pixel by pixel.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        // The layout is measured and laid out at exactly 100 by 80 before the insets arrive, so
        // the bands have known bounds.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 80);
        // The insets are left 5, top 10, right 0 and bottom 20, so red should fill rows 0 to 9,
        // rows 60 to 79 and columns 0 to 4; returning true means they were consumed.
        assertTrue(layout.fitSystemWindows(new Rect(5, 10, 0, 20)));

        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        int scrim = Color.RED;
        assertEquals(scrim, bitmap.getPixel(50, 5));   // top inset
        assertEquals(scrim, bitmap.getPixel(50, 70));  // bottom inset
        assertEquals(scrim, bitmap.getPixel(2, 40));   // left inset
        // Nothing draws a background in the middle, so the bitmap keeps its initial zero pixel
        // there.
        assertEquals(0, bitmap.getPixel(50, 40));      // content
        assertEquals(0, bitmap.getPixel(98, 40));      // no right inset
        assertEquals(0, bitmap.getPixel(50, 11));      // just below the top inset
    }

    @Test
    public void detachedRecyclerViewHasDroppedItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A three-item adapter with a layout manager, so the list holds real content before it is
        // attached.
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Attaching the list to a live window comes first, so that removing it later counts as a
        // detach.
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removal detaches the view from the window, and the adapter must be gone afterwards.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
