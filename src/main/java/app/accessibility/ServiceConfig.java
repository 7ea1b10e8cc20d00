/*
 * Holds the one value this code reads from the server's accessibility configuration reply, filled
 * in by load when the endpoint's response arrives.
 */
package app.accessibility;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;

/**
 * The accessibility configuration as the server sends it.
 */
@Keep
public class ServiceConfig extends ServiceEndpointData {
    private int refreshIntervalSecs;

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject response) {
        // optInt gives 0 when the key is missing or not a number, so a reply without it leaves the
        // interval at 0.
        refreshIntervalSecs = response.optInt("refreshIntervalSecs");
    }

    public int getRefreshIntervalSecs() {
        return refreshIntervalSecs;
    }
}
