/*
 * Builds page addresses by appending a page path to the current environment's mobile service host.
 * The host is read again on each call, so a switched environment takes effect at once.
 */
package member.urls;

import android.net.Uri;

import com.dalvador.client.SavvyConnectApplication;

/**
 * The member web pages of the active environment that the app shows.
 */
public class ForgotPasswordUrls {
    private static final String LOGIN_PATH = "/pages/login";

    private static String getPageUrl(String page) {
        // For host H and page sign-up this gives H followed by /pages/sign-up.
        return SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment().getMobileServiceHost() + "/pages/" + page;
    }

    public static String getForgotPasswordUrl() {
        return getPageUrl("forgot-password");
    }

    public static String getSignUpUrl() {
        return getPageUrl("sign-up");
    }

    /**
     * Whether the page is the member login page, where a completed password reset leads.
     */
    public static boolean isLoginUrl(String url) {
        // Only the path is compared, so the host and any query string do not matter. A null URL,
        // or one without a path, is not a login page.
        String path = url == null ? null : Uri.parse(url).getPath();
        return path != null && path.endsWith(LOGIN_PATH);
    }
}
