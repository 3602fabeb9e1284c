/*
 * Shows either a remote URL or an inline HTML string in a WebView, with swipe-to-refresh, back
 * navigation through page history and in-page geolocation prompts. newInstance packs title, URL,
 * content and flags into the arguments bundle, and onCreate reads them back. onViewCreated
 * configures the WebView and its client, and onResume loads the page each time the fragment
 * resumes. The nested client keeps the url field set to the last finished page, and onBackPressed
 * uses that field to decide how far back to step. Swipe refresh reloads the WebView; page start,
 * page finish and full progress all stop the refresh indicator.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallera.podifi.android.client.whitelabel.lib.R;

import java.lang.ref.WeakReference;

/**
 * Fragment to display the Web View.
 *
 */
public class WebViewInfoFragment extends BaseFragment {
    /**
     * Loaded before each real load so the WebView drops the previous content; onBackPressed skips
     * history entries with this URL when choosing a page to return to.
     */
    private final static String URL_BLANK = "about:blank";
    private final static String URL_ERROR_TIMEOUT = "file:///android_asset/webview_error.html";
    private static final String TAG = WebViewInfoFragment.class.getSimpleName();
    /**
     * Argument keys are prefixed with the full class name so they are unlikely to clash with other
     * extras in a shared bundle.
     */
    private static final String KEY_TITLE = WebViewInfoFragment.class.getName() + ".title";
    private static final String KEY_REFRESHABLE = WebViewInfoFragment.class.getName() + ".refreshable";
    private static final String KEY_URL = WebViewInfoFragment.class.getName() + ".url";
    private static final String KEY_CONTENT = WebViewInfoFragment.class.getName() + ".content";
    private static final String KEY_CONTENT_TYPE = WebViewInfoFragment.class.getName() + ".contentType";
    private static final String KEY_CONTENT_ENCODING = WebViewInfoFragment.class.getName() + ".contentEncoding";

    private String title;
    /**
     * Starts as the argument URL; the web client overwrites it with each finished page's URL, so
     * after navigation it holds the current page rather than the first one. A null value makes
     * onResume load the inline content instead.
     */
    private String url;
    /**
     * Used only when url is null; it is passed with contentType and contentEncoding to loadData.
     */
    private String content;
    private String contentType;
    private String contentEncoding;
    private boolean refreshable;
    private final int WEBVIEW_SCROLL_ZONE = 5; // if within this many pixels of the
                                               // top of the webview content,
                                               // allow swipe down to refresh.
    private WebView webView;

    /**
     * Overload for URL pages: the content fields are stored as null, so onResume takes the loadUrl
     * branch whenever url is non-null.
     */
    public static WebViewInfoFragment newInstance(String title, String url, boolean refreshble) {
        return newInstance(title, url, null, null, null, refreshble);
    }

    /**
     * Fragment state comes only from this arguments bundle, which the framework keeps across
     * recreation, so onCreate reads it back instead of relying on fields set here.
     */
    public static WebViewInfoFragment newInstance(String title, String url, String content, String contentType,
            String contentEncoding, boolean refreshable) {
        WebViewInfoFragment fragment = new WebViewInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_URL, url);
        bundle.putString(KEY_CONTENT, content);
        bundle.putString(KEY_CONTENT_TYPE, contentType);
        bundle.putString(KEY_CONTENT_ENCODING, contentEncoding);
        bundle.putBoolean(KEY_REFRESHABLE, refreshable);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses the same keys as the arguments bundle, so title, URL and the refresh flag are stored
     * under identical names in the extras.
     */
    public static Intent getUrlIntent(Context ctx, String title, String url, boolean refreshable) {
        Intent intent = new Intent(ctx, WebViewInfoFragment.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_REFRESHABLE, refreshable);
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview_info, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The WebView must exist in this layout under this id; onResume, onBackPressed,
        // onSwipeRefresh and onInterceptSwipeEvent all use webView, so they depend on this having
        // run.
        webView = (WebView) view.findViewById(R.id.info_page_content_webview);

        // setDisplayZoomControls exists only from API 11, so older devices skip it; on newer ones
        // pinch zoom stays on through built-in zoom while the on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setAppCacheEnabled(true);
        // A scale of 1 percent together with overview mode and the wide viewport set below starts
        // the page zoomed out to its full width.
        webView.setInitialScale(1);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // use cache
                                                                      // while valid,
                                                                      // else network.

        String appCachePath = getApp().getCacheDir().getAbsolutePath();
        // App cache files are kept under the application's cache directory.
        webView.getSettings().setAppCachePath(appCachePath);

        // The client gets the fragment only through a weak reference, so it can outlive the
        // fragment without keeping it in memory.
        webView.setWebViewClient(new CustomWebViewClient(this));

        webView.getSettings().setUseWideViewPort(true);
        // Page location requests still go through the prompt installed in onResume before any
        // access is granted.
        webView.getSettings().setGeolocationEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        title = getArguments().getString(KEY_TITLE);
        url = getArguments().getString(KEY_URL);
        content = getArguments().getString(KEY_CONTENT);
        contentType = getArguments().getString(KEY_CONTENT_TYPE);
        contentEncoding = getArguments().getString(KEY_CONTENT_ENCODING);
        refreshable = getArguments().getBoolean(KEY_REFRESHABLE, true);
        // This resource value replaces the argument read just above, so the refresh flag that
        // isSwipeRefreshable returns comes from app resources for every instance.
        refreshable = getApp().getResources().getBoolean(R.bool.webview_swipe_refresh_enabled);
        // Registers for menu callbacks; onCreateOptionsMenu adds no items, but
        // onOptionsItemSelected still receives the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // When no consumer is signed in and login is enforced on startup, the activity is asked to
        // show the up affordance.
        if ((getApp().getConsumer() == null) && getApp().getPreferences().isEnforcingLoginOnStartup()) {
            getAct().shouldDisplayHomeUp();
        }
        // Clear the webview before loading the content.
        webView.loadUrl(URL_BLANK);

        // A null url means the fragment was built with inline content, which loadData then shows
        // with its stored type and encoding.
        if (url != null) {
            Log.d(TAG, "Loading url to webview:" + url);
            webView.loadUrl(url);
        } else {
            webView.loadData(content, contentType, contentEncoding);
        }
        Log.d(TAG, "Refreshable:" + refreshable);
        // Clears the back and forward history the WebView has kept so far.
        webView.clearHistory();
        // A new chrome client is installed on every resume; it stops the refresh indicator on full
        // progress and handles geolocation prompts.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "onProgressChanged:" + newProgress);

                // Progress runs from 0 to 100; reaching 100 ends the swipe-refresh spinner even if
                // onPageFinished arrives later.
                if (newProgress >= 100) {
                    stopSwipeRefreshing();
                }

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                    final GeolocationPermissions.Callback callback) {
                // Ask the user before allowing access to their location, for this request only
                if (getActivity() == null) {
                    // Without an attached activity no dialog can be shown, so the request is
                    // denied rather than left pending.
                    callback.invoke(origin, false, false);
                    return;
                }
                // Each way out of the dialog (OK, Cancel, or cancelling it with back) invokes the
                // callback once; the final false means the choice is not remembered for later
                // requests from the same origin.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.fragment_webview_geolocation_prompt, origin))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });
        // Rebuilds the options menu so the activity reflects this fragment after it resumes.
        getAct().supportInvalidateOptionsMenu();
    }

    @Override
    protected String getActionBarTitle() {
        return title;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Inflating menu!");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Home is treated like the back key and is consumed only if onBackPressed stepped back in
        // the WebView; any other item is reported as handled without further action.
        switch (item.getItemId()) {
        case android.R.id.home: {
            consumed = onBackPressed();
            break;
        }
        default: {
            consumed = true;
            break;
        }
        }
        return consumed;
    }

    /**
     * Returns true only when it moved the WebView back; false leaves back handling to the caller,
     * as happens when the WebView has no history or only blank or current-page entries remain.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed ()");

        boolean consumed = false;

        boolean webViewCanGoBack = webView.canGoBack();
        Log.d(TAG, "Webview can go back:" + webViewCanGoBack);

        if (webViewCanGoBack) {
            Log.d(TAG, "OnBackPressed url is: " + url);

            // The history is copied once so the index lookups below all read the same snapshot.
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            for (int i = 0; i < webBackForwardList.getSize(); i++) {
                Log.d(TAG, "History item " + i + ": " + webBackForwardList.getItemAtIndex(i).getUrl());
            }

            // Searches from the newest entry for the last one equal to url, the last finished
            // page. Example: history [about:blank, A, B, C] with url C gives 3.
            int locOfCurrentPage = -1; // -1 == current url not found in history.
            for (int i = webBackForwardList.getSize() - 1; i >= 0; i--) {
                WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(i);

                if (webHistoryItem.getUrl() != null && webHistoryItem.getUrl().equals(url)) {
                    locOfCurrentPage = i;
                    break;
                }
            }

            Log.d(TAG, "OnBackPressed Location of current page in history:" + locOfCurrentPage);

            // An index of 0 or -1 means there is nothing earlier to return to, so the method
            // returns false.
            if (locOfCurrentPage > 0) {
                int pagesToGoBackPos = -1;

                // Walks backwards to the nearest entry that is neither the current URL nor the
                // blank page, skipping repeated entries of the current URL. In [about:blank, A, B,
                // B] with url B the current page is index 3 and this lands on 1.
                for (int i = locOfCurrentPage - 1; i >= 0; i--) {
                    WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(i);

                    if (webHistoryItem.getUrl() != null && !webHistoryItem.getUrl().equals(url)
                            && !webHistoryItem.getUrl().equals(URL_BLANK)) {
                        pagesToGoBackPos = i;
                        break;
                    }

                }

                Log.d(TAG, "OnBackPressed Location page to go back pos:" + pagesToGoBackPos);

                if (pagesToGoBackPos > -1) {
                    // The step count is measured from the end of the list and negated for
                    // goBackOrForward: size 4 and target 1 give (4 - 1 - 1) * -1 = -2; with
                    // [about:blank, A, B, C] and target 2 it is -1.
                    int pagesToBackUp = (webBackForwardList.getSize() - 1 - pagesToGoBackPos) * -1;
                    Log.d(TAG, "OnBackPressed Pages to go back:" + pagesToBackUp);

                    webView.goBackOrForward(pagesToBackUp);
                    consumed = true;
                }
            }

        }
        return consumed;
    }

    @Override
    protected boolean isSwipeRefreshable() {
        return refreshable;
    }

    @Override
    protected void onSwipeRefresh() {
        super.onSwipeRefresh();
        Log.d(TAG, "onSwipeRefresh! reloading page");
        // reload requests the current page again; the spinner is stopped by onPageStarted and
        // again by full progress.
        webView.reload();
    }

    /**
     * Handle swipe events here. Use this to determine if the swipe event should
     * happen.
     * 
     * @return true, to allow swipe event. False to disallow scrolling.
     */
    @Override
    protected boolean onInterceptSwipeEvent(MotionEvent touchEvent) {
        // Example: scrollY 3 allows the swipe, while scrollY 6 leaves the gesture to the WebView
        // so the page scrolls instead.
        return webView.getScrollY() <= WEBVIEW_SCROLL_ZONE;
    }

    /**
     * Being a static nested class, it has no hidden reference to the fragment; each callback
     * checks the weak reference for null before touching it, since the fragment may already be
     * gone.
     */
    private static class CustomWebViewClient extends WebViewClient {
        WeakReference<WebViewInfoFragment> fragmentRef = null;

        public CustomWebViewClient(WebViewInfoFragment fragment) {
            this.fragmentRef = new WeakReference<WebViewInfoFragment>(fragment);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            Log.d(TAG, "Webview loading url:" + url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "On page started:" + url);

            WebViewInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // Any page load, including one started by a link, ends a refresh spinner still
                // showing.
                fragment.stopSwipeRefreshing();
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "On page finished:" + url);

            WebViewInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.stopSwipeRefreshing();
                // Records the finished page's URL in the fragment, which onBackPressed later looks
                // up in the history.
                fragment.url = url;
            }

        }

        @Override
        public void onFormResubmission(WebView view, @NonNull Message dontResend, Message resend) {
            Log.d(TAG, "OnFormResubmission");

            // The form data is always sent again without asking the user.
            resend.sendToTarget();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebViewInfoFragment fragment = fragmentRef.get();

            if (fragment == null) {
                // With the fragment gone, returning false lets the WebView load the URL itself.
                return false;
            }

            // mailto links open a chooser of apps that handle ACTION_SENDTO instead of loading in
            // the WebView.
            if (url.startsWith("mailto:")) {

                Resources res = fragment.getResources();
                Context ctx = view.getContext();

                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));

                ctx.startActivity(Intent.createChooser(intent, res.getString(R.string.fragment_webview_mailto_title)));

                // If email, display outside of webview.
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // http and https links are loaded into this same WebView.
                view.loadUrl(url);
            }
            Log.d(TAG, "Loading url:" + url);

            // Returning true means the WebView does not load the URL itself, so links with any
            // other scheme are neither loaded nor handed to another app.
            return true;
        }

    }
}
