/*
 * Binder callback interface whose one method receives a SignInResponse.
 */
package app.signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {

    void onSignInResponse(SignInResponse response);
}
