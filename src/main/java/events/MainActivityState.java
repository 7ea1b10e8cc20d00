/*
 * A plain two-value enum that carries no data beyond which of the two states holds.
 */
package events;

/**
 * Whether the main activity is in front (between onResume and onPause) or not.
 */
public enum MainActivityState {
    ACTIVE,
    INACTIVE
}
