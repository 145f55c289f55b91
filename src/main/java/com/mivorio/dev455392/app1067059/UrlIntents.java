/*
 * Static URI builders; both buildUri overloads ignore their int tag argument.
 */
package com.mivorio.dev455392.app1067059;

import android.net.Uri;

/**
 * Builds the URIs that the web page hands to other apps.
 */
public final class UrlIntents
{
    private UrlIntents()
    {
    }

    /**
     * The URI as it is; the number is the caller's tag and changes nothing.
     */
    public static Uri buildUri(Uri uri, int tag)
    {
        return uri;
    }

    /**
     * A dial URI for a telephone number; the number is the caller's tag and changes nothing.
     */
    public static Uri buildUri(String telNumber, int tag)
    {
        // fromParts encodes the number, so a character such as # stays part of the number instead
        // of starting a fragment.
        return Uri.fromParts("tel", telNumber, null);
    }

    /**
     * The URI with its scheme in lower case, as intent filters match it.
     */
    public static Uri toSafeUri(Uri uri)
    {
        return uri.normalizeScheme();
    }
}
