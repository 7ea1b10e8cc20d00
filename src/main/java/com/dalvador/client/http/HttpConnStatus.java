/*
 * Two outcomes with fixed ints, SUCCESS 0 and FAILURE 1, which stay stable across reorderings,
 * unlike ordinal().
 */
package com.dalvador.client.http;

/**
 * Outcome of a call to a server. The int form goes into result bundles and exceptions.
 */
public enum HttpConnStatus {
    SUCCESS(0),
    FAILURE(1);

    private final int connStatus;

    HttpConnStatus(int connStatus) {
        this.connStatus = connStatus;
    }

    public int getConnStatus() {
        return connStatus;
    }
}
