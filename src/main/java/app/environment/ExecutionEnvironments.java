/*
 * Reads the environment list once, in the constructor, and answers from it for the life of the
 * object. Only the active name lives outside, in the preferences, so a choice survives restarts.
 * Every host getter resolves the active environment anew through getCurrentEnvironment, so a
 * change made with setActiveEnvironmentName applies to the next call without rebuilding anything.
 */
package app.environment;

import android.content.Context;

import androidx.annotation.Keep;

import com.dalvador.client.SavvyConnectApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The environments (sets of server hosts) from the settings asset "environments.json", and which
 * one is active. The choice is kept in the preferences; until one is made the asset's
 * defaultEnvironment is active.
 */
public class ExecutionEnvironments {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionEnvironments.class);
    private static final String SETTINGS_ASSET = "environments.json";

    /**
     * Gson fills it by field name, so the fields must match the asset's top-level keys.
     */
    @Keep
    private static class Settings {
        private String defaultEnvironment;
        private List<ExecutionEnvironment> environments;
    }

    private final Settings settings;

    public ExecutionEnvironments(Context context) {
        // try-with-resources closes the asset reader even when parsing throws.
        try (Reader reader = new InputStreamReader(context.getAssets().open(SETTINGS_ASSET), StandardCharsets.UTF_8)) {
            settings = new Gson().fromJson(reader, Settings.class);
        } catch (IOException e) {
            // A missing or unreadable asset makes construction fail; there is no empty fallback.
            throw new IllegalStateException("Unable to read " + SETTINGS_ASSET, e);
        }
        logger.info(String.format("ExecutionEnvironments read %d environments, active is '%s'", settings.environments.size(), getActiveEnvironmentName()));
    }

    public static boolean isInAppUpdateEnabled() {
        // Static, so it goes through the application's shared instance rather than this one.
        return SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment().isInAppUpdateEnabled();
    }

    public String getActiveEnvironmentName() {
        // The stored name is returned even if no environment has it; getCurrentEnvironment handles
        // that case.
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.EXECUTION_ENVIRONMENT_NAME, settings.defaultEnvironment);
    }

    /**
     * A name that is not among the environments is ignored.
     */
    public void setActiveEnvironmentName(Context context, String environmentName) {
        // Checking first keeps the preference from holding a name that getCurrentEnvironment could
        // not find.
        if (findEnvironment(environmentName) == null) {
            logger.warn(String.format("setActiveEnvironmentName ignoring unknown environment '%s'", environmentName));
            return;
        }
        PreferenceUtil.setString(context, PreferenceKey.EXECUTION_ENVIRONMENT_NAME, environmentName);
    }

    public ExecutionEnvironment getCurrentEnvironment() {
        ExecutionEnvironment environment = findEnvironment(getActiveEnvironmentName());
        // Example: the preference holds "x", but the asset no longer lists "x". The
        // defaultEnvironment entry is returned instead.
        return environment != null ? environment : findEnvironment(settings.defaultEnvironment);
    }

    /**
     * The names of the environments of the same type as the active one, in the asset's order.
     */
    public List<String> getEnvironmentNamesOfActiveType() {
        // Example: with A and C of type "t1", B of type "t2", and A active, this gives [A, C],
        // including the active one.
        String activeType = getCurrentEnvironment().getType();
        List<String> names = new ArrayList<>();
        for (ExecutionEnvironment environment : settings.environments) {
            if (activeType.equals(environment.getType())) {
                names.add(environment.getName());
            }
        }
        return names;
    }

    public String getOdmServerHost() {
        return getCurrentEnvironment().getOdmServerHost();
    }

    public String getPulseServerHost() {
        return getCurrentEnvironment().getPulseServerHost();
    }

    private ExecutionEnvironment findEnvironment(String name) {
        for (ExecutionEnvironment environment : settings.environments) {
            // An exact, case-sensitive match in which the first environment with the name wins; a
            // null name matches none.
            if (environment.getName().equals(name)) {
                return environment;
            }
        }
        return null;
    }
}
