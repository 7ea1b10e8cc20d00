/*
 * Checks that the FCM push token is registered as an SNS platform endpoint and that the endpoint's
 * ARN is kept in preferences. registeredArn waits for the unique work named AmazonSNSWorker to
 * succeed and then reads the stored ARN. BackendStandIn.snsEndpoints maps each ARN to the
 * endpoint's attributes. Those attributes are compared with the stored FCM token and with the
 * member and device ids from DeviceActivationManager. The tests cover registration after sign-in,
 * token rotation and adopting an endpoint the token already has.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalvador.client.notification.FCMService;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.userconsent.CoreAppFeatureWelcomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import activation.DeviceActivationManager;
import app.device.PreferenceKey;
import app.time.PreferenceUtil;
import backend.BackendStandIn;

/** The push token registered as an SNS platform endpoint (FCMService, AmazonSNSWorker, SnsEndpointManager). */
public class PushRegistrationTest extends AppTest {

    /**
     * Returns null when the key has never been written.
     */
    private static String pref(PreferenceKey key) {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), key, null);
    }

    /** Waits until the SNS worker has run and returns the endpoint ARN it stored. */
    private static String registeredArn() {
        // Only the first WorkInfo of the unique work is checked, and the wait ends only when it
        // has SUCCEEDED. A worker that is still running or enqueued keeps the poll going.
        waitFor("the SNS worker", () -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance(SavvyConnectApplication.getAppContext())
                        .getWorkInfosForUniqueWork("AmazonSNSWorker").get();
                return !work.isEmpty() && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                // Future.get throws checked exceptions that the lambda cannot throw, so they are
                // wrapped unchecked.
                throw new IllegalStateException(e);
            }
        });
        return pref(PreferenceKey.KEY_SNS_ENDPOINT_ARN);
    }

    @Test
    public void afterLoginTheTokenBecomesAPlatformEndpointWhoseArnIsStored() {
        MainActivity activity = launch();
        // Goes from the welcome screen to the sign-in form and signs in as MEMBER through the UI.
        activity.findViewById(R.id.sure_button_id).performClick();
        ((EditText) activity.findViewById(R.id.email_address)).setText(MEMBER);
        ((EditText) activity.findViewById(R.id.password)).setText(PASSWORD);
        activity.findViewById(R.id.send_button).performClick();
        // The consent screen appears only after activation has finished, so the token registration
        // can be awaited from here.
        waitFor("the core features consent", () -> displayed(activity) instanceof CoreAppFeatureWelcomeFragment);

        Map<String, String> endpoint = BackendStandIn.snsEndpoints().get(registeredArn());
        assertEquals(pref(PreferenceKey.KEY_FCM_TOKEN), endpoint.get("Token"));
        // The custom user data joins the member id and the device id in a fixed format, for
        // example "MemberID:1001 DeviceID:abc".
        assertEquals("MemberID:" + DeviceActivationManager.getMemberId() + " DeviceID:" + DeviceActivationManager.getDeviceID(),
                endpoint.get("CustomUserData"));
        assertEquals("true", endpoint.get("Enabled"));
    }

    @Test
    public void aNewTokenIsWrittenToTheStoredEndpoint() throws Exception {
        activateDevice(MEMBER);
        // Starts token registration directly, without the sign-in screens.
        FCMService.updateFcmToken(false);
        String arn = registeredArn();

        // Delivers a rotated token to the service as FCM would; the existing endpoint must take
        // it.
        Robolectric.setupService(FCMService.class).onNewToken("rotated-token");

        waitFor("the new token on the endpoint", () -> "rotated-token".equals(BackendStandIn.snsEndpoints().get(arn).get("Token")));
        // The ARN is unchanged, so the rotation updated the endpoint in place rather than creating
        // another one.
        assertEquals(arn, registeredArn());
    }

    @Test
    public void aTokenThatAlreadyHasAnEndpointAdoptsIt() throws Exception {
        activateDevice(MEMBER);
        FCMService.updateFcmToken(false);
        String arn = registeredArn();

        // The app's data is cleared and the device activated again: same token, other custom user data.
        PreferenceUtil.removeKey(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_SNS_ENDPOINT_ARN);
        // The second activation uses the same token, but the custom user data now carries the new
        // device id.
        activateDevice(MEMBER);
        // With the ARN key removed, the rerun worker must find the token's endpoint again; getting
        // the same ARN back shows it adopted that endpoint instead of failing or making a second
        // one.
        SavvyConnectApplication.getSnsEndpointManager().scheduleWork();

        assertEquals(arn, registeredArn());
    }
}
