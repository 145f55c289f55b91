/*
 * A RecyclerView subclass that, after the normal detach work, drops its adapter, so a list taken
 * off the window no longer references its adapter or its bound views.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle its current views as the adapter is
        // cleared.
        swapAdapter(null, true);
    }
}
