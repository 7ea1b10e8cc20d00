package activation;

import android.os.Bundle;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.http.HttpConnStatus;
import com.dalvador.core.service.mobile.domain.DeviceActivateResponse;

import app.http2.HttpConnectionException;
import app.http2.OfflineResponse;
import app.interaction.InteractionEvent;
import permission.BackgroundTask;
import service.MobileServiceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activate the current running device against the mobile service
 */
public class ActivateDeviceTask extends BackgroundTask<Void, Integer, Bundle> {

    private static final Logger logger = LoggerFactory.getLogger(ActivateDeviceTask.class);

    private final ActivateDeviceListener listener;
    private final String username;
    private final String password;
    private final boolean autoActivate;

    /**
     * listener may be null; onPostExecute then logs an error instead of delivering the result.
     */
    public ActivateDeviceTask(String username, String password, ActivateDeviceListener listener, boolean autoActivate){
        this.username = username;
        this.password = password;
        this.listener = listener;
        this.autoActivate = autoActivate;
    }

    @Override
    protected void onPreExecute() {
        // no-op
    }

    /**
     * Translate an Exception resulting from a failed service call and return a meaningful
     * resource id that we can use to display something meaningful to the user
     *
     * @param ex HTTP connection exception
     * @return String resource id
     */
    private int toErrorStringId(HttpConnectionException ex) {
        int error = R.string.internal_server_error;
        // The offline case is checked first, so the status code is never consulted for an
        // OfflineResponse.
        if (ex instanceof OfflineResponse) {
            return R.string.check_internet_connectivity;
        } else {
            if (ex.getStatusCode().equals(401)) {
                return R.string.authentication_error_detailed_message;
            } else if (ex.getStatusCode().equals(503)) {
                return R.string.server_unavailable;
            } else if (ex.getStatusCode().equals(404)) {
                return R.string.could_not_load_page;
            } else {
                // Any status code other than 401, 503 and 404 gets the generic internal server
                // error message.
                return error;
            }
        }
    }

    /**
     * Writes the same two keys that doInBackground writes, so a listener reads both kinds of
     * result the same way.
     */
    public static Bundle createFailureBundle(int errorReasonStringId) {
        // build a failure result for the listener
        Bundle result = new Bundle();
        result.putInt("connectionStatus", HttpConnStatus.FAILURE.getConnStatus());
        result.putInt("errorReasonStringId", errorReasonStringId);
        return result;
    }

    /**
     * Hand the result of this task to the listener.
     *
     * @param result the result of this task
     */
    @Override
    protected void onPostExecute(Bundle result) {
        logger.info("onPostExecute START");
        if (listener == null) {
            // nowhere to send the login result to
            logger.error("Unable to notify null activate  device  result listener");
        } else {
            listener.onActivationResult(result);
        }

        logger.info("onPostExecute DONE");
    }

    @Override
    protected Bundle doInBackground(final Void... voids) {

        logger.info("doInBackground START");

        // store the result
        Bundle result = new Bundle();
        // Starts as FAILURE and only a non-null response sets SUCCESS, so a null response and
        // every HttpConnectionException report FAILURE.
        HttpConnStatus registrationResult = HttpConnStatus.FAILURE;
        // -1 means no user-facing message. It stays -1 on success, on a null response and on
        // non-HTTP exceptions; only HttpConnectionException sets a resource id.
        int errorReasonStringId = -1;

        try {
            logger.info("doInBackground request device activation from mobile service");
            // Recorded before the service call, so every attempt is logged even when the call
            // throws.
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_REQUESTED_LOGIN, "");

            DeviceActivateResponse deviceActivateResponse = new MobileServiceClient().activateDevice(username, password, autoActivate);

            if (deviceActivateResponse != null) {

                logger.info(String.format("doInBackground received registration data from mobile service: '%s'", deviceActivateResponse));

                // device activation data  successfully returned
                registrationResult = HttpConnStatus.SUCCESS;

                // persist the device activation data
                DeviceActivationManager.getInstance().saveDeviceActivateResponse(deviceActivateResponse);

                // Recorded only after saving the response has returned without throwing.
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.LOGIN_OK, deviceActivateResponse.toString());
            } else {
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.LOGIN_FAILED, "Could not retrieve Registration Data");
            } // end if else
        } catch (HttpConnectionException e) {

            logger.error(String.format("doInBackground caught Exception while registering/setting app feature permissions: '%s'",
                    e.getLocalizedMessage()));
            registrationResult = HttpConnStatus.FAILURE; // reset result
            errorReasonStringId = toErrorStringId(e); // grab a user-facing error message
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.LOGIN_FAILED, e.getErrorMessage());

        } catch (Exception e) {
            // No message id is set here, so the listener receives -1 for any exception that is not
            // an HttpConnectionException.
            logger.error(String.format("doInBackground caught Exception while registering/setting app feature permissions: '%s'",
                    e.getLocalizedMessage()));
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.LOGIN_FAILED, e.getLocalizedMessage());
        } // end try catch
        // save results to bundle
        result.putInt("connectionStatus", registrationResult.getConnStatus());
        // Key names must match those in createFailureBundle and those the listener reads.
        result.putInt("errorReasonStringId", errorReasonStringId);

        // done, return result
        logger.info("doInBackground DONE");
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // no-op
    }

}
