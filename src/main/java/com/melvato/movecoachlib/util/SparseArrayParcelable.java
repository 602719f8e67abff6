/*
 * writeToParcel writes the entry count and then each key with its text, in index order. The
 * protected constructor reads them back in the same order, and CREATOR hands that constructor to
 * Android, so the two methods must keep their sequence in step.
 */
package com.melvato.movecoachlib.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * A SparseArray of texts that can travel in a Parcel.
 */
public class SparseArrayParcelable extends SparseArray<String> implements Parcelable {

    public SparseArrayParcelable() {
    }

    protected SparseArrayParcelable(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // keyAt walks the keys in ascending order, so they come back sorted, and append can
            // add each one at the end without searching.
            append(in.readInt(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that the reader knows how many key and text pairs follow.
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeString(valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SparseArrayParcelable> CREATOR = new Creator<SparseArrayParcelable>() {
        @Override
        public SparseArrayParcelable createFromParcel(Parcel in) {
            return new SparseArrayParcelable(in);
        }

        @Override
        public SparseArrayParcelable[] newArray(int size) {
            return new SparseArrayParcelable[size];
        }
    };
}
