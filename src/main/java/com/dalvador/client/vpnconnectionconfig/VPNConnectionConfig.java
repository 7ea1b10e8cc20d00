/*
 * Holds one immutable set of VPN connection settings, built either from a server
 * VPNConnectionConfigResponse or from explicit values. Gson uses the SerializedName keys when
 * toString renders it as JSON. Equality and hashing treat the allowed and disallowed app lists as
 * unordered, so two configs that differ only in list order compare equal and hash alike.
 */
package com.dalvador.client.vpnconnectionconfig;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.dalvador.core.service.mobile.domain.VPNConnectionConfigResponse;

import config.BaseConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

@Keep
public class VPNConnectionConfig extends BaseConfig {

    /**
     * In seconds: 3600 is one hour.
     */
    public static final int DEFAULT_REFRESH_INTERVAL_SECS = 3600;

    @SerializedName("vpnServerUrl")
    private final String vpnServerUrl;

    @SerializedName("proxyCertDownloadLink")
    private final String proxyCertDownloadLink;

    @SerializedName("proxyCertRegex")
    private final String proxyCertRegex;

    @SerializedName("proxyCertUpdateScheduleInterval")
    private final long proxyCertUpdateScheduleInterval;

    @SerializedName("disallowedAppList")
    private final List<String> disallowedAppList;

    @SerializedName("savvyConnectVersion")
    private final String savvyConnectVersion;

    @SerializedName("refreshIntervalSecs")
    private final int refreshIntervalSecs;

    @SerializedName("allowedAppList")
    private final List<String> allowedAppList;

    /**
     * Used when no refresh interval is supplied; it passes DEFAULT_REFRESH_INTERVAL_SECS, so
     * refreshIntervalSecs becomes 3600.
     */
    public VPNConnectionConfig(String vpnServerUrl,
                               String proxyCertDownloadLink,
                               String proxyCertRegex,
                               long proxyCertUpdateScheduleInterval,
                               List<String> disallowedAppList,
                               List<String> allowedAppList,
                               String savvyConnectVersion) {
        this(vpnServerUrl,
                proxyCertDownloadLink,
                proxyCertRegex,
                proxyCertUpdateScheduleInterval,
                disallowedAppList,
                allowedAppList,
                savvyConnectVersion,
                DEFAULT_REFRESH_INTERVAL_SECS);
    }

    /**
     * Compares by size and then by containment only, so order is ignored: [a, b] matches [b, a].
     * With duplicates, [a, a, b] also matches [a, b, b], since each item of the first is found
     * somewhere in the second.
     */
    private boolean isTwoListsWithSameValues(List<String> list1, List<String> list2) {
        //  both list are null
        if (list1 == null && list2 == null) {
            return true;
        }

        // If only one list is null, or the sizes differ, they don't have the same values
        if((list1==null && list2!=null) || (list1!=null && list2==null) || (list1.size() != list2.size())) {
            return false;
        }

        //  now check value of both list items
        // checking list1 and list2 are both same or not
        for (String item : list1) {
            if (!list2.contains(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {

        // isAssignableFrom also accepts subclass instances, so a subclass object can compare equal
        // to this one.
        if (obj!=null && VPNConnectionConfig.class.isAssignableFrom(obj.getClass())) {
            final VPNConnectionConfig other = (VPNConnectionConfig) obj;
            if ((Objects.equals(this.vpnServerUrl, other.vpnServerUrl)) &&
                (Objects.equals(this.proxyCertDownloadLink, other.proxyCertDownloadLink)) &&
                (Objects.equals(this.proxyCertRegex, other.proxyCertRegex)) &&
                (this.proxyCertUpdateScheduleInterval == other.proxyCertUpdateScheduleInterval) &&
                (Objects.equals(this.savvyConnectVersion, other.savvyConnectVersion)) &&
                (this.disallowedAppList == null ? other.disallowedAppList == null :
                        isTwoListsWithSameValues(this.disallowedAppList, other.disallowedAppList)) &&
                (this.allowedAppList == null ? other.allowedAppList == null :
                        isTwoListsWithSameValues(this.allowedAppList, other.allowedAppList)) &&
                (this.refreshIntervalSecs == other.refreshIntervalSecs)) {
                    return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The lists are copied into HashSets so that order does not change the hash. This keeps
        // the hash consistent with equals: [a, b] and [b, a] give the same value, as do lists
        // differing only in duplicates.
        return Objects.hash(vpnServerUrl,
                proxyCertDownloadLink,
                proxyCertRegex,
                proxyCertUpdateScheduleInterval,
                savvyConnectVersion,
                disallowedAppList == null ? null : new HashSet<>(disallowedAppList),
                refreshIntervalSecs,
                allowedAppList == null ? null : new HashSet<>(allowedAppList));
    }

    /**
     * Every public constructor ends here. The list references are stored as given, not copied.
     */
    private VPNConnectionConfig(String vpnServerUrl,
                                String proxyCertDownloadLink,
                                String proxyCertRegex,
                                long proxyCertUpdateScheduleInterval,
                                List<String> disallowedAppList,
                                List<String> allowedAppList,
                                String savvyConnectVersion,
                                int refreshIntervalSecs) {
        this.vpnServerUrl = vpnServerUrl;
        this.proxyCertDownloadLink = proxyCertDownloadLink;
        this.proxyCertRegex = proxyCertRegex;
        this.proxyCertUpdateScheduleInterval = proxyCertUpdateScheduleInterval;
        this.disallowedAppList = disallowedAppList;
        this.savvyConnectVersion = savvyConnectVersion;
        this.refreshIntervalSecs = refreshIntervalSecs;
        this.allowedAppList = allowedAppList;
    }

    /**
     * Unlike the public value constructor, this takes the refresh interval from the response
     * instead of the default. The response must be non-null.
     */
    public VPNConnectionConfig(VPNConnectionConfigResponse vpnConnectionConfigResponse) {
        this(vpnConnectionConfigResponse.getVpnServerUrl(),
                vpnConnectionConfigResponse.getProxyCertDownloadLink(),
                vpnConnectionConfigResponse.getProxyCertRegex(),
                vpnConnectionConfigResponse.getProxyCertUpdateScheduleInterval(),
                vpnConnectionConfigResponse.getVpnDisallowedApps(),
                vpnConnectionConfigResponse.getVpnAllowedApps(),
                vpnConnectionConfigResponse.getSavvyConnectVersion(),
                vpnConnectionConfigResponse.getRefreshIntervalSecs());
    }

    public List<String> getAllowedAppList() {
        return allowedAppList;
    }

    public List<String> getDisallowedAppList() {
        return disallowedAppList;
    }

    public String getProxyCertDownloadLink() {
        return proxyCertDownloadLink;
    }

    public String getProxyCertRegex() {
        return proxyCertRegex;
    }

    public long getProxyCertUpdateScheduleInterval() {
        return proxyCertUpdateScheduleInterval;
    }

    /**
     * Returns the same seconds value as getRefreshIntervalSecs.
     */
    public int getRefreshInterval() {
        return refreshIntervalSecs;
    }

    public int getRefreshIntervalSecs() {
        return refreshIntervalSecs;
    }

    public String getSavvyConnectVersion() {
        return savvyConnectVersion;
    }

    public String getVpnServerUrl() {
        return vpnServerUrl;
    }



    @Override
    public String toString() {
        // Gson writes fields under their SerializedName keys. It skips static fields by default,
        // so DEFAULT_REFRESH_INTERVAL_SECS is not included.
        return new Gson().toJson(this);
    }
}
