/*
 * Robolectric tests for PacifierInfo.PacifierInfoCache. Each test adds, updates or removes rules,
 * then reads pacifier.xml back through a fresh cache to prove the change was saved. Every test
 * takes a new user id from a static counter and deletes that user's file first, so tests sharing
 * the singleton cache never see each other's entries. The tests also cover loading hand-written
 * XML, skipping unknown elements, parse errors, and a round trip through a Parcel.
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
public class PacifierInfoTest {
    private File file;
    /**
     * The shared singleton, whose in-memory maps persist from one test to the next. This is why
     * each test works on a user id not used before.
     */
    private final PacifierInfo.PacifierInfoCache cache = PacifierInfo.PacifierInfoCache.getInstance();
    private int user;
    /**
     * Starts at 100 and only increases, so within one run each test, and each extra user a test
     * asks for, gets an unused id.
     */
    private static int nextUser = 100;

    @Before
    public void setUp() {
        user = nextUser++;
        file = fileOf(user);
        // Removes a file left by an earlier run, so the first load sees no saved data.
        file.delete();
    }

    private static File fileOf(int user) {
        // The location where the cache is expected to save. Tests write and delete this file
        // directly.
        return new File(Environment.getUserSystemDirectory(user), "pacifier.xml");
    }

    /** Reads the saved file back as a restarted cache would. */
    private Map<String, PacifierInfo.PackageInfo> reload() {
        return reload(user);
    }

    private static Map<String, PacifierInfo.PackageInfo> reload(int user) {
        // A new cache holds no maps, so getPacifierInfo has to load from disk. It returns null
        // when the file is absent.
        return new PacifierInfo.PacifierInfoCache().getPacifierInfo(user);
    }

    private void write(String xml) throws IOException {
        // Creates the user's directory, which may not exist yet for a fresh user id.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml);
        }
    }

    @Test
    public void addActionInfoRecordsEachCaseAndSaves() {
        cache.addActionInfo(user, "p", 10050, "a");
        cache.addActionInfo(user, "p", 10051, "b");
        cache.addActionInfo(user, "p", 10050, "c");
        // Changes the cached Action's mode directly, with no save call. A later add is expected to
        // save the whole map, including this change.
        cache.getPacifierInfo(user).get("p").getUidsInfo().get(10050).getActions().get("a").setMode(
                PacifierUtils.MODE_ERRORED);
        // Re-adding an existing action must keep its errored mode rather than reset it or add a
        // duplicate.
        cache.addActionInfo(user, "p", 10050, "a");
        cache.addActionInfo(user, "q", 10060, "d");

        Map<String, PacifierInfo.PackageInfo> saved = reload();
        // Expected result: packages p and q, uids 10050 and 10051 under p, and actions a and c
        // under 10050.
        assertEquals(2, saved.size());
        SparseArray<PacifierInfo.UidInfo> uids = saved.get("p").getUidsInfo();
        assertEquals(2, uids.size());
        Map<String, PacifierInfo.Action> actions = uids.get(10050).getActions();
        assertEquals(2, actions.size());
        assertEquals(PacifierUtils.MODE_ERRORED, actions.get("a").getMode());
        // A newly added action starts in MODE_ALLOWED.
        assertEquals(PacifierUtils.MODE_ALLOWED, actions.get("c").getMode());
        assertEquals(PacifierUtils.MODE_ALLOWED, uids.get(10051).getActions().get("b").getMode());
        assertEquals(10060, saved.get("q").getUidsInfo().get(10060).getUid());
    }

    @Test
    public void getPacifierInfoLoadsTheFileOnlyWithoutACachedMap() throws IOException {
        // The file is written before the cache has a map for this user, so the first call has to
        // read it.
        write("<pacifier version=\"1\"><pkg n=\"p\"><uid n=\"10050\" m=\"1\">"
                + "<action n=\"a\" m=\"1\"/></uid></pkg></pacifier>");
        Map<String, PacifierInfo.PackageInfo> loaded = cache.getPacifierInfo(user);
        assertEquals(1, loaded.get("p").getUidsInfo().get(10050).getMode());
        assertEquals(1, loaded.get("p").getUidsInfo().get(10050).getActions().get("a").getMode());

        file.delete();
        // With the file deleted, an equal result shows that the second call used the cached map
        // instead of reloading.
        assertEquals(loaded, cache.getPacifierInfo(user));
    }

    @Test
    public void getPacifierInfoHandlesMissingUnknownAndBadInput() throws IOException {
        // With no file yet, a fresh cache returns null, not an empty map.
        assertNull(reload());

        // Unknown elements at every level are skipped with their whole subtrees. The pkg x inside
        // other is never read, and extra and more are ignored.
        write("<pacifier version=\"1\"><other><pkg n=\"x\"/></other><pkg n=\"p\"><extra/>"
                + "<uid n=\"10050\" m=\"0\"><more/><action n=\"a\" m=\"0\"/></uid></pkg></pacifier>");
        Map<String, PacifierInfo.PackageInfo> loaded = reload();
        assertEquals(1, loaded.size());
        assertEquals(1, loaded.get("p").getUidsInfo().get(10050).getActions().size());

        write("<pacifier version=\"1\"><pkg n=\"p\"><uid n=\"x\" m=\"0\"/></pkg></pacifier>");
        // A non-numeric uid makes the whole load throw NumberFormatException instead of skipping
        // the entry.
        assertThrows(NumberFormatException.class, this::reload);
        // An action without its m attribute also throws, so m is required.
        write("<pacifier version=\"1\"><pkg n=\"p\"><uid n=\"1\" m=\"0\">"
                + "<action n=\"a\"/></uid></pkg></pacifier>");
        assertThrows(NumberFormatException.class, this::reload);
    }

    @Test
    public void aRestartedCacheKeepsEachUsersSavedRules() {
        // A second user in the same run, used to check that saves do not mix users' files.
        int other = nextUser++;
        fileOf(other).delete();
        cache.addActionInfo(user, "p", 10050, "a");
        cache.addActionInfo(user, "p", 10051, "a");
        cache.addActionInfo(other, "r", 10070, "a");

        // Each following step uses a new cache, which must load the saved file before changing it.
        // Otherwise its save would drop the earlier entries.
        PacifierInfo.PacifierInfoCache restarted = new PacifierInfo.PacifierInfoCache();
        restarted.addActionInfo(user, "q", 10060, "b");
        restarted = new PacifierInfo.PacifierInfoCache();
        restarted.removePackageInfoFromUid(user, "p", 10051);
        restarted = new PacifierInfo.PacifierInfoCache();
        restarted.updateModeFromUid(user, "p", 10050, 2);

        Map<String, PacifierInfo.PackageInfo> saved = reload();
        // q from the first restart, p without 10051 from the second, and mode 2 from the third
        // must all survive together.
        assertEquals(Set.of("p", "q"), saved.keySet());
        assertEquals(1, saved.get("p").getUidsInfo().size());
        assertEquals(2, saved.get("p").getUidsInfo().get(10050).getMode());
        assertEquals(Set.of("r"), reload(other).keySet());
    }

    @Test
    public void updateModeFromUidSavesAndThrowsOnMissingEntries() {
        cache.addActionInfo(user, "p", 10050, "a");
        cache.updateModeFromUid(user, "p", 10050, 3);
        assertEquals(3, reload().get("p").getUidsInfo().get(10050).getMode());
        // Updating an unknown uid or package throws NullPointerException rather than creating an
        // entry.
        assertThrows(NullPointerException.class, () -> cache.updateModeFromUid(user, "p", 1, 3));
        assertThrows(NullPointerException.class, () -> cache.updateModeFromUid(user, "x", 10050, 3));
    }

    @Test
    public void removePackageInfoFromUidDropsEmptyPackagesAndIgnoresMissingEntries() {
        cache.addActionInfo(user, "p", 10050, "a");
        cache.addActionInfo(user, "p", 10051, "a");
        // Removing one of two uids keeps the package. Removing the last uid drops p entirely.
        cache.removePackageInfoFromUid(user, "p", 10050);
        assertEquals(1, reload().get("p").getUidsInfo().size());

        cache.removePackageInfoFromUid(user, "p", 10051);
        assertFalse(reload().containsKey("p"));

        // Removing again, from an unknown package, or for an unknown user must not throw.
        cache.removePackageInfoFromUid(user, "p", 10051);
        cache.removePackageInfoFromUid(user, "missing", 1);
        // nextUser + 1000 is a user id no test has used, so it has neither a cached map nor a
        // file.
        cache.removePackageInfoFromUid(nextUser + 1000, "p", 1);
    }

    @Test
    public void rulesPassThroughAParcel() {
        cache.addActionInfo(user, "p", 10050, "a");
        cache.addActionInfo(user, "p", 10050, "b");
        // Giving the uid mode 2 lets the round trip show that the uid's mode travels separately
        // from the actions' modes.
        cache.updateModeFromUid(user, "p", 10050, 2);
        Parcel parcel = Parcel.obtain();
        cache.getPacifierInfo(user).get("p").writeToParcel(parcel, 0);
        // Rewinds so the creator reads from the start of what was just written.
        parcel.setDataPosition(0);

        PacifierInfo.PackageInfo read = PacifierInfo.PackageInfo.CREATOR.createFromParcel(parcel);
        assertEquals("p", read.getPackageName());
        PacifierInfo.UidInfo uid = read.getUidsInfo().get(10050);
        assertEquals(2, uid.getMode());
        assertEquals(2, uid.getActions().size());
        assertEquals("b", uid.getActions().get("b").getName());
        // Action b keeps MODE_ALLOWED even though its uid now has mode 2.
        assertEquals(PacifierUtils.MODE_ALLOWED, uid.getActions().get("b").getMode());
        parcel.recycle();
    }
}
