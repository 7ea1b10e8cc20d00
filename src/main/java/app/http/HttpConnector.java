/*
 * Sends HTTP and HTTPS requests through HttpURLConnection and turns the outcome into an
 * HttpResponse or a thrown HttpConnectionException. Both public entry points first check
 * connectivity, then call openConnection, which for HTTPS installs a per-connection TLS socket
 * factory built on either the stored trust manager or the platform defaults. The request is then
 * set up by prepareHttpGet or prepareHttpPost and sent, and its status is read. A 200 leads to
 * processResponse parsing the body, while any other status leads to processError reading the error
 * stream into an exception. Most failures are collected in a local error variable and thrown once
 * at the end, with a message that adds request details.
 */
package app.http;

import android.content.Context;

import app.net.ConnectivityUtil;

import com.dalvador.external_service_interface.http.HttpConnStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one trust manager for the life of the instance; each request decides separately, through
 * its useCustomTrust flag, whether that trust manager is used.
 */
public class HttpConnector {
    private static final Logger log = LoggerFactory.getLogger(HttpConnector.class);

    /**
     * The trust manager is stored as given and only read when a request passes useCustomTrust as
     * true.
     */
    public HttpConnector(X509TrustManager trustManager) {
        customTrust = false;
        this.trustManager = trustManager;
    }
    private final boolean customTrust;
    private X509TrustManager trustManager;

    /**
     * True for the three JSON methods, whose response bodies processResponse reads and parses;
     * plain GET and null return false.
     */
    private boolean isJsonRequest(ConnectionMethod connType) {
        return (connType != null) &&
                (connType.equals(ConnectionMethod.POST_JSON) || connType.equals(ConnectionMethod.GET_JSON)
                        || connType.equals(ConnectionMethod.POST_JSON_COMPRESSED));
    }

    /**
     * Builds the connection object without sending anything; the exchange starts later, when a
     * caller writes the body or asks for the response code. TLS setup errors are logged and
     * rethrown so the public methods can wrap them.
     */
    private HttpURLConnection openConnection(String urlStr, boolean useCustomTrust) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        log.info("openConnection START");
        // Create a connection
        URL url = new URL(urlStr);
        log.info(String.format("openConnection requesting connection be opened for url string '%s', toString of URL is '%s'", urlStr, url));
        // openConnection only creates the connection object; no socket is opened at this point.
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        // For HTTPS, install an SSL socket factory, optionally backed by the custom trust manager
        if (conn instanceof HttpsURLConnection) {
            log.info("openConnection sees connection is https");
            HttpsURLConnection conssl = (HttpsURLConnection) conn;

            SSLContext ctx = null;
            try {
                ctx = SSLContext.getInstance("TLS");
                if (useCustomTrust) {  // custom SSL Socket Factory
                    log.info("openConnection initializing SSLContext with custom trust manager");
                    // The custom trust manager becomes the only one consulted when verifying the
                    // server; no client key managers are supplied.
                    ctx.init(null, new TrustManager[] {trustManager}, new SecureRandom());
                    log.info("openConnection initialized SSLContext with custom trust manager");
                }
                else {  // default trust managers
                    log.info("openConnection initializing SSLContext WITHOUT custom trust manager");
                    // Null arguments make SSLContext fall back to the installed default key
                    // managers, trust managers and random source.
                    ctx.init(null, null, null);
                }
                log.info("openConnection setting ssl socket factory");
                // The factory is set on this connection only, so other connections keep their own
                // settings.
                conssl.setSSLSocketFactory(ctx.getSocketFactory());
                log.info("openConnection done setting ssl socket factory");
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                log.error(String.format(" openConnection exception: '%s'", e.getLocalizedMessage()));
                throw e;
            }
        }
        else {
            log.info("openConnection sees connection IS NOT https");
        }
        log.info(String.format("openConnection DONE, returning '%s'", conn.toString()));
        return conn;
    }

    /**
     * Used for both GET and GET_JSON; connect and read timeouts share the same value in
     * milliseconds.
     */
    private void prepareHttpGet(HttpURLConnection conn, int timeout) throws ProtocolException {
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        log.info(String.format("prepareHttpGet setting connect timeout to '%s', read timeout to '%s'", timeout, timeout));
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
    }

    /**
     * Size above which prepareHttpPost triples the read timeout; executeRequest compares the
     * string length in characters, sendCompressedRequest the byte count.
     */
    private static final int COMPRESSED_SIZE_THRESH = 10000;
    /**
     * Sets up a JSON POST with caching disabled; the gzip header is added only when compressed is
     * true, and the caller supplies already-compressed bytes. Example: timeout 5000 and dataSize
     * 12000 give a connect timeout of 5000 and a read timeout of 15000; dataSize 10000 keeps both
     * at 5000.
     */
    private void prepareHttpPost(HttpURLConnection conn, boolean compressed, int dataSize, int timeout) throws  ProtocolException {
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (compressed) {
            conn.setRequestProperty("Content-Encoding", "gzip");
        }

        conn.setRequestMethod("POST");
        log.info(String.format("prepareHttpPost setting connect timeout to '%s', read timeout to '%s'", timeout, timeout));
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // Large payloads get a longer read timeout
        if (dataSize > COMPRESSED_SIZE_THRESH) {  // threshold for increasing read timeout...
            log.info(String.format("Compressed data, size '%s' is above threshold '%s', increasing read timeout by factor of 3", dataSize, COMPRESSED_SIZE_THRESH));
            conn.setReadTimeout(timeout*3);
        }
    }

    /**
     * Builds, rather than throws, an exception carrying the server's status code and the full
     * error body as its message; callers keep it and throw it later.
     */
    private HttpConnectionException processError(Integer statusCode, InputStream stream) {
        // create new HttpConnectionException and return it, retain status code
        log.info(String.format("processError statusCode  '%s'", statusCode));
        String errorMsg = null;
        try {
            final int BUFFER_LEN = 64 * 1024;   // up to 64K read buffer
            char[] buffer = new char[BUFFER_LEN];
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder();
            // Loops until read returns -1 at end of stream; each chunk of up to 64K characters is
            // appended, so bodies longer than the buffer are kept whole.
            for (int rdCount = 0; rdCount >= 0;) {
                rdCount = reader.read(buffer, 0, BUFFER_LEN);
                if (rdCount > 0) out.append(buffer, 0, rdCount);
            }
            errorMsg = out.toString();
            log.info(String.format("processError errorMsg is '%s'", errorMsg));
        }
        catch (Exception e) {
            // Any exception while reading becomes this message instead of propagating, so the
            // returned exception still carries the status code.
            errorMsg = String.format("Error reading error response from server: '%s'", e.getMessage());
        }
        log.info(String.format("processError creating HttpConnectionException with statusCode '%s', errorMsg '%s'", statusCode, errorMsg));
        return new HttpConnectionException(statusCode, errorMsg);
    }

    /**
     * Reads and parses the body only for JSON methods, and the returned HttpResponse always
     * reports SUCCESS; reading or parsing problems are thrown as HttpConnectionException with
     * status 0.
     */
    private HttpResponse processResponse(InputStream stream, ConnectionMethod conType, ResponseMode respMode) throws HttpConnectionException {
        log.info(String.format("processResponse for '%s' connection", conType == null ? "NULL" : conType.getConnType()));
        if (conType == null) {
            String errStr = "Cannot process response for null connection method";
            // A null method cannot be dispatched, so it is rejected before the stream is touched.
            throw new HttpConnectionException(0, errStr);
        }
        HttpConnStatus status = HttpConnStatus.SUCCESS;
        JSONObject json = null;
        int responseDataLen = 0;
        // Only POST_JSON, GET_JSON and POST_JSON_COMPRESSED bodies are read. Plain GET returns
        // SUCCESS with a null JSON object and length 0, and the stream is left unread.
        if (isJsonRequest(conType)) {
            log.info(String.format("processResponse for '%s' connection has response data", conType.getConnType()));
            StringBuilder sb = new StringBuilder();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                String line;
                // readLine drops line terminators, so a body with lines a and b is joined into ab
                // before parsing.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                String responseStr = sb.toString();
                responseDataLen = responseStr.length();
                log.debug("Response: " + responseStr);
                // Support both JSON and text response
                if (respMode.equals(ResponseMode.NON_JSON_TEXT)) {
                    // Plain text is made into valid JSON by quoting it under one key; a body of ok
                    // becomes {"response":"ok"}, so callers read the text from the response field.
                    responseStr = String.format("{\"response\":%s}", JSONObject.quote(responseStr));
                }
                // In any other mode the body must itself be a JSON object, or the constructor
                // throws and the catch below converts it.
                json = new JSONObject(responseStr);  // catch JSONException
            } catch (Exception e) {
                String errMsg = String.format("Error reading response body: '%s'", e.getLocalizedMessage());
                log.error(errMsg);
                throw new HttpConnectionException(0, errMsg);
            } finally {
                try {
                    // Closing the reader also closes the connection's input stream; a close
                    // failure is ignored since the body has already been read.
                    if (in != null) in.close();
                } catch (IOException e) {    // ignore it
                }
            }
        }
        // responseDataLen counts characters after line terminators were removed and before any
        // text wrapping; it stays 0 when the body was not read.
        HttpResponse resp = new HttpResponse(status, json);
        resp.setResponseDataLength(responseDataLen);
        return resp;
    }

    // send json data to server
    private int sendStringPost(HttpURLConnection conn, String jsonData) throws IOException {
        if (jsonData != null) {     // if no data, we can just keep going to post...
            DataOutputStream dataos = new DataOutputStream(conn.getOutputStream());
            OutputStreamWriter os = new OutputStreamWriter(dataos, StandardCharsets.UTF_8);
            BufferedWriter writer = new BufferedWriter(os);
            writer.write(jsonData);
            writer.flush();
            // Closing the writer closes the connection's output stream, which ends the request
            // body before the status is read.
            writer.close();
        }

        // getResponseCode sends the request if it has not gone yet and blocks until the status
        // line arrives or the read timeout expires.
        int status = conn.getResponseCode();
        log.info(String.format("sendHttpPost returning status code '%s'", status));
        return status;
    }
    /**
     * Writes the bytes unchanged, so any gzip encoding must already be applied by the caller.
     */
    private int sendBytePost(HttpURLConnection conn, byte[] jsonData) throws IOException {
        DataOutputStream dataos = new DataOutputStream(conn.getOutputStream());
        dataos.write(jsonData);
        dataos.flush();
        dataos.close();

        int status = conn.getResponseCode();
        log.info(String.format("sendHttpPost returning status code '%s'", status));
        return status;
    }
    /**
     * Runs POST_JSON, GET_JSON or GET requests; any other method, including POST_JSON_COMPRESSED,
     * is reported as unsupported.
     */
    public HttpResponse executeRequest(Context context, ConnectionMethod reqType, String urlStr, String jsonData,
                                       ResponseMode respMode, int timeout, boolean useCustomTrust) throws HttpConnectionException {
        log.info(String.format("connectAndExecuteRequest url '%s'", urlStr));
        // The connectivity check comes before any connection is opened, so an offline device never
        // reaches openConnection.
        if (!ConnectivityUtil.isConnected(context)) {
            throw new NoNetworkException();
        }

        int dataLen = 0;
        HttpURLConnection connection = null;
        HttpConnectionException error=null;
        try {
            log.info(String.format("connectAndExecuteRequest url '%s' opening connection", urlStr));
            connection = openConnection(urlStr, useCustomTrust);
            log.info(String.format("connectAndExecuteRequest url '%s' opened connection %s", urlStr, (connection==null? "null" : connection.toString())));
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            log.error(String.format("connectAndExecuteRequest url '%s' exception '%s'", urlStr, e.getLocalizedMessage()));
            String errMsg = String.format("Unable to open and configure connection: '%s'", e.getLocalizedMessage());
            // Only this open failure carries the FAILURE status code; later failures use 0 or the
            // server's status.
            error = new HttpConnectionException(HttpConnStatus.FAILURE.getConnStatus(), errMsg);
        }

        HttpResponse resp = null;
        int respCode = 0;

        if (connection!=null && error==null) {
            try {
                // The branches differ only in setup; whether a body is read afterwards is decided
                // by processResponse from reqType.
                if (reqType.getConnType() == ConnectionMethod.POST_JSON.getConnType()) {
                    // dataLen is the character count of the JSON string, used for the read timeout
                    // threshold and recorded as the request length on success.
                    dataLen = jsonData.length();
                    // Keep following false, though can compress...
                    boolean compressed = false;
                    prepareHttpPost(connection, compressed, dataLen, timeout);
                    respCode = sendStringPost(connection, jsonData);
                } else if (reqType.getConnType() == ConnectionMethod.GET_JSON.getConnType()) {
                    dataLen = 0;
                    log.info(String.format("connectAndExecuteRequest getting from '%s'", urlStr));
                    prepareHttpGet(connection, timeout);
                    log.info("connectAndExecuteRequest back from setRequestMethod");
                    respCode = connection.getResponseCode();
                    log.info("connectAndExecuteRequest back from getResponseCode");
                }
                else if (reqType.getConnType() == ConnectionMethod.GET.getConnType()) { // simple GET
                    dataLen = 0;
                    log.info(String.format("connectAndExecuteRequest getting from '%s'", urlStr));
                    prepareHttpGet(connection, timeout);
                    log.info("connectAndExecuteRequest back from setRequestMethod");
                    respCode = connection.getResponseCode();
                    log.info("connectAndExecuteRequest back from getResponseCode");
                }
                else {
                    String errMsg = String.format("Unsupported connection type '%s'", reqType.getConnType());
                    log.error(String.format("connectAndExecuteRequest url '%s' error '%s'", urlStr, errMsg));
                    // respCode stays 0 here and in every catch below, which keeps the handling
                    // further down from treating the request as successful.
                    error = new HttpConnectionException(0, errMsg);
                }
            }
            catch (ConnectException e) {    // socket connect exceptions
                String errMsg = String.format("ConnectException preparing or sending http post: '%s'", e.getLocalizedMessage());
                String cause = (e.getCause()==null) ? "NULL" : e.getCause().getLocalizedMessage();
                log.error(String.format("connectAndExecuteRequest url '%s' error '%s', cause '%s'", urlStr, errMsg, cause));
                error = new HttpConnectionException(0, errMsg);
            }
            catch (SSLHandshakeException e) {
                String errMsg = String.format("SSLHandshakeException preparing or sending http post: '%s'", e.getLocalizedMessage());
                String cause = (e.getCause()==null) ? "NULL" : e.getCause().getLocalizedMessage();
                log.error(String.format("connectAndExecuteRequest url '%s' error '%s' cause '%s'", urlStr, errMsg, cause));
                error = new HttpConnectionException(0, errMsg);
            }
            catch (IOException e) {        // all other IO errors
                String errMsg = String.format("IOException preparing or sending http post: '%s'", e.getLocalizedMessage());
                String cause = (e.getCause()==null) ? "NULL" : e.getCause().getLocalizedMessage();
                log.error(String.format("connectAndExecuteRequest url '%s' error '%s' cause '%s'", urlStr, errMsg, cause));
                error = new HttpConnectionException(0, errMsg);
            }
            catch (Exception e) {
                // Catches any remaining exception, such as a runtime error while preparing the
                // request, so it still ends up in error.
                String errMsg = String.format("Exception preparing or sending http post: '%s'", e.getLocalizedMessage());
                log.error(String.format("connectAndExecuteRequest url '%s' error '%s'", urlStr, errMsg));
                error = new HttpConnectionException(0, errMsg);
            }

            // "no response" requests skip reading the connection's response; a status other than
            // 200 is still a failure
            if (ResponseMode.NO_RESPONSE.equals(respMode) && respCode == 200) {
                // With NO_RESPONSE a 200 returns SUCCESS with a null JSON object and no request
                // length recorded; any other status still reaches the error branch.
                resp = new HttpResponse(HttpConnStatus.SUCCESS, null);
                log.info("Ignoring response for 'no response' request");
            }
            else if (respCode == 200) {
                log.info("Successfully POST request to server");
                // An HttpConnectionException from processResponse is not caught here and leaves
                // the method without the message prefix added below.
                try {
                    // Examine the response...
                    resp = processResponse(connection.getInputStream(), reqType, respMode);

                    // record the request data length
                    resp.setRequestDataLength(dataLen);
                }
                catch (IOException e) {
                    String errMsg = String.format("Exception processing response from http post: '%s'", e.getLocalizedMessage());
                    String cause = (e.getCause()==null) ? "NULL" : e.getCause().getLocalizedMessage();
                    log.error(String.format("connectAndExecuteRequest url '%s' error '%s' cause '%s'", urlStr, errMsg, cause));
                    error = new HttpConnectionException(0, errMsg);
                }
            } else {
                // Skipped when error is already set, because respCode is then 0 from a failed
                // send; a real non-200 status, for example 404, yields an exception with status
                // 404 and the server's error body.
                if (error == null) {
                    log.error("failed to POST, status code=" + respCode);
                    error = processError(respCode, connection.getErrorStream());
                }
            }
        }

        // The stored message is replaced by one naming the request type, URL and request data,
        // while the status code set earlier is kept.
        if (error != null) {
            String errMsg = String.format("Error connecting or executing '%s' request to '%s' using request data '%s': '%s'",
                    reqType.getConnType(), urlStr, jsonData, error.getErrorMessage());
            log.error(String.format("connectAndExecuteRequest url '%s' final exception reason '%s'", urlStr, errMsg));
            error.setErrorMessage(errMsg);
            throw error;
        }
        return resp;
    }

    // posts already-compressed json bytes, expects a json response
    public HttpResponse sendCompressedRequest(Context context, ConnectionMethod reqType, String urlStr, byte[] jsonData,
                                              ResponseMode respMode, final int timeout, boolean useCustomTrust) throws HttpConnectionException {
        // Same connectivity check as executeRequest, before any connection is opened.
        if (!ConnectivityUtil.isConnected(context)) {
            throw new NoNetworkException();
        }

        HttpURLConnection connection = null;
        HttpConnectionException error=null;

        try {
            connection = openConnection(urlStr, useCustomTrust);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            String errMsg = String.format("Unable to open and configure connection: '%s'", e.getLocalizedMessage());
            // Unlike executeRequest, an open failure here carries status 0.
            error = new HttpConnectionException(0, errMsg);
        }

        HttpResponse resp = null;

        if (connection!=null) {
            // Only POST_JSON_COMPRESSED is accepted; the gzip header is set and the byte length
            // drives the read timeout.
            if (reqType.getConnType() == ConnectionMethod.POST_JSON_COMPRESSED.getConnType()) {
                try {
                    boolean compressed = true;
                    log.info(String.format("Posting compressed json to '%s'", urlStr));
                    prepareHttpPost(connection, compressed, jsonData.length, timeout);

                    int respCode = sendBytePost(connection, jsonData);
                    // On 200 the compressed byte count, not the uncompressed size, is recorded as
                    // the request length.
                    if (respCode == 200) {
                        log.info("Successfully POST request to server");
                        // Examine the response...
                        resp = processResponse(connection.getInputStream(), reqType, respMode);
                        resp.setRequestDataLength(jsonData.length);
                    } else {
                        log.error("failed to POST, status code=" + respCode);
                        error = processError(respCode, connection.getErrorStream());
                    }
                }
                catch (IOException e) {
                    String errMsg = String.format("Exception preparing or sending http post: '%s'", e.getLocalizedMessage());
                    error = new HttpConnectionException(0, errMsg);
                }
            }
            else {
                log.error(String.format("doHttpURLConnection unsupported connection type '%s'", reqType.getConnType()));
                // The unsupported-type error goes through processError with status 0, so its
                // message is whatever processError reads from the error stream or its read-failure
                // text.
                error = processError(0, connection.getErrorStream());
            }
        }

        if (error != null) {   // was an error, throw the HttpConnectionException
            // The final message reports the type, the payload byte count and the URL rather than
            // the payload itself.
            error.setErrorMessage(String.format("Error connecting or executing type %s request to send '%s' bytes to '%s': '%s'",
                    reqType.getConnType(), jsonData.length, urlStr, error.getErrorMessage()));
            throw error;
        }
        return resp;
    }
}
