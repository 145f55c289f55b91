/*
 * Turns URLs from the web page into Intents. A mivorio: URI becomes an explicit Intent for a class
 * in the app's own package, an sms or smsto scheme becomes SENDTO, and any other scheme becomes
 * VIEW. Browser URLs get the browsable category.
 */
package com.mivorio.dev455392.app1067059;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands URLs from the web page to the app's own pages, to messaging apps and to the browser.
 */
public final class IntentLauncher
{
    private IntentLauncher()
    {
    }

    /**
     * Opens the app's own page named by the host of a mivorio: URI; false when there is none.
     */
    public static boolean tryLaunch(Context context, Uri uri)
    {
        try
        {
            // The class name is the package name plus "." plus the URI host. A host that names no
            // declared activity, including a missing host, which concatenates as "null", ends in
            // ActivityNotFoundException and so in false.
            context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost()));
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    public static Intent createIntent(Uri uri, String scheme)
    {
        // The scheme is passed in by the caller and compared case-sensitively. SENDTO with an sms
        // URI asks a messaging app to compose to that number rather than view it.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Throws ActivityNotFoundException when no browser takes the URL.
     */
    public static void openInBrowser(Context context, String url)
    {
        // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a Context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, because there is no task to put it in.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
