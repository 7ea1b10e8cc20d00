/*
 * Caller-side proxy for the sign-in service interface. signIn writes the request and then the
 * callbacks binder into an interface parcel and sends it as transaction 12.
 */
package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.ParcelUtil;
import app.remote.RemoteProxy;

public final class SignInServiceProxy extends RemoteProxy {

    public final void signIn(ResolveRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = newInterfaceParcel();
        ParcelUtil.writeParcelable(parcel, request);
        ParcelUtil.writeStrongInterface(parcel, callbacks);
        transact(12, parcel);
    }

    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }
}
