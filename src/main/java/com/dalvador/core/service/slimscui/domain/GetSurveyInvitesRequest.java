package com.dalvador.core.service.slimscui.domain;

import androidx.annotation.Keep;

import com.google.gson.Gson;

/**
 * Java object to hold the request data for a get survey invites call.
 * This is just a POJO that is serialized to JSON by {@link #toString()}.
 *
 */
@Keep
public class GetSurveyInvitesRequest
{
    private final int memberId;
    private final String format;
    private final int limit;
    private final int responseType;

    /**
     * Only memberId varies. Format "json", limit 10 and responseType 7 are the same for every
     * request.
     */
    public GetSurveyInvitesRequest(int memberId)
    {
        this.memberId = memberId;
        this.format = "json";
        this.limit = 10;
        this.responseType = 7;
    }

    /**
     * Gson uses the field names as JSON keys, so renaming a field changes the request body.
     */
    @Override
    public String toString()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getFormat() { return this.format; }

    public int getLimit() { return this.limit; }

    public int getMemberId() { return this.memberId; }

    public int getResponseType() { return this.responseType; }
}
