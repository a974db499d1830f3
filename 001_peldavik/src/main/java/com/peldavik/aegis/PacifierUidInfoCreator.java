/*
 * Rebuilds a PacifierInfo.UidInfo from a parcel in three reads: the uid int, the mode int, and
 * then a map from action name to Action.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads back, in the same order, what PacifierInfo.UidInfo.writeToParcel writes.
 */
public class PacifierUidInfoCreator implements Parcelable.Creator<PacifierInfo.UidInfo> {

    @Override
    public PacifierInfo.UidInfo createFromParcel(Parcel source) {
        int uid = source.readInt();
        int mode = source.readInt();
        // readMap fills an existing map rather than returning one, so an empty HashMap is made
        // first. A parcel holding no actions leaves it empty.
        Map<String, PacifierInfo.Action> actions = new HashMap<>();
        // Keys are read as String and values as Action. Each Action is rebuilt through its own
        // Parcelable creator.
        source.readMap(actions, PacifierInfo.Action.class.getClassLoader(), String.class,
                PacifierInfo.Action.class);
        return new PacifierInfo.UidInfo(uid, mode, actions);
    }

    @Override
    public PacifierInfo.UidInfo[] newArray(int size) {
        return new PacifierInfo.UidInfo[size];
    }
}
