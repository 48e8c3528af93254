package com.torrodor.sec;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator of BaseSavedState: a parcel of it reads back as BaseSavedState.EMPTY_STATE. action 0 is
 * the only kind.
 */
public final class SavedStateCreator implements Parcelable.Creator<BaseSavedState> {
    public SavedStateCreator(int action) {
    }

    @Override
    public BaseSavedState createFromParcel(Parcel parcel) {
        parcel.readParcelable(null);
        return BaseSavedState.EMPTY_STATE;
    }

    @Override
    public BaseSavedState[] newArray(int size) {
        return new BaseSavedState[size];
    }
}
