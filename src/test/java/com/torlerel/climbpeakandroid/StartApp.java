/*
 * Coordinates come from the lat, lon and alt system properties, falling back to the defaults
 * given, and reach the app as one simulated GPS fix through the shadowed LocationManager. After
 * the two dialogs, the permission grant and the resume, it waits for the bundled peak data so the
 * nearest-peak list can fill, then prints the first page's views and the rows of its list.
 */
package com.torlerel.climbpeakandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches MainActivity as the launcher does under Robolectric, agrees to the privacy
 * policy, grants location, feeds one GPS fix and prints what the altitude tab shows. Not named
 * *Test, so the normal test run skips it; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Pass for example -Dlat=30.1333 to the test JVM; a value that is not a number makes
        // parseDouble throw NumberFormatException before the app starts.
        double latitude = Double.parseDouble(System.getProperty("lat", "36.2567"));
        double longitude = Double.parseDouble(System.getProperty("lon", "117.1000"));
        double altitude = Double.parseDouble(System.getProperty("alt", "1532.4"));

        // setup() takes MainActivity through create, start and resume, after which the first
        // dialog is showing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The user agrees to the privacy policy, then allows location in the explanation dialog.
        clickPositive();
        clickPositive();
        // Robolectric shows no system prompt, so the grant is recorded in the shadow application
        // and the result callback is invoked directly with both permissions granted.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1001,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The system permission prompt covered the activity; returning from it resumes the tabs.
        controller.pause().resume();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        // Accuracy is 5 m and the time is the current clock, as a recent GPS fix would carry.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the location listeners registered with the manager.
        shadowOf(locationManager).simulateLocation(fix);
        // Peaks load off the main thread; waiting up to 10 seconds for them and idling again lets
        // the peak listeners and the location update's posted work run.
        TestSupport.waitForPeaks();
        shadowOf(Looper.getMainLooper()).idle();

        // The first tab's fragment is looked up by tag "f0", as TestSupport.showTab does for each
        // position; requireView throws if it has no view yet.
        View page = activity.getSupportFragmentManager().findFragmentByTag("f0").requireView();
        System.out.println("altitude:  " + text(page, R.id.altitude_text) + " m");
        System.out.println("longitude: " + text(page, R.id.longitude_text));
        System.out.println("latitude:  " + text(page, R.id.latitude_text));
        System.out.println("speed" + text(page, R.id.speed_text) + "  accuracy" + text(page, R.id.accuracy_text));
        System.out.println("address:   " + text(page, R.id.address_text));
        System.out.println("nearest peaks:");
        // rows lays the list out at 1080 by 1920 pixels, so only the rows that fit are printed,
        // each as location, name, altitude and distance.
        String[][] peaks = TestSupport.rows((RecyclerView) page.findViewById(R.id.nearby_peaks_list),
                R.id.peak_location, R.id.peak_name, R.id.peak_altitude, R.id.peak_distance);
        for (String[] peak : peaks) {
            System.out.println("  " + String.join("  ", peak));
        }
    }

    private static void clickPositive() {
        // Takes the most recently shown dialog, which must be an androidx AlertDialog or the cast
        // fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
