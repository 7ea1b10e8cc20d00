/*
 * Pairs each preference constant with a fixed key string exposed through getKeyString;
 * RebootTracker, for one, passes these constants to PreferenceUtil to read and write a boolean.
 * The strings follow no single style (camelCase, snake_case, upper case), so copy the exact string
 * rather than deriving it from the constant name.
 */
package app.device;

public enum PreferenceKey {
    KEY_DEVICE_ACTIVATION_DATA("DeviceActivationData"),
    KEY_FEATURE_PERMISSIONS_DATA("FeaturePermissionsData"),
    KEY_VPN_CONNECTION_CONFIG_DATA("VPNConnectionConfigData"),
    KEY_USER_PROFILE("UserProfile"),
    KEY_CALL_LOG("CallLog"),
    KEY_PERMISSION_GRANTS("PermissionGrants"),
    /**
     * The constant carries a SHARED_PREFERENCES_ prefix, but its string is just
     * "vpn_pause_interval_end_time".
     */
    SHARED_PREFERENCES_KEY_VPN_PAUSE_INTERVAL_END_TIME("vpn_pause_interval_end_time"),
    KEY_USER_INTERACTION_ID("UserInteractionId"),
    KEY_FCM_TOKEN("FCMToken"),
    KEY_SNS_ENDPOINT_ARN("AmazonSNSArn"),
    KEY_APP_START_TIME("AppStartTime"),
    KEY_CORE_APP_FEATURE_BEING_STARTED("CoreAppFeatureBeingStarted"),
    KEY_ODM_CONFIGURATION_PROPERTIES("ODMConfigProperties"),
    /**
     * The LEGACY_ constants use camelCase strings that differ from their later counterparts, so
     * LEGACY_CERT_REGEX ("certRegex") and CERT_REGEX ("cert_regex") name two separate entries.
     */
    LEGACY_CERT_REGEX("certRegex"),
    LEGACY_CERT_SCHEDULE_INTERVAL("certScheduleInterval"),
    LEGACY_UPDATE_SCHEDULE_INTERVAL("updateScheduleInterval"),
    LEGACY_VPN_HOST_NAME("vpnHostname"),
    LEGACY_VPN_PASSWORD("vpnPassword"),
    LEGACY_MEMBER_ID("memberId"),
    LEGACY_USER_NAME("username"),
    LEGACY_DEVICE_ID("deviceId"),
    CERT_REGEX("cert_regex"),
    CERT_SCHEDULE_INTERVAL("cert_schedule_interval"),
    VPN_HOST_NAME("vpn_host_name"),
    CERT_DOWNLOAD_LINK("downloadLink"),
    MAIN_ACTIVITY_STATE("mainActivityState"),
    EXECUTION_ENVIRONMENT_NAME("executionEnvironmentName"),
    /**
     * Some keys, such as this one, use the constant name itself as the string.
     */
    PULSE_CONFIG_DATA("PULSE_CONFIG_DATA"),
    PULSE_FAILED_COUNT("pulse_failed_count"),
    PULSE_FAILED_MEDIA("pulse_failed_media"),
    ODM_SUCCESS_SIZE("odm_success_size"),
    ODM_FAILED_SIZE("odm_failed_size"),
    ODM_FAILED_TIMESTAMP("odm_failed_timestamp"),
    ODM_SUCCESS_START_TIMESTAMP("odm_success_start_timestamp"),
    ODM_SUCCESS_END_TIMESTAMP("odm_success_end_timestamp"),
    ODM_SUCCESS_COUNT("odm_success_count"),
    ODM_FAILED_COUNT("odm_failed_count"),
    ODM_QUEUE_COUNT("odm_queue_count"),
    ODM_QUEUE_FIRST_TIMESTAMP("odm_queue_first_timestamp"),
    ODM_QUEUE_END_TIMESTAMP("odm_queue_end_timestamp"),
    ODM_LAST_SAMPLE_TIMESTAMP("odm_last_sample_timestamp"),
    ODM_NEXT_SAMPLE_TIMESTAMP("odm_next_sample_timestamp"),
    ODM_LAST_REPORT_GEN_TIMESTAMP("odm_last_report_gen_timestamp"),
    ODM_LAST_REPORT_TRANS_TIMESTAMP("odm_last_report_trans_timestamp"),
    ODM_PENDING_SAMPLES_COUNT("odm_pending_samples_count"),
    ODM_LAST_REPORT_ADD_ERROR_SAMPLE_COUNT("odm_last_report_add_error_sample_count"),
    ODM_LAST_REPORT_ADD_ERROR_JSON_STRING_LENGTH("odm_last_report_add_error_json_string_length"),
    ODM_LAST_REPORT_EXTRACT_ATTEMPT_TIME("odm_last_report_extract_attempt_time"),
    /**
     * The constant name lacks "last", but its string includes it: "odm_last_report_extract_count".
     */
    ODM_REPORT_EXTRACT_COUNT("odm_last_report_extract_count"),
    ODM_REPORTS_REJECTED_AT_GEN_TIME("odm_reports_rejected_at_gen_time"),
    ODM_REPORTS_REJECTED_AT_FETCH_TIME("odm_reports_rejected_at_fetch_time"),
    IN_APP_UPDATE("IN_APP_UPDATE"),
    ACCESSIBILITY_CONFIG_DATA("ACCESSIBILITY_CONFIG_DATA"),
    ACCESSIBILITY_CONFIG_LAST_UPDATED_TIMESTAMP("ACCESSIBILITY_CONFIG_LAST_UPDATED_TIMESTAMP"),
    /**
     * Here the string gains a "KEY_" prefix that the constant name does not have.
     */
    REQUIRED_VPN_RESTART_REBOOT_IS_COMPLETE("KEY_REQUIRED_VPN_RESTART_REBOOT_IS_COMPLETE"),
    PROMINENT_DISCLOSURE_VPN("PROMINENT_DISCLOSURE_VPN"),
    LUTH_NETWORK_SERVICE_WAS_EXTERNALLY_REVOKED("LUTH_NETWORK_SERVICE_WAS_EXTERNALLY_REVOKED"),
    PULSE_LAST_SAMPLE_TIMESTAMP("pulse_last_sample_timestamp"),
    HIBERNATE_STATE("HIBERNATE_STATE"),
    HIBERNATE_STATE_TIMESTAMP("HIBERNATE_STATE_TIMESTAMP"),
    HIBERNATION_CONFIG_LAST_UPDATED_TIMESTAMP("HIBERNATION_CONFIG_LAST_UPDATED_TIMESTAMP"),
    PULSE_CRASH_REPORTS("pulse_crash_reports"),
    ACCESSIBILITY_RULESET_CAPTURE_RESULTS("ACCESSIBILITY_RULESET_CAPTURE_RESULTS"),
    PULSE_ACTIVITY_TRACKING_METRICS("pulse_activity_tracking_metrics"),
    PULSE_ACTIVITY_TRACKING_SESSION_METRICS("pulse_activity_tracking_session_metrics"),
    HIBERNATION_CONFIG_DATA("hibernation_config_data");

    /**
     * Keep these strings distinct, since two constants sharing one would address the same stored
     * entry.
     */
    private final String keyString;

    PreferenceKey(String keyString) {
        this.keyString = keyString;
    }

    /**
     * Returns the literal key string; name() or toString() give the constant name instead, which
     * differs for most keys.
     */
    public String getKeyString() {
        return keyString;
    }
}
