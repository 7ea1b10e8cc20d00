/*
 * Parcelable request pairing a version number with an account Request, written as safe-parcel
 * fields 1 and 2 and rebuilt through ResolveRequestCreator.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.Request;

import app.safeparcel.AbstractSafeParcelable;
import app.safeparcel.SafeParcelWriter;

/**
 * Request sent to the sign-in service.
 */
public final class ResolveRequest extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ResolveRequest> CREATOR = new ResolveRequestCreator();
    final int version;
    final Request request;

    ResolveRequest(int version, Request request) {
        this.version = version;
        this.request = request;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned position is handed to finishObjectHeader, so the two calls must bracket all
        // of the field writes.
        int dataPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeParcelable(dest, 2, this.request, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, dataPosition);
    }
}
