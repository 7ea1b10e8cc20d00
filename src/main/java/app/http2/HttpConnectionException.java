package app.http2;

/**
 * Http connection exception
 *
 * Carries the status code and an error message that the caller may replace.
 */
public class HttpConnectionException extends Exception {

    private final Integer statusCode;
    private String errorMessage;

    public HttpConnectionException(Integer statusCode, String errorMessage)  {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setErrorMessage(String errMsg) { this.errorMessage = errMsg; }

    /**
     * Both overrides return the current errorMessage. A message replaced through setErrorMessage
     * therefore shows in logs and stack traces.
     */
    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    @Override
    public String getMessage() {
        return getErrorMessage();
    }
}
