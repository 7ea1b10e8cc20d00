/*
 * Base for client-side binder proxies. A subclass builds an argument parcel with
 * newInterfaceParcel, which writes the interface token first, then sends it with transact (waits
 * for a reply) or transactOneWay (no reply). Both calls recycle the argument parcel, so it must
 * not be reused afterwards.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This class is part of the internal implementation of the Remote Proxy design pattern allowing RPC in Android.
 */
public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel newInterfaceParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Blocks until the remote side replies; readException rethrows any exception the remote side
     * wrote into the reply.
     */
    protected final void transact(int code, Parcel functionParams) throws RemoteException {
        Parcel parcel = Parcel.obtain();

        try {
            binder.transact(code, functionParams, parcel, 0);
            parcel.readException();
        } finally {
            functionParams.recycle();
            parcel.recycle();
        }

    }

    /**
     * A one-way call gets no reply parcel, so null is passed and remote exceptions in the callee
     * are never seen here.
     */
    protected final void transactOneWay(int code, Parcel functionParams) {
        try {
            try {
                binder.transact(code, functionParams, null, IBinder.FLAG_ONEWAY);
            } finally {
                functionParams.recycle();
            }
        } catch (RemoteException exception) {
            // the RemoteException is passed on without being declared
            throw RemoteProxy.<RuntimeException>rethrowUnchecked(exception);
        }
    }

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
