package com.ixlerel.dev17782.app715443;

import android.net.Uri;

/**
 * Prepares links for the apps they are handed to.
 */
public final class UriBuilderUtils {

    private UriBuilderUtils() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it. The code the callers pass does not change
     * the conversion.
     */
    public static Uri convert(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** A link of another scheme as one an app can open; a link without a scheme cannot be opened. */
    public static Uri toAlternateUri(Uri uri) {
        // Checked first, because normalizeScheme returns a link without a scheme unchanged.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
