/*
 * Keeps the reply JSON exactly as given, with no parsing, so callers read its fields themselves.
 */
package pulse;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;

/**
 * The pulse server's reply to a report. The server may send no body, which leaves the response
 * null.
 */
@Keep
public class DeviceRegistrationData extends ServiceEndpointData {
    private JSONObject response;

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject response) {
        // The endpoint and request string are ignored, and a later load replaces the earlier
        // reply.
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }
}
