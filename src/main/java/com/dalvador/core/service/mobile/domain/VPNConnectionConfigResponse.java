/*
 * Parses the server's VPN connection configuration out of a JSON object into plain fields that
 * callers read through getters. load copies each known key only when it is present, turns the
 * allowed and disallowed app arrays into string lists, and logs and then rethrows any
 * JSONException unchanged through throwUnchecked. After parsing succeeds it records the version
 * reported by the endpoint that made the call, which must be a SavvyConnectEndpoint. Fields whose
 * keys are missing from the JSON keep their defaults.
 */
package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import savvyconnect.SavvyConnectEndpoint;

/**
 * Java object to hold the VPN connection configuration returned by the server.
 *
 */
@Keep
public class VPNConnectionConfigResponse extends ServiceEndpointData 
{
    private static final Logger LOG = LoggerFactory.getLogger(VPNConnectionConfigResponse.class);

    private String vpnServerUrl = null;
    private List<String> vpnDisallowedApps = null;
    private String proxyCertDownloadLink = null;
    private String proxyCertRegex = null;
    private int refreshIntervalSecs;
    /**
     * Kept as the value whenever the JSON has no proxyCertUpdateScheduleInterval key.
     */
    private long proxyCertUpdateScheduleInterval = 3600000L;
    private List<String> vpnAllowedApps = null;
    private String savvyConnectVersion = null;

    public VPNConnectionConfigResponse() {}


    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject json)
    {
        JSONArray jArray = null;

        try
        {
            if (json.has("vpnServerUrl"))
                this.vpnServerUrl = json.getString("vpnServerUrl");

            if (json.has("proxyCertDownloadLink"))
                this.proxyCertDownloadLink = json.getString("proxyCertDownloadLink");

            if (json.has("proxyCertRegex"))
                this.proxyCertRegex = json.getString("proxyCertRegex");

            // The value is read with getLong, so intervals beyond the int range keep their value.
            if (json.has("proxyCertUpdateScheduleInterval"))
                this.proxyCertUpdateScheduleInterval = json.getLong("proxyCertUpdateScheduleInterval");

            JSONArray disallowedJArray = json.has("vpnDisallowedApps") ? json.getJSONArray("vpnDisallowedApps") : null;
            // The list is created even when the key is absent, so after a successful load the
            // getter returns an empty list rather than null; vpnAllowedApps below works the same
            // way.
            this.vpnDisallowedApps = new ArrayList<>();

            if (disallowedJArray != null)
            {
                for (int index = 0; index < disallowedJArray.length(); index++)
                    this.vpnDisallowedApps.add(disallowedJArray.getString(index));
            }
            
            // With no key, the int keeps its earlier value, which is 0 on a fresh object.
            if (json.has("refreshIntervalSecs"))

                this.refreshIntervalSecs = json.getInt("refreshIntervalSecs");

            jArray = json.has("vpnAllowedApps") ? json.getJSONArray("vpnAllowedApps") : null;
            this.vpnAllowedApps = new ArrayList<>();

            if (jArray != null)
            {
                for (int index = 0; index < jArray.length(); index++)
                    this.vpnAllowedApps.add(jArray.getString(index));
            }
        }
        catch (JSONException ex)
        {
            VPNConnectionConfigResponse.LOG.error(String.format("load json exception: '%s'", ex.getLocalizedMessage()));
            // A failure part-way leaves the fields set before it in place. The throw keyword only
            // lets the compiler see that this path ends, since the helper itself does the
            // throwing.
            throw throwUnchecked(ex);
        }

        // Reached only after parsing succeeded; an endpoint of any other type makes this cast
        // throw ClassCastException.
        this.savvyConnectVersion = ((SavvyConnectEndpoint)endpoint).getVersion();
    }

    public String getProxyCertDownloadLink() { return this.proxyCertDownloadLink; }
    public String getProxyCertRegex() { return this.proxyCertRegex; }
    public long getProxyCertUpdateScheduleInterval() { return this.proxyCertUpdateScheduleInterval; }
    public int getRefreshIntervalSecs() { return this.refreshIntervalSecs; }

    public String getSavvyConnectVersion() { return this.savvyConnectVersion; }

    public List<String> getVpnAllowedApps() { return this.vpnAllowedApps; }
    public List<String> getVpnDisallowedApps() { return this.vpnDisallowedApps; }
    public String getVpnServerUrl() {  return this.vpnServerUrl; }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original checked exception escapes without a
        // throws clause.
        throw (T) thrown;
    }
}
