package com.dalvador.client.ui.mainactivity.coreappfeature;

import androidx.annotation.Keep;

/** States of the core app feature start process. */
@Keep
public enum
CoreAppFeatureStartStateEnum {
    /** Starting app features... */
    STARTING,
    /** All app features have been started. */
    ALL_STARTED
}
