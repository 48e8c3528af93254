/*
 * Parcelable base for saved view state that carries a parent state and uses the shared EMPTY_STATE
 * object as a marker for "no parent".
 */
package com.torrodor.sec;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseSavedState implements Parcelable {
    public static final EmptySavedState EMPTY_STATE = new EmptySavedState();
    public static final Parcelable.Creator<BaseSavedState> CREATOR = new SavedStateCreator(0);
    public final Parcelable superState;

    public BaseSavedState() {
        this.superState = null;
    }

    public BaseSavedState(Parcelable parcelable) {
        if (parcelable != null) {
            // Passing EMPTY_STATE stores null, so a state built from the marker reports no parent;
            // only a null argument is rejected.
            this.superState = parcelable == EMPTY_STATE ? null : parcelable;
            return;
        }
        throw new IllegalArgumentException("superState must not be null");
    }

    public BaseSavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable readParcelable = parcel.readParcelable(classLoader);
        // A parent missing from the parcel becomes EMPTY_STATE rather than null, so a state read
        // from a parcel always has a non-null superState.
        if (readParcelable == null) {
            readParcelable = EMPTY_STATE;
        }
        this.superState = readParcelable;
    }

    public final int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // superState is null after the no-arg constructor or after being built from EMPTY_STATE.
        parcel.writeParcelable(this.superState, flags);
    }
}
