/*
 * Checks the start screen as the launcher opens it: the sections list shows five titles in a fixed
 * order, and tapping a section produces the intent asserted. tap clicks a list position and
 * returns the intent that Robolectric recorded instead of launching, so each test inspects what
 * would have been started.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private StartActivity start() {
        // As the launcher starts the app.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    private static Intent tap(StartActivity activity, int position) {
        ListView sections = activity.findViewById(R.id.sections);
        // The click passes no row view, and the position is passed as the id too, so the section
        // is chosen from the position alone.
        sections.performItemClick(null, position, position);
        // Returns null if the tap started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listsTheSectionsAndOpensTheWebsite() {
        StartActivity activity = start();
        ListView sections = activity.findViewById(R.id.sections);
        String[] titles = new String[sections.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            // Each adapter item is the section's title string, in list order.
            titles[i] = (String) sections.getAdapter().getItem(i);
        }
        assertArrayEquals(new String[] {"Website", "Email", "Radio", "Test Podcast One", "Test Podcast Two"}, titles);

        // Position 0, "Website", opens the website screen.
        Intent opened = tap(activity, 0);
        assertEquals(Website_1588507231_318ad946ff.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void emailOpensTheComposerWithTheConfiguredMessage() {
        // Position 1, "Email", starts a SENDTO intent with mailto data and the recipient, subject
        // and body as extras.
        Intent composer = tap(start(), 1);
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals(Uri.parse("mailto:hello@example.com"), composer.getData());
        assertArrayEquals(new String[] {"hello@example.com"}, composer.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello from App 715443", composer.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi, I am writing about the app.", composer.getStringExtra(Intent.EXTRA_TEXT));
    }
}
