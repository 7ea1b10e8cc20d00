package app.http;

// Can be thrown by HttpConnector; keeps the http status code and an updatable error message
public class HttpConnectionException extends Exception {

    // Create a connection exception
    public HttpConnectionException(Integer httpStatusCode, String errMsg) {
        // No message is passed to super; the message comes only from errorMessage.
        super();
        statusCode = httpStatusCode;
        errorMessage = errMsg;
    }

    private final Integer statusCode;
    private String errorMessage;
    public String getErrorMessage() {return errorMessage;}
    public void setErrorMessage(String errMsg) {errorMessage = errMsg;}

    /**
     * getMessage reflects the current errorMessage, so a later setErrorMessage changes what
     * callers and logs see.
     */
    @Override
    public String getLocalizedMessage() { return getMessage(); }
    @Override
    public String getMessage() { return getErrorMessage(); }
}
