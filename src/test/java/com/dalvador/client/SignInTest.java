/*
 * Drives sign-in through MainActivity and checks the activation steps that follow, then the
 * forgot-password and sign-up web pages. openSignIn leaves the welcome screen for the sign-in
 * form, and send fills in the form and submits it. dialogMessage reads the newest alert, which
 * error and missing-field cases show. Success is judged by the consent screen appearing and by the
 * ordered list of requests BackendStandIn received. The page tests read the URL the WebView last
 * loaded and feed HTTP errors to its client by hand.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.RegisterFragment;
import com.dalvador.client.ui.fragment.userconsent.CoreAppFeatureWelcomeFragment;
import com.dalvador.client.ui.fragment.webview.ForgotPasswordFragment;
import com.dalvador.client.ui.fragment.webview.SignUpFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import activation.DeviceActivationManager;
import backend.BackendStandIn;
import backend.ReceivedRequest;


/** Sign in and the activation steps, and the forgot password and sign up pages. */
public class SignInTest extends AppTest {

    /**
     * Pressing Sure on the welcome screen is the only way shown to reach the sign-in form, so
     * every UI test starts here.
     */
    private MainActivity openSignIn() {
        MainActivity activity = launch();
        activity.findViewById(R.id.sure_button_id).performClick();
        return activity;
    }

    /**
     * Sets both fields before the click, because the click starts activation with whatever they
     * hold.
     */
    private static void send(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email_address)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.send_button).performClick();
    }

    /**
     * Returns null while no dialog has been shown, so the polls in the tests can run before the
     * first dialog appears.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void goodCredentialsActivateTheDeviceThroughEveryStep() {
        MainActivity activity = openSignIn();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // A fixed ANDROID_ID is set before sending, so the activation request must carry exactly
        // this value as its deviceId.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c2a91d3e4b687");
        send(activity, MEMBER, PASSWORD);

        // The core-features consent screen follows the last activation step, so its appearance
        // marks the end of activation.
        waitFor("the core features consent", () -> displayed(activity) instanceof CoreAppFeatureWelcomeFragment);
        // The progress bar ends at 100 once all steps are done.
        assertEquals(100, progressBar.getProgress());
        assertTrue(DeviceActivationManager.deviceHasBeenActivated());
        String deviceId = DeviceActivationManager.getDeviceID();
        assertTrue(BackendStandIn.issuedDevices().containsKey(deviceId));
        List<String> calls = new ArrayList<>();
        for (ReceivedRequest request : BackendStandIn.received()) {
            // Event logging and push registration run alongside activation, so their requests are
            // dropped to leave only the activation steps in the order they were received.
            if (!request.getPath().matches("events/.*|sns/|cognito-identity/")) { // push registration runs beside the steps
                calls.add(request.getPath());
            }
        }
        // The steps must run in exactly this order: activate, feature permissions, VPN config,
        // accessibility config and then hibernation config.
        assertEquals(List.of("devices/activate", "devices/featurePermissions", "vpn/connectionConfig",
                "accessibility/config", "hibernation/config"), calls);
        assertEquals("5f0c2a91d3e4b687", BackendStandIn.received("devices/activate").get(0).getJson().get("deviceId").getAsString());
        // The login event is sent asynchronously, so it is awaited, and it must carry the device
        // id that activation issued.
        waitFor("the login event with the device id", () -> BackendStandIn.received("events/log").stream()
                .anyMatch(r -> r.getJson().get("eventCode").getAsInt() == 20008 && deviceId.equals(r.getJson().get("deviceId").getAsString())));
    }

    @Test
    public void aNewActivationReplacesTheOneAlreadyLoaded() throws Exception {
        activateDevice(MEMBER);
        String first = DeviceActivationManager.getDeviceID();
        // Activating again as a second member must replace the loaded activation, not keep the
        // first one.
        activateDevice("odm-only@example.com");

        String second = DeviceActivationManager.getDeviceID();
        assertNotEquals(first, second);
        // issuedDevices maps each device id the backend issued to its member id, so the loaded
        // member must be the one issued with the second device.
        assertEquals(BackendStandIn.issuedDevices().get(second), DeviceActivationManager.getMemberId());
    }

    @Test
    public void theServerChosenOnSignInIsKeptAndCalled() {
        MainActivity activity = openSignIn();
        ((Spinner) activity.findViewById(R.id.execution_environments_spinner)).setSelection(1);
        send(activity, MEMBER, PASSWORD);

        waitFor("the core features consent", () -> displayed(activity) instanceof CoreAppFeatureWelcomeFragment);
        assertEquals("Local 2", SavvyConnectApplication.getExecutionEnvironmentManager().getActiveEnvironmentName());
        assertEquals("local2", BackendStandIn.received("devices/activate").get(0).getEnv());
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationErrorAndReenablesTheForm() {
        MainActivity activity = openSignIn();
        send(activity, MEMBER, "wrong");

        String expected = activity.getString(R.string.authentication_error_detailed_message);
        // The form reports the wrong password in a dialog; the test waits for its text rather than
        // for any dialog.
        waitFor("the error dialog", () -> expected.equals(dialogMessage()));
        assertTrue(!DeviceActivationManager.deviceHasBeenActivated());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dismissal before the send button is checked, because
        // re-enabling the form happens on the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.send_button).isEnabled());
    }

    @Test
    public void emptyEmailAsksForIt() {
        MainActivity activity = openSignIn();
        send(activity, "", PASSWORD);

        String expected = activity.getString(R.string.please_provide_email_address);
        waitFor("the missing e-mail message", () -> expected.equals(dialogMessage()));
        // An empty e-mail is rejected before any request, so nothing reaches the devices path.
        assertTrue(BackendStandIn.received("devices").isEmpty());
    }

    @Test
    public void theMessageDialogRecreatedWithTheScreenClosesOnItsButton() {
        // An ActivityController is built directly instead of using launch, because recreate needs
        // the controller.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.sure_button_id).performClick();
        send(controller.get(), "", PASSWORD);
        String expected = controller.get().getString(R.string.please_provide_email_address);
        waitFor("the missing e-mail message", () -> expected.equals(dialogMessage()));

        // recreate destroys the activity and builds a new one, so the dialog shown now is a new
        // instance that must show the same message.
        controller.recreate(); // the screen rotated
        ShadowLooper.idleMainLooper();
        AlertDialog recreated = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expected, dialogMessage());
        // The recreated dialog's button must still close it, which shows its listener was attached
        // again after recreation.
        recreated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!recreated.isShowing());
        // Tears down the activity this test built itself.
        controller.pause().stop().destroy();
    }

    @Test
    public void forgotPasswordLoadsItsPageAndBackReturns() {
        MainActivity activity = openSignIn();
        activity.findViewById(R.id.forgot_password_text).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(displayed(activity) instanceof ForgotPasswordFragment);
        // The page URL is the local server, then the active environment "local", then the page
        // path.
        assertEquals("http://localhost:8089/local/pages/forgot-password",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // Back pops the page fragment and returns to the sign-in form.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(displayed(activity) instanceof RegisterFragment);
    }

    @Test
    public void signUpLinkOpensTheSignUpPageOfTheActiveServer() {
        MainActivity activity = openSignIn();
        ((Spinner) activity.findViewById(R.id.execution_environments_spinner)).setSelection(1);
        TextView signUp = activity.findViewById(R.id.sign_up_text);
        assertEquals("Not a member yet? Sign up", signUp.getText().toString());
        ((Spanned) signUp.getText()).getSpans(0, signUp.length(), ClickableSpan.class)[0].onClick(signUp);
        ShadowLooper.idleMainLooper();

        assertTrue(displayed(activity) instanceof SignUpFragment);
        assertEquals("http://localhost:8089/local2/pages/sign-up",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void forgotPasswordPageErrorGivesTheRetryDialog() throws Exception {
        MainActivity activity = openSignIn();
        activity.findViewById(R.id.forgot_password_text).performClick();
        ShadowLooper.idleMainLooper();
        // The page has already been loaded at this point, so only the request below, made to fetch
        // its status, gets the 503.
        BackendStandIn.failNext("pages/forgot-password", 503, 1);

        // The WebView loads the page and tells its client of the main frame's HTTP error
        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The test fetches the loaded URL itself, so the status passed to the client is the one
        // the server really returned, 503 here.
        int status = ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        // A main-frame request is given, because the client is expected to react to main-frame
        // HTTP errors.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceResponse("text/html", "utf-8", status, "Service Unavailable", Map.of(), null));
        ShadowLooper.idleMainLooper();

        // The page error shows the server-unavailable message with a retry button.
        assertEquals(activity.getString(R.string.server_unavailable), dialogMessage());
        assertEquals(activity.getString(R.string.retry_action_button),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
