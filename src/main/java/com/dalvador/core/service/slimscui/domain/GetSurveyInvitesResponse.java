/*
 * Turns a JSON object whose keys name invite types into a map from InviteType to the SurveyInvite
 * objects listed under that key. load walks the object's key names, skips names that
 * InviteType.getTypeFor does not recognize, and builds one invite per array element.
 * reorderInvites then moves SurveyConnect invites to the front. A LinkedHashMap keeps that order
 * for callers iterating getInvites.
 */
package com.dalvador.core.service.slimscui.domain;

import androidx.annotation.Keep;

import app.survey.model.InviteType;
import app.survey.model.SurveyInvite;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java object to hold the survey invites, grouped by invite type, from a
 * get survey invites call.
 *
 */
@Keep
public class GetSurveyInvitesResponse extends ServiceEndpointData
{
    private static final Logger LOG = LoggerFactory.getLogger(GetSurveyInvitesResponse.class);

    private LinkedHashMap<InviteType, ArrayList<SurveyInvite>> invites = null;

    public GetSurveyInvitesResponse() {}

    /**
     * Move SurveyConnect invites to the front of the map.
     *
     */
    private void reorderInvites()
    {
        InviteType key = InviteType.SurveyConnect;
        // Without this key, the map keeps the JSON key order.
        if (this.invites.containsKey(key))
        {
            ArrayList<SurveyInvite> systemInvites = this.invites.remove(key);
            // Copying the remaining entries before the clear keeps their order, and putting them
            // back after the SurveyConnect entry makes it first. For example, A, SurveyConnect, B
            // becomes SurveyConnect, A, B.
            LinkedHashMap<InviteType, ArrayList<SurveyInvite>> mergeInvites = new LinkedHashMap<>(this.invites);
            this.invites.clear();
            this.invites.put(key, systemInvites);
            this.invites.putAll(mergeInvites);
        }
    }

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject json)
    {
        // Each load starts a fresh map, so a repeat call drops earlier invites.
        this.invites = new LinkedHashMap<>();

        JSONArray iTypes;

        try
        {
            iTypes = json.names();
            // names() is null for an object with no keys. The map then stays empty and no
            // reordering runs.
            if (iTypes != null)
            {
                for (int index = 0; index < iTypes.length(); index++)
                {
                    InviteType type = InviteType.getTypeFor(iTypes.getString(index));
                    if (type == null)
                    {
                        GetSurveyInvitesResponse.LOG.info("GetSurveyInvitesResponse.load sees unknown invite name");
                        continue;
                    }

                    // The array is looked up by the type's own name from getType, not by the raw
                    // key read above.
                    JSONArray jArray = json.getJSONArray(type.getType());
                    if (jArray == null)
                        continue;

                    ArrayList<SurveyInvite> arrayList = new ArrayList<>();

                    for (int arrayIndex = 0; arrayIndex < jArray.length(); arrayIndex++)
                    {
                        JSONObject jObj = jArray.getJSONObject(arrayIndex);

                        if (jObj != null)
                            arrayList.add(new SurveyInvite(jObj));
                    }

                    // Types that yield no invites are left out, so every list in the map is
                    // non-empty.
                    if (!arrayList.isEmpty())
                        this.invites.put(type, arrayList);
                }

                this.reorderInvites();
            }
        }
        catch (JSONException ex)
        {
            GetSurveyInvitesResponse.LOG.error(String.format("load json exception: '%s'", ex.getLocalizedMessage()));
            // Entries added before the failure remain in the map, and the exception itself
            // propagates unchanged.
            throw throwUnchecked(ex);
        }
    }

    public LinkedHashMap<InviteType, ArrayList<SurveyInvite>> getInvites() { return this.invites; }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
