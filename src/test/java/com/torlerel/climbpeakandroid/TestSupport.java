package com.torlerel.climbpeakandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlerel.climbpeakandroid.data.PeakDataManager;
import com.torlerel.climbpeakandroid.data.PunchInDataManager;
import com.torlerel.climbpeakandroid.service.LocationService;
import com.torlerel.climbpeakandroid.service.SensorService;

import java.lang.reflect.Field;

/** Test helpers: the app's managers are singletons that would outlive one Robolectric test. */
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
    }

    /** Waits for the bundled peaks to finish loading, then runs what the listeners posted. */
    public static void waitForPeaks() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!PeakDataManager.getInstance().isDataLoaded() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
