/*
 * Parcelable sign-in response holding a version, a ConnectionResult and an AccountInfo as
 * safe-parcel fields 1 to 3. SignInResponseCreator rebuilds it through the package-private
 * constructor, and SignInCallbacksStub delivers it to onSignInResponse.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountInfo;

import app.connection.ConnectionResult;

import app.safeparcel.AbstractSafeParcelable;
import app.safeparcel.SafeParcelWriter;

/**
 * Sign-in response holding a connection result and account info.
 */
public final class SignInResponse extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int version;
    private final ConnectionResult connectionResult;
    private final AccountInfo accountInfo;

    SignInResponse(int version, ConnectionResult connectionResult, AccountInfo accountInfo) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.accountInfo = accountInfo;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int dataPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        // Field ids 1 to 3 here must match the cases in SignInResponseCreator, or values would
        // land in the wrong fields or be skipped on reading.
        SafeParcelWriter.writeParcelable(dest, 2, this.connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, this.accountInfo, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, dataPosition);
    }

    /**
     * Null when the parcel this was read from lacked field 2.
     */
    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public final AccountInfo getAccountInfo() {
        return this.accountInfo;
    }
}
