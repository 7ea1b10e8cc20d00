package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import collection.IndexedArrayMap;
import viewstate.SuperSavedState;

/**
 * Helper for managing saved states and passing them between fragments.  This code is based on {@link SuperSavedState}
 */
public class ExtendableSavedState extends SuperSavedState {

    /**
     * A ClassLoaderCreator is used so the nested Bundles can be read with the caller's loader. The
     * plain variant passes null.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    /**
     * The holder for the states
     */
    public final IndexedArrayMap<String, Bundle> states;

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this)) + " states="
                + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel layout is super state, count, keys, then bundles. The parcel constructor must
        // read the same fields in this exact order.
        super.writeToParcel(dest, flags);

        final int n = this.states.size();
        // The count goes first so the reader can size both arrays before reading them.
        dest.writeInt(n);
        String[] keyStrings = new String[n];
        Bundle[] stateBundles = new Bundle[n];
        for (int i = 0; i < n; i++) {
            keyStrings[i] = this.states.keyAt(i);
            stateBundles[i] = this.states.valueAt(i);
        }

        dest.writeStringArray(keyStrings);
        // Bundles are written with flags 0, not the flags passed in.
        dest.writeTypedArray(stateBundles, 0);
    }

    /**
     * Creates an empty SavedState on top of the given super-state.
     *
     * @param superState The super-state
     */
    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new IndexedArrayMap<>();
    }

    /**
     * Called internally by {@link #CREATOR} to instantiate the SavedState from a
     * {@link Parcel}.
     *
     * @param in The {@link Parcel} from which to read the saved state
     * @param loader The ClassLoader to use for the Bundles that are part of this state
     */
    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        // The reads mirror writeToParcel. Changing the order or a field on one side corrupts every
        // field read after it.
        super(in, loader);

        int n = in.readInt();
        String[] keyStrings = new String[n];
        // readStringArray fills the given array, so its length must match the count that was
        // written.
        in.readStringArray(keyStrings);
        Bundle[] stateBundles = new Bundle[n];
        in.readTypedArray(stateBundles, Bundle.CREATOR);

        // Keys come from a map, so they are unique and no put overwrites an earlier entry.
        this.states = new IndexedArrayMap<>(n);
        for (int i = 0; i < n; i++) {
            this.states.put(keyStrings[i], stateBundles[i]);
        }
    }
}
