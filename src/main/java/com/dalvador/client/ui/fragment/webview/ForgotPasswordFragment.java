/*
 * Shows the forgot-password web page and reports success when the site navigates to the login URL.
 * Cookies are cleared after the base view is built, so the page loads with no stored cookies.
 * onPageLoaded recognises the login URL and shows an OK dialog whose positive result goes back.
 * Closing the screen here means a back press instead of resetting the displayed fragment.
 */
package com.dalvador.client.ui.fragment.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.dalvador.client.R;
import com.dalvador.client.ui.fragment.SimpleDialogFragment;
import com.dalvador.client.ui.fragment.SimpleDialogFragmentResult;

import member.urls.ForgotPasswordUrls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgotPasswordFragment extends AbstractWebviewFragment implements SimpleDialogFragment.SimpleDialogFragmentResultReceiver {
    private static final Logger logger = LoggerFactory.getLogger(ForgotPasswordFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.info("onCreateView");
        // Cookies are cleared only when the base class returned a view.
        final View rv = super.onCreateView(inflater, container, savedInstanceState);
        if (rv != null) {
            this.clearCookies();
        }
        return rv;
    }

    @Override
    protected String getUrl() {
        logger.info("getURL START");
        final String rv = ForgotPasswordUrls.getForgotPasswordUrl();
        logger.info(String.format("getURL DONE, returning '%s'", rv));
        return rv;
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        logger.info("onPageLoaded");
        // Reaching the login URL is taken as a completed reset; this check runs after every
        // finished load, including loads flagged with errors.
        if (ForgotPasswordUrls.isLoginUrl(url)) {
            /* The password has been reset if we got here. */
            this.showResetSuccessDialog();
        }
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.requesting_forgot_pwd_content_please_wait);
    }

    @Override
    protected String getProgressTitle() {
        return getString(R.string.contacting_savvyconnect);
    }

    private void showResetSuccessDialog() {
        logger.info("showResetPasswordSuccessDialog");
        // This fragment is the result receiver, so onResult handles the OK button; the dialog uses
        // the activity's fragment manager and is not shown when detached.
        final SimpleDialogFragment alertDialogFragment = SimpleDialogFragment.newOkInstance(0, getString(R.string.logo), getString(R.string.reset_password_success_message), this);
        final FragmentActivity activity = this.getBaseActivity();
        if (activity != null) {
            alertDialogFragment.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle extras) {
        // Only OK goes back; any other result leaves the screen as it is.
        if (resultCode == SimpleDialogFragmentResult.POSITIVE.getValue()) {
            this.handleBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the base behaviour, so cancelling the progress or error dialog goes back like the
     * back button.
     */
    @Override
    public void closeScreen() {
        this.handleBackPressed();
    }
}
