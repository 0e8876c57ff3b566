/*
 * Drives ReportActivity under Robolectric over punch-in records placed in a fresh
 * PunchInDataManager, then reads four figure views: total count, rank, highest altitude and most
 * visited peak. Helpers open the date selector dialog, pick an item and idle the main looper so
 * the activity's posted work has run before a view is read. The tests cover year and month
 * grouping, empty data, the rank expected for given record counts, skipping of unparsable
 * timestamps, sharing a PNG and the back button.
 */
package com.torlerel.climbpeakandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.torlerel.climbpeakandroid.data.PunchInDataManager;
import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.model.PunchInPeak;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private PunchInDataManager store;
    private ReportActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the static singleton fields, so getInstance builds a new store and records added
        // by an earlier test do not show up here.
        TestSupport.resetSingletons();
        store = PunchInDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private void add(String timestamp, String peak, double altitude) {
        // Every record uses the same coordinates; only the time, peak name and altitude vary, and
        // the punch-in altitude equals the peak's.
        store.addPunchIn(new PunchInPeak(timestamp, altitude, 117.1, 36.2567,
                new PeakItem(peak, altitude, 117.1, 36.2567, 0, "CN", "山东", "泰安")));
    }

    private void addMany(String month, int count) {
        for (int i = 0; i < count; i++) {
            // The day is i % 28 + 1, so it stays within 1..28 and is valid in every month; i = 30
            // in "2021-01" gives "2021-01-03 08:30".
            add(String.format("%s-%02d 08:%02d", month, i % 28 + 1, i % 60), "泰山", 1500);
        }
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so records must be added
        // before this call to be shown.
        activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
    }

    private String[] figures() {
        return new String[]{text(R.id.total_count_text), text(R.id.rank_text),
                text(R.id.highest_altitude_text), text(R.id.most_peak_text)};
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String rank(int format, String percent) {
        return String.format(activity.getString(format), percent);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so views and dialogs reflect it
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence[] selectorKeys() {
        click(R.id.date_selector_button);
        // Each click on the selector button opens a new dialog; its items are the group keys in
        // the order they are offered.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private void select(int index) {
        // Acts on the most recent dialog, so selectorKeys must have opened it first, as
        // rankAfterSelecting does.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rankAfterSelecting(int index) {
        selectorKeys();
        select(index);
        return text(R.id.rank_text);
    }

    @Test
    public void yearAndMonthViewsShowTheirFiguresAndTheSelectorSwitchesGroups() {
        add("2023-03-10 08:00", "泰山", 1540);
        add("2023-03-20 09:00", "泰山", 1545);
        add("2023-07-01 10:00", "黄山莲花峰", 1860);
        add("2024-05-01 09:30", "华山", 2150);
        add("2024-06-01 10:00", "华山", 2154);
        add("2024-06-15 10:00", "泰山", 1540);
        add("2024-06-20 10:00", "华山", 2100);
        start();

        // The earliest year is selected at start; in 2023, 泰山 has two of the three records and
        // 1860 is the highest altitude.
        assertEquals("2023", text(R.id.date_selector_button));
        assertArrayEquals(new String[]{"3", rank(R.string.report_rank_year, "80%"), "1860米", "泰山"}, figures());
        assertArrayEquals(new CharSequence[]{"2023", "2024"}, selectorKeys());
        select(1);
        assertEquals("2024", text(R.id.date_selector_button));
        assertArrayEquals(new String[]{"4", rank(R.string.report_rank_year, "80%"), "2154米", "华山"}, figures());

        // Switching to months selects the earliest month again, and the selector then lists each
        // month that has a record, oldest first.
        click(R.id.month_report_button);
        assertEquals("2023-03", text(R.id.date_selector_button));
        assertArrayEquals(new String[]{"2", rank(R.string.report_rank_month, "80%"), "1545米", "泰山"}, figures());
        assertArrayEquals(new CharSequence[]{"2023-03", "2023-07", "2024-05", "2024-06"}, selectorKeys());
        select(3);
        assertEquals("2024-06", text(R.id.date_selector_button));
        assertArrayEquals(new String[]{"3", rank(R.string.report_rank_month, "80%"), "2154米", "华山"}, figures());
    }

    @Test
    public void noRecordsShowZeroNoDataAndDash() {
        start();

        // With no record the rank shows the no-data string and the most visited peak a dash.
        assertArrayEquals(new String[]{"0", activity.getString(R.string.report_no_data), "0米", "-"}, figures());
    }

    @Test
    public void rankThresholdsForMonthsAndYearsAndUnparsableTimestampsSkipped() {
        addMany("2020-01", 11);
        addMany("2020-02", 10);
        addMany("2020-03", 5);
        addMany("2020-04", 25);
        addMany("2021-01", 50);
        addMany("2022-01", 25);
        addMany("2023-01", 1);
        // This timestamp cannot be parsed, so the record joins no year or month group and the
        // selector still holds four years.
        add("not a time", "泰山", 1500);
        start();

        // Year totals are 51, 50, 25 and 1 records (2020 sums 11 + 10 + 5 + 25), expecting 99%,
        // 90%, 80% and 0%.
        String[] yearRanks = {"99%", "90%", "80%", "0%"};
        assertEquals(yearRanks.length, selectorKeys().length);
        for (int i = 0; i < yearRanks.length; i++) {
            assertEquals(rank(R.string.report_rank_year, yearRanks[i]), rankAfterSelecting(i));
        }
        // The last year selected, 2023, holds one record, so the unparsable record is not counted
        // there.
        assertEquals("1", text(R.id.total_count_text));

        click(R.id.month_report_button);
        // Month totals 11, 10, 5, 25, 50, 25 and 1 expect 99%, 90%, 80%, 99%, 99%, 99% and 0%; a
        // month of 25 ranks 99% where a year of 25 ranks 80%.
        String[] monthRanks = {"99%", "90%", "80%", "99%", "99%", "99%", "0%"};
        assertEquals(monthRanks.length, selectorKeys().length);
        for (int i = 0; i < monthRanks.length; i++) {
            assertEquals(rank(R.string.report_rank_month, monthRanks[i]), rankAfterSelecting(i));
        }
    }

    @Test
    public void shareWritesPngIntoExternalCacheAndOffersItThroughFileProvider() {
        add("2024-05-01 09:30", "华山", 2150);
        start();

        click(R.id.share_button);

        // Expects a single non-empty report_*.png in the external cache, offered through a chooser
        // wrapping an image/png ACTION_SEND with a readable content URI.
        TestSupport.assertSharedPng(activity, "report_");
    }

    @Test
    public void backButtonFinishesTheReport() {
        add("2024-05-01 09:30", "华山", 2150);
        start();

        click(R.id.back_button);

        assertTrue(activity.isFinishing());
    }
}
