/*
 * Parcelable Result holding a version, a status code and an optional Intent as safe-parcel fields
 * 1 to 3; getStatus is chosen by the code alone.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import app.result.Result;

import app.safeparcel.AbstractSafeParcelable;
import app.safeparcel.SafeParcelWriter;

/**
 * Parcelable result holding a status code and an optional intent; a code of 0 means success.
 */
public final class SignInStatusResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<SignInStatusResult> CREATOR = new SignInStatusResultCreator();
    final int version;
    private int statusCode;
    private Intent resultIntent;

    public SignInStatusResult() {
        // Defaults to version 2, code 0 and no intent, so a freshly built result reports Status.h.
        this(2, 0, null);
    }

    @Override
    public final Status getStatus() {
        // Any nonzero code, positive or negative, gives Status.l; the intent is ignored here.
        return this.statusCode == 0 ? Status.h : Status.l;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int dataPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeInt(dest, 2, this.statusCode);
        SafeParcelWriter.writeParcelable(dest, 3, this.resultIntent, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, dataPosition);
    }

    /**
     * Package-private, so code outside app.signin gets instances from the no-argument constructor
     * or from CREATOR.
     */
    SignInStatusResult(int version, int statusCode, Intent resultIntent) {
        this.version = version;
        this.statusCode = statusCode;
        this.resultIntent = resultIntent;
    }
}
