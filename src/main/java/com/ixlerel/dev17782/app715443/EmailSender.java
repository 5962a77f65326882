/*
 * Static helpers that build intents and start activities for mail, web links, SMS links and the
 * app's own screen links. All starts go through start(), which adds a new-task flag when the
 * context is not an Activity. Only sendEmail turns a missing handler into a toast; openUrl lets
 * ActivityNotFoundException propagate, and openAppUri reports it as false.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands mail, links, SMS and the app's own "andromo:" links to the apps that handle them.
 */
public final class EmailSender {

    private EmailSender() {
    }

    /** Opens a mail composer to the address with the subject and body filled in. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        // The address goes both into the mailto URI and into EXTRA_EMAIL, so mail apps that read
        // either source get the recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a screen of this app from a link {@code andromo://<screen class>[/<page>]}; a page goes to the screen
     * as its NAVIGATION_PAGE. False when the link names no screen of the app.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        try {
            // The link's host is treated as a class name relative to the package. For example,
            // host "MainActivity" loads <package>.MainActivity.
            Class<?> screen = Class.forName(activity.getPackageName() + "." + uri.getHost());
            // This guard keeps non-screen classes in the package from being passed to
            // startActivity.
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            Intent intent = new Intent(activity, screen);
            // A bare "/" has length 1 and is skipped. A path such as "/2" is passed with its
            // leading slash.
            if (uri.getPath() != null && uri.getPath().length() > 1) {
                intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", uri.getPath());
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for an sms: link (view the conversation) or an smsto: link (write to the number). */
    public static Intent createIntent(Uri uri, String scheme) {
        // Any scheme other than exactly "smsto", including null, gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK makes
        // Android throw, so services and application contexts get the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
