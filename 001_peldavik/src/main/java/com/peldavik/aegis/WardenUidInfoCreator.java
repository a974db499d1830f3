/*
 * Rebuilds a WardenInfo.UidInfo from a parcel as two ints, uid then mode. Unlike the pacifier
 * variant, there is no action map to read.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back, in the same order, what WardenInfo.UidInfo.writeToParcel writes.
 */
public class WardenUidInfoCreator implements Parcelable.Creator<WardenInfo.UidInfo> {

    @Override
    public WardenInfo.UidInfo createFromParcel(Parcel source) {
        int uid = source.readInt();
        int mode = source.readInt();
        return new WardenInfo.UidInfo(uid, mode);
    }

    @Override
    public WardenInfo.UidInfo[] newArray(int size) {
        return new WardenInfo.UidInfo[size];
    }
}
