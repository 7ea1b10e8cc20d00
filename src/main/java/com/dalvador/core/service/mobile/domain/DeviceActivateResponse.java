/*
 * Parses the device activation reply. load takes the request JSON text and the reply object: the
 * email address comes from the request's username key, and the success flag from the reply's
 * status key. The VPN credentials, certificate pattern, schedule intervals and member ID come from
 * the nested response object. The full constructor sets the same fields directly, without parsing.
 */
package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds the data sent back for a device activation. It is loaded from a JSONObject
 * and contains, among others, the following fields:
 *
 *     vpnHostname: The hostname of the VPN server.
 *
 *     vpnUsername: The username of the VPN user.
 */
@Keep
public class DeviceActivateResponse extends ServiceEndpointData {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceActivateResponse.class);
    private static final String VPN_HOST_NAME = "vpnHostname";
    private static final String CERT_REGEX = "certRegex";
    private static final String RESPONSE = "response";
    private static final String STATUS = "status";
    private static final String UPDATE_SCHEDULE_INTERVAL = "updateScheduleInterval";
    private static final String CERT_SCHEDULE_INTERVAL = "certScheduleInterval";
    private static final String VPN_PASSWORD = "vpnPassword";

    /**
     * These keys are public so that other code can use the same names. USER_NAME is looked up in
     * the request, and the other two in the nested response object.
     */
    public static final String USER_NAME = "username";
    public static final String MEMBER_ID = "memberId";
    public static final String VPN_USER_NAME = "vpnUsername";
    private boolean authSuccess = false;
    private String emailAddress;
    private String vpnHost;
    private String vpnUsername;
    private String vpnPassword;
    private String certRegex;
    /**
     * These fields are boxed, so they stay null until load or the full constructor sets them,
     * while authSuccess starts as false.
     */
    private Long certScheduleInterval;
    private Long updateScheduleInterval;
    private Integer memberId;

    public DeviceActivateResponse() {
    }

    public DeviceActivateResponse(boolean authSuccess,
                                  String emailAddress,
                                  String vpnHost,
                                  String vpnUsername,
                                  String vpnPassword,
                                  String certRegex,
                                  Integer memberId,
                                  Long certScheduleInterval,
                                  Long updateScheduleInterval
    ) {
        this.authSuccess = authSuccess;
        this.emailAddress = emailAddress;
        this.vpnHost = vpnHost;
        this.vpnUsername = vpnUsername;
        this.vpnPassword = vpnPassword;
        this.certRegex = certRegex;
        this.memberId = memberId;
        this.certScheduleInterval = certScheduleInterval;
        this.updateScheduleInterval = updateScheduleInterval;
    }

    public String getCertRegex() {
        return this.certRegex;
    }

    public Long getCertScheduleInterval() {
        return this.certScheduleInterval;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public Long getUpdateScheduleInterval() {
        return this.updateScheduleInterval;
    }

    public String getVpnHost() {
        return this.vpnHost;
    }

    public String getVpnPassword() {
        return vpnPassword;
    }

    public String getVpnUsername() {
        return this.vpnUsername;
    }

    public boolean isAuthSuccess() {
        return this.authSuccess;
    }


    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject jsonObj) {
        // Fields are assigned in order, so an error partway through leaves the earlier ones set
        // and the later ones at their previous values.
        try {
            final JSONObject request = new JSONObject(requestJsonString);
            // The username sent in the request is what gets kept as the email address.
            this.emailAddress = request.getString(USER_NAME);

            // status is read from the top-level object before the nested response. If either is
            // missing, getBoolean or getJSONObject throws JSONException and no VPN field changes.
            this.authSuccess = jsonObj.getBoolean(STATUS);
            final JSONObject response = jsonObj.getJSONObject(RESPONSE);
            this.vpnHost = response.getString(VPN_HOST_NAME);
            this.vpnUsername = response.getString(VPN_USER_NAME);
            this.vpnPassword = response.getString(VPN_PASSWORD);
            this.certRegex = response.getString(CERT_REGEX);
            // getLong and getInt return primitives, which are boxed into the Long and Integer
            // fields.
            this.certScheduleInterval = response.getLong(CERT_SCHEDULE_INTERVAL);
            this.updateScheduleInterval = response.getLong(UPDATE_SCHEDULE_INTERVAL);
            this.memberId = response.getInt(MEMBER_ID);
        } catch (Exception exception) {
            // The original exception, including a checked JSONException, reaches the caller
            // unwrapped.
            throw rethrowUnchecked(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through. At the call site T
        // is inferred as RuntimeException, which is why no throws clause is needed there, and the
        // outer throw only tells the compiler that the path ends.
        throw (T) thrown;
    }
}
