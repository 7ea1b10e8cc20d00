/*
 * Reads key/value settings from an app asset whose path depends on the build type, and loads them
 * once into a shared static Properties on first use. Both public methods trigger that load, so
 * callers need no setup step, and later lookups read the cached table.
 */
package app.device;

import android.content.res.AssetManager;

import com.dalvador.client.SavvyConnectApplication;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppProperties {
    private static final Logger logger = LoggerFactory.getLogger(AppProperties.class);

    // Lazy load these
    private static Properties properties = null;

    /**
     * On any failure, such as a missing asset or no context, the error is only logged and
     * properties stays as the empty or partly filled table rather than null. The load is therefore
     * never retried, and getProperty falls back to its defaults.
     */
    private static void loadProperties() {
        // Lazy load the properties on first use
        if (properties == null) {
            logger.info("ensurePropertiesAreLoaded loading properties");
            properties = new Properties();
            try {
                AssetManager assetManager = SavvyConnectApplication.getAppContext().getAssets();
                // pick up the properties file that corresponds to this build type
                String propertiesFileName = getPropertiesFileName();
                logger.info(String.format("ensurePropertiesAreLoaded using build type properties file '%s'", propertiesFileName));
                try (InputStream inputStream = assetManager.open(propertiesFileName)) {
                    properties.load(inputStream);
                }
            } catch (Exception e) {
                logger.error(String.format("ensurePropertiesAreLoaded caught exception loading properties: '%s' ", e.getMessage()));
            }
            logger.info(String.format("ensurePropertiesAreLoaded loaded %s properties: %s", properties.size(), properties));
        }
    }

    public static  String toDebugString() {
        loadProperties();
        return properties.toString();
    }

    private static String getPropertiesFileName() {
        // For example, a build type of "debug" yields "debug/app.properties" inside the assets
        // folder.
        return String.format("%s/%s" , BuildConfigHelper.getInstance().getBuildType(),"app.properties");
    }

    public static String getProperty(String key, String defaultValue) {
        // Lazy load the properties on first use
        if (properties == null) {
            logger.info("getProperty loading properties");
            loadProperties();
        }
        return properties.getProperty(key, defaultValue);
    }
}
