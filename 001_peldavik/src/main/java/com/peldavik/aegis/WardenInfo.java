/*
 * Keeps, for each user, a map from package name to per-uid records that carry only a mode, loaded
 * and saved through WardenUtils. WardenInfoCache loads a user's map on first use. Each change then
 * edits the cached objects in place and saves the whole user map. Each class's update counter is
 * raised only while the other class's counter is nonzero.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-user cache of uid modes, keyed by package, persisted through WardenUtils.
 */
public class WardenInfo {

    private static WardenUtils utils;
    /**
     * Holds the single WardenInfoCache, created by WardenInfoCache.getInstance.
     */
    private static WardenInfoCache cache;

    static {
        // Runs once at class initialization, so the cache methods can call utils without a null
        // check.
        utils = WardenUtils.getInstance();
    }

    public static class UidInfo implements Parcelable {

        private int uid;
        private int mode;
        /**
         * Static, so there is one counter for the whole process even though it sits on UidInfo;
         * addPackageInfo raises it only while PacifierInfo.updateCount is nonzero.
         */
        public static int updateCount = 0;

        public static final Creator<UidInfo> CREATOR =
                new WardenUidInfoCreator();

        public UidInfo(int uid, int mode) {
            this.uid = uid;
            this.mode = mode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel reads values back in write order: the uid first, then the mode.
            dest.writeInt(uid);
            dest.writeInt(mode);
        }

        public int getUid() {
            return uid;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    public static class PackageInfo implements Parcelable {

        private String packageName;
        /**
         * Keyed by uid.
         */
        private SparseArray<UidInfo> uidsInfo;

        public static final Creator<PackageInfo> CREATOR =
                new WardenPackageInfoCreator();

        public PackageInfo(String pkgName, SparseArray<UidInfo> uidsInfo) {
            packageName = pkgName;
            this.uidsInfo = uidsInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(packageName);
            dest.writeSparseArray(uidsInfo);
        }

        public String getPackageName() {
            return packageName;
        }

        public SparseArray<UidInfo> getUidsInfo() {
            return uidsInfo;
        }
    }

    /**
     * Holds one package map per user id, filled either lazily through utils.load(userId) or by
     * addPackageInfo.
     */
    public static class WardenInfoCache {
        private final SparseArray<Map<String, PackageInfo>> wardenInfos =
                new SparseArray<>();

        /**
         * Creates the cache on the first call and returns the same object on every later call.
         */
        public static WardenInfoCache getInstance() {
            if (cache == null) {
                cache = new WardenInfoCache();
            }
            return cache;
        }

        /**
         * Whatever utils.load(userId) returns is cached, including null, in which case the next
         * call loads again.
         */
        public synchronized Map<String, PackageInfo> getWardenInfo(int userId) {
            Map<String, PackageInfo> packages = wardenInfos.get(userId);
            if (packages == null) {
                packages = utils.load(userId);
                wardenInfos.put(userId, packages);
            }
            return packages;
        }

        private UidInfo getOrCreateUidInfo(SparseArray<UidInfo> uidsInfo, int uid) {
            UidInfo uidInfo;
            if (uidsInfo == null) {
                // A new uid entry starts with mode 1; with a non-null array the uid is only looked
                // up and may be null.
                uidInfo = new UidInfo(uid, 1);
            } else {
                uidInfo = uidsInfo.get(uid);
            }
            return uidInfo;
        }

        private SparseArray<UidInfo> getOrCreateUidsInfo(PackageInfo pkgInfo, String pkgName,
                                                         int uid) {
            SparseArray<UidInfo> uidsInfo;
            if (pkgInfo == null) {
                uidsInfo = new SparseArray<>();
            } else {
                uidsInfo = pkgInfo.getUidsInfo();
            }
            // The uid always gets a fresh record with mode 1, replacing any stored one; callers
            // reach this only when the package or the uid is absent.
            uidsInfo.put(uid, getOrCreateUidInfo(null, uid));
            return uidsInfo;
        }

        private PackageInfo getOrCreatePackageInfo(Map<String, PackageInfo> packages, String pkgName,
                                                   int uid) {
            PackageInfo pkgInfo;
            // Three cases: a missing package gets a new package holding only this uid; a missing
            // uid is added to the package's existing array, wrapped in a new PackageInfo;
            // otherwise the package comes back unchanged and the uid keeps its mode. Example:
            // adding uid 20 to a package holding uid 10 gives uids 10 and 20, with 20 at mode 1.
            if (packages == null || packages.get(pkgName) == null) {
                pkgInfo = new PackageInfo(pkgName, getOrCreateUidsInfo(null, pkgName, uid));
            } else if (packages.get(pkgName).getUidsInfo().get(uid) == null) {
                pkgInfo = new PackageInfo(pkgName, getOrCreateUidsInfo(packages.get(pkgName), pkgName,
                        uid));
            } else {
                pkgInfo = packages.get(pkgName);
            }
            return pkgInfo;
        }

        /**
         * Loads the user's saved modes first, through getWardenInfo, so they are kept. An empty map
         * is passed as null so a fresh package is built.
         */
        public synchronized void addPackageInfo(int userId, String pkgName, int uid) {
            Map<String, PackageInfo> packages = getWardenInfo(userId);
            if (packages == null) {
                packages = new HashMap<>();
            }
            Map<String, PackageInfo> existing = packages.isEmpty() ? null : packages;
            PackageInfo pkgInfo = getOrCreatePackageInfo(existing, pkgName, uid);
            packages.put(pkgName, pkgInfo);
            // Needed when load returned null, because the cached entry is still null and must now
            // point at the new map.
            wardenInfos.put(userId, packages);
            utils.save(userId, packages);
            if (PacifierInfo.updateCount != 0) {
                UidInfo.updateCount++;
            }
        }

        /**
         * Throws NullPointerException if the user, package or uid is not found, after loading the
         * user's saved modes. getWardenInfo then returns the same map that was just changed.
         */
        public synchronized void updateModeFromUid(int userId, String pkgName, int uid, int mode) {
            getWardenInfo(userId).get(pkgName).getUidsInfo().get(uid).setMode(mode);
            utils.save(userId, getWardenInfo(userId));
        }

        /**
         * Missing entries are ignored silently, after loading the user's saved modes. A package is
         * dropped once its last uid is removed.
         */
        public synchronized void removePackageInfoFromUid(int userId, String pkgName, int uid) {
            try {
                getWardenInfo(userId).get(pkgName).getUidsInfo().remove(uid);
                if (wardenInfos.get(userId).get(pkgName).getUidsInfo().size() == 0) {
                    wardenInfos.get(userId).remove(pkgName);
                }
                // Skipped when any lookup throws, so a missing entry causes no write.
                utils.save(userId, wardenInfos.get(userId));
            } catch (NullPointerException e) {
            }
        }
    }
}
