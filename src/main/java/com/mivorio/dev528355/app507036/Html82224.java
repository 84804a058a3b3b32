/*
 * Shows HTML content in a WebView, starting from an asset page named by an intent extra, from
 * saved WebView state, or from a default URL in resources, and ties the view to the activity's
 * lifecycle, cookies, options menu and ads. ChromeClient answers storage-quota and geolocation
 * prompts. When runtime location permission is needed, it parks the WebView callback and origin in
 * fields that onRequestPermissionsResult consumes for request code 1. PageClient toggles
 * pageLoading to drive the refresh item's action view and records homeUrl as the target for
 * refresh and error recovery. It routes each navigation through handleUrl, which either lets the
 * WebView load the URL or hands it to another app, noting it in lastUrl so that a later
 * about:blank navigation can replay it.
 */
package com.mivorio.dev528355.app507036;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev528355.app507036.ads.AdConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity whose fields are shared with the inner ChromeClient and PageClient, which read and
 * write them through the outer instance.
 */
public class Html82224 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet known; onCreate fills it from TrackLabels only while it still holds -1.
     */
    int appId = -1;
    private int unusedCode = -1;
    /**
     * Last non-blank URL whose load started, or null before the first page starts; refresh reloads
     * it and handleLoadError compares failing URLs against it.
     */
    private String homeUrl;
    /**
     * True between onResume and onPause; handleLoadError checks it so the connection dialog
     * appears only while the activity is in the foreground.
     */
    private boolean resumed;

    /**
     * When true, SMS links skip openSms, and every link not matched by an earlier branch of
     * handleUrl is opened outside the WebView unless it is a web URL.
     */
    private boolean handleLinksExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the loading action view.
     */
    private boolean pageLoading = false;
    /**
     * With its initial false value, onCreate leaves WebView geolocation off and the prompt handler
     * denies the requesting origin.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives four WebView settings in onCreate: built-in zoom, zoom support, overview
     * mode and wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * The prompt callback and origin waiting on a runtime permission result; both are set together
     * and cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Both permissions are requested together, and location is granted to a page only when every
     * requested permission is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one policy object serves every instance; checkAccess queries it with the key
     * "none".
     */
    private static MivorioActivity.AccessPolicy sharedHelper = new MivorioActivity.AccessPolicy();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html82224_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Calls the base refresh first, then loads the content ad into the same layout that
        // onCreate fills.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    /**
     * Expands the refresh item's action view as a loading indicator. It does nothing until
     * onCreateOptionsMenu has stored the item, which is why that method re-applies it when a load
     * is already running.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.appId == -1) {
            this.appId = TrackLabels.getAppId(this);
        }

        setActivityTitle(R.string.Html82224_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        // Enable Javascript and open window automatically
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptFileSchemeCookies(true);
        // Mixed-content mode and the third-party cookie setting only exist from Lollipop on, so
        // older devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content in compatibility mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);        }

        // Plugin state is only set on releases above ECLAIR_MR1 (API 7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Allow the control to be zoomable
        webView.getSettings().setDisplayZoomControls(false);
        // With on-screen zoom buttons hidden by the line above, zoom works only by gesture; the
        // same flag opens pages zoomed out to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any activity that accepts the URL with its MIME type; when none
        // exists, the URL is handed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }

            }
        });

        // getStringExtra returns null when the extra is absent, and the check below treats null
        // the same as an empty string.
        String strUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            strUrl = intent.getStringExtra("com.mivorio.dev528355.app507036.NAVIGATION_PAGE");
        }

        if (strUrl != null && !strUrl.equals("")) {
            strUrl = "file:///android_asset/Html82224" + strUrl;
            webView.loadUrl(strUrl);
        } else {
            // Without an extra, saved WebView history is restored after recreation; on a first
            // launch the default URL string resource is loaded.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html82224_webview_content));
            }
        }

        // Load the content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        this.refreshItem = menu.findItem(R.id.refresh);

        // Catches a load that started before the menu existed, when refreshMenuItem could not
        // reach the item.
        if (this.pageLoading) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first walks the WebView's own history. webView is null after a renderer crash, so
        // the key then falls through to the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh loads homeUrl rather than calling reload, so after an error has replaced the
            // page with about:blank, the last real page comes back. reload is used only before any
            // page has started.
            case R.id.refresh:
                if (webView != null) {
                    if (this.homeUrl != null) {
                        webView.loadUrl(this.homeUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection; invokeWebViewMethod ignores a missing method, so
        // the call can only skip the pause, never throw.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Only request code 1 with a parked callback and origin is handled here; every other
        // result goes to the base class.
        if ((requestCode == 1) && (this.pendingLocationCallback != null) && (this.pendingLocationOrigin != null)) {
            // Access is allowed only if at least one result came back and all are granted. An
            // empty array, as from a cancelled request, denies. For example, [GRANTED, DENIED]
            // gives false.
            boolean allow = true;
            if (grantResults.length > 0){
                for (int code: grantResults) {
                    if (code != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            } else {
                allow = false;
            }
            // The last argument false tells the WebView not to remember the decision, so the
            // origin is asked again next time.
            this.pendingLocationCallback.invoke(this.pendingLocationOrigin, allow, false);
            // Clearing both fields means a later result with no parked prompt falls through to the
            // base class.
            this.pendingLocationCallback = null;
            this.pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (webView != null) {
            // Stores WebView history in the bundle; onCreate reads it back with restoreState only
            // when no page extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Calls a public no-argument WebView method by name. Missing-method, access and invocation
     * exceptions are all caught and ignored, and nothing is done while webView is null.
     */
    private void invokeWebViewMethod(final String pName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(pName);
                m.invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException ie) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    /**
     * Handles web storage quota requests and page geolocation prompts for the activity's WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, so a 5 MB estimate yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions already granted: the origin is allowed at once and no state is
                // parked.
                if ((ContextCompat.checkSelfPermission(Html82224.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Html82224.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback must be stored before requesting, because the answer arrives
                    // later in onRequestPermissionsResult.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // If neither permission needs an explanation, the system request is shown
                    // directly; otherwise a dialog explains the request first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html82224.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html82224.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html82224.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the page through the parked callback. OK starts
                                // the system request with code 1, so its answer also comes back
                                // through onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html82224.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by Back or an outside tap denies, the same as
                        // Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html82224.this)
                                .setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();

                    }
                }
            } else {
                // With geolocation turned off, the page is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the menu and homeUrl, recovers from main-page errors, and decides
     * which URLs the WebView loads itself and which go to other apps.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL handled by handleUrl or given to an intent; it starts empty and is replayed
         * when the page asks for about:blank.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Load done: clear the flag and collapse the loading indicator if the menu exists.
            pageLoading = false;

            final Html82224 outer = Html82224.this;

            if (outer.refreshItem != null) {
                MenuItemCompat.collapseActionView(outer.refreshItem);
            }

            // Flushes cookies after every finished page.
            CookieSyncManager.getInstance().sync();
            // about:blank is the placeholder handleLoadError loads; clearing history stops Back
            // from stepping onto the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // The blank placeholder never replaces homeUrl, so refresh and Retry still target the
            // page that failed.
            if (!url.equals("about:blank")) {
                homeUrl = url;
            }
            pageLoading = true;

            refreshMenuItem();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Both error overloads pass only the failing URL to handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            error.getErrorCode();
            // This overload also reports sub-resource errors, but handleLoadError acts only when
            // the URL matches homeUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone (final WebView view, final RenderProcessGoneDetail detail) {
            // Destroys and drops the dead view. After this, back, refresh, pause, resume and state
            // saving all skip the WebView through their null checks.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            //When returning "true" the host application will not crash if the renderer is killed
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Reacts only when the failing URL equals homeUrl, meaning the main page failed. It swaps
         * in about:blank and offers Retry, which reloads homeUrl. The dialog is skipped when the
         * activity is paused or finishing.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            final Html82224 outer = Html82224.this;
            if (outer.homeUrl != null) {
                if (outer.homeUrl.equals(failingUrl)) {
                    view.loadUrl("about:blank");

                    if (outer.resumed && !outer.isFinishing()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(outer);
                        dialog.setTitle("No Internet connection");
                        dialog.setMessage("Please check your connection and try again.");
                        dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                if (outer.homeUrl != null) {
                                    view.loadUrl(outer.homeUrl);
                                }
                            }
                        });

                        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();
                    }
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The Uri-based overload goes straight to handleUrl; the String overload below screens
            // out null and empty URLs first.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String pageUrl) {
            // A null or empty URL is recorded in lastUrl and reported as handled, so the WebView
            // does not load it.
            if ((pageUrl == null) || (pageUrl.equals(""))) {
                lastUrl = pageUrl;
                return true;
            }
            return handleUrl(view, Uri.parse(pageUrl));
        }

        /**
         * Returns false to let the WebView load the URL, or true when it has been handled
         * elsewhere. Branches are tried in order, so app links win over scheme checks and the
         * external-link branch only sees schemes not matched above it.
         */
        private boolean handleUrl(final WebView view, final Uri urlToProcess) {
            String scheme = urlToProcess.getScheme();
            String urlString = urlToProcess.toString();
            String callbackUrl;
            // App links go to IntentUtils.handleUri; a failure shows a toast naming the URL
            // instead of loading it in the WebView.
            if (UrlUtils.isAppLink(urlToProcess)) {
                boolean success = IntentUtils.handleUri(Html82224.this, urlToProcess);
                if (!success) {
                    Toast.makeText(Html82224.this.getApplicationContext(), Html82224.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(urlToProcess)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = urlToProcess.toString();
            } else if ("tel".equals(scheme)) {
                //noinspection ResourceType
                this.startIntent(Intent.ACTION_DIAL, UriIntentFactory.buildUri(UrlUtils.cleanUri(urlToProcess), 5432), R.string.dialer_not_available);
            } else if (!Html82224.this.handleLinksExternally && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                // SMS and SMSTO links reach openSms only when links are not handled externally;
                // otherwise they fall through to the external branch.
                this.openSms(UriIntentFactory.buildUri(urlToProcess, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube links each become an ACTION_VIEW intent.
                // startIntent's result is ignored, so these schemes are reported as handled even
                // when no app opened them.
                this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(urlToProcess, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(urlToProcess, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(urlToProcess, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(urlToProcess, 5383), R.string.no_app_found_to_open_url);
            } else if (Html82224.this.handleLinksExternally) {
                // uri and callbackUrl are declared outside the try so the catch can tell whether
                // conversion succeeded before the failure.
                Uri uri = null;
                callbackUrl = null;
                try {
                    // Web URLs still load inside the WebView even when links are handled
                    // externally.
                    if (UrlUtils.isWebUrl(urlToProcess)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    uri = UriIntentFactory.externalUri(urlToProcess);
                    callbackUrl = uri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), callbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html82224.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = callbackUrl;
                } catch (Exception npe) {
                    String msg;
                    String failedUrl = urlString;
                    // The toast shows the formatted web URL, else the converted URI if conversion
                    // got that far, else the raw URL; lastUrl records whichever URL failed.
                    if (UrlUtils.isWebUrl(urlToProcess)) {
                        msg = Html82224.this.getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.toDisplayString(urlToProcess)));
                    } else if (uri != null) {
                        msg = Html82224.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri));
                        failedUrl = callbackUrl;
                    } else {
                        msg = Html82224.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(urlToProcess));
                    }

                    Toast.makeText(Html82224.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    this.lastUrl = failedUrl;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Don't override it
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Replays lastUrl. If its scheme is one of the listed ones, handleUrl runs again
                // and relaunches the outside app; otherwise the URL is loaded in the WebView. For
                // example, lastUrl "mailto:a@b" reopens the mail intent.
                Uri uGo = Uri.parse(this.lastUrl);
                boolean externalLink = false;
                if (uGo != null) {
                    scheme = uGo.getScheme();
                    externalLink = ("mivorio".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme));
                }
                if (externalLink)
                {
                    this.handleUrl(view, uGo);
                } else {
                    view.loadUrl(this.lastUrl);
                }
            } else {
                // Any other URL is recorded and left for the WebView to load.
                this.lastUrl = urlString;
                return false;
            }

            return true;
        }

        /**
         * lastUrl is set before launching so an about:blank replay works even if the launch fails.
         * Any exception, not only a missing activity, shows the generic toast and returns false.
         */
        private boolean openSms(final Uri pUri, final String pScheme) {
            this.lastUrl = pUri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(pUri, pScheme);
                Html82224.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html82224.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as openSms: record the URI, try the activity, and on any exception show
         * pErrorMessage, where 0 suppresses the toast.
         */
        private boolean startIntent(final String pAction, final Uri pUri, final int pErrorMessage) {
            this.lastUrl = pUri.toString();
            try {
                Intent intent = new Intent(pAction, pUri);
                Html82224.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (pErrorMessage != 0) {
                    Toast.makeText(Html82224.this.getApplicationContext(), pErrorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }




}
