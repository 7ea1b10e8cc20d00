/*
 * Callback for a consent screen's outcome, OPT_IN or OPT_OUT, with its interaction event, which
 * may be null.
 */
package com.dalvador.client.ui.fragment.userconsent;

import app.interaction.InteractionEvent;

public interface UserConsentFragmentListener {
    enum UserConsentResult {
        OPT_IN,
        OPT_OUT
    }

    public void onUserConsentResult(UserConsentResult result, InteractionEvent interactionEvent);
}
