/*
 * Tracks, in one stored boolean, whether a reboot has been recorded since the first connection
 * started. Starting the first connection sets it to true, except on API level 21, where it stays
 * false until onDeviceRebooted sets it. hasRebootedSinceFirstConnect reads it and returns false if
 * it was never written.
 */
package app.device;

import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.time.PreferenceUtil;

public class RebootTracker {
    private static final Logger logger = LoggerFactory.getLogger(RebootTracker.class);

    public static void onDeviceRebooted(Context context) {
        logger.info("deviceWasRebootedAfterFirstConnect START");
        recordRebootComplete(context, true);
        logger.info("deviceWasRebootedAfterFirstConnect DONE");
    }

    public static void onFirstConnectionStarted(Context context) {
        logger.info("firstConnectionStarted START");
        // Calling this again on API 21 resets the flag to false even after a reboot was recorded,
        // so call order matters.
        recordRebootComplete(context, false == isRebootRequiredForFirstConnect());
        logger.info("firstConnectionStarted DONE");
    }

    public static boolean hasRebootedSinceFirstConnect(Context context){
        logger.info("hasRebootedSinceFirstConnect START");
        boolean result = PreferenceUtil.getBoolean(context, PreferenceKey.REQUIRED_VPN_RESTART_REBOOT_IS_COMPLETE, false);
        logger.info(String.format("hasRebootedSinceFirstConnect END, returning %s", result));
        return result;
    }

    private static boolean isRebootRequiredForFirstConnect() {
        // This is an exact match: only API 21 needs the reboot, and every other level records it
        // as complete at once.
        boolean result = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP; // API 21
        logger.info(String.format("isRebootRequiredForFirstConnect returning %s", result));
        return result;
    }

    private static void recordRebootComplete(Context context, boolean rebootComplete) {
        logger.info("firstConnectionStarted START");
        PreferenceKey key = PreferenceKey.REQUIRED_VPN_RESTART_REBOOT_IS_COMPLETE;
        PreferenceUtil.setBoolean(context, key, rebootComplete);
        logger.info(String.format("firstConnectionStarted DONE, set shared preference '%s' to '%s'",key,rebootComplete));
    }
}
