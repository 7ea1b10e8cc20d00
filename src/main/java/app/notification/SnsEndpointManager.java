package app.notification;

import ch.qos.logback.classic.Level;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.workmanager.AmazonSNSWorker;
import com.dalvador.client.workmanager.LuthWorkManager;

import activation.DeviceActivationManager;

import app.device.PreferenceKey;
import app.storage.CognitoProvider;
import app.time.LogConfigurator;
import app.time.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps this device's FCM token registered with an SNS platform endpoint and stores the endpoint
 * ARN in preferences so later syncs reuse it.
 */
public class SnsEndpointManager {

    private static final Logger log = LoggerFactory.getLogger(AmazonSNSWorker.class);

    private static LuthWorkManager workManager = null;

    private final AmazonSNSClient snsClient;

    /**
     * Each construction replaces the shared static work manager, so scheduleWork uses whichever
     * instance was built last.
     */
    public SnsEndpointManager() {
        workManager =
                new LuthWorkManager(AmazonSNSWorker.class,
                        true,
                        SavvyConnectApplication.getAppContext(),
                        R.string.worker_amazon_sns);
        snsClient = createSnsClient();
    }

    /**
     * The client is built once per manager from the Cognito credentials provider and reused by
     * every sync. It talks to the active environment's SNS endpoint.
     */
    private AmazonSNSClient createSnsClient() {
        CognitoCachingCredentialsProvider credentialsProvider = CognitoProvider.getCredentialsProvider();
        AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
        client.setEndpoint(
                SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment().getSnsEndpoint());
        return client;
    }


    /*
     * @desc Creates the endpoint in SNS platform (AmazonSNSClient)
     */
    private String createPlatformEndpoint(String token) {
        // Any exception other than a matching duplicate-token message leaves this method before an
        // ARN is stored.
        String endpoint = null;
        log.info("Create a new SNS platform application endpoint with token: " + token);
        try {
            String customData = buildCustomUserData();
            // SNS platform application ARN
            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn("arn:aws:sns:us-east-1:000000000000:app/GCM/SavvyConnect")
                    .withToken(token).withCustomUserData(customData);

            CreatePlatformEndpointResult cpeRes = snsClient.createPlatformEndpoint(cpeReq);
            endpoint = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            System.out.println("Exception message: " + message);
            // When the token already has an endpoint, the error message carries that endpoint's
            // ARN; group 1 captures it up to the next space so the existing endpoint is adopted
            // instead of failing.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                    "with the same [Tt]oken.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The ARN was already created
                endpoint = m.group(1);
            } else {
                // Any other invalid-parameter error propagates unchanged and nothing is stored.
                throw ipe;
            }
        }
        // Both a freshly created ARN and one recovered from the duplicate-token message are
        // persisted, so the next sync skips creation.
        storeEndpointArn(endpoint);
        return endpoint;
    }

    /*
     * @desc To get the endpoint ARN value from SharedPreference.
     * @return  the saved ARN
     */
    private String getStoredEndpointArn() {
        // Null means no ARN has been stored yet; syncEndpoint treats that as "create needed".
        String extractedArn = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(),
                PreferenceKey.KEY_SNS_ENDPOINT_ARN, null);
        log.info("retrieve endpoint Arn " + extractedArn);
        return extractedArn;
    }

    /*
     * @desc To make sure that the stored FCM token is registered with an SNS endpoint.
     *      Creates a new endpoint if none is stored or the stored one no longer exists,
     *      and updates the endpoint if its token is outdated or it is disabled.
     */

    private void syncEndpoint() {
        // Without a token there is nothing to register, so the sync ends before any SNS call.
        String fcmToken = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(),
                PreferenceKey.KEY_FCM_TOKEN, null);
        if (fcmToken == null) {
            log.info("Unable to find SNS platform application token in shared preferences.");
            return;
        } else {
            log.info("SNS platform application token: " + fcmToken);
        }
        String endpointArn = getStoredEndpointArn();

        boolean updateNeeded = false;
        boolean createNeeded = (null == endpointArn);
        if (createNeeded) {
            // No platform endpoint ARN is stored; need to call createEndpoint.
            endpointArn = createPlatformEndpoint(fcmToken);
            // Reset after creating, so only the NotFound handler below can request another create.
            createNeeded = false;
        } else {
            log.info("Existing SNS platform endpoint: " + endpointArn);
        }
        // Look up the endpoint and make sure the data in it is current, even if
        // it was just created.
        try {
            GetEndpointAttributesRequest geaReq =
                    new GetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn);
            GetEndpointAttributesResult geaRes = snsClient.getEndpointAttributes(geaReq);

            // The endpoint is current only if its Token equals the stored FCM token and Enabled
            // reads "true" in any case; either mismatch triggers the update below.
            updateNeeded = !geaRes.getAttributes().get("Token").equals(fcmToken)
                    || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");
        } catch (NotFoundException nfe) {
            // We had a stored ARN, but the platform endpoint associated
            // with it disappeared. Recreate it.
            createNeeded = true;
        }

        // The ARN of a recreated endpoint is persisted inside createPlatformEndpoint.
        if (createNeeded) {
            createPlatformEndpoint(fcmToken);
        }
        log.info("Update SNS platform endpoint is needed? " + updateNeeded);
        if (updateNeeded) {
            // The platform endpoint is out of sync with the current data;
            // update the token and enable it.
            log.info("Updating SNS platform endpoint: " + endpointArn);
            // Token, enabled flag and custom data are rewritten together, so the endpoint also
            // picks up the current member and device IDs.
            Map<String, String> attribs = new HashMap<>();
            attribs.put("Token", fcmToken);
            attribs.put("Enabled", "true");
            attribs.put("CustomUserData", buildCustomUserData());
            SetEndpointAttributesRequest saeReq =
                    new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);
            // Unlike the create and lookup calls, update failures are only logged, so the sync
            // still returns; a later sync finds the same mismatch and tries again.
            try {
                snsClient.setEndpointAttributes(saeReq);
            } catch (AmazonServiceException ex) {
                LogConfigurator.log(Level.ERROR, ex.getMessage(), log, ex, "AmazonSNSWorker");
            } catch (AmazonClientException ex) {
                LogConfigurator.log(Level.ERROR, ex.getMessage(), log, ex, "AmazonSNSWorker");
            }
        }
    }

    /*
     * @desc To save the most recently used ARN as the device endpoint
     *      on AWS SNS. Typically this occurs in response to the creation
     *      of a new endpoint.
     */

    private void storeEndpointArn(String endpointArn) {
        log.info("store endpoint Arn " + endpointArn);
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_SNS_ENDPOINT_ARN, endpointArn);
    }

    /**
     * Example: memberId "42" and deviceId "abc" give "MemberID:42 DeviceID:abc"; a null ID appears
     * as the text "null".
     */
    private String buildCustomUserData() {
        final String memberId = String.valueOf(DeviceActivationManager.getMemberId());
        final String deviceId = DeviceActivationManager.getDeviceID();
        return "MemberID:" + memberId + " DeviceID:" + deviceId;
    }


    public void refreshEndpoint() {
        syncEndpoint();
    }

    /*
     * @desc Ensures the refresh work is scheduled.
     */

    public void scheduleWork() {
        // Schedules through the static manager set by the most recent constructor call.
        workManager.ensureScheduledAtInterval(SavvyConnectApplication.getAppContext(), 0);
    }


}
