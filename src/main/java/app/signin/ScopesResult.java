/*
 * Parcelable Result carrying a granted scope list and an account name as safe-parcel fields 1 and
 * 2; its status depends on the account name alone.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import app.result.Result;

import app.safeparcel.AbstractSafeParcelable;
import app.safeparcel.SafeParcelWriter;

/**
 * Result holding a list of scopes and an account name; succeeds when the account name is set.
 */
public final class ScopesResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<ScopesResult> CREATOR = new ScopesResultCreator();
    private final String accountName;
    private final List<String> scopes;

    /**
     * The caller's list is stored as given, without a copy.
     */
    public ScopesResult(List<String> grantedScopes, String accountName) {
        this.scopes = grantedScopes;
        this.accountName = accountName;
    }

    @Override
    public final Status getStatus() {
        // Scopes play no part here: an empty list with a name gives Status.h, and a full list with
        // a null name gives Status.l.
        return this.accountName != null ? Status.h : Status.l;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int dataPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeStringList(dest, 1, this.scopes, false);
        SafeParcelWriter.writeString(dest, 2, this.accountName, false);
        SafeParcelWriter.finishObjectHeader(dest, dataPosition);
    }
}
