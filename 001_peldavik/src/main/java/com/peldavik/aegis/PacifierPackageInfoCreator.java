/*
 * Rebuilds a PacifierInfo.PackageInfo from a parcel: first the package name, then a sparse array
 * of PacifierInfo.UidInfo keyed by uid.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Reads back, in the same order, what PacifierInfo.PackageInfo.writeToParcel writes.
 */
public class PacifierPackageInfoCreator implements Parcelable.Creator<PacifierInfo.PackageInfo> {

    @Override
    public PacifierInfo.PackageInfo createFromParcel(Parcel source) {
        String pkgName = source.readString();
        // The UidInfo class loader and class let the parcel rebuild each element. The layout
        // stored for each element must therefore match what UidInfo writes, including its nested
        // actions.
        SparseArray<PacifierInfo.UidInfo> uidsInfo = source.readSparseArray(
                PacifierInfo.UidInfo.class.getClassLoader(), PacifierInfo.UidInfo.class);
        return new PacifierInfo.PackageInfo(pkgName, uidsInfo);
    }

    @Override
    public PacifierInfo.PackageInfo[] newArray(int size) {
        return new PacifierInfo.PackageInfo[size];
    }
}
