// Stand-in for the app's servers, which can't be had here: one request the backend stand-in received.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** One request as {@link BackendStandIn} received it; the body is kept as text, un-gzipped when it came gzipped. */
public final class ReceivedRequest {
    private final String env;
    private final String method;
    private final String path;
    private final String query;
    private final String contentType;
    private final String contentEncoding;
    private final String body;
    private final long receivedAt;
    private volatile int status;

    ReceivedRequest(String env, String method, String path, String query,
                    String contentType, String contentEncoding, String body) {
        this.env = env;
        this.method = method;
        this.path = path;
        this.query = query;
        this.contentType = contentType;
        this.contentEncoding = contentEncoding;
        this.body = body;
        this.receivedAt = System.currentTimeMillis();
    }

    /** The first path segment, e.g. "local". */
    public String getEnv() { return env; }

    public String getMethod() { return method; }

    /** The path without the env segment and without a leading slash, e.g. "events/log". */
    public String getPath() { return path; }

    /** The raw query string, or null. */
    public String getQuery() { return query; }

    /** The body as text (un-gzipped); "" when there was none, null when a gzipped body could not be read. */
    public String getBody() { return body; }

    public long getReceivedAt() { return receivedAt; }

    /** The HTTP status the stand-in replied with, or 0 while the reply is not sent yet. */
    public int getStatus() { return status; }

    void setStatus(int status) { this.status = status; }

    /** The body parsed as a JSON object (a fresh copy each call), or null when it is not one. */
    public JsonObject getJson() {
        try {
            JsonElement element = JsonParser.parseString(body == null ? "" : body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return method + " /" + env + "/" + path + (query == null ? "" : "?" + query) + " -> " + status + " " + body;
    }
}
