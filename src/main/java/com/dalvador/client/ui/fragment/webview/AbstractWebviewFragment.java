/*
 * Base for screens that show one web page in a WebView behind a modal progress dialog.
 * onCreateView configures the hidden WebView and builds the progress dialog, and each onResume
 * hides the view, shows the dialog and loads the subclass's getUrl. The inner PageLoadClient
 * clears the error flag when a page starts, and it records main-frame load and HTTP errors and
 * shows a retry/cancel error dialog. When a page finishes it dismisses the progress dialog, shows
 * the view only if no error was flagged, and calls the subclass's onPageLoaded. The error dialog's
 * buttons reload the page, open wireless settings or close the screen.
 */
package com.dalvador.client.ui.fragment.webview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvador.client.R;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.BaseFragment;
import com.dalvador.client.ui.fragment.FragmentProgressDialog;
import com.dalvador.client.ui.fragment.SimpleDialogFragment;
import com.dalvador.client.ui.fragment.SimpleDialogFragmentResult;

import app.time.NetworkUtil;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWebviewFragment extends BaseFragment {
    private static final Logger logger = LoggerFactory.getLogger(AbstractWebviewFragment.class);
    /**
     * The error dialog currently shown, kept so that a new error or a new page start can dismiss
     * it first.
     */
    private SimpleDialogFragment errorDialog = null;
    /**
     * Set by main-frame errors and cleared in onPageStarted; onPageFinished reads it to decide
     * whether the WebView becomes visible.
     */
    private Boolean hasLoadError = Boolean.FALSE;
    /**
     * Created in onCreateView only when an activity context exists; onResume and the retry path
     * expect it to have been created there.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Synchronized on the fragment so overlapping error callbacks replace the dialog one at a
     * time, with any earlier dialog dismissed before the new one is built. The dialog is shown
     * only while the base activity exists and is not finishing.
     */
    private synchronized void showWebViewError(WebView view, int resId) {
        final String errorMessage = (getContext() == null) ? String.format("has resId '%s'", resId) : getString(resId);
        logger.info(String.format(Locale.US, "displayWebViewErrorDialog START, Error: %s", errorMessage));
        if (errorDialog != null) {
            logger.info("displayWebViewErrorDialog sees errorDialogFragment is not null, dismiss it");
            errorDialog.dismiss();
        }
        // Only the connectivity message gets the settings label, whose button leads to the NEUTRAL
        // branch of onErrorDialogResult; other messages pass -1 in its place.
        final int settingsText = (resId == R.string.check_internet_connectivity) ? R.string.generalsettings : -1;
        // The callback carries this WebView, so a retry reloads exactly the view that failed.
        errorDialog = SimpleDialogFragment.newInstance(0, "", getString(resId), R.string.retry_action_button, R.string.cancel, settingsText, (requestCode, resultCode, returnedData) -> this.onErrorDialogResult(view, requestCode, resultCode, returnedData));
        logger.info(String.format("displayWebViewErrorDialog, showing error alert with message %s", getString(resId)));
        if (this.getBaseActivity() != null && !this.getBaseActivity().isFinishing()) {
            errorDialog.show(getChildFragmentManager(), "dialog");
        }
        logger.info("displayWebViewErrorDialog END");
    }

    @SuppressWarnings("unused")
    private void onErrorDialogResult(WebView view, int requestCode, int resultCode, Bundle returnedData) {
        // Retry shows the progress dialog again unless it is already showing or the activity is
        // gone, then reloads; onPageStarted for that reload dismisses the error dialog and clears
        // the error flag.
        if (resultCode == SimpleDialogFragmentResult.POSITIVE.getValue()) {
            logger.info("displayWebViewErrorDialog sees retry button clicked");
            if (!progressDialog.isShowing() && this.getBaseActivity() != null && !this.getBaseActivity().isFinishing()) {
                progressDialog.show();
            }
            // Retry to load from Web.
            view.reload();
        } else if (resultCode == SimpleDialogFragmentResult.NEUTRAL.getValue()) {
            logger.info("displayWebViewErrorDialog sees settings button clicked, redirecting user to network settings screen");
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } else if (resultCode == SimpleDialogFragmentResult.NEGATIVE.getValue()) {
            logger.info("displayWebViewErrorDialog sees CANCEL button clicked, redirecting user back to previous screen");
            // closeScreen can be overridden, so cancelling here follows the subclass's way of
            // leaving the screen.
            this.closeScreen();
        }
    }

    /**
     * @return - a string providing the url to load in the webview
     */
    protected abstract String getUrl();

    /**
     * Called when we have truly finished loading the webview page. Subclasses will be able to
     * handle various url accordingly (such as triggering a dialog or loading another url)
     *
     * @param view The WebView that loaded the page.
     * @param url  The url of the page loaded.
     */
    abstract protected void onPageLoaded(WebView view, String url);

    /**
     * Provides the message this screen should show when it begins loading a page
     *
     * @return - a string providing the message to display while the page loads
     */
    protected abstract String getLoadingMessage();

    /**
     * Provides the title the modal dialog this pages shows while loading should have
     *
     * @return - a string providing the title to display while the page loads
     */
    protected abstract String getProgressTitle();

    /**
     * Cancelling the progress dialog stops the load, closes the dialog and leaves the screen,
     * rather than leaving a hidden WebView still loading.
     */
    private void onProgressCancel(WebView view, DialogInterface dialogInterface, int which) {
        logger.info("User canceled webview content loading");
        view.stopLoading();
        dialogInterface.cancel();
        this.closeScreen();
    }

    private void optimizeWebviewPerformance(WebView mWebView) {
        logger.info("optimizeWebviewPerformance START");
        logger.info("optimizeWebviewPerformance setting layer type to hardware");
        //support: API 11.
        mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        logger.info("optimizeWebviewPerformance STOP");
    }

    /**
     * Package-private for subclasses in this package. From Lollipop on, cookies are removed
     * asynchronously with onCookiesRemoved as the callback; older versions create
     * CookieSyncManager before the synchronous removeAllCookie.
     */
    void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(AbstractWebviewFragment::onCookiesRemoved);
        } else {
            CookieSyncManager.createInstance(this.getActivityContext());
            CookieManager.getInstance().removeAllCookie();
        }
    }

    /**
     * Asks MainActivity to reset its displayed fragment and does nothing when detached; both
     * dialogs' cancel paths come through here, so overriding this changes how they leave.
     */
    protected void closeScreen() {
        final MainActivity parentActivity = this.getBaseActivity();
        if (parentActivity != null) {
            parentActivity.resetDisplayedFragment();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.info("onCreateView");
        setHasOptionsMenu(true);

        // The WebView starts hidden and only onPageFinished, after an error-free load, makes it
        // visible.
        View view = inflater.inflate(R.layout.activity_help, container, false);
        final WebView webView = view.findViewById(R.id.webview);
        webView.setVisibility(View.GONE);
        // Without an activity context neither the progress dialog nor any WebView settings or
        // clients are set up.
        if (this.getActivityContext() == null) {
            logger.info("onCreateView no context");
        } else {
            logger.info("onCreateView showing progress dialog");
            this.progressDialog = FragmentProgressDialog.createProgressDialog(this.getBaseActivity(), this.getProgressTitle(), this.getLoadingMessage(), (d, s) -> this.onProgressCancel(webView, d, s));

            // Scale 0 leaves the initial zoom to the WebView defaults, which together with
            // overview mode and wide viewport fit the page to the screen width.
            webView.setInitialScale(0);

            webView.getSettings().setJavaScriptEnabled(true);

            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(false);
            // LOAD_NO_CACHE makes every load, including each onResume reload, go to the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setScrollbarFadingEnabled(true);

            logger.info("onCreateView setting webview client");
            webView.setWebViewClient(new PageLoadClient());

            logger.info("onCreateView setting web chrome client");
            webView.setWebChromeClient(new WebChromeClient());
            optimizeWebviewPerformance(webView);
        }
        logger.info("onCreateView DONE");
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item acts like the back button, and the event is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            this.handleBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every resume reloads the page from scratch: the view is hidden, any load in progress is
     * stopped, and the progress dialog is shown before loadUrl. getView() must be non-null here,
     * which holds once onCreateView has returned a view.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.info("onResume START");
        final WebView webView = getView().findViewById(R.id.webview);
        webView.setVisibility(View.GONE);
        webView.stopLoading();
        logger.info(String.format("onResume getting URL '%s'", this.getUrl()));

        // Only show dialog if it isn't already showing...
        if (!progressDialog.isShowing() && this.getBaseActivity() != null && !this.getBaseActivity().isFinishing()) {
            progressDialog.show();
        }
        webView.loadUrl(this.getUrl());
        logger.info("onResume END");
    }

    /**
     * Callback for removeAllCookies; its boolean result is not used.
     */
    private static void onCookiesRemoved(Boolean aBoolean) {
        // Nothing to do once the cookies are removed.
    }

    /**
     * Maps an HTTP status to a message: 401 gives authentication failed, 503 server unavailable,
     * 404 could not load page, and any other status, such as 500 or 403, internal server error.
     */
    private int getHttpErrorResId(int errorCode) {
        /* this method only called for API >= 23. */
        return (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) ? R.string.user_authentication_failed_error_message : (errorCode == HttpURLConnection.HTTP_UNAVAILABLE) ? R.string.server_unavailable : (errorCode == HttpURLConnection.HTTP_NOT_FOUND) ? R.string.could_not_load_page : R.string.internal_server_error;
    }

    /**
     * The message is chosen from connectivity alone: offline gives the connectivity message, which
     * also brings the settings button in showWebViewError, and online gives internal server error.
     */
    private int getLegacyErrorResId(Context context) {
        /* We need to check the network connection for older versions of Android. */
        return !NetworkUtil.isConnected(context) ? R.string.check_internet_connectivity : R.string.internal_server_error;
    }

    private int getErrorResId(int errorCode) {
        /* this method only called for API >= 23. */
        int resId = R.string.internal_server_error;
        // Unlisted codes keep internal_server_error. ERROR_HOST_LOOKUP and ERROR_FILE_NOT_FOUND share one message.
        switch (errorCode) {
            // ERROR_AUTHENTICATION shares the message used for HTTP 401, and ERROR_CONNECT the one
            // used for 503.
            case WebViewClient.ERROR_AUTHENTICATION:
                resId = R.string.user_authentication_failed_error_message;
                break;
            case WebViewClient.ERROR_CONNECT:
                resId = R.string.server_unavailable;
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                resId = R.string.could_not_load_page;
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                resId = R.string.could_not_load_page;
                break;
        }
        return resId;
    }

    /**
     * Works on the enclosing fragment's state: it writes hasLoadError and errorDialog and reads
     * progressDialog.
     */
    private class PageLoadClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.info(String.format("shouldOverrideUrlLoading START for url '%s'", url));
            boolean rv = false;
            // tel: and mailto: links go to an external app when one resolves, and returning true
            // keeps the WebView from loading them; every other URL, and those schemes with no
            // handler, returns false so the WebView loads it itself.
            if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (intent.resolveActivity(AbstractWebviewFragment.this.requireContext().getPackageManager()) != null) {
                    AbstractWebviewFragment.this.startActivity(intent);
                    rv = true;
                }
            }
            logger.info(String.format("shouldOverrideUrlLoading returning %s for url '%s'", String.valueOf(rv).toUpperCase(), url));
            return rv;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            logger.info("onPageFinished START");

            // The progress dialog is dismissed only while getActivity() is present and neither finishing nor
            // destroyed.
            if (getActivity() != null &&
                !getActivity().isFinishing() &&
                !getActivity().isDestroyed() &&
                progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An error flagged between onPageStarted and here keeps the view hidden behind the
            // error dialog; onPageLoaded is called either way, so subclasses also see failed
            // loads.
            if (hasLoadError) {
                logger.info("onPageFinished sees error loading web-page, hiding WebView");
                view.setVisibility(View.GONE);
            } else {
                logger.info("onPageFinished sees page is loaded successfully, showing WebView");
                view.setVisibility(View.VISIBLE);
            }
            AbstractWebviewFragment.this.onPageLoaded(view, url);
            logger.info("onPageFinished END");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            logger.info("onReceivedError");
            // When isVisible() is false the error is ignored entirely, and hasLoadError stays unset.
            if (!AbstractWebviewFragment.this.isVisible()) {
                logger.info("onReceivedError sees fragment is not visible, do not show error dialog");
            } else {
                // ignore errors received from resources
                // only show errors when loading from the main frame
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || request.isForMainFrame()) {
                    // Below Lollipop every error counts; from Lollipop on, errors for subresources
                    // such as images are only logged and do not set the flag.
                    AbstractWebviewFragment.this.hasLoadError = Boolean.TRUE;
                    final int resId;
                    // Below API 23 the message depends only on connectivity; otherwise the
                    // WebViewClient error code picks it through getErrorResId.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        resId = AbstractWebviewFragment.this.getLegacyErrorResId(view.getContext());
                        logger.info(String.format(Locale.US, "onReceivedError sees status error message %s", getString(resId)));
                    } else {
                        resId = AbstractWebviewFragment.this.getErrorResId(error.getErrorCode());
                        logger.info(String.format(Locale.US, "onReceivedError sees error code %d and message %s", error.getErrorCode(), getString(resId)));
                    }
                    AbstractWebviewFragment.this.showWebViewError(view, resId);
                } else {
                    logger.info(String.format("onReceivedError ignoring error from request url '%s', it is not for the main frame", request.getUrl()));
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            logger.info("onReceivedHttpError");
            // Same rule as onReceivedError: an HTTP error while the fragment is not visible is
            // only logged and leaves hasLoadError unset.
            if (!AbstractWebviewFragment.this.isVisible()) {
                logger.info("onReceivedHttpError sees fragment is not visible, do not show error dialog");
            } else {
                // Ignore errors received from resources
                // only show errors when loading from the main frame
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || request.isForMainFrame()) {
                    AbstractWebviewFragment.this.hasLoadError = Boolean.TRUE;
                    final int resId;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        resId = AbstractWebviewFragment.this.getLegacyErrorResId(view.getContext());
                        logger.info(String.format(Locale.US, "onReceivedHttpError sees status error message %s", getString(resId)));
                    } else {
                        // The HTTP status picks the message, for example 404 maps to
                        // could_not_load_page.
                        resId = AbstractWebviewFragment.this.getHttpErrorResId(errorResponse.getStatusCode());
                        logger.info(String.format(Locale.US, "onReceivedHttpError sees status code %d and error message %s", errorResponse.getStatusCode(), getString(resId)));
                    }
                    AbstractWebviewFragment.this.showWebViewError(view, resId);
                } else {
                    logger.info(String.format("onReceivedHttpError ignoring error from request url '%s', it is not for the main frame", request.getUrl()));
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logger.info("onPageStarted START");
            // hide webview while looking at a new document, but after error screens have displayed so user may retry
            view.setVisibility(View.GONE);
            // Clearing the flag at each page start means only errors from the current load decide
            // visibility in onPageFinished, and dismissing the old dialog removes it as soon as a
            // retry begins.
            AbstractWebviewFragment.this.hasLoadError = Boolean.FALSE;
            if (AbstractWebviewFragment.this.errorDialog != null) {
                AbstractWebviewFragment.this.errorDialog.dismiss();
            }
            logger.info("onPageStarted END");
        }
    }
}
