/*
 * Records the system window insets passed to fitSystemWindows and, after the children are drawn,
 * paints the insetForeground drawable over the inset strips. Drawing stays off until insets arrive
 * and a drawable has been set.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim drawable over the system window inset areas,
 * on top of its children.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    ///////////////////////////////////////////////////////////////////////////

    public interface InsetsCallback
    {
    }

    ///////////////////////////////////////////////////////////////////////////

    private Drawable scrimDrawable;
    /**
     * Reused on every draw to avoid allocating a Rect per strip.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until fitSystemWindows runs; it holds a copy of the Rect passed in.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    ///////////////////////////////////////////////////////////////////////////

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        readAttributes(context, attrs, defaultStyle);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void readAttributes(Context context, AttributeSet attrs, int defaultStyle)
    {
        // The insetForeground attribute is resolved through the theme using the given default
        // style.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (a == null)
            return;

        // The drawable is null when the attribute is not set, and then no scrim is ever drawn.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // The TypedArray is recycled as soon as the drawable has been read.
        a.recycle();
        // Lets the framework skip this view's own drawing until fitSystemWindows turns it back on.
        setWillNotDraw(true);
    }

    ///////////////////////////////////////////////////////////////////////////

    public void setOnInsetsCallback(final InsetsCallback onInsetsCallback)
    {
        this.insetsCallback = onInsetsCallback;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void draw(final Canvas canvas)
    {
        // The children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null)
        {
            int sc = canvas.save();
            // Offsetting by the scroll pins the strips to the visible edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            scrimBounds.set(0, 0, width, insets.top);
            // Example: with 1080 x 1920 and insets of 63 at the top and 126 at the bottom, the top
            // strip is 0-63 and the bottom one 1794-1920, while zero left and right insets give
            // empty side strips spanning 63-1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The canvas is restored to its state before the translation.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets)
    {
        // The Rect is copied so later changes to the caller's object do not move the strips.
        this.insets = new Rect(insets);

        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed, so the children do not apply them as well.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // With the callback set, an animated drawable can invalidate this view; it is cleared on
        // detach so the drawable drops its reference to the view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }
}
