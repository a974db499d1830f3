/*
 * Rebuilds a WardenInfo.PackageInfo from a parcel: the package name, then a sparse array of
 * WardenInfo.UidInfo keyed by uid, in the order the writer used.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Reads back, in the same order, what WardenInfo.PackageInfo.writeToParcel writes.
 */
public class WardenPackageInfoCreator implements Parcelable.Creator<WardenInfo.PackageInfo> {

    @Override
    public WardenInfo.PackageInfo createFromParcel(Parcel source) {
        String pkgName = source.readString();
        // Each element is recreated with UidInfo's class loader. Its stored layout must match what
        // WardenInfo.UidInfo writes.
        SparseArray<WardenInfo.UidInfo> uidsInfo = source.readSparseArray(
                WardenInfo.UidInfo.class.getClassLoader(), WardenInfo.UidInfo.class);
        return new WardenInfo.PackageInfo(pkgName, uidsInfo);
    }

    @Override
    public WardenInfo.PackageInfo[] newArray(int size) {
        return new WardenInfo.PackageInfo[size];
    }
}
