/*
 * Opens the device's security settings screen when some activity can handle it. It falls back to
 * the general settings screen when none can, or when starting the security screen throws.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static android.provider.Settings.ACTION_SECURITY_SETTINGS;
import static android.provider.Settings.ACTION_SETTINGS;

public class SettingsLauncher {

    private static final Logger logger = LoggerFactory.getLogger(SettingsLauncher.class);

    public static void launchSettings(Activity activity) {

        logger.info("launchSettings START");

        Intent securityIntent = new Intent(ACTION_SECURITY_SETTINGS);
        Intent generalIntent = new Intent(ACTION_SETTINGS);
        // The application context is used only for the resolution check; activities are started
        // through the passed activity.
        Context context = activity.getApplicationContext();

        boolean launched = false;
        try {
            if (PackageUtils.canResolveIntent(context, securityIntent)) {
                logger.info(String.format("launchSettings starting activity '%s'", securityIntent));
                activity.startActivity(securityIntent);
                // launched is set only after startActivity returns, so a throw from it still
                // triggers the fallback.
                launched = true;
            }
        } catch (Exception e) {
            logger.warn(String.format("launchSettings unable to launch activity for intent '%s'",
                    ACTION_SECURITY_SETTINGS));
        }
        // The fallback start has no try block, so an exception from it reaches the caller.
        if (!launched) {
            logger.info(String.format("launchSettings starting activity '%s'", generalIntent));
            activity.startActivity(generalIntent);
        }

        logger.info("launchSettings DONE");

    }
    
}
