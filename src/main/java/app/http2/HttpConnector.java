/*
 * Sends HTTP requests over HttpURLConnection and turns each outcome into an ApiResponse or one
 * HttpConnectionException. Both public entry points follow the same path: check the network, open
 * the connection (https gets its own TLS context, optionally with ProxyCertTrustManager), set
 * method, headers and timeouts, send, then read the status code. A 200 goes to processResponse,
 * which parses a JSON body only for POST_JSON and GET_JSON. Any other status goes to processError,
 * which captures the server's error body. Failures caught along the way are held in one variable
 * until the connection, if one was opened, is disconnected, and are then rethrown with the request
 * details added to the message.
 */
package app.http2;

import android.content.Context;

import app.time.NetworkUtil;
import app.trust.ProxyCertTrustManager;

import com.dalvador.client.http.HttpConnStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs http connections to the server for POST and GET
 */
public class HttpConnector {

    private final boolean customTrustEnabled;
    private static final Logger LOG = LoggerFactory.getLogger(HttpConnector.class);

    /**
     * Length of the char array that processError reads into on each pass; the read loops until end
     * of stream, so longer error bodies are still read in full.
     */
    private int readBytesBufferSize = 65536; // 64 KB
    /**
     * Compared in prepareHttpPost against the request body size, not the response size. POST_JSON
     * passes String.length(), a char count, and compressed posts pass the byte count.
     */
    private int responseDataUpperLimitBytes = 10000; // 10 KB
    /**
     * Example: a 20000 ms timeout with a 12000-char body gives a 60000 ms read timeout, while the
     * connect timeout stays at 20000 ms.
     */
    private int timeoutMultilplier = 3;

    /**
     * Only these two types get their body parsed by processResponse; GET and POST_JSON_COMPRESSED
     * come back with null JSON and a length of 0. A null type returns false.
     */
    private boolean isJsonConnType(HttpConnType connType) {
        return connType != null &&
                (connType.equals(HttpConnType.POST_JSON) ||  connType.equals(HttpConnType.GET_JSON) );
    }

    /**
     * url.openConnection() does not contact the server yet, so the method, headers and timeouts
     * set later still take effect. A malformed URL fails here with an IOException, which callers
     * turn into a connection failure. The cast requires an http or https URL.
     */
    private HttpURLConnection openConnection(String urlString,  boolean isCustomTrust)
            throws
            IOException,
            KeyManagementException,
            KeyStoreException,
            NoSuchAlgorithmException
    {

        LOG.info("openConnection START");

        URL url = new URL(urlString);

        LOG.info(String.format("openConnection requesting connection be opened for url string '%s', toString of URL is '%s'", urlString, url));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (connection instanceof HttpsURLConnection) {

            LOG.info("openConnection sees connection is https");

            HttpsURLConnection sslConnection = (HttpsURLConnection) connection;

            try {
                // A new TLS context is built on every call, so a trust choice made for one request
                // never carries over to the next.
                SSLContext sslContext = SSLContext.getInstance("TLS");

                if (isCustomTrust) {

                    // Here the certificate check is done by ProxyCertTrustManager instead of the
                    // platform's default trust store.
                    LOG.info("openConnection initializing SSLContext with custom trust manager");

                    // initialize the SSL context with the TrustManagers
                    sslContext.init(null, new TrustManager[] { new ProxyCertTrustManager() }, new SecureRandom());

                    LOG.info("openConnection initialized SSLContext with custom trust manager");
                }
                else {

                    // Passing null for key managers, trust managers and random source makes JSSE
                    // use its defaults, so the server certificate is checked against the platform
                    // trust store.
                    LOG.info("openConnection initializing SSLContext WITHOUT custom trust manager");

                    // initialize the SSL context with null
                    sslContext.init(null, null, null);
                }
                LOG.info("openConnection setting ssl socket factory");

                // set the SSL socket factory based on the context
                sslConnection.setSSLSocketFactory(sslContext.getSocketFactory());

                // The socket factory must be set before the connection connects, which happens
                // later at getResponseCode or getOutputStream.
                LOG.info("openConnection done setting ssl socket factory");

            }
            catch (NoSuchAlgorithmException | KeyManagementException ex) {
                LOG.error(String.format(" openConnection exception: '%s'", ex.getLocalizedMessage()));
                // Rethrown unchanged, so the caller's catch builds the user-facing message; the
                // log line here only records it.
                throw ex;
            }
        } else {
            LOG.info("openConnection sees connection IS NOT https");
        }

        LOG.info(String.format("openConnection DONE, returning '%s'", connection.toString()));

        return connection;
    }

    /**
     * Must run before getResponseCode, because the request method cannot be changed once the
     * connection has connected. The same value is used for both the connect timeout and the read
     * timeout.
     */
    private void prepareHttpGet(HttpURLConnection newConnection, int timeoutMilliseconds) throws ProtocolException {

        newConnection.setUseCaches(false); // no caching
        newConnection.setRequestMethod("GET");

        LOG.info(String.format("prepareHttpGet setting connect timeout to '%s', read timeout to '%s'", timeoutMilliseconds, timeoutMilliseconds));

        newConnection.setConnectTimeout(timeoutMilliseconds);
        newConnection.setReadTimeout(timeoutMilliseconds);
    }

    /**
     * setDoOutput(true) is what lets getOutputStream be called later. Content-Type is JSON UTF-8
     * even for compressed bodies. The body must already be in its final form, because nothing here
     * compresses it.
     */
    private void prepareHttpPost(HttpURLConnection newConnection, boolean isCompressedData, int dataSize, int timeoutMilliseconds) throws ProtocolException {

        newConnection.setDoInput(true);
        newConnection.setDoOutput(true);
        newConnection.setUseCaches(false);
        newConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

        // Only the header is added; sendCompressedJson writes the caller's bytes as they are, so
        // they must already be gzip data.
        if (isCompressedData) {
            newConnection.setRequestProperty("Content-Encoding", "gzip");
        }

        newConnection.setRequestMethod("POST");

        LOG.info(String.format("prepareHttpPost setting connect timeout to '%s', read timeout to '%s'", timeoutMilliseconds, timeoutMilliseconds));

        newConnection.setConnectTimeout(timeoutMilliseconds);
        newConnection.setReadTimeout(timeoutMilliseconds);

        // for large compressed data, we need a longer timeout
        if (dataSize > responseDataUpperLimitBytes) {

            LOG.info(String.format(
                    "Compressed data, size '%s' is above threshold '%s', increasing read timeout by factor of 3",
                    dataSize, responseDataUpperLimitBytes));

            // Only the read timeout grows. Example: a 25000-byte body with a 10000 ms timeout
            // exceeds 10000, so the read timeout becomes 30000 ms.
            newConnection.setReadTimeout(timeoutMilliseconds * timeoutMultilplier);
        }
    }

    // process any error from a failed http request
    private HttpConnectionException processError(Integer httpStatusCode, InputStream errorStream) {

        LOG.info(String.format("processError statusCode  '%s'", httpStatusCode));

        String errMsg = null;

        try {
            char[] rawData = new char[readBytesBufferSize];
            // A null error stream, which getErrorStream returns when the connection has no error
            // body, makes this constructor throw. The catch below then replaces the message.
            Reader reader = new InputStreamReader(errorStream, StandardCharsets.UTF_8);

            StringBuilder output = new StringBuilder();
            int readCount = 0;
            do {
                // read returns -1 only at end of stream, which ends the loop; a positive count
                // appends exactly that many chars.
                readCount = reader.read(rawData, 0, rawData.length);

                if (readCount > 0) {
                    output.append(rawData, 0, readCount);
                }
            } while (readCount >= 0);

            errMsg = output.toString();

            LOG.info(String.format("processError errorMsg is '%s'", errMsg));
        } catch (Exception ex) {
            // Any read failure still produces an exception carrying the original status, only with
            // a generic message.
            errMsg =  String.format("Error reading error response from server: '%s'", ex.getMessage());
        }

        LOG.info(String.format("processError creating HttpConnectionException with statusCode '%s', errorMsg '%s'", httpStatusCode, errMsg));

        return new HttpConnectionException(httpStatusCode, errMsg);
    }

    /**
     * Returns an ApiResponse whose status is always SUCCESS; failures leave as
     * HttpConnectionException with code 0. For connection types that have no parsed body, the
     * stream is left unread and the JSON is null.
     */
    private ApiResponse processResponse(InputStream responseStream, HttpConnType connType, BodyType bodyType) throws HttpConnectionException {

        JSONObject jsonResponse = null;
        HttpConnStatus connStatus = HttpConnStatus.SUCCESS;

        LOG.info(String.format("processResponse for '%s' connection", connType == null ? "NULL" : connType.getConnType()));

        if (connType == null) {
            throw new HttpConnectionException(0, "Cannot process response for null connection method");
        }

        BufferedReader br = null;
        int responseLength = 0;

        if (isJsonConnType(connType)) {

            LOG.info(String.format("processResponse for '%s' connection has response data", connType.getConnType()));

            try {
                StringBuilder sb = new StringBuilder();

                String line;

                // readLine strips line terminators, so the joined text has no line breaks in it.
                br = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                // assemble the response and create Json object from it

                String responseString = sb.toString();
                // This is the char length of the raw body, taken before any wrapping. Example: a
                // NON_JSON_TEXT body of ok records 2, and the text becomes {"response":"ok"}.
                responseLength = responseString.length();

                LOG.debug("Response: " + responseString);

                // A null bodyType throws a NullPointerException here, which the catch turns into a
                // status-0 HttpConnectionException.
                if (bodyType.equals(BodyType.NON_JSON_TEXT)) {

                    // plain text is quoted so that it becomes a valid JSON string value
                    responseString = String.format("{\"response\":%s}", JSONObject.quote(responseString));
                }

                // Throws if the text is not a JSON object; for example, a JSON array body fails
                // and is reported as a read error.
                jsonResponse = new JSONObject(responseString);

            } catch (Exception ex) {
                String errMsg = String.format("Error reading response body: '%s'", ex.getLocalizedMessage());

                LOG.error(errMsg);

                throw new HttpConnectionException(0, errMsg);
            } finally {
                // Closing the reader also closes the response stream under it; a failure to close
                // is ignored because the body has already been read.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        ApiResponse response = new ApiResponse(connStatus, jsonResponse);
        response.setResponseLength(responseLength);
        return response;
    }

    /**
     * Closing the writer finishes the request body before getResponseCode sends the request and
     * waits for the status. With a null body, nothing is written, but the request is still sent.
     */
    private int sendHttpPost(HttpURLConnection connection, String postBody) throws IOException {

        int statusCode = 0;

        if (postBody != null) {

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

            OutputStreamWriter osw = new OutputStreamWriter(wr, StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(osw);

            bw.write(postBody);

            bw.flush();
            bw.close();
        }

        // Blocks until the status line arrives, within the read timeout. A timeout or refused
        // connection surfaces as an IOException to the caller, and a reply that is not valid HTTP
        // yields -1.
        statusCode = connection.getResponseCode();

        LOG.info(String.format("sendHttpPost returning status code '%s'", statusCode));

        return statusCode;
    }


    /**
     * Writes the bytes with no charset conversion, which is what lets gzip data pass through
     * intact.
     */
    private int sendHttpPostBytes(HttpURLConnection connection, byte[] uploadData) throws IOException {

        int statusCode = 0;

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

        wr.write(uploadData);

        wr.flush();
        wr.close();

        statusCode = connection.getResponseCode();

        LOG.info(String.format("sendHttpPost returning status code '%s'", statusCode));

        return statusCode;
    }

    public HttpConnector() {
        customTrustEnabled = false;
    }

    /**
     * Performs the actual HTTP communication.
     *
     * @param ctx The context used to check that a network is available
     * @param connType The connection type for the request
     * @param url  The URL for the request
     * @param requestData The data being sent, may be NULL
     * @param bodyType Control how the response should be handled
     * @param timeoutMilliseconds The timeout to use in milliseconds
     * @param secure Whether the custom trust manager is used for https
     * @return the response with its data, or a success response without data for 'no response' requests
     */


    public ApiResponse connectAndExecuteRequest(Context ctx, HttpConnType connType, String url, String requestData,  BodyType bodyType, int timeoutMilliseconds,  boolean secure) throws HttpConnectionException {

        LOG.info(String.format("connectAndExecuteRequest url '%s'", url));

        int statusCode = 0;

        // validate network connection exists, throw exception if it does not
        boolean isNetworkAvailable = NetworkUtil.isConnected(ctx);

        // Checked before any connection is opened. OfflineResponse is thrown directly, so it skips
        // the message rewriting at the end.
        if (!isNetworkAvailable) {
            throw new OfflineResponse();
        }

        ApiResponse apiResponse = null;

        // Holds the first failure. Later steps check it so that a second error does not replace
        // it, and it is thrown only after disconnect.
        HttpConnectionException exThrown = null;
        HttpURLConnection connection = null;

        try {
            LOG.info(String.format("connectAndExecuteRequest url '%s' opening connection", url));
            connection = openConnection(url, secure);

            LOG.info(String.format("connectAndExecuteRequest url '%s' opened connection %s", url, connection == null ? "null" : connection.toString()));
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException ioEx) {

            LOG.error(String.format("connectAndExecuteRequest url '%s' exception '%s'", url, ioEx.getLocalizedMessage()));

            String errMsg = String.format("Unable to open and configure connection: '%s'", ioEx.getLocalizedMessage());

            // Only this failure carries HttpConnStatus.FAILURE's code; the other client-side
            // failures in this method use 0.
            exThrown = new HttpConnectionException(HttpConnStatus.FAILURE.getConnStatus(), errMsg);
        }

        if (connection != null && exThrown == null) {

            int dataSize = 0;

            try {
                // POST_JSON needs non-null requestData: length() on null throws, and the generic
                // catch below turns that into a status-0 exception.
                if (connType.getConnType() == HttpConnType.POST_JSON.getConnType()) {

                    // The char count, not the UTF-8 byte count, is what prepareHttpPost compares
                    // against its threshold.
                    dataSize = requestData.length();

                    prepareHttpPost(connection, false, dataSize, timeoutMilliseconds);

                    statusCode = sendHttpPost(connection, requestData);

                } else if (connType.getConnType() == HttpConnType.GET_JSON.getConnType()) {

                    LOG.info(String.format("connectAndExecuteRequest getting from '%s'", url));

                    prepareHttpGet(connection, timeoutMilliseconds);

                    LOG.info("connectAndExecuteRequest back from setRequestMethod");

                    // GET_JSON and GET are sent the same way. They differ only later:
                    // processResponse parses a body for GET_JSON but not for GET.
                    statusCode = connection.getResponseCode();

                    LOG.info("connectAndExecuteRequest back from getResponseCode");

                } else if (connType.getConnType() == HttpConnType.GET.getConnType()) {

                    LOG.info(String.format("connectAndExecuteRequest getting from '%s'", url));

                    prepareHttpGet(connection, timeoutMilliseconds);

                    LOG.info("connectAndExecuteRequest back from setRequestMethod");

                    statusCode = connection.getResponseCode();

                    LOG.info("connectAndExecuteRequest back from getResponseCode");

                } else {
                    // POST, PUT, DELETE and POST_JSON_COMPRESSED end up here; compressed posts are
                    // handled by sendCompressedJson. statusCode stays 0, so processError is
                    // skipped below.
                    String errMsg = String.format("Unsupported connection type '%s'", connType.getConnType());

                    LOG.error(String.format("connectAndExecuteRequest url '%s' error '%s'", url, errMsg));

                    exThrown = new HttpConnectionException(0, errMsg);
                }

            } catch (java.net.ConnectException connectEx) {

                // ConnectException and SSLHandshakeException are both IOExceptions, so their
                // catches must come before the IOException one. Each produces only a different
                // message prefix, and read timeouts fall through to the IOException catch.
                String errMsg = String.format("ConnectException preparing or sending http post: '%s'",  connectEx.getLocalizedMessage());

                String cause = connectEx.getCause() == null ? "NULL" : connectEx.getCause().getLocalizedMessage();

                LOG.error(String.format("connectAndExecuteRequest url '%s' error '%s', cause '%s'", url, errMsg, cause));

                exThrown = new HttpConnectionException(0, errMsg);

            }
            catch(javax.net.ssl.SSLHandshakeException handshakeEx) {

                String errMsg = String.format("SSLHandshakeException preparing or sending http post: '%s'",  handshakeEx.getLocalizedMessage());

                String cause = handshakeEx.getCause() == null ? "NULL" : handshakeEx.getCause().getLocalizedMessage();

                LOG.error(String.format("connectAndExecuteRequest url '%s' error '%s' cause '%s'", url, errMsg, cause));

                exThrown = new HttpConnectionException(0, errMsg);
            }
            catch(IOException ioEx) {

                String errMsg = String.format("IOException preparing or sending http post: '%s'",  ioEx.getLocalizedMessage());

                String cause = ioEx.getCause() == null ? "NULL" : ioEx.getCause().getLocalizedMessage();

                LOG.error(String.format("connectAndExecuteRequest url '%s' error '%s' cause '%s'", url, errMsg, cause));

                exThrown = new HttpConnectionException(0, errMsg);
            }
            catch(java.lang.Exception ex) {

                // Catches runtime errors such as a null requestData, so they also become
                // HttpConnectionException with code 0.
                String errMsg = String.format("Exception preparing or sending http post: '%s'",  ex.getLocalizedMessage());

                LOG.error(String.format("connectAndExecuteRequest url '%s' error '%s'", url, errMsg));

                exThrown = new HttpConnectionException(0, errMsg);
            }

            // For some data upload requests that we do not care about the response; a status other
            // than 200 is still a failure
            if (BodyType.NO_RESPONSE.equals(bodyType) && statusCode == HttpURLConnection.HTTP_OK) {
                // The body is never read and the response code is not set on this response. After
                // an earlier failure statusCode is still 0, so neither 200 branch runs.
                apiResponse = new ApiResponse(HttpConnStatus.SUCCESS, null);
                LOG.info("Ignoring response for 'no response' request");
            }
            // Anything other than a 200 from the server should be considered FAILURE
            else if (statusCode == HttpURLConnection.HTTP_OK) {

                LOG.info("Successfully POST request to server");
                // Stream the response to a buffer and translate it into a
                // JSONObject instance.
                try {
                    apiResponse = processResponse(connection.getInputStream(), connType, bodyType);

                    // Only this path records the HTTP status on the response.
                    apiResponse.setResponseCode(statusCode);

                } catch (IOException ioEx) {

                    // Raised by getInputStream. An HttpConnectionException from processResponse is
                    // not caught here and leaves the method directly.
                    String errMsg = String.format("Exception processing response from http post: '%s'",  ioEx.getLocalizedMessage());

                    String cause = ioEx.getCause() == null ? "NULL" : ioEx.getCause().getLocalizedMessage();

                    LOG.error(String.format("connectAndExecuteRequest url '%s' error '%s' cause '%s'", url, errMsg, cause));

                    exThrown = new HttpConnectionException(0, errMsg);
                }
            } else {
                // When an earlier step has already failed, statusCode is 0 and this branch is
                // reached, so the guard keeps that first exception. Example: a 404 with no earlier
                // failure gets an exception with code 404 and the server's error body.
                if (exThrown == null) {
                    LOG.error("failed to POST, status code=" + statusCode);
                    exThrown = processError(statusCode, connection.getErrorStream());
                }
            }
            // releases the connection and any response stream left unread
            connection.disconnect();
        }

        if (exThrown != null) {
            // Wraps the first failure's message with the type code, URL and request body. Example:
            // POST_JSON gives "...executing '6' request to '<url>' using request data '<body>':
            // '<original message>'".
            String errMsg = String.format("Error connecting or executing '%s' request to '%s' using request data '%s': '%s'",
                    connType.getConnType(), url, requestData, exThrown.getErrorMessage());

            LOG.error(String.format("connectAndExecuteRequest url '%s' final exception reason '%s'", url, errMsg));

            // The status code is kept; only the message is replaced.
            exThrown.setErrorMessage(errMsg);

            throw exThrown;
        }

        // Reaching here means one of the two 200 branches set apiResponse, so it is non-null.
        return apiResponse;
    }

    // posts compressed gzip data given as a byte array
    public ApiResponse sendCompressedJson(Context ctx, HttpConnType connType, String url, byte[] requestData,  BodyType bodyType, int timeoutMilliseconds,  boolean secure) throws HttpConnectionException {

        int statusCode = 0;

        // validate network connection exists, throw exception if it does not
        boolean isNetworkAvailable = NetworkUtil.isConnected(ctx);

        // Same offline check as the string variant, done before any connection is opened.
        if (!isNetworkAvailable) {
            throw new OfflineResponse();
        }

        ApiResponse apiResponse = null;

        HttpConnectionException exThrown = null;
        HttpURLConnection connection = null;

        try {
            connection = openConnection(url, secure);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException ioEx) {

            String errMsg = String.format("Unable to open and configure connection: '%s'", ioEx.getLocalizedMessage());

            // Here an open failure carries code 0, whereas connectAndExecuteRequest uses
            // HttpConnStatus.FAILURE's code.
            exThrown = new HttpConnectionException(0, errMsg);
        }

        if (connection != null) {

            // This is the only connection type accepted by this method.
            if (connType.getConnType() == HttpConnType.POST_JSON_COMPRESSED.getConnType()) {

                try {
                    LOG.info(String.format("Posting compressed json to '%s'", url));

                    // The threshold is compared against the size of the compressed payload.
                    // Example: 25000 bytes with a 20000 ms timeout gives a 60000 ms read timeout.
                    prepareHttpPost(connection, true, requestData.length, timeoutMilliseconds);

                    statusCode = sendHttpPostBytes(connection, requestData);

                    // Anything other than a 200 from the server should be considered FAILURE
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        LOG.info("Successfully POST request to server");
                        // Stream the response to a buffer and translate it into a
                        // JSONObject instance.
                        apiResponse = processResponse(connection.getInputStream(), connType, bodyType);

                        apiResponse.setResponseCode(statusCode);

                    } else {
                        LOG.error("failed to POST, status code=" + statusCode);
                        // The server's error body and its non-200 status become the exception.
                        exThrown = processError(statusCode, connection.getErrorStream());
                    }

                } catch (IOException ioEx) {
                    String errMsg = String.format("Exception preparing or sending http post: '%s'",  ioEx.getLocalizedMessage());

                    exThrown = new HttpConnectionException(0, errMsg);
                }
            }
            else {
                LOG.error(String.format("doHttpURLConnection unsupported connection type '%s'",  connType.getConnType()));

                // No request has been sent at this point, so getErrorStream returns null and
                // processError falls back to its generic read-error message with code 0.
                exThrown = processError(0, connection.getErrorStream());
            }
            // Runs on every path where a connection was opened, before any stored exception is
            // thrown.
            connection.disconnect();
        }

        if (exThrown != null) {

            // Example: sending 1234 bytes with code 8 gives "Error connecting or executing type 8
            // request to send '1234' bytes to '<url>': '<original message>'".
            String errMsg = String.format("Error connecting or executing type %s request to send '%s' bytes to '%s': '%s'",
                    connType.getConnType(), requestData.length, url, exThrown.getErrorMessage());

            exThrown.setErrorMessage(errMsg);

            throw exThrown;
        }

        // Non-null here, because every path that does not set apiResponse sets exThrown instead.
        return apiResponse;
    }
}
