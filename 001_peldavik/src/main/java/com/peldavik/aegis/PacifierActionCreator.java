/*
 * Rebuilds a PacifierInfo.Action from a parcel by reading the name string and then the mode int.
 * The reads must keep the writer's order, or the fields would be read as the wrong types.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back, in the same order, what PacifierInfo.Action.writeToParcel writes.
 */
public class PacifierActionCreator implements Parcelable.Creator<PacifierInfo.Action> {

    @Override
    public PacifierInfo.Action createFromParcel(Parcel source) {
        String name = source.readString();
        int mode = source.readInt();
        return new PacifierInfo.Action(name, mode);
    }

    @Override
    public PacifierInfo.Action[] newArray(int size) {
        // Only allocates the array. Every slot starts as null until the caller fills it.
        return new PacifierInfo.Action[size];
    }
}
