/*
 * Reads a fixed recipient, subject and body from string resources and passes them, with the
 * caller's context, to EmailSender.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.content.res.Resources;

public class Email_1589317985_7d56783fcb {

    public void runIntent(Context ctx) {
        // The strings are read through the application context's resources, not through ctx
        // itself.
        Resources res = ctx.getApplicationContext().getResources();

        String emailRecipient = res.getString(R.string.Email_1589317985_7d56783fcb_address);
        String emailSubject = res.getString(R.string.Email_1589317985_7d56783fcb_subject);
        String emailBody = res.getString(R.string.Email_1589317985_7d56783fcb_text);

        EmailSender.sendEmail(ctx, emailRecipient, emailSubject, emailBody);
    }
}
