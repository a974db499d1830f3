/*
 * Keeps, for each user, an in-memory map from package name to per-uid records, where each uid
 * carries a mode and a map of named actions, each with its own mode. PacifierInfoCache is the only
 * entry point. Its changing methods first call getPacifierInfo, which fills a user's map from
 * PacifierUtils.load on first use. They then edit that map in place and write the whole user map
 * back with PacifierUtils.save. PackageInfo, UidInfo and Action are Parcelable holders whose
 * getters return the live collections, so edits made through them change the cache directly.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-user cache of action rules, keyed by package and uid, persisted through PacifierUtils.
 */
public class PacifierInfo {
    /**
     * One static counter for the process; addActionInfo raises it by one only while
     * WardenInfo.UidInfo.updateCount is nonzero, and WardenInfo raises its own counter under the
     * mirror condition.
     */
    public static int updateCount = 0;
    private static PacifierUtils pacifierUtils;
    /**
     * Holds the single PacifierInfoCache; the nested cache class reads and writes this outer field
     * rather than one of its own.
     */
    private static PacifierInfoCache cache;

    static {
        // Runs once when the class is initialized, so every cache method can use pacifierUtils
        // without a null check.
        pacifierUtils = PacifierUtils.getInstance();
    }

    public static class PackageInfo implements Parcelable {

        private String packageName;
        /**
         * Keyed by uid; save writes one uid element per entry, in ascending uid order.
         */
        private SparseArray<UidInfo> uidsInfo;

        public static final Creator<PackageInfo> CREATOR =
                new PacifierPackageInfoCreator();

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
            // Parcel reads values back in write order, so the name must be read first and the
            // array second.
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
     * A uid's record: a uid-level mode, changed by updateModeFromUid, and its actions keyed by
     * action name.
     */
    public static class UidInfo implements Parcelable {

        private int uid;
        private int mode;
        private Map<String, Action> actions;

        public static final Creator<UidInfo> CREATOR =
                new PacifierUidInfoCreator();

        /**
         * Stores the given map itself, with no copy, so later put calls on that map show up here.
         */
        public UidInfo(int uid, int mode, Map<String, Action> actions) {
            this.uid = uid;
            this.mode = mode;
            this.actions = actions;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(uid);
            dest.writeInt(mode);
            dest.writeMap(actions);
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

        public Map<String, Action> getActions() {
            return actions;
        }
    }

    /**
     * A named action and its mode; adding an action whose name is already present keeps the
     * existing object and its mode.
     */
    public static class Action implements Parcelable {

        private String name;
        private int mode;

        public static final Creator<Action> CREATOR =
                new PacifierActionCreator();

        public Action(String name, int mode) {
            this.name = name;
            this.mode = mode;
        }

        public String getName() {
            return name;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(mode);
        }
    }

    public static class PacifierInfoCache {
        // <UserId, <PackageName, PackageInfo>>
        private final SparseArray<Map<String, PackageInfo>> pacifierInfos =
                new SparseArray<>();

        /**
         * Creates the cache on the first call and returns the same object on every later call.
         */
        public static PacifierInfoCache getInstance() {
            if (cache == null) {
                cache = new PacifierInfoCache();
            }
            return cache;
        }

        /**
         * Loads from the user's file only when this user has no cached map. Whatever load() returns
         * is cached, including null, so a null result makes the next call load again.
         */
        public synchronized Map<String, PackageInfo> getPacifierInfo(int userId) {
            Map<String, PackageInfo> packages = pacifierInfos.get(userId);
            if (packages == null) {
                packages = pacifierUtils.load(userId);
                pacifierInfos.put(userId, packages);
            }
            return packages;
        }

 
        // <uid, actions>
        private Map<String, Action> addAction(UidInfo uidInfo, String name,
                                              Action action) {
            // With no uidInfo this starts a new HashMap holding only this action; otherwise the
            // action goes into the uid's own map and replaces any entry of the same name.
            Map<String, Action> actions;
            if (uidInfo == null) {
                actions = new HashMap<>();
            } else {
                actions = uidInfo.getActions();
            }
            actions.put(action.getName(), action);
            return actions;
        }

        // <uid, uidInfo>
        private UidInfo getOrCreateUidInfo(SparseArray<UidInfo> uidsInfo, String name,
                                           int uid, Action action) {
            // With a null array this builds a fresh UidInfo with uid-level mode 0 and a one-entry
            // action map; otherwise it only looks the uid up and may return null.
            UidInfo uidInfo;
            if (uidsInfo == null) {
                uidInfo = new UidInfo(uid, 0, addAction(null, name, action));
            } else {
                uidInfo = uidsInfo.get(uid);
            }
            return uidInfo;
        }

        private SparseArray<UidInfo> getOrCreateUidsInfo(PackageInfo pkgInfo, String pkgName,
                                                         int uid, Action action) {
            SparseArray<UidInfo> uidsInfo;
            if (pkgInfo == null) {
                uidsInfo = new SparseArray<>();
            } else {
                uidsInfo = pkgInfo.getUidsInfo();
            }
            // The uid always gets a fresh record with mode 0 and only this action, replacing any
            // record already stored under that uid; callers reach this only when the package or
            // the uid is absent.
            uidsInfo.put(uid, getOrCreateUidInfo(null, pkgName, uid, action));
            return uidsInfo;
        }

        private PackageInfo getOrCreatePackageInfo(Map<String, PackageInfo> packages, String pkgName,
                                                   int uid, Action action) {
            PackageInfo pkgInfo;
            // Four cases are checked in order: a missing package gets a new array; a package
            // without this uid gets the uid added; a uid without this action gets the action put
            // into its map in place; an action already present is left alone. Example: adding "a"
            // for uid 10 of a package whose uid 10 holds only "b" takes the third case, and uid 10
            // ends with "a" and "b".
            if (packages == null || packages.get(pkgName) == null) {
                pkgInfo = new PackageInfo(pkgName, getOrCreateUidsInfo(null, pkgName, uid, action));
            } else if (packages.get(pkgName).getUidsInfo().get(uid) == null) {
                // The new PackageInfo shares the old one's SparseArray, so the old object also
                // sees the added uid until the caller replaces it in the map.
                pkgInfo = new PackageInfo(pkgName, getOrCreateUidsInfo(packages.get(pkgName), pkgName,
                        uid, action));
            } else if (packages.get(pkgName).getUidsInfo().get(uid).getActions().get(action.getName()) == null) {
                pkgInfo = packages.get(pkgName);
                pkgInfo.getUidsInfo().get(uid).getActions().put(action.getName(), action);
            } else {
                pkgInfo = packages.get(pkgName);
            }

            return pkgInfo;
        }

        /**
         * Newly recorded actions start as MODE_ALLOWED. The user's saved rules are loaded first,
         * through getPacifierInfo, so they are kept.
         */
        public synchronized void addActionInfo(int userId, String pkgName, int uid, String action) {
            Action actionInfo = new Action(action, PacifierUtils.MODE_ALLOWED);
            // A null from load, for no file, no start tag or an older version, is replaced by a
            // new empty map.
            Map<String, PackageInfo> packages = getPacifierInfo(userId);
            if (packages == null) {
                packages = new HashMap<>();
            }
            // An empty map is passed as null; both lead to the first case, which builds a new
            // package.
            Map<String, PackageInfo> existing = packages.isEmpty() ? null : packages;
            PackageInfo pkgInfo = getOrCreatePackageInfo(existing, pkgName, uid, actionInfo);
            packages.put(pkgName, pkgInfo);
            // Needed when load returned null: the cached entry is still null, so the new map must
            // be stored for the next lookup to find it.
            pacifierInfos.put(userId, packages);
            // Each user has a file of their own, written with this user's packages.
            pacifierUtils.save(userId, packages);
            // Only counts while the other class's counter is already nonzero.
            if (WardenInfo.UidInfo.updateCount != 0) {
                PacifierInfo.updateCount++;
            }
        }

        /**
         * Throws NullPointerException if the user, package or uid is not found, after loading the
         * user's saved rules. The whole user map is saved afterwards.
         */
        public synchronized void updateModeFromUid(int userId, String pkgName, int uid, int mode) {
            // Changes only the uid-level mode; the modes of the actions under that uid stay as
            // they were.
            UidInfo uidInfo = getPacifierInfo(userId).get(pkgName).getUidsInfo().get(uid);
            uidInfo.setMode(mode);
            // This is the same map getPacifierInfo returned above, now holding the changed mode.
            pacifierUtils.save(userId, pacifierInfos.get(userId));
        }

        /**
         * Missing user, package or uid is ignored silently, after loading the user's saved rules. A
         * package is dropped once its last uid is removed, so no empty pkg element gets saved.
         */
        public synchronized void removePackageInfoFromUid(int userId, String pkgName, int uid) {
            try {
                getPacifierInfo(userId).get(pkgName).getUidsInfo().remove(uid);
                // Reached only after the lookups above succeeded, so none of these lookups is null
                // here.
                if (pacifierInfos.get(userId).get(pkgName).getUidsInfo().size() == 0) {
                    pacifierInfos.get(userId).remove(pkgName);
                }
                // Skipped when any lookup throws, so a missing entry causes no write.
                pacifierUtils.save(userId, pacifierInfos.get(userId));
            } catch (NullPointerException e) {
            }
        }
    }
}
