// Stand-in for the ad network and analytics side of the app, which can't be had here:
// banners stay empty, an interstitial runs its action at once, lifecycle calls do nothing.
package com.mivorio.dev455392.app1067059;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ActivityTracker
{
    private ActivityTracker()
    {
    }

    /** Would fill the layout with a banner; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement)
    {
    }

    /** Would show an interstitial first; the stand-in runs the action at once. */
    public static void runAfterInterstitial(Activity activity, Runnable action)
    {
        action.run();
    }

    /** Would tell analytics that the activity stopped; does nothing here. */
    public static void onActivityStopped(Activity activity)
    {
    }

    /** Would tell the ad network that the activity restarted; does nothing here. */
    public static void notifyRestart()
    {
    }
}
