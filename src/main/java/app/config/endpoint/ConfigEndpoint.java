/*
 * Describes the call for the accessibility configuration: a JSON POST to "accessibility/config"
 * whose reply the given factory turns into a ServiceConfig.
 */
package app.config.endpoint;

import androidx.annotation.Keep;

import com.dalvador.core.service.ServiceCallEndpoint;

import app.accessibility.ServiceConfig;
import app.http2.BodyType;
import app.http2.HttpConnType;

/**
 * The accessibility (activity tracking) configuration of a member's device.
 */
@Keep
public class ConfigEndpoint extends ServiceCallEndpoint {

    /**
     * An endpoint with no request, for reading its name.
     */
    public ConfigEndpoint(int memberId) {
        this(null);
    }

    /**
     * requestJson is sent as the body unchanged.
     */
    public ConfigEndpoint(String requestJson) {
        super("Accessibility Config", HttpConnType.POST_JSON, "accessibility/config", requestJson, BodyType.JSON_TEXT, ServiceConfig::new);
    }
}
