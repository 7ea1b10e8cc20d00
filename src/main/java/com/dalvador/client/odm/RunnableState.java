package com.dalvador.client.odm;

/**
 * Where ODMSamplingHandler's sample cycle stands. The pulse report names it as the handler status.
 */
public enum RunnableState {
    NOT_STARTED,
    /** A cycle is posted and waits for its time. */
    STARTED,
    /** A cycle is taking its sample or making and sending reports. */
    RUNNING,
    STOPPED
}
