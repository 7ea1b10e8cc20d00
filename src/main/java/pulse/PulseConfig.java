/*
 * Turns the reply JSON into a PulseConfiguration by writing it out as a string and letting Gson
 * map the fields.
 */
package pulse;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;
import com.dalvador.core.service.pulse.domain.PulseConfiguration;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * The pulse configuration the pulse server sends.
 */
@Keep
public class PulseConfig extends ServiceEndpointData {
    private PulseConfiguration data;

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject response) {
        // Gson leaves fields missing from the reply at their defaults and ignores reply fields the
        // class does not have.
        data = new Gson().fromJson(response.toString(), PulseConfiguration.class);
    }

    public PulseConfiguration getData() {
        return data;
    }
}
