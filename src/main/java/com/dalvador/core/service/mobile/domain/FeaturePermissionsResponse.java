/*
 * Parses a reply that holds a list of permission strings and a refresh interval; load fills both
 * fields and the getters return them.
 */
package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class FeaturePermissionsResponse extends ServiceEndpointData {
    private List<String> permissionList;
    private int refreshIntervalSecs;

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject jsonObj) {
        try {
            // A new list is made on every load, so a failure after this point leaves an empty or
            // partly filled list in place of the previous one.
            this.permissionList = new ArrayList<>();

            // Get the array structure that holds the permissions.
            JSONArray arrayObj = jsonObj.getJSONArray("permissionList");

            // Entries are copied in array order; for ["a","b"] the list holds a, then b.
            for (int i = 0; i < arrayObj.length(); ++i) {
                permissionList.add(arrayObj.getString(i));
            }

            this.refreshIntervalSecs = jsonObj.getInt("refreshIntervalSecs");
        } catch (Exception e) {
            // Any JSONException, for example from a missing refreshIntervalSecs key, reaches the
            // caller unwrapped, with the list already filled.
            throw rethrowUnchecked(e);
        }
    }

    public List<String> getPermissionList() {
        return permissionList;
    }

    public int getRefreshIntervalSecs() {
        return refreshIntervalSecs;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
