/*
 * Maps each kind of HTTP request to a fixed integer code, which the connector compares instead of
 * the enum constants themselves.
 */
package app.http2;

/**
 * Connection types supported
 */
public enum HttpConnType {

    POST(1),
    PUT(2),
    GET(3),
    DELETE(4),
    GET_JSON(5),
    POST_JSON(6),
    POST_JSON_COMPRESSED(8),
    ;

    private int type;

    HttpConnType(int type) {
        this.type = type;
    }

    public int getConnType() {
        return type;
    }


}
