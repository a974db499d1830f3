/*
 * Robolectric tests for WardenInfo.WardenInfoCache, mirroring the pacifier tests at uid level with
 * no actions. Every change is checked by loading warden.xml through a new cache. Each test uses a
 * fresh user id from a static counter and deletes that user's file first, because the singleton
 * cache keeps its maps between tests. The tests cover adding, updating, removing, loading
 * hand-written or bad XML, and a Parcel round trip of a package.
 */
package com.peldavik.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Environment;
import android.os.Parcel;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WardenInfoTest {
    private File file;
    /**
     * The shared singleton. Its cached maps outlive each test, which is why every test uses a new
     * user.
     */
    private final WardenInfo.WardenInfoCache cache = WardenInfo.WardenInfoCache.getInstance();
    private int user;
    /**
     * Starts at 100 and only grows, giving each test and each extra user an id unused in the run.
     */
    private static int nextUser = 100;

    @Before
    public void setUp() {
        user = nextUser++;
        file = fileOf(user);
        // Clears any warden.xml left by an earlier run for this user.
        file.delete();
    }

    private static File fileOf(int user) {
        return new File(Environment.getUserSystemDirectory(user), "warden.xml");
    }

    /** Reads the saved file back as a restarted cache would. */
    private Map<String, WardenInfo.PackageInfo> reload() {
        return reload(user);
    }

    private static Map<String, WardenInfo.PackageInfo> reload(int user) {
        // A fresh cache has nothing cached and must read warden.xml. It returns null if the file
        // is missing.
        return new WardenInfo.WardenInfoCache().getWardenInfo(user);
    }

    private void write(String xml) throws IOException {
        // The user directory may not exist yet for a new id.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml);
        }
    }

    @Test
    public void addPackageInfoRecordsEachCaseAndSaves() {
        cache.addPackageInfo(user, "p", 10050);
        cache.addPackageInfo(user, "p", 10051);
        // Sets mode 0 on the cached uid without saving. Re-adding 10050 must keep that 0 and save
        // it.
        cache.getWardenInfo(user).get("p").getUidsInfo().get(10050).setMode(0);
        cache.addPackageInfo(user, "p", 10050);
        cache.addPackageInfo(user, "q", 10060);

        Map<String, WardenInfo.PackageInfo> saved = reload();
        // Expected result: packages p and q, uids 10050 and 10051 under p.
        assertEquals(2, saved.size());
        SparseArray<WardenInfo.UidInfo> uids = saved.get("p").getUidsInfo();
        assertEquals(2, uids.size());
        assertEquals(0, uids.get(10050).getMode());
        // A newly added uid starts with mode 1.
        assertEquals(1, uids.get(10051).getMode());
        assertEquals(1, saved.get("q").getUidsInfo().get(10060).getMode());
    }

    @Test
    public void getWardenInfoLoadsTheFileOnlyWithoutACachedMap() throws IOException {
        // The file exists before the cache knows this user, so the mode 4 can only come from disk.
        write("<warden version=\"1\"><pkg n=\"p\"><uid n=\"10050\" m=\"4\"/></pkg></warden>");
        Map<String, WardenInfo.PackageInfo> loaded = cache.getWardenInfo(user);
        assertEquals(4, loaded.get("p").getUidsInfo().get(10050).getMode());

        file.delete();
        // The file is gone, so an equal map proves the cached copy was returned.
        assertEquals(loaded, cache.getWardenInfo(user));
    }

    @Test
    public void getWardenInfoHandlesMissingUnknownAndBadInput() throws IOException {
        assertNull(reload());

        // other and its nested pkg x are skipped whole, and extra inside p is ignored, leaving
        // only uid 10050.
        write("<warden version=\"1\"><other><pkg n=\"x\"/></other><pkg n=\"p\"><extra/>"
                + "<uid n=\"10050\" m=\"0\"/></pkg></warden>");
        Map<String, WardenInfo.PackageInfo> loaded = reload();
        assertEquals(1, loaded.size());
        assertEquals(1, loaded.get("p").getUidsInfo().size());

        write("<warden version=\"1\"><pkg n=\"p\"><uid n=\"10050\" m=\"x\"/></pkg></warden>");
        // A non-numeric mode makes the whole load throw NumberFormatException.
        assertThrows(NumberFormatException.class, this::reload);
    }

    @Test
    public void aRestartedCacheKeepsEachUsersSavedRules() {
        int other = nextUser++;
        fileOf(other).delete();
        cache.addPackageInfo(user, "p", 10050);
        cache.addPackageInfo(user, "p", 10051);
        cache.addPackageInfo(other, "r", 10070);

        // Each step uses a new cache that must load the saved file first, or its save would lose
        // the earlier entries.
        WardenInfo.WardenInfoCache restarted = new WardenInfo.WardenInfoCache();
        restarted.addPackageInfo(user, "q", 10060);
        restarted = new WardenInfo.WardenInfoCache();
        restarted.removePackageInfoFromUid(user, "p", 10051);
        restarted = new WardenInfo.WardenInfoCache();
        restarted.updateModeFromUid(user, "p", 10050, 2);

        Map<String, WardenInfo.PackageInfo> saved = reload();
        // The results of all three restarted caches are present together, and the other user's
        // file is untouched.
        assertEquals(Set.of("p", "q"), saved.keySet());
        assertEquals(1, saved.get("p").getUidsInfo().size());
        assertEquals(2, saved.get("p").getUidsInfo().get(10050).getMode());
        assertEquals(Set.of("r"), reload(other).keySet());
    }

    @Test
    public void updateModeFromUidSavesAndThrowsOnMissingEntries() {
        cache.addPackageInfo(user, "p", 10050);
        cache.updateModeFromUid(user, "p", 10050, 3);
        assertEquals(3, reload().get("p").getUidsInfo().get(10050).getMode());
        // A missing uid or package throws NullPointerException instead of adding an entry.
        assertThrows(NullPointerException.class, () -> cache.updateModeFromUid(user, "p", 1, 3));
        assertThrows(NullPointerException.class, () -> cache.updateModeFromUid(user, "x", 10050, 3));
    }

    @Test
    public void removePackageInfoFromUidDropsEmptyPackagesAndIgnoresMissingEntries() {
        cache.addPackageInfo(user, "p", 10050);
        cache.addPackageInfo(user, "p", 10051);
        // The package stays while one uid remains, and is dropped with its last uid.
        cache.removePackageInfoFromUid(user, "p", 10050);
        assertEquals(1, reload().get("p").getUidsInfo().size());

        cache.removePackageInfoFromUid(user, "p", 10051);
        assertFalse(reload().containsKey("p"));

        // Repeated removal, or removal for an unknown package or unused user id, must not throw.
        cache.removePackageInfoFromUid(user, "p", 10051);
        cache.removePackageInfoFromUid(user, "missing", 1);
        cache.removePackageInfoFromUid(nextUser + 1000, "p", 1);
    }

    @Test
    public void modesPassThroughAParcel() {
        cache.addPackageInfo(user, "p", 10050);
        cache.addPackageInfo(user, "p", 10051);
        // Gives the two uids different modes so the round trip shows each mode is kept per uid.
        cache.updateModeFromUid(user, "p", 10051, 2);
        Parcel parcel = Parcel.obtain();
        cache.getWardenInfo(user).get("p").writeToParcel(parcel, 0);
        // Rewinds to the start of the written data before reading.
        parcel.setDataPosition(0);

        WardenInfo.PackageInfo read = WardenInfo.PackageInfo.CREATOR.createFromParcel(parcel);
        assertEquals("p", read.getPackageName());
        assertEquals(1, read.getUidsInfo().get(10050).getMode());
        assertEquals(2, read.getUidsInfo().get(10051).getMode());
        parcel.recycle();
    }
}
