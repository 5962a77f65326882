/*
 * Tests the website screen: a WebView that loads a page from port 8099, the WebViewClient's
 * handling of page starts, finishes, errors and links, the back key and Up. Each test gets a
 * freshly built activity from the field initializers. The tests call the client's callbacks
 * directly to stand for WebView events, and read the last loaded URL, history and go-back calls
 * from ShadowWebView. Started activities are read back from the application shadow through
 * nextStarted.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * The page the screen loads when it is opened without a navigation-page extra.
     */
    private static final String PAGE = "http://localhost:8099/index.html";

    /**
     * JUnit creates a new instance for every test, so these initializers give each test its own
     * set-up activity, WebView and client.
     */
    private final ActivityController<Website_1588507231_318ad946ff> controller = Robolectric.buildActivity(
            Website_1588507231_318ad946ff.class,
            new Intent(RuntimeEnvironment.getApplication(), Website_1588507231_318ad946ff.class)).setup();
    private final Website_1588507231_318ad946ff activity = controller.get();
    private final WebView webView = activity.findViewById(R.id.webView1);
    private final ShadowWebView shadowWebView = shadowOf(webView);
    /**
     * The client the activity installed on its WebView; the tests call it directly.
     */
    private final WebViewClient client = shadowWebView.getWebViewClient();

    /**
     * Returns null when nothing has been started since the last call, which the web-link case
     * relies on.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensTheConfiguredPageWithItsSettings() {
        assertEquals("Website", activity.getTitle().toString());
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // Pinch zoom is on while the on-screen zoom buttons stay hidden.
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(settings.getUseWideViewPort());
    }

    @Test
    public void refreshReloadsThePageAndSpinsWhileItLoads() {
        // onPageStarted expands the refresh item's action view and onPageFinished collapses it
        // again.
        client.onPageStarted(webView, PAGE, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, PAGE);
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // Another URL is loaded first, so the refresh's reload of PAGE shows up as a change of the
        // last loaded URL.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void failedMainPageIsBlankedAndRetryReloadsIt() {
        client.onPageStarted(webView, PAGE, null);
        // A failed sub-resource is ignored.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost:8099/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // When the main page fails, the WebView is blanked and a dialog is shown; its positive
        // button reloads PAGE once the main looper runs.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        // Two history entries let the WebView go back, so Back calls goBack once and the screen
        // stays open.
        shadowWebView.pushEntryToHistory(PAGE);
        shadowWebView.pushEntryToHistory("http://localhost:8099/page2.html");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After the page renderer died the WebView is gone, and Back leaves the screen.
        client.onRenderProcessGone(webView, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksAndDownloadsAreHandedToOtherAppsByScheme() {
        // Each case holds the link, the expected action and the expected data: tel opens the
        // dialer with the dashes removed (555-0100 becomes 5550100), smsto uses SENDTO, and the
        // other schemes open with VIEW and their URI unchanged.
        String[][] cases = {
                {"tel:555-0100", "android.intent.action.DIAL", "tel:5550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
                {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100"},
                {"geo:52.1,4.3", Intent.ACTION_VIEW, "geo:52.1,4.3"},
                {"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
        };
        for (String[] c : cases) {
            // True means the WebView does not load the link itself.
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = nextStarted();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], Uri.parse(c[2]), started.getData());
        }

        // A link to a screen of the app opens it on the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Website_1588507231_318ad946ff/help.html"));
        Intent screen = nextStarted();
        assertEquals(Website_1588507231_318ad946ff.class.getName(), screen.getComponent().getClassName());
        assertEquals("/help.html", screen.getStringExtra("com.ixlerel.dev17782.app715443.NAVIGATION_PAGE"));

        // Web pages stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8099/page2.html"));
        assertNull(nextStarted());

        // A download is handed to another app as a VIEW intent with the file URI and the reported
        // MIME type.
        shadowWebView.getDownloadListener().onDownloadStart("http://localhost:8099/file.pdf", "agent",
                "attachment", "application/pdf", 100);
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://localhost:8099/file.pdf"), download.getData());
        assertEquals("application/pdf", download.getType());
    }

    @Test
    public void upReturnsToTheStartScreen() {
        ActionBar actionBar = activity.getSupportActionBar();
        // The action bar shows the Up arrow.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = nextStarted();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        // Up starts StartActivity with CLEAR_TOP, so an existing start screen is reused with the
        // screens above it cleared, and this screen finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
