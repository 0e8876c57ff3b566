/*
 * Checks PeakDataManager against the bundled peak CSV: a load fills the list and notifies
 * listeners, repeated or overlapping loads add no duplicates, getNearbyPeaks leaves the stored
 * order and listeners alone, and sortByDistance reorders the list and notifies. Each test starts
 * from a fresh singleton that has finished one load, with every notification captured in notified.
 */
package com.torlerel.climbpeakandroid.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlerel.climbpeakandroid.TestSupport;
import com.torlerel.climbpeakandroid.model.PeakItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeakDataManagerTest {

    private final List<List<PeakItem>> notified = new ArrayList<>();
    private PeakDataManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        manager = PeakDataManager.getInstance();
        // Registered before the load so that the load's notification lands in notified.
        manager.registerListener(peaks -> notified.add(peaks));
        manager.loadPeakData(RuntimeEnvironment.getApplication());
        TestSupport.waitForPeaks();
    }

    private static String[] names(List<PeakItem> peaks) {
        return peaks.stream().map(PeakItem::getName).toArray(String[]::new);
    }

    @Test
    public void loadReadsEveryBundledPeakOnceAndNotifies() throws Exception {
        // Read relative to the working directory; the file has one line more than there are peaks.
        List<String> rows = Files.readAllLines(Paths.get("src/main/res/raw/peakdata.csv"), StandardCharsets.UTF_8);
        List<PeakItem> peaks = manager.getPeakList();

        assertTrue(manager.isDataLoaded());
        assertEquals(rows.size() - 1, peaks.size());
        assertEquals(1, notified.size());
        assertEquals(peaks.size(), notified.get(0).size());
        PeakItem taishan = peaks.stream().filter(p -> p.getName().equals("泰山")).findFirst().get();
        assertArrayEquals(new double[]{1545, 117.1, 36.2567},
                new double[]{taishan.getAltitude(), taishan.getLongitude(), taishan.getLatitude()}, 1e-9);
        assertArrayEquals(new String[]{"CN", "山东", "泰安"},
                new String[]{taishan.getCountry(), taishan.getProvince(), taishan.getCity()});

        // A second load on a loaded manager must leave the count unchanged.
        manager.loadPeakData(RuntimeEnvironment.getApplication());
        TestSupport.waitForPeaks();
        assertEquals(peaks.size(), manager.getPeakList().size());
    }

    @Test
    public void twoLoadsStartedTogetherKeepEachPeakOnce() throws Exception {
        int count = manager.getPeakList().size();
        // Drops the loaded instance; the setUp listener stays with the old one, so notified is not
        // used for the fresh manager.
        TestSupport.resetSingletons();
        PeakDataManager fresh = PeakDataManager.getInstance();

        fresh.loadPeakData(RuntimeEnvironment.getApplication());
        fresh.loadPeakData(RuntimeEnvironment.getApplication());
        TestSupport.waitForPeaks();
        // Extra time lets a second load, if still running after isDataLoaded turns true, finish
        // before the count is read.
        Thread.sleep(300);

        assertEquals(count, fresh.getPeakList().size());
    }

    @Test
    public void nearbyPeaksComeNearestFirstAndLeaveTheListAlone() {
        String[] before = names(manager.getPeakList());

        // These coordinates lie at 黄山莲花峰, which comes first, followed by the next two by distance.
        assertArrayEquals(new String[]{"黄山莲花峰", "九华山", "天目山"},
                names(manager.getNearbyPeaks(30.1333, 118.1667, 3)));
        // Asking for more peaks than the list holds returns every peak.
        assertEquals(before.length, manager.getNearbyPeaks(30.1333, 118.1667, 1000).size());
        assertArrayEquals(before, names(manager.getPeakList()));
        // Only the load in setUp notified; getNearbyPeaks sent nothing.
        assertEquals(1, notified.size());
    }

    @Test
    public void sortByDistanceReordersTheListAndNotifies() {
        // Sorting from 泰山's own coordinates puts it first at distance zero.
        manager.sortByDistance(36.2567, 117.1);

        String[] sorted = names(manager.getPeakList());
        assertArrayEquals(new String[]{"泰山", "崂山", "嵩山峻极峰"}, new String[]{sorted[0], sorted[1], sorted[2]});
        // The sort sends a second notification carrying the list in its new order.
        assertEquals(2, notified.size());
        assertArrayEquals(sorted, names(notified.get(1)));
    }
}
