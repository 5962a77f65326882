/*
 * Shows one WebView screen that first loads a bundled asset page named by an intent extra, a
 * restored saved state, or a configured start URL. A WebViewClient subclass sends every navigation
 * through handleUrlScheme, which hands app URIs and tel, sms, mailto, geo, market and video links
 * to outside activities and lets ordinary pages load in the view. That client also tracks the URL
 * being loaded, drives the refresh menu item's animation and offers a retry dialog on load errors.
 * A WebChromeClient subclass answers geolocation prompts, sometimes through a runtime permission
 * request whose result reaches onRequestPermissionsResult via the shared geoCallback and geoOrigin
 * fields. Lifecycle methods pause and resume the view and cookie syncing, and record whether the
 * activity is in the foreground so the error dialog can check it.
 */
package com.ixlerel.dev17782.app715443;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1588507231_318ad946ff extends AndromoActivity
{

    /**
     * Set in onCreate and set to null if the renderer process dies, so the back key, refresh and
     * pause/resume paths check it before use.
     */
    WebView webView;
    /**
     * Found in onCreateOptionsMenu and null until the menu exists, so the animation start and stop
     * paths check it first.
     */
    MenuItem refreshItem;
    /**
     * Requested with request code 1; onRequestPermissionsResult treats the request as granted only
     * if every entry comes back granted.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * -1 marks the scheme as not yet resolved; onCreate fills it from AppIconHelper only in that
	 * case.
	 */
	int colorScheme = -1;
    /**
     * Last URL whose load started, excluding about:blank; the error dialog compares failures
     * against it, and Retry and refresh reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is only built while it is true.
     */
    private boolean resumed;
	private int lastIndex = -1;
	
	/**
	 * When false, sms and smsto links go to an external intent and the catch-all branch for other
	 * schemes in handleUrlScheme is skipped.
	 */
	private boolean customSchemeHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu created mid-load can still
     * start the refresh animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every
     * geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * A geolocation prompt waiting on a runtime permission request; it is set together with
     * geoOrigin and both are cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static and shared by all instances; isParentReachable queries it.
     */
    private static final AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1588507231_318ad946ff_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Applies all WebView settings, clients and cookie policy before any loadUrl or restoreState,
     * so they are already in force for the first page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        if (this.colorScheme == -1) {
            this.colorScheme = AppIconHelper.getColorScheme(this);
        }

        setToolbarTitle(R.string.Website_1588507231_318ad946ff_activity_title);

        // The sync manager instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Set before any load so geolocation prompts and database quota requests from the first
		// page reach WebChromeClientImpl.
		webView.setWebChromeClient(new WebChromeClientImpl());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new WebViewClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    // Database path is the app's private data directory, built from the package name.
	    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookie acceptance are only available from Lollipop,
        // so older devices skip them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when zooming is on, leaving pinch zoom as the
        // only control.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an ACTION_VIEW intent carrying the URL and MIME type; if no
        // activity can take it, EmailSender.openUrl is tried with the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url,
                                        final String userAgent, final String contentDisposition,
                                        final String mimetype, final long contentLength) {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    EmailSender.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String requestPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            requestPage = startIntent.getStringExtra("com.ixlerel.dev17782.app715443.NAVIGATION_PAGE");
        }

        if (requestPage != null && !requestPage.equals("")) {
            String webUrl = "file:///android_asset/Website_1588507231_318ad946ff".concat(requestPage);
            webView.loadUrl(webUrl);
        } else {
            // With no page extra, a recreated activity restores its saved back/forward state
            // instead of reloading the start URL.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website_1588507231_318ad946ff_webview_content));
            }
        }

        // onDelayedAdLoad repeats this load into the same container.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Saves the WebView's navigation state into the bundle that onCreate later passes to
     * restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is pending; any other result goes
        // to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;
            // An empty result array, as when the request is interrupted, counts as a denial;
            // otherwise one denied entry is enough, e.g. [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The false third argument tells the WebView not to remember this answer for the
            // origin.
            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing the pending prompt keeps a later permission result from answering a
            // callback that has already been used.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator; does nothing before the menu
     * has been created.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Routes every navigation through handleUrlScheme, updates loading state and the refresh
     * indicator, and turns main-page load errors into a blank page plus a retry dialog.
     */
    final class WebViewClientImpl extends WebViewClient
    {

        /**
         * Last URL that was loaded or handed to another app; when an about:blank navigation is
         * intercepted, this URL is replayed.
         */
        String lastRequestedUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showErrorDialog(final WebView view, String pageUrl) {
            // Acts only when the failing URL is the main page in currentUrl, so failed
            // subresources such as images leave the page alone.
            if (currentUrl != null && currentUrl.equals(pageUrl)) {
                view.loadUrl("about:blank");

                // No dialog is built while the activity is paused or finishing; the page is still
                // blanked in that case.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1588507231_318ad946ff.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (currentUrl != null) {
                                        // onPageStarted never stores about:blank, so currentUrl
                                        // still holds the failed page after the blank page loads.
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }

            }
        }

        public void onLoadResource(WebView view, String url)
        {

        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // A null or empty URL is consumed by returning true, so the WebView does not try to
            // load it.
            if (url == null  ||  url.equals(""))
            {
                lastRequestedUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);

        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webRequest)
        {
            Uri uri = webRequest.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * Returns true when the app has dealt with the URL and the WebView must not load it, or
         * false to let the WebView load it; schemes are tested in order, app URIs first and plain
         * URLs last.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            boolean result = false;

            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UriUtils.isAppUri(uri))
            {
                if (!EmailSender.openAppUri(Website_1588507231_318ad946ff.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                result = true;
            }
            else if ("tel".equals(scheme) ) {
                // tel links open the dialer with the DIAL action, which fills in the number
                // without placing a call.
                launchIntentWithToast("android.intent.action.DIAL", UriBuilderUtils.convert(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                result = true;
            }
            else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto reach this branch only when customSchemeHandling is off; with it
                // on, they fall into the catch-all branch below.
                launchExternalIntent(UriBuilderUtils.convert(uri, 5432), scheme);
                result = true;
            }
            else if ("mailto".equals(scheme) ) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriBuilderUtils.convert(uri, 5418), R.string.no_email_clients_configured);
                result = true;
            }
            else if ("geo".equals(scheme) ) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriBuilderUtils.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                result = true;
            }
            else if ("market".equals(scheme) ) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriBuilderUtils.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                result = true;
            }
            else if ("vnd.youtube".equals(scheme) ) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriBuilderUtils.convert(uri, 5383), R.string.no_app_found_to_open_url);
                result = true;
            }
            else if ( customSchemeHandling ) {
                Uri altUri = null;
                String altUrlString = null;
                try
                {
                    if ( UriUtils.isWebUri(uri) )
                    {
                        lastRequestedUrl = urlString;
                        // let the default implementation handle this URL
                        result = false;
                    }
                    else {
                        result = true;

                        altUri = UriBuilderUtils.toAlternateUri(uri);

                        altUrlString = altUri.toString();

                        try {
                            EmailSender.openUrl(view.getContext(), altUrlString);
                        } catch ( android.content.ActivityNotFoundException ex ) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastRequestedUrl = altUrlString;
                    }
                }
                catch ( Exception e )
                {
                    // Any exception consumes the URL; the toast names the web URI, else the
                    // alternate URI if conversion had succeeded, else the original.
                    result = true;
                    if ( UriUtils.isWebUri(uri) ) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = urlString;
                    } else if (altUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(altUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = altUrlString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = urlString;
                    }
                }
            }
            else if ( "file:///android_asset/webkit/".equals(urlString) ) {
                result = false;
            }
            else if ( "about:blank".equalsIgnoreCase(urlString)) {
                result = true;

                // restore previous URL
                Uri previousUri = Uri.parse(lastRequestedUrl);
                boolean isHandledScheme =
                        ( previousUri != null  &&
                                ("andromo".equals( previousUri.getScheme()) || "tel".equals( previousUri.getScheme())  ||  "mailto".equals( previousUri.getScheme())  ||
                                        "geo".equals( previousUri.getScheme())  ||  "market".equals( previousUri.getScheme())  ||  "vnd.youtube".equals( previousUri.getScheme())  ||
                                        "sms".equals( previousUri.getScheme())  ||  "smsto".equals( previousUri.getScheme()) ) );

                // Previous URLs with an externally handled scheme go back through this dispatch;
                // anything else is loaded in the view.
                if (  isHandledScheme )
                {
                    handleUrlScheme(view, previousUri);
                }
                else view.loadUrl(lastRequestedUrl);

            } else {

                // Ordinary URLs are recorded so a later about:blank can return to them, and the
                // WebView loads them itself.
                lastRequestedUrl = urlString;
                result = false;

            }

            return result;
        }

        /**
         * Records the URI before launching so an about:blank replay can repeat it; any failure
         * shows a generic toast and returns false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = EmailSender.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same recording as launchExternalIntent; a message of 0 suppresses the failure toast.
         */
        private boolean launchIntentWithToast(String action, Uri uri, int message) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (message != 0) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        public void onPageFinished(WebView view, String url)
        {
            // Clears the loading flag so a menu created later does not restart the animation.
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Back history is cleared once the blank placeholder finishes, so onKeyDown's back
            // handling no longer navigates within the view from there.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // about:blank is not stored, so refresh and Retry keep pointing at the real page after
            // an error.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startRefreshAnimation();
        }

        /**
         * The legacy callback reports the main-page URL; showErrorDialog's comparison with
         * currentUrl decides whether to act.
         */
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            error.getErrorCode();
            // The request-based callback also fires for subresources, and showErrorDialog's
            // currentUrl check filters those out.
            showErrorDialog(view, request.getUrl().toString());
        }

    }

    ///////////////////////////////////////////////////////////////////

    final class WebChromeClientImpl extends WebChromeClient
    {

        /**
         * Grants double the estimated size; for example, an estimate of 1,000,000 bytes sets a
         * quota of 2,000,000.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // set a 2x quota for the database
            long quota = estimatedSize * 2;

            quotaUpdater.updateQuota(quota);

        }

        /**
         * Allows at once, asks for runtime permission (with an explanation dialog if needed), or
         * denies at once when geolocation is off.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow at once; the
                // answer is not remembered by the WebView.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1588507231_318ad946ff.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website_1588507231_318ad946ff.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // request permission
                    geoCallback = callback;
                    // Storing the pending prompt before any request lets
                    // onRequestPermissionsResult answer it later.
                    geoOrigin = origin;

                    // If either permission warrants an explanation, a dialog comes first: OK sends
                    // the permission request and Cancel or dismissal denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1588507231_318ad946ff.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website_1588507231_318ad946ff.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        final String request = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1588507231_318ad946ff.this,
                                                locationPermissions,1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website_1588507231_318ad946ff.this)
                                .setMessage(request)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website_1588507231_318ad946ff.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }

    }

    //////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key steps back through WebView history first; default back behaviour runs only
        // when there is no history or no view.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing or
     * inaccessible method, or an exception thrown inside it, is swallowed, and a null view makes
     * it a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Method n/a
            } catch (IllegalAccessException e) {
                // Method n/a
            } catch (InvocationTargetException e) {
                // ignored
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the view and cookie syncing; clearing resumed stops error dialogs from appearing
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the view and cookie syncing and allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected boolean isParentReachable() {
	    // Delegates to the shared ParentChecker with the "material" argument.
	    return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
	    return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If a page is still loading when the menu is built after onPageStarted, the animation is
        // started here instead.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloads currentUrl rather than calling reload(), so after an error has replaced the
            // page with about:blank the real page returns; reload() is used only before any page
            // has started.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
