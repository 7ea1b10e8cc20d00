package app.signin;

/**
 * Default sign-in callbacks that ignore every response.
 */
public class DefaultSignInCallbacks extends SignInCallbacksStub {

    /**
     * Empty body, so responses delivered by the stub have no effect.
     */
    @Override
    public void onSignInResponse(SignInResponse response) {
        // do nothing;
    }
}
