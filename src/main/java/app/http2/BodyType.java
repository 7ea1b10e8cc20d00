/*
 * Lists three kinds of response body: JSON text, non-JSON text, or no response.
 */
package app.http2;

public enum BodyType {
    JSON_TEXT,
    NON_JSON_TEXT,
    NO_RESPONSE

}
