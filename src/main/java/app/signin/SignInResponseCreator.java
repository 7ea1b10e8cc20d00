/*
 * Rebuilds a SignInResponse from a safe-parcel. It reads the object header to get the end
 * position, then reads field headers and switches on their ids until that position is reached.
 * Fields the parcel lacks keep their defaults, and unknown ids are skipped.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountInfo;

import app.connection.ConnectionResult;

import app.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.readObjectHeader(parcel);
        int version = 0;
        ConnectionResult connectionResult = null;
        // Example: a parcel holding only field 3 yields version 0, a null ConnectionResult and the
        // decoded AccountInfo.
        AccountInfo accountInfo = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readFieldHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.readParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    accountInfo = SafeParcelReader.readParcelable(parcel, header, AccountInfo.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(version, connectionResult, accountInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
