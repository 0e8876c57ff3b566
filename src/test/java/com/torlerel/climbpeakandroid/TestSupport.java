package com.torlerel.climbpeakandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torlerel.climbpeakandroid.data.PeakDataManager;
import com.torlerel.climbpeakandroid.data.PunchInDataManager;
import com.torlerel.climbpeakandroid.service.LocationService;
import com.torlerel.climbpeakandroid.service.SensorService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Test helpers: the app's managers and FileProvider's roots would outlive one Robolectric test. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{PeakDataManager.class, PunchInDataManager.class,
                LocationService.class, SensorService.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider caches its roots, which would keep an earlier test's external cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Stores the privacy consent a user gave on an earlier start. */
    public static void storeConsent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).commit();
    }

    /** Waits for the bundled peaks to finish loading, then runs what the listeners posted. */
    public static void waitForPeaks() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!PeakDataManager.getInstance().isDataLoaded() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects one of the main screen's tabs, as a user would, and returns that page's view. */
    public static View showTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    /** Feeds one fix from the given provider through the location manager, a few seconds on. */
    public static void feedFix(Context context, String provider, double latitude, double longitude,
                               double altitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setAccuracy(5);
        fix.setSpeed(2.5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts the peak-data listeners that an inner class of the given fragment registered. */
    public static long peakListenersOf(Class<?> fragment) throws Exception {
        Field field = PeakDataManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        return ((java.util.List<?>) field.get(PeakDataManager.getInstance())).stream()
                .filter(listener -> listener.getClass().getName().startsWith(fragment.getName() + "$")).count();
    }

    /** Lays a list out off screen and returns the text of one view in each of its rows. */
    public static String[][] rows(RecyclerView list, int... ids) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        String[][] rows = new String[list.getChildCount()][ids.length];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < ids.length; j++) {
                rows[i][j] = ((TextView) list.getChildAt(i).findViewById(ids[j])).getText().toString();
            }
        }
        return rows;
    }

    /** Checks that one PNG with the prefix lies in the external cache, offered in a chooser. */
    public static void assertSharedPng(Activity activity, String prefix) {
        File[] pngs = activity.getExternalCacheDir().listFiles(
                (dir, name) -> name.startsWith(prefix) && name.endsWith(".png"));
        assertEquals(1, pngs.length);
        assertTrue(pngs[0].length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.torlerel.climbpeakandroid.fileprovider", uri.getAuthority());
        assertEquals(pngs[0].getName(), uri.getLastPathSegment());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
