/*
 * Stateless checks and conversions used when deciding how to open or show a link. The scheme
 * comparisons are exact and case-sensitive, so they expect schemes already in lower case.
 */
package com.ixlerel.dev17782.app715443;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Reads links: their kind, the number of a tel: link, their text for messages.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** A link to a screen of this app ("andromo:"). */
    public static boolean isAppUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** An http or https link. */
    public static boolean isWebUri(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The link as a user reads it, without %-escapes. */
    public static String getDisplayName(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its "http://" or "https://" and trailing slash. */
    public static String formatForDisplay(String url) {
        String text = url.replaceFirst("^https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /** The tel: link of the number with its separators (spaces, dashes, brackets) taken out, for the dialer. */
    public static Uri getDialUri(Uri uri) {
        // The scheme-specific part is the number after "tel:", e.g. "+1 (555) 010-0000" becomes
        // "+15550100000".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
