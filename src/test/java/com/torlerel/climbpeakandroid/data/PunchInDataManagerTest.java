/*
 * Robolectric tests for the punch-in store, which is obtained through its singleton accessor. They
 * cover adding, deleting, counting and clearing, reloading after the singleton is discarded,
 * filtering and grouping by month, CSV export, and JSON export and import. setUp resets the shared
 * singletons and fetches the manager again, so each test works on an instance created for that
 * test.
 */
package com.torlerel.climbpeakandroid.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torlerel.climbpeakandroid.TestSupport;
import com.torlerel.climbpeakandroid.model.MonthGroupItem;
import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.model.PunchInPeak;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PunchInDataManagerTest {

    /**
     * Taishan's coordinates equal the fixed position used by record(), so its CSV row shows the
     * same longitude and latitude twice.
     */
    private static final PeakItem TAISHAN = new PeakItem("泰山", 1545, 117.1, 36.2567, 0, "CN", "山东", "泰安");
    private static final PeakItem HUANGSHAN = new PeakItem("黄山莲花峰", 1864.8, 118.1667, 30.1333, 0, "CN", "安徽", "黄山");

    private Context app;
    private PunchInDataManager store;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        store = PunchInDataManager.getInstance(app);
    }

    /**
     * Only the timestamp, altitude and peak vary. Position is fixed at 117.1, 36.2567, and the
     * peak may be null.
     */
    private static PunchInPeak record(String timestamp, double altitude, PeakItem peak) {
        return new PunchInPeak(timestamp, altitude, 117.1, 36.2567, peak);
    }

    @Test
    public void addDeleteListCountClearAndSurviveANewInstance() throws Exception {
        PunchInPeak first = record("2024-03-01 08:00", 1540, TAISHAN);
        PunchInPeak second = record("2024-03-02 09:00", 1860, HUANGSHAN);
        store.addPunchIn(first);
        store.addPunchIn(second);

        // The returned list is expected to be a copy: clearing it must leave the stored count at
        // 2.
        List<PunchInPeak> copy = store.getPunchInList();
        copy.clear();
        assertEquals(2, store.getTotalCount());

        store.deletePunchIn(first);
        assertEquals(1, store.getTotalCount());
        assertEquals("黄山莲花峰", store.getPunchInList().get(0).getPeak().getName());

        // Discarding the singleton makes getInstance build a new manager, so the following asserts
        // only pass if the deletion and each record field were persisted.
        TestSupport.resetSingletons();
        PunchInDataManager reopened = PunchInDataManager.getInstance(app);
        assertEquals(1, reopened.getTotalCount());
        assertEquals("2024-03-02 09:00", reopened.getPunchInList().get(0).getTimestamp());
        assertEquals("黄山", reopened.getPunchInList().get(0).getPeak().getCity());

        reopened.clearAll();
        assertEquals(0, reopened.getTotalCount());
        // The count after a second reset shows that clearAll is persisted as well, not just
        // applied in memory.
        TestSupport.resetSingletons();
        assertEquals(0, PunchInDataManager.getInstance(app).getTotalCount());
    }

    @Test
    public void appStampedRecordsAreFoundByMonthAndGroupedMonthly() {
        store.addPunchIn(record("2024-03-01 08:00", 1540, TAISHAN));
        store.addPunchIn(record("2024-03-15 10:30", 1860, HUANGSHAN));
        store.addPunchIn(record("2024-03-20 07:45", 1545, TAISHAN));
        store.addPunchIn(record("2024-04-02 09:00", 1500, TAISHAN));

        // The month is zero-based, so 2 selects March and 3 selects April. Records come back in
        // insertion order, so index 2 is the 03-20 entry.
        List<PunchInPeak> march = store.getPunchInListByMonth(2024, 2);
        assertEquals(3, march.size());
        assertEquals("2024-03-20 07:45", march.get(2).getTimestamp());
        assertEquals(1, store.getPunchInListByMonth(2024, 3).size());
        assertEquals(0, store.getPunchInListByMonth(2023, 2).size());

        // Groups are keyed "yyyy-MM". The March maximum of 1860 is the record's own altitude, not
        // Huangshan's 1864.8 peak height. Taishan appears twice against once, so it is the most
        // visited peak.
        List<MonthGroupItem> groups = store.getMonthlyGroups();
        assertEquals(2, groups.size());
        MonthGroupItem group = groups.stream().filter(g -> g.getMonthKey().equals("2024-03")).findFirst().get();
        assertEquals(3, group.getRecords().size());
        assertEquals(1860, group.getHighestAltitude(), 1e-9);
        assertEquals("泰山", group.getMostPeak());
    }

    @Test
    public void csvHasHeaderQuotesCommasAndQuotesAndSevenEmptyPeakFields() {
        store.addPunchIn(record("2024-03-01 08:00", 1540, TAISHAN));
        store.addPunchIn(record("2024-03-02 09:00", 1500,
                new PeakItem("Mount \"A\", B", 1501, 117.2, 36.3, 0, "CN", "山东", "泰安")));
        store.addPunchIn(record("2024-03-03 10:00", 12.5, null));

        // Rows are joined with newlines, so splitting yields the header followed by one line per
        // record.
        String[] lines = store.exportToCSV().split("\n");

        // A field containing a comma or quote is wrapped in quotes, with inner quotes doubled:
        // Mount "A", B becomes "Mount ""A"", B". A null peak leaves its seven columns empty.
        assertArrayEquals(new String[]{
                "timestamp,altitude,longitude,latitude,country,province,city,peak_name,peak_altitude,peak_longitude,peak_latitude",
                "2024-03-01 08:00,1540.0,117.1,36.2567,CN,山东,泰安,泰山,1545.0,117.1,36.2567",
                "2024-03-02 09:00,1500.0,117.1,36.2567,CN,山东,泰安,\"Mount \"\"A\"\", B\",1501.0,117.2,36.3",
                "2024-03-03 10:00,12.5,117.1,36.2567,,,,,,,"}, lines);
        // The limit of -1 keeps trailing empty strings: four record fields plus seven empty ones
        // gives 11.
        assertEquals(11, lines[3].split(",", -1).length);
    }

    @Test
    public void jsonRoundTripsAppendsAndRejectsMalformedInput() {
        store.addPunchIn(record("2024-03-01 08:00", 1540, TAISHAN));
        store.addPunchIn(record("2024-03-03 10:00", 12.5, null));
        String json = store.exportToJson();

        store.clearAll();
        // Import returns true on success, and the null peak of the second record must survive the
        // round trip.
        assertTrue(store.importFromJson(json));
        List<PunchInPeak> imported = store.getPunchInList();
        assertEquals(2, imported.size());
        assertEquals("2024-03-01 08:00", imported.get(0).getTimestamp());
        assertEquals(1540, imported.get(0).getAltitude(), 1e-9);
        assertEquals("泰安", imported.get(0).getPeak().getCity());
        assertEquals(null, imported.get(1).getPeak());

        // A second import appends rather than replaces, so 2 + 2 = 4.
        assertTrue(store.importFromJson(json));
        assertEquals(4, store.getTotalCount());

        // Truncated JSON and a literal null both return false, and neither changes the stored
        // count.
        assertFalse(store.importFromJson("[{\"timestamp\": "));
        assertFalse(store.importFromJson("null"));
        assertEquals(4, store.getTotalCount());
    }
}
