/*
 * Shows web content in a WebView and sends each link tap to the right place based on its scheme.
 * Dialer, SMS, mail, map, store and video links launch other apps through intents, while other
 * links either stay in the WebView or open in the browser, depending on externalSchemesEnabled.
 * PageChromeClient handles web database quota and geolocation prompts, keeping the WebView's
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
 * PageWebViewClient tracks currentUrl and loading, which drive the refresh spinner and the retry
 * dialog shown when the current page fails to load. The lifecycle methods pass pause and resume to
 * the WebView and turn cookie syncing and isResumed on and off.
 */
package com.mivorio.dev455392.app1067059;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Custompage963271 extends MivorioActivity {

    /**
     * Both permissions are requested together with request code 1, and onRequestPermissionsResult
     * allows the pending origin only when every entry comes back granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance shares it; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 means the ad type is not resolved yet; onCreate fills it from ActivityUtils only while it
     * is still -1.
     */
    int adType = -1;
    private int dialogType = -1;
    /**
     * When true, handleUrlLoad settles every non-internal link itself, so the about:blank handling
     * further down that method is never reached.
     */
    private boolean externalSchemesEnabled = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu created during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * The URL of the last started load other than about:blank; refresh and retry reload it, and
     * showConnectionError uses it to pick which errors to report.
     */
    private String currentUrl;
    /**
     * Tracks onResume and onPause so the error dialog only appears while this screen is in the
     * foreground.
     */
    private boolean isResumed;
    /**
     * While false, onCreate leaves geolocation disabled in the WebView settings, and the prompt
     * handler refuses every origin.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single flag that drives built-in zoom, zoom support, overview mode and wide viewport
     * together in onCreate.
     */
    private boolean zoomControlsEnabled = true;
    /**
     * Holds the WebView's pending geolocation answer while the asynchronous permission request
     * runs; it is cleared once it has been invoked.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    /**
     * Can become null after onRenderProcessGone, which is why later uses check it first.
     */
    WebView wv;
    /**
     * Stays null until onCreateOptionsMenu runs, so the spinner code checks it before use.
     */
    MenuItem refreshMenuItem;

    final class PageChromeClient extends WebChromeClient {

        private PageChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
            // quota, which leaves room beyond what the page asked for.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // The last argument false means the WebView does not remember the decision, so the
            // same origin is asked again next time.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If either permission is missing, both are requested, and the WebView's answer is
            // postponed until the user responds.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage963271.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(Custompage963271.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Callback to be invoked after permission request succeeds or fails
                geoCallback = callback;
                geoOrigin = origin;

                // Explain the request first if the user has denied it before
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage963271.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage963271.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String msg = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button starts the system request, whose result arrives
                            // in onRequestPermissionsResult with code 1; the negative button
                            // refuses the origin right away.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage963271.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // A back press or a tap outside the dialog cancels it; without this listener
                    // the stored callback would stay uninvoked.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage963271.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
                } else {
                    // Request permissions
                    ActivityCompat.requestPermissions(Custompage963271.this, locationPermissions, 1);
                }
                return;
            }
            // Both permissions are already held, so the origin is allowed without asking, and the
            // answer is not kept.
            callback.invoke(origin, true, false);
        }

    }

    /**
     * Routes every navigation through handleUrlLoad and keeps the activity's load state up to
     * date. lastUrl records the last URL handled, so that a later about:blank navigation can
     * replay or reload it.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Starts out empty; shouldOverrideUrlLoading sets it to the incoming value when a URL is
         * null or empty.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        /**
         * Returns true when the navigation is consumed (handed to another app, replaced, or
         * answered with a toast) and false to let the WebView load it. The checks run in a fixed
         * order: custom scheme, tel, sms/smsto, mailto, geo, market, vnd.youtube, then the
         * external-link policy, then about:blank.
         */
        private boolean handleUrlLoad(WebView wv, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Check for a custom URI scheme /////////////////////////////////////
            if (UriUtils.isCustomScheme(uri)) {
                // If the launch fails, a toast shows the URI's display form; in both cases the
                // WebView loads nothing.
                if (!IntentLauncher.tryLaunch(Custompage963271.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Check for a dialer request  /////////////////////////////////////
            if ("tel".equals(scheme)) {

                // Only the number taken out by UriUtils.getTelNumber goes into the intent URI;
                // ACTION_DIAL opens the dialer with that number but does not place the call.
                Uri intentUri = UrlIntents.buildUri(UriUtils.getTelNumber(uri), 5432);
                startActivityForUri(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            }

            // Handle sms links /////////////////////////////////////
            if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                // Unlike the other schemes, the intent is built by IntentLauncher from the scheme,
                // through openExternalUri.
                Uri intentUri = UrlIntents.buildUri(uri, 5432);
                openExternalUri(intentUri, scheme);
                return true;
            }

            // Handle mailto links  /////////////////////////////////////
            if ("mailto".equals(scheme)) {

                Uri intentUri = UrlIntents.buildUri(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            }

            // Handle geo URIs (map locations) /////////////////////////////////////
            if ("geo".equals(scheme)) {

                Uri intentUri = UrlIntents.buildUri(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle market:// URI's  /////////////////////////////////////
            if ("market".equals(scheme)) {

                Uri intentUri = UrlIntents.buildUri(uri, 5432);
                startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle vnd.youtube URI's  /////////////////////////////////////
            if ("vnd.youtube".equals(scheme)) {

                Uri intentUri = UrlIntents.buildUri(uri, 5383);
                startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Internal URIs return false so they load in place; any other URI is converted by
            // UrlIntents.toSafeUri and opened in the browser. An exception anywhere in this block
            // falls through to the toast fallback below.
            if (externalSchemesEnabled) {
                // External links are opened in the browser; internal links stay in the WebView
                Uri safeUri = null;
                String safeUrl = null;
                try {
                    // Internal URLs are loaded in the WebView
                    if (UriUtils.isInternalUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // If this call throws, safeUri stays null; if a later step throws, safeUri is
                    // already set. The fallback below chooses its message based on which of these
                    // happened.
                    safeUri = UrlIntents.toSafeUri(uri);
                    safeUrl = safeUri.toString();
                    try {
                        IntentLauncher.openInBrowser(wv.getContext(), safeUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = safeUrl;
                    return true;
                } catch (Exception e) {
                    // Ignore
                }
                // Chooses the toast text: the sanitized display form for internal URIs, the
                // converted URI when conversion succeeded, and otherwise the raw URI. Every path
                // consumes the navigation.
                String message;
                if (UriUtils.isInternalUri(uri)) {
                    message = getString(R.string.failed_to_open_url, UriUtils.sanitizeForDisplay(UriUtils.toDisplayString(uri)));
                } else if (safeUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(safeUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = safeUrl;
                    return true;
                } else {
                    message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                lastUrl = urlString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Default action
                return false;
            }

            // Handle a request for about:blank based on the last loaded URL
            if ("about:blank".equalsIgnoreCase(urlString)) {

                // Only reached when externalSchemesEnabled is false. If lastUrl has one of the
                // listed schemes, it is sent through handleUrlLoad again; otherwise lastUrl is
                // loaded in place of the blank page.
                Uri u = Uri.parse(lastUrl);
                boolean handleLastUrl = false;
                if (u != null) {
                    String lastUrlScheme = u.getScheme();
                    if ("mivorio".equals(lastUrlScheme)
                            || "tel".equals(lastUrlScheme)
                            || "mailto".equals(lastUrlScheme)
                            || "geo".equals(lastUrlScheme)
                            || "market".equals(lastUrlScheme)
                            || "vnd.youtube".equals(lastUrlScheme)
                            || "sms".equals(lastUrlScheme)
                            || "smsto".equals(lastUrlScheme)) {
                        handleLastUrl = true;
                    }
                }

                if (handleLastUrl) {
                    // Handle the last loaded URL again
                    handleUrlLoad(wv, u);
                } else {
                    // Load the last URL instead of about:blank
                    wv.loadUrl(lastUrl);
                }

                return true;
            }

            // Recorded so that a later about:blank navigation can come back to this URL.
            lastUrl = urlString;
            // Default action
            return false;
        }

        /**
         * Records lastUrl before launching, so the about:blank replay sees the URI even if the
         * launch fails. An errorMessageId of 0 shows no toast; the shown callers ignore the return
         * value.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Same pattern as startActivityForUri, except the intent comes from IntentLauncher and the
         * failure message is always the same.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentLauncher.createIntent(uri, scheme);
                startActivity(i);
            } catch (Exception e) {
                int errorMessageId = R.string.no_app_found_to_open_url;
                Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Used on API 24 and above; both overloads lead to handleUrlLoad.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
            return handleUrlLoad(wv, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {

            // Null and empty URLs are consumed without loading and without reaching handleUrlLoad.
            if (url == null || url.equals("")) {
                // Empty URLs are consumed without loading anything
                lastUrl = url;
                return true;
            }

            return handleUrlLoad(wv, Uri.parse(url));
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the load state and collapses the spinner, then pushes cookies to storage.
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Once the blank error placeholder has loaded, clearing history means onKeyDown's
            // canGoBack check no longer steps back through the pages behind it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page, so refresh and retry go back
            // to the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            showRefreshSpinner();
        }

        /**
         * The older callback; both overloads report through showConnectionError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Only failures of currentUrl itself are reported, so errors for other URLs are ignored.
         * The page is replaced with about:blank even when the dialog is suppressed, and the dialog
         * only appears while the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            view.loadUrl("about:blank");

            if (!isResumed || isFinishing()) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage963271.this);
            alert.setTitle("No Internet connection");
            alert.setMessage("Please check your connection and try again.");
            // Retry reloads currentUrl, which still holds the failed page because onPageStarted
            // skips about:blank.
            alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and drops the reference; returning true tells the system
            // the app has handled the lost renderer. From then on, the null checks in the other
            // methods keep them from using wv.
            if (wv != null) {
                wv.destroy();
                wv = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on wv.
     * It does nothing when wv is null, and lookup, access or invocation failures are silently
     * ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (wv == null) {
            return;
        }

        try {
            Method method =
                    WebView.class.getMethod(methodName);

            method.invoke(wv);
        } catch (NoSuchMethodException e) {
            // No such method.  Ignore exception.
        } catch (IllegalAccessException e) {
            // Illegal access.  Ignore exception.
        } catch (InvocationTargetException e) {
            // Invocation target exception.  Ignore exception.
        }
    }

    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (adType == -1) {
            adType = ActivityUtils.resolveAdType(this);
        }
        
        setToolbarTitle(R.string.Custompage963271_activity_title);
        
        // The CookieSyncManager instance has to exist before onPageFinished, onPause and onResume
        // call getInstance.
        CookieSyncManager.createInstance(this);
        wv = (WebView) findViewById(R.id.webView1);
        wv.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            wv.getSettings().setGeolocationEnabled(true);
        }
        wv.setWebViewClient(new PageWebViewClient());
        
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setLightTouchEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);
        // Builds the database directory path from this app's package name.
        wv.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        wv.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, HTTPS pages may load some HTTP content, and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The on-screen zoom buttons are always hidden, so pinch zoom is the only zoom control.
        wv.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setSupportZoom(zoomControlsEnabled);
        wv.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        wv.getSettings().setUseWideViewPort(zoomControlsEnabled);
        // A download is offered to any app that can view the URL with its MIME type; if none
        // exists, the URL opens in the browser.
        wv.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url),mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfex) {
                    IntentLauncher.openInBrowser(wv.getContext(), url);
                }
            }
        });
        
        // Check if we are supposed to navigate to one of the HTML sub-pages.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev455392.app1067059.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String subPageUrl = "file:///android_asset/Custompage963271" + navigationPage;
            wv.loadUrl(subPageUrl);
        } else if (savedInstanceState != null) {
        	wv.restoreState(savedInstanceState);
        } else {
            wv.loadUrl(getString(R.string.Custompage963271_webview_content));
        }
        
        
        // Ad //////////////////////////////////////////////////////////////////////////////////////////

        // Load the ad for the content section of the app.

        ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);

        // The menu can be built after a load has already started, so the spinner is shown again
        // here.
        if (loading) {
            showRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }    
    
    /**
     * Expanding the refresh item's action view shows the spinner; onPageFinished collapses it.
     */
    protected final void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    
    // Ad //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad for the content section of the app.

        ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

    }
    // Ad //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage963271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history and only falls through to the
        // default behavior when there is no history or the WebView is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK && wv != null && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloads currentUrl rather than the blank error page; before any page has started, it
        // falls back to reload().
        if (item.getItemId() == R.id.refresh) {
            if (wv != null) {
                if (currentUrl != null) {
                    wv.loadUrl(currentUrl);
                } else {
                    wv.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears isResumed, which suppresses the
        // error dialog until the next onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only handles code 1 while a geolocation prompt is pending; any other result goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            // The origin is allowed only if the array is non-empty and every entry is granted; an
            // empty array, as from an interrupted request, means deny. For example, [GRANTED,
            // DENIED] gives false.
            if (grantResults.length > 0) {
                allow = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allow, false);
            // Clearing both fields means a repeated result cannot invoke the same callback twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows the error
        // dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (wv != null) {
            // Saves the WebView's state into the bundle; onCreate restores it when there is no
            // navigation extra.
            wv.saveState(outState);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

   

}
