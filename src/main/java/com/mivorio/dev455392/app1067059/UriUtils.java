/*
 * Static checks and accessors on android.net.Uri, used when deciding how to handle a link.
 */
package com.mivorio.dev455392.app1067059;

import android.net.Uri;

/**
 * Tells apart the kinds of URL that the web page meets, and shows them in messages.
 */
public final class UriUtils
{
    /** The app's own scheme; its host names the page to open. */
    public static final String CUSTOM_SCHEME = "mivorio";

    private static final int MAX_DISPLAY_LENGTH = 100;

    private UriUtils()
    {
    }

    public static boolean isCustomScheme(Uri uri)
    {
        // The comparison is case-sensitive, so a scheme in capitals must be lower-cased first, as
        // UrlIntents.toSafeUri does.
        return CUSTOM_SCHEME.equals(uri.getScheme());
    }

    /**
     * URLs of the app's own pages, shipped as assets, stay in the WebView.
     */
    public static boolean isInternalUri(Uri uri)
    {
        return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }

    public static String getTelNumber(Uri uri)
    {
        // For tel:+123 this returns "+123", decoded.
        return uri.getSchemeSpecificPart();
    }

    public static String toDisplayString(Uri uri)
    {
        return uri.toString();
    }

    /**
     * Long URLs are cut for a toast.
     */
    public static String sanitizeForDisplay(String text)
    {
        // A 150-character text becomes its first 100 characters plus an ellipsis, 101 characters
        // in all.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH) + "\u2026";
    }
}
