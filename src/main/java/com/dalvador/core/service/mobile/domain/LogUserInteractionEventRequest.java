package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.google.gson.Gson;

/**
 * This class holds the data of a user interaction event to be logged. It is serialized to JSON
 * by toString().
 */
@Keep
public class LogUserInteractionEventRequest {
    private Long timestamp;
    private String userInteractionId;
    private String deviceId;
    private int eventCode;
    private String emailAddress;
    private String data;

    public LogUserInteractionEventRequest(Long timestamp, String userInteractionId, String deviceId, int eventCode, String emailAddress, String data) {
        this.timestamp = timestamp;
        this.userInteractionId = userInteractionId;
        this.deviceId = deviceId;
        this.eventCode = eventCode;
        this.emailAddress = emailAddress;
        this.data = data;
    }

    @Override
    public String toString() {
        // The JSON keys are the field names. A null timestamp or string is left out, while
        // eventCode, being an int, is always sent.
        return (new Gson()).toJson(this);
    }
}
