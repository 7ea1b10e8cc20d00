/*
 * Lifecycle states an activation step can report, from starting through its possible final
 * outcomes.
 */
package com.dalvador.client.ui.fragment.activationstep;

public enum ActivationStepStateEnum {

    STARTING,
    IN_PROGRESS,
    COMPLETE,
    FAILED,
    CANCELLED_BY_USER
}
