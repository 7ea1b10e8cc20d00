/*
 * Gives AbstractWebviewFragment the sign-up page address and the two texts of its progress
 * indicator.
 */
package com.dalvador.client.ui.fragment.webview;

import android.webkit.WebView;

import com.dalvador.client.R;

import member.urls.ForgotPasswordUrls;

/**
 * Loads the member sign-up page of the active environment.
 */
public class SignUpFragment extends AbstractWebviewFragment {

    @Override
    protected String getUrl() {
        return ForgotPasswordUrls.getSignUpUrl();
    }

    /**
     * Nothing happens once the page has loaded, so the page simply stays on screen.
     */
    @Override
    protected void onPageLoaded(WebView view, String url) {
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.requesting_sign_up_content_please_wait);
    }

    @Override
    protected String getProgressTitle() {
        return getString(R.string.contacting_savvyconnect);
    }
}
