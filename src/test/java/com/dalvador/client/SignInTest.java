package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.RegisterFragment;
import com.dalvador.client.ui.fragment.userconsent.CoreAppFeatureWelcomeFragment;
import com.dalvador.client.ui.fragment.webview.ForgotPasswordFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import activation.DeviceActivationManager;
import backend.BackendStandIn;
import backend.ReceivedRequest;


/** Job 3 (sign in and the activation steps) and job 5 (forgot password). */
public class SignInTest extends AppTest {

    private MainActivity openSignIn() {
        MainActivity activity = launch();
        activity.findViewById(R.id.sure_button_id).performClick();
        return activity;
    }

    private static void send(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email_address)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.send_button).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void goodCredentialsActivateTheDeviceThroughEveryStep() {
        MainActivity activity = openSignIn();
        send(activity, MEMBER, PASSWORD);

        waitFor("the core features consent", () -> displayed(activity) instanceof CoreAppFeatureWelcomeFragment);
        assertTrue(DeviceActivationManager.deviceHasBeenActivated());
        String deviceId = DeviceActivationManager.getDeviceID();
        assertTrue(BackendStandIn.issuedDevices().containsKey(deviceId));
        List<String> calls = new ArrayList<>();
        for (ReceivedRequest request : BackendStandIn.received()) {
            if (!request.getPath().matches("events/.*|sns/|cognito-identity/")) { // push registration runs beside the steps
                calls.add(request.getPath());
            }
        }
        assertEquals(List.of("devices/activate", "devices/featurePermissions", "vpn/connectionConfig",
                "accessibility/config", "hibernation/config"), calls);
        waitFor("the login event with the device id", () -> BackendStandIn.received("events/log").stream()
                .anyMatch(r -> r.getJson().get("eventCode").getAsInt() == 20008 && deviceId.equals(r.getJson().get("deviceId").getAsString())));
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
        waitFor("the error dialog", () -> expected.equals(dialogMessage()));
        assertTrue(!DeviceActivationManager.deviceHasBeenActivated());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.send_button).isEnabled());
    }

    @Test
    public void emptyEmailAsksForIt() {
        MainActivity activity = openSignIn();
        send(activity, "", PASSWORD);

        String expected = activity.getString(R.string.please_provide_email_address);
        waitFor("the missing e-mail message", () -> expected.equals(dialogMessage()));
        assertTrue(BackendStandIn.received("devices").isEmpty());
    }

    @Test
    public void forgotPasswordLoadsItsPageAndBackReturns() {
        MainActivity activity = openSignIn();
        activity.findViewById(R.id.forgot_password_text).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(displayed(activity) instanceof ForgotPasswordFragment);
        assertEquals("http://localhost:8089/local/pages/forgot-password",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(displayed(activity) instanceof RegisterFragment);
    }
}
