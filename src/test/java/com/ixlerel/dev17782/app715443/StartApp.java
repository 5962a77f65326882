/*
 * Launches the app's launcher activity under Robolectric and prints what is on screen. The
 * optional open and shot system properties then choose a section to open and a picture to write.
 * print walks the decor view depth-first: it skips subtrees that are not shown, prints each shown
 * TextView that has text, and descends into ViewGroups. Opening a section goes through
 * PodcastScreens.fromStart, and the picture through Screenshots.save of whichever screen was shown
 * last.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user does (not a test: run it with {@code mvn -q test -Dtest=StartApp}). It starts the
 * stand-ins, launches the manifest's launcher activity and prints the screen's title and the texts of its visible
 * views; {@code -Dopen=<section title>} then taps that section and prints the screen it opens. With
 * {@code -Dshot=file.png -Drobolectric.graphicsMode=NATIVE} it also writes a picture of the last window.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: the station server, storage, the media player's sources, services run as Android runs them.
        PodcastScreens host = new PodcastScreens();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Null means the manifest names no launcher activity.
        assertNotNull("no launcher activity in the manifest", launch);
        // The class is taken from the intent rather than fixed, so whichever activity the manifest
        // names is started; asSubclass fails if it is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView());

        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            // activity is replaced by the opened screen, so the picture below shows that screen
            // when open is given, and the launch screen otherwise.
            activity = host.fromStart(open);
            System.out.println("Screen: " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        }

        String shot = System.getProperty("shot");
        if (shot != null && !shot.isEmpty()) {
            // The picture needs native graphics mode; the absolute path is printed so the file can
            // be found.
            System.out.println("Picture: " + Screenshots.save(activity, new File(shot)).getAbsolutePath());
        }
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // A TextView with text is printed and not searched further; an empty one prints nothing.
        // Buttons are TextViews, so their labels are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
