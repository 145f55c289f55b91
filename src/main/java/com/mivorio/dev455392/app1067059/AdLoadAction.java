/*
 * Defers one navigation: the activity and intent are fixed at construction, and each call of run
 * starts that same intent again on the calling thread.
 */
package com.mivorio.dev455392.app1067059;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity; run once an interstitial ad is done.
 */
public class AdLoadAction implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public AdLoadAction(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
