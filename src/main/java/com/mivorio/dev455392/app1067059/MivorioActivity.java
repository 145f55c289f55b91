/*
 * Shared setup for the app's pages. onCreate calls the subclass's setContentView(), then makes the
 * layout's toolbar the action bar, shows Up when the page can reach its parent, and reports no
 * toolbar colours. Up either returns to the launcher or, on a detail page, just finishes. The
 * abstract hooks let each page choose its layout, toolbar, parent and analytics names.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout, its toolbar as the action bar and the Up button.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether a page can reach its parent, the launcher that lists the pages.
     */
    public static class NavigationHelper
    {
        public boolean isReachable(MivorioActivity activity, String style)
        {
            // Reachable means the page lists at least one parent class; null and an empty array
            // both count as unreachable.
            String[] parentClassNames = activity.getParentClassNamesArray();
            return parentClassNames != null && parentClassNames.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run first: it has to inflate a layout holding R.id.toolbar before the lookup
        // below can find it.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // setSupportActionBar must come before getSupportActionBar so that the action bar
            // returned is this toolbar. Without a toolbar, the window's own action bar, if any, is
            // used.
            if (toolbar != null)
                setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
            // -1 for both colours tells a page that overrides the hook that the toolbar has no
            // swatch.
            onToolbarSwatchReady(-1, -1);
        }
    }

    public void setToolbarTitle(int titleRes)
    {
        // When the page has no action bar, the title goes to the window instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /**
     * The pages inflate their own menu and hand on here; the menu shows when showMenu is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        // The menu is shown only when the framework's default answer and showMenu are both true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // A detail page goes back to the page that opened it; a page returns to the launcher.
            if (!isDetailActivity())
                startActivity(new Intent(this, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // finish() runs in both cases. With CLEAR_TOP and SINGLE_TOP, a launcher already in
            // the task is brought forward with the pages above it closed, instead of a second
            // launcher being stacked.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar's background and text colours, -1 where there is none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();
}
