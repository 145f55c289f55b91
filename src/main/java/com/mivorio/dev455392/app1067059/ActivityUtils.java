/*
 * Turns an activity class name into the string resource of its manifest label, and that resource
 * into a title. -1 is the shared marker for no label, so getActivityName falls back to the app
 * name for it. resolveAdType answers 0 for every activity.
 */
package com.mivorio.dev455392.app1067059;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the pages' titles as the manifest labels them.
 */
public final class ActivityUtils
{
    private ActivityUtils()
    {
    }

    /**
     * The ad type of a page; the app shows only the content banner, type 0.
     */
    public static int resolveAdType(Activity activity)
    {
        return 0;
    }

    /**
     * The string resource of the activity's label in the manifest, or -1 when it has none.
     */
    public static int getActivityId(Context context, String className)
    {
        try
        {
            int labelRes = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).labelRes;
            // A labelRes of 0 means the manifest gives the activity no label of its own, and
            // mapping it to -1 makes it read like an unknown class.
            return labelRes != 0 ? labelRes : -1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    /**
     * The title under that resource, or the app's name when there is none.
     */
    public static String getActivityName(Context context, int activityId)
    {
        return context.getString(activityId != -1 ? activityId : R.string.app_name);
    }
}
