/*
 * Robolectric tests for the punch-in page, reached with TestSupport.showTab at position 2. They
 * feed fixes and tap buttons to check the punch-in rules and their toasts, the history list, CSV
 * export to Downloads, CSV import, and the info and report buttons. PunchInDataManager is used
 * directly to seed and read records. Storage access is arranged through the app-ops shadow for
 * Android 11 and up, or by lowering SDK_INT for the runtime-permission path.
 */
package com.torlerel.climbpeakandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.climbpeakandroid.data.PeakDataManager;
import com.torlerel.climbpeakandroid.data.PunchInDataManager;
import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.model.PunchInPeak;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PunchInFragmentTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    /**
     * Peaks are built as (name, altitude, longitude, latitude, distance 0, country, province,
     * city), and the export line asserted below must match these values.
     */
    private static final PeakItem HUANGSHAN = new PeakItem("黄山莲花峰", 1864.8, 118.1667, 30.1333, 0, "CN", "安徽", "黄山");
    private static final PeakItem TAISHAN = new PeakItem("泰山", 1545, 117.1, 36.2567, 0, "CN", "山东", "泰安");

    private Context app;
    private PunchInDataManager store;
    private MainActivity activity;
    private View page;

    /**
     * Consent and location permissions are set up before any activity exists, so startup goes
     * straight to the tabs.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.storeConsent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        store = PunchInDataManager.getInstance(app);
    }

    private void startOnPunchInTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = TestSupport.showTab(activity, 2);
    }

    /**
     * Toasts are reset first, so the return value is the toast this click produced, or null if it
     * produced none.
     */
    private String click(int id) {
        ShadowToast.reset();
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void fix(String provider, double latitude, double longitude, double altitude) {
        TestSupport.feedFix(activity, provider, latitude, longitude, altitude);
    }

    /**
     * All-files access on Android 11 and up is decided by the MANAGE_EXTERNAL_STORAGE app-op for
     * this app's uid and package. An external directory is added first so that shared storage
     * exists.
     */
    private void allowAllFilesAccess(boolean allowed) {
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Only files named punchin_*.csv count as exports. listFiles returns null when the folder is
     * missing, which is turned into an empty array.
     */
    private static File[] exports() {
        File[] files = downloads().listFiles((dir, name) -> name.startsWith("punchin_") && name.endsWith(".csv"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void punchInAtTheNearestPeakRecordsIt() throws Exception {
        startOnPunchInTab();
        TestSupport.waitForPeaks();
        // A fix exactly on the peak passes every distance and altitude rule.
        fix(GPS, 30.1333, 118.1667, 1864.8);

        assertEquals(activity.getString(R.string.punch_in_success) + "黄山莲花峰", click(R.id.punchin_button));

        List<PunchInPeak> records = store.getPunchInList();
        assertEquals(1, records.size());
        assertEquals("黄山莲花峰", records.get(0).getPeak().getName());
        // The record keeps the altitude of the fix, not the peak's, and the time in "yyyy-MM-dd
        // HH:mm".
        assertEquals(1864.8, records.get(0).getAltitude(), 1e-9);
        assertTrue(records.get(0).getTimestamp().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
    }

    @Test
    public void punchInRulesRejectWithTheirMessages() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startOnPunchInTab();
        TestSupport.waitForPeaks();
        String noPeak = activity.getString(R.string.punchin_nopeak);

        // Before any fix arrives, the button only toasts that location is still being found.
        assertEquals("正在获取位置信息...", click(R.id.punchin_button));

        fix(LocationManager.NETWORK_PROVIDER, 30.1333, 118.1667, 1864.8);
        // A non-GPS fix is refused with the GNSS warning text.
        assertEquals(activity.getString(R.string.gnss_warning_description), click(R.id.punchin_button));

        // Over 10 km from every peak.
        fix(GPS, 30.3, 118.1667, 1864.8);
        // 30.3 - 30.1333 = 0.1667° of latitude, about 18.5 km from Huangshan, which is beyond 10
        // km.
        assertEquals(noPeak, click(R.id.punchin_button));

        // 20% or more below a peak over 200 m.
        fix(GPS, 30.1333, 118.1667, 1491.8);
        // 80% of 1864.8 is 1491.84, so 1491.8 m is just 20% below the peak and is refused.
        assertEquals(noPeak, click(R.id.punchin_button));

        // 20 m or more off a peak of 200 m or less (狼山, 106.9 m), then 19 m off is accepted.
        fix(GPS, 31.9667, 120.8833, 126.9);
        // 126.9 - 106.9 = 20.0 m, which is refused, and the failed attempts store nothing.
        assertEquals(noPeak, click(R.id.punchin_button));
        assertEquals(0, store.getTotalCount());
        // 125.9 m is 19.0 m off, so this is accepted. The 0.0001° latitude change is about 11 m.
        fix(GPS, 31.9668, 120.8833, 125.9);
        assertEquals(activity.getString(R.string.punch_in_success) + "狼山", click(R.id.punchin_button));

        // The same peak again within 10 hours.
        assertEquals(activity.getString(R.string.punchin_punchin_same), click(R.id.punchin_button));
        // The repeat within 10 hours was refused, so only one record exists.
        assertEquals(1, store.getTotalCount());
    }

    @Test
    public void punchInWaitsForThePeaksToLoad() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh, never loaded peak manager stands for peaks that are still loading.
        Field instance = PeakDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance is cleared only after setup, so the running activity keeps its own
        // manager while the page then faces an unloaded one.
        instance.set(null, null);
        page = TestSupport.showTab(activity, 2);
        fix(GPS, 30.1333, 118.1667, 1864.8);

        // The refusal toast says peaks are loading, and nothing is stored.
        assertEquals("山峰数据加载中...", click(R.id.punchin_button));
        assertEquals(0, store.getTotalCount());
    }

    @Test
    public void historyShowsTheFiveNewestFirst() {
        // Seven records, one per day, with altitude 1500 + day.
        for (int day = 1; day <= 7; day++) {
            store.addPunchIn(new PunchInPeak("2024-05-0" + day + " 09:30", 1500 + day, 117.1, 36.2567, TAISHAN));
        }
        startOnPunchInTab();

        String[][] rows = TestSupport.rows((RecyclerView) page.findViewById(R.id.punchin_history_list),
                R.id.timestamp_text, R.id.peak_name_text, R.id.altitude_text);
        // Only five rows are shown, newest first: day 7 at 1507 m through day 3 at 1503 m, so days
        // 1 and 2 are left out.
        assertEquals(5, rows.length);
        assertArrayEquals(new String[]{"2024-05-07 09:30", "泰山", "1507m"}, rows[0]);
        assertArrayEquals(new String[]{"2024-05-03 09:30", "泰山", "1503m"}, rows[4]);
    }

    @Test
    public void exportWritesCsvIntoDownloadsOrToastsWithoutRecords() throws Exception {
        startOnPunchInTab();
        // With no records, export only toasts and writes no file.
        assertEquals(activity.getString(R.string.punchin_norecord), click(R.id.export_button));
        assertEquals(0, exports().length);

        store.addPunchIn(new PunchInPeak("2024-05-01 09:30", 1860, 118.1667, 30.1333, HUANGSHAN));
        store.addPunchIn(new PunchInPeak("2024-06-01 10:00", 1540, 117.1, 36.2567, TAISHAN));
        String toast = click(R.id.export_button);

        File[] files = exports();
        assertEquals(1, files.length);
        // The success toast ends with the file's absolute path.
        assertEquals(activity.getString(R.string.punchin_export_ok) + files[0].getAbsolutePath(), toast);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("timestamp,altitude,longitude,latitude,"));
        // One header line plus one line per record. The columns are the record's time, altitude
        // and coordinates, then the peak's country, province, city, name, altitude and
        // coordinates. Doubles print in Java's default form, so 1860 becomes "1860.0".
        assertEquals("2024-05-01 09:30,1860.0,118.1667,30.1333,CN,安徽,黄山,黄山莲花峰,1864.8,118.1667,30.1333", lines.get(1));
    }

    @Test
    public void importNeedsAllFilesAccessOnAndroid11AndUp() {
        // Access is refused, so import must stop at the dialog that asks for all-files access.
        allowAllFilesAccess(false);
        startOnPunchInTab();

        click(R.id.import_button);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.manage_storage_permission_dialog_message),
                shadowOf(dialog).getMessage());
    }

    @Test
    public void importReadsTheNewestCsvCountsDuplicatesAndRoundTripsAnExport() throws Exception {
        allowAllFilesAccess(true);
        startOnPunchInTab();
        // With access allowed but no CSV present, import reports that no file was found.
        assertEquals(activity.getString(R.string.punchin_import_fail_nofile), click(R.id.import_button));

        store.addPunchIn(new PunchInPeak("2024-05-01 09:30", 1860, 118.1667, 30.1333, HUANGSHAN));
        store.addPunchIn(new PunchInPeak("2024-06-01 10:00", 1540, 117.1, 36.2567, TAISHAN));
        click(R.id.export_button);
        // A header-only older.csv with a modification time of 0 must not be chosen over the newer
        // export.
        File older = new File(downloads(), "older.csv");
        Files.write(older.toPath(), "timestamp\n".getBytes(StandardCharsets.UTF_8));
        older.setLastModified(0);
        List<PunchInPeak> exported = store.getPunchInList();

        store.clearAll();
        store.addPunchIn(exported.get(0));
        // The first exported record is already stored, so the import counts one new record and one
        // duplicate.
        assertEquals(String.format(activity.getString(R.string.punchin_import_ok_with_duplicates), 1, 1),
                click(R.id.import_button));

        store.clearAll();
        // With the store empty, both records are imported.
        assertEquals(String.format(activity.getString(R.string.punchin_import_ok), 2), click(R.id.import_button));
        List<PunchInPeak> imported = store.getPunchInList();
        assertEquals(2, imported.size());
        // The import must rebuild each field of the exported records in the same order; doubles
        // are compared within 1e-9.
        for (int i = 0; i < 2; i++) {
            PunchInPeak a = exported.get(i);
            PunchInPeak b = imported.get(i);
            assertEquals(a.getTimestamp(), b.getTimestamp());
            assertArrayEquals(new double[]{a.getAltitude(), a.getLongitude(), a.getLatitude()},
                    new double[]{b.getAltitude(), b.getLongitude(), b.getLatitude()}, 1e-9);
            assertArrayEquals(new Object[]{a.getPeak().getName(), a.getPeak().getCountry(),
                            a.getPeak().getProvince(), a.getPeak().getCity(), a.getPeak().getAltitude(),
                            a.getPeak().getLongitude(), a.getPeak().getLatitude()},
                    new Object[]{b.getPeak().getName(), b.getPeak().getCountry(),
                            b.getPeak().getProvince(), b.getPeak().getCity(), b.getPeak().getAltitude(),
                            b.getPeak().getLongitude(), b.getPeak().getLatitude()});
        }
    }

    @Test
    public void importBelowAndroid11GoesOnOnceStorageIsGranted() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT to Q sends import down the runtime storage-permission path. The finally
        // block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            startOnPunchInTab();
            downloads().mkdirs();
            // The file has a single data line and no header, and the import below reads it as one
            // record.
            Files.write(new File(downloads(), "punchin_saved.csv").toPath(),
                    "2024-05-01 09:30,1860.0,118.1667,30.1333,CN,安徽,黄山,黄山莲花峰,1864.8,118.1667,30.1333\n"
                            .getBytes(StandardCharsets.UTF_8));
            click(R.id.import_button);
            // Confirming the dialog requests WRITE_EXTERNAL_STORAGE alone.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowToast.reset();
            // After the grant is delivered, the import runs without another tap: the toast reports
            // 1 record and the store holds one.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(String.format(activity.getString(R.string.punchin_import_ok), 1),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(1, store.getTotalCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void infoIconExplainsPunchIns() {
        startOnPunchInTab();
        page.findViewById(R.id.info_icon).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The info icon shows the punch-in explanation text in a dialog.
        assertEquals(activity.getString(R.string.punchin_message), shadowOf(dialog).getMessage());
    }

    @Test
    public void reportButtonOpensTheReportOnlyWithRecords() {
        startOnPunchInTab();
        // With no records, the report button only toasts and starts no activity.
        assertEquals(activity.getString(R.string.punchin_norecord), click(R.id.report_button));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        store.addPunchIn(new PunchInPeak("2024-05-01 09:30", 1860, 118.1667, 30.1333, HUANGSHAN));
        click(R.id.report_button);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Once one record exists, the same button starts ReportActivity.
        assertEquals(ReportActivity.class.getName(), opened.getComponent().getClassName());
    }
}
