package app.http2;

import com.dalvador.client.http.HttpConnStatus;

/** Exception to be thrown when there is no Internet during request */
public class OfflineResponse extends HttpConnectionException {
    public OfflineResponse() {
        // Uses the FAILURE status, so callers see being offline as an ordinary connection failure.
        super(HttpConnStatus.FAILURE.getConnStatus(), "Internet not available");
    }
}
