/*
 * Receiving side of the sign-in callbacks binder interface, where dispatchTransact decodes each
 * incoming transaction by its code. Only code 8 reaches subclass code, by reading a SignInResponse
 * and passing it to onSignInResponse. Codes 3, 4, 6, 7 and 9 read their parcelables and are
 * acknowledged.
 */
package app.signin;

import android.os.Parcel;

import app.connection.ConnectionResult;

import app.remote.ParcelUtil;
import app.remote.RemoteStub;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends RemoteStub implements SignInCallbacks {


    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        // Each case reads its values in the order the sender wrote them, since a Parcel is read
        // sequentially.
        switch (code) {
            case 3: {
                ConnectionResult connectionResult = ParcelUtil.readParcelable(data, ConnectionResult.CREATOR);
                SignInStatusResult signOutStatus = ParcelUtil.readParcelable(data, SignInStatusResult.CREATOR);
                break;
            }

            case 4: {
                Status status = ParcelUtil.readParcelable(data, Status.CREATOR);
                break;
            }

            case 6: {
                Status status = ParcelUtil.readParcelable(data, Status.CREATOR);
                break;
            }

            case 7: {
                Status status = ParcelUtil.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount account = ParcelUtil.readParcelable(data, GoogleSignInAccount.CREATOR);
                break;
            }

            case 8: {
                SignInResponse response = ParcelUtil.readParcelable(data, SignInResponse.CREATOR);
                onSignInResponse(response);
                break;
            }

            case 9: {
                ScopesResult scopesResult = ParcelUtil.readParcelable(data, ScopesResult.CREATOR);
                break;
            }

            // Unknown codes return false and leave the reply untouched.
            default:
                return false;
        }

        // Every handled code reaches this point, so the caller gets a no-exception reply even for
        // codes that only read their data.
        reply.writeNoException();
        return true;
    }
}
