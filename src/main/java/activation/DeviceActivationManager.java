package activation;

import com.google.gson.Gson;
import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.core.service.mobile.domain.DeviceActivateResponse;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the Devices activation.
 */
public class DeviceActivationManager {

    private static final Logger logger = LoggerFactory.getLogger(DeviceActivationManager.class);
    /**
     * Created lazily by getInstance; the cached response lives as long as this instance.
     */
    private static DeviceActivationManager instance = null;
    /**
     * Cached response. While it is null, each call to getDeviceActivateResponse reads preferences
     * again.
     */
    private DeviceActivateResponse activateResponse = null;

    private DeviceActivationManager() {
    }

    /**
     * Determine if the device has been previously activated.
     *
     * @return true if the device has been activated, otherwise false
     */
    public static boolean deviceHasBeenActivated() {
        // Any exception while loading counts as not activated instead of reaching the caller.
        boolean activated = false;
        try {
            DeviceActivateResponse deviceActivateResponse = DeviceActivationManager.getInstance().getDeviceActivateResponse();
            activated = deviceActivateResponse != null;
        } catch (Exception e) {
            logger.error(String.format("deviceHasBeenActivated exception: '%s'", e.getLocalizedMessage()));
        }
        return activated;
    }

    /**
     * Get the device id.
     *
     * @return device id
     */
    public static String getDeviceID() {
        // Starts as the "unknown" string. With no stored data the getter call below throws
        // NullPointerException, and the catch keeps the default. The value comes from
        // getVpnUsername, the same as getVpnUsername().
        String deviceID = SavvyConnectApplication.getAppContext().getString(R.string.unknown);
        try {
            DeviceActivateResponse deviceActivateResponse = DeviceActivationManager.getInstance().getDeviceActivateResponse();
            deviceID = deviceActivateResponse.getVpnUsername();
        } catch (Exception e) {
            logger.error(String.format("getDeviceID exception: '%s'", e.getLocalizedMessage()));
        }
        return deviceID;
    }

    /**
     * Get the singleton instance.
     *
     * @return DeviceActivationManager singleton instance
     */
    public static DeviceActivationManager getInstance() {
        if (instance == null) {
            instance = new DeviceActivationManager();
        }
        return instance;
    }

    /**
     * Get the member id.
     *
     * @return member id
     */
    public static Integer getMemberId() {
        // 0 when no activation data is stored or loading fails.
        Integer memberId = 0;
        try {
            DeviceActivateResponse deviceActivateResponse = DeviceActivationManager.getInstance().getDeviceActivateResponse();
            memberId = deviceActivateResponse.getMemberId();
        } catch (Exception e) {
            logger.error(String.format("getMemberId exception: '%s'", e.getLocalizedMessage()));
        }
        return memberId;
    }

    /**
     * Get the user name.
     *
     * @return user name
     */
    public static String getUserName() {
        String userName = SavvyConnectApplication.getAppContext().getString(R.string.unknown);
        try {
            DeviceActivateResponse deviceActivateResponse = DeviceActivationManager.getInstance().getDeviceActivateResponse();
            userName = deviceActivateResponse.getEmailAddress();
        } catch (Exception e) {
            logger.error(String.format("getUserName exception: '%s'", e.getLocalizedMessage()));
        }
        return userName;
    }

    /**
     * Get the vpn password.
     *
     * @return vpn password
     */
    public static String getVpnPassword() {
        String vpnPassword = SavvyConnectApplication.getAppContext().getString(R.string.unknown);
        try {
            DeviceActivateResponse deviceActivateResponse = DeviceActivationManager.getInstance().getDeviceActivateResponse();
            vpnPassword = deviceActivateResponse.getVpnPassword();
        } catch (Exception e) {
            logger.error(String.format("getVpnPassword exception: '%s'", e.getLocalizedMessage()));
        }
        return vpnPassword;
    }

    /**
     * Get the vpn username.
     *
     * @return vpn username
     */
    public static String getVpnUsername() {
        String vpnUserName = SavvyConnectApplication.getAppContext().getString(R.string.unknown);
        try {
            DeviceActivateResponse deviceActivateResponse = DeviceActivationManager.getInstance().getDeviceActivateResponse();
            vpnUserName = deviceActivateResponse.getVpnUsername();
        } catch (Exception e) {
            logger.error(String.format("getVpnUsername exception: '%s'", e.getLocalizedMessage()));
        }
        return vpnUserName;
    }


    /**
     * Lookup order is the cache, then JSON under KEY_DEVICE_ACTIVATION_DATA, then the legacy keys.
     * Legacy data is written back as JSON, so later loads take the JSON path. Returns null when
     * neither source has data.
     */
    public DeviceActivateResponse getDeviceActivateResponse() throws JSONException {
        logger.info("getDeviceActivateResponse START");

        if (this.activateResponse == null) {
            // previously saved device activation data  not found locally, initialize from shared preferences
            logger.info("getDeviceActivateResponse sees deviceActivateResponse is null, grabbing from shared preferences");

            String deviceActivateResponseJSONString = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_DEVICE_ACTIVATION_DATA, null);

            // the stored data holds the VPN credentials, so only its presence is logged
            logger.info(String.format("getDeviceActivateResponse sees deviceActivateResponse in shared preferences: '%s'", deviceActivateResponseJSONString == null ? null : "<present>"));

            if (deviceActivateResponseJSONString != null) {
                // Gson reports malformed JSON with its own unchecked exception, not JSONException;
                // the static getters catch it through Exception.
                this.activateResponse = new Gson().fromJson(deviceActivateResponseJSONString, DeviceActivateResponse.class);
            } else {
                // device activation data  still not found
                // previously using legacy format, init deviceActivateResponse by reading legacy data
                logger.info("getDeviceActivateResponse sees deviceActivateResponse not available, grabbing using legacy approach");
                this.activateResponse= LegacyDeviceActivateReader.readLegacyActivateResponse(SavvyConnectApplication.getAppContext());

                logger.info(String.format("getDeviceActivateResponse sees legacy deviceRegistrationData in shared preferences: '%s'", deviceActivateResponseJSONString));

                if (this.activateResponse != null) {
                    // convert legacy options and save in shared preferences
                    logger.info(String.format("getDeviceActivateResponse converting legacy deviceRegistrationData and storing in shared preferences: '%s'", activateResponse));
                    // The migrated value is already cached here, so this write only stores it for
                    // later process starts.
                    saveDeviceActivateResponse(this.activateResponse);
                }
            } // end if else
        } // end if

        logger.info(String.format("getDeviceActivateResponse END returning '%s'", new Object[]{this.activateResponse == null ? null : this.activateResponse.toString()}));
        return this.activateResponse;
    }


    /**
     * Save the device activation data .
     *
     * @param activateResponse device activation data
     * @throws JSONException if the data cannot be converted to JSON
     */
    public void saveDeviceActivateResponse(final DeviceActivateResponse activateResponse) throws JSONException {
        // Written with toJsonObject and read back with Gson, so the two must produce and expect
        // the same field names. The cached activateResponse is replaced too, so the getters
        // return the data just saved.
        JSONObject jsonObject = activateResponse.toJsonObject();

        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_DEVICE_ACTIVATION_DATA, jsonObject.toString());
        this.activateResponse = activateResponse;
    }


} // end class
