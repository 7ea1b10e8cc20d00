/*
 * Carries the result of one HTTP call. The connection status and JSON body are set by the
 * constructor. The response code and length are not constructor arguments, so they read as 0 until
 * their setters are called.
 */
package app.http2;

import com.dalvador.client.http.HttpConnStatus;

import org.json.JSONObject;

public class ApiResponse {
    private HttpConnStatus connStatus;
    private JSONObject json;
    private int responseCode;
    private int responseLength;


    public ApiResponse(HttpConnStatus connStatus, JSONObject json) {
        this.connStatus = connStatus;
        this.json = json;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getResponseLength() {
        return responseLength;
    }

    public JSONObject getJson() {
        return json;
    }

    public HttpConnStatus getConnStatus() {
        return connStatus;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseLength(int responseLength) {
        this.responseLength = responseLength;
    }
}
