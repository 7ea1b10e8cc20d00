/*
 * Rebuilds device activation data from the preference keys of the older storage format.
 * DeviceActivationManager falls back to it when no JSON copy is stored, then saves any result in
 * the current format.
 */
package activation;

import android.content.Context;

import com.dalvador.core.service.mobile.domain.DeviceActivateResponse;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reader for legacy device activation data  format
 */
public class LegacyDeviceActivateReader {
    private static final Logger logger = LoggerFactory.getLogger(LegacyDeviceActivateReader.class);
    /**
     * Reads a registration data stored using a legacy format
     * @return the data (null if not available)
     */
    public static DeviceActivateResponse readLegacyActivateResponse(Context context) {
        String vpnHostName = PreferenceUtil.getString(context, PreferenceKey.LEGACY_VPN_HOST_NAME, null);
        String vpnPassword = PreferenceUtil.getString(context, PreferenceKey.LEGACY_VPN_PASSWORD, null);
        String certFormatRegex = PreferenceUtil.getString(context, PreferenceKey.LEGACY_CERT_REGEX, null);
        // Missing intervals and a missing member id read as 0 while missing strings stay null, and
        // these defaults pass into the response unchanged.
        Long dailyRetrieveCertificateInterval = PreferenceUtil.getLong(context, PreferenceKey.LEGACY_CERT_SCHEDULE_INTERVAL, 0L);
        Long checkForUpdateInterval = PreferenceUtil.getLong(context, PreferenceKey.LEGACY_UPDATE_SCHEDULE_INTERVAL, 0L);
        Integer memberId = PreferenceUtil.getInt(context, PreferenceKey.LEGACY_MEMBER_ID, 0);
        String deviceId = PreferenceUtil.getString(context, PreferenceKey.LEGACY_DEVICE_ID, null);
        String userName = PreferenceUtil.getString(context, PreferenceKey.LEGACY_USER_NAME, null);
        DeviceActivateResponse deviceActivateResponse = null;
        // Only the legacy device id decides whether data exists. Without it null is returned, and
        // deviceHasBeenActivated then reports false.
        if (deviceId != null) {
            deviceActivateResponse = new DeviceActivateResponse(true, userName, vpnHostName, deviceId, vpnPassword, certFormatRegex, memberId, dailyRetrieveCertificateInterval, checkForUpdateInterval);
        }
        return deviceActivateResponse;
    }
}
