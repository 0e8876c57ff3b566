/*
 * Robolectric tests for the altitude page. Each test builds MainActivity with consent already
 * stored, finds the page by the ViewPager2 fragment tag "f0", and pushes location fixes through
 * TestSupport.feedFix. The checks cover the readouts, the colours, the address and nearby-peak
 * lists, the GNSS warning, the permission and location-switch dialogs, and sharing. Geocoding goes
 * through the TestGeocoder shadow, whose static result, fail flag and call counter the tests set
 * and read.
 */
package com.torlerel.climbpeakandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.climbpeakandroid.ui.AltitudeFragment;
import com.torlerel.climbpeakandroid.utils.CommonUtils;
import com.torlerel.climbpeakandroid.view.AltitudeGaugeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/**
 * Installing TestGeocoder as a shadow lets every test here decide what address lookups return and
 * count how often they run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class AltitudeFragmentTest {

    /**
     * The fine and coarse pair that start(true) grants before the activity exists.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String GPS = LocationManager.GPS_PROVIDER;

    private MainActivity activity;
    private View page;

    /**
     * Shared singletons and the geocoder state are cleared first so that nothing from an earlier
     * test leaks in. Stored consent then lets startup go past the privacy dialog.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestGeocoder.reset();
        TestSupport.storeConsent();
    }

    /**
     * Permissions must be granted before the activity is built, because startup reads them then.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FragmentStateAdapter tags each page "f" plus its item id, which defaults to the
        // position, so "f0" is the altitude page.
        page = activity.getSupportFragmentManager().findFragmentByTag("f0").requireView();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void fix(String provider, double latitude, double longitude, double altitude) {
        TestSupport.feedFix(activity, provider, latitude, longitude, altitude);
    }

    /**
     * Polls every 10 ms, for up to 5 s, until the geocoder has been called the given number of
     * times. It then waits another 50 ms and drains the main looper so that the result posted back
     * to the page is shown before the assertions run. If the deadline passes, it returns anyway
     * and the next assertion fails.
     */
    private static void awaitGeocoder(int calls) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (TestGeocoder.calls.get() < calls && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsFixShowsReadoutGaugeAndColours() {
        start(true);
        fix(GPS, 36.2567, 117.1, 1532.4);

        // The altitude is shown as a whole number, so 1532.4 becomes "1532". The coordinates get
        // six decimals, so 117.1 becomes "117.100000".
        assertEquals("1532", text(R.id.altitude_text));
        assertEquals("117.100000", text(R.id.longitude_text));
        assertEquals("36.256700", text(R.id.latitude_text));
        // The speed and accuracy texts come from the values TestSupport.feedFix puts into the fix.
        assertEquals(":9km/h", text(R.id.speed_text));
        assertEquals(":5m", text(R.id.accuracy_text));

        // A single colour from getElevationColor for 1532.4 m has to appear in three places: the
        // gauge, the circle behind the readout, and the last stop of the page's background
        // gradient.
        int colour = CommonUtils.getElevationColor(1532.4);
        assertEquals(colour, ((AltitudeGaugeView) page.findViewById(R.id.altitude_gauge)).getGaugeColor());
        GradientDrawable circle = (GradientDrawable) page.findViewById(R.id.circleView).getBackground();
        assertEquals(colour, circle.getColor().getDefaultColor());
        int[] background = ((GradientDrawable) page.getBackground()).getColors();
        assertEquals(colour, background[background.length - 1]);
    }

    /**
     * Address parts are joined with spaces in this order: country, admin area, sub-admin area,
     * locality, sub-locality.
     */
    @Test
    public void addressIsLookedUpAfterMovingOver100MetresAndShowsDotsOnFailure() throws Exception {
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("山东省");
        address.setSubAdminArea("泰安市");
        address.setLocality("泰山区");
        address.setSubLocality("岱庙街道");
        TestGeocoder.result = Collections.singletonList(address);
        start(true);

        fix(GPS, 36.2567, 117.1, 1500);
        awaitGeocoder(1);
        assertEquals("中国 山东省 泰安市 泰山区 岱庙街道", text(R.id.address_text));

        // About 55 m further: no new lookup.
        TestGeocoder.fail = true;
        // The geocoder is set to fail before this fix. A lookup made here by mistake would
        // therefore raise the call count to 2 and replace the address with dots. 0.0005° of
        // latitude is about 55.6 m, which is under the 100 m threshold.
        fix(GPS, 36.2572, 117.1, 1500);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestGeocoder.calls.get());
        assertEquals("中国 山东省 泰安市 泰山区 岱庙街道", text(R.id.address_text));

        // About 1 km further the geocoder is asked again, and its failure shows "...".
        fix(GPS, 36.2667, 117.1, 1500);
        // From 36.2567 to 36.2667 is 0.01° of latitude, about 1.1 km, so a second lookup is due.
        // Because it fails, the address becomes "...".
        awaitGeocoder(2);
        assertEquals("...", text(R.id.address_text));
    }

    @Test
    public void nearestThreePeaksShowPlaceNameAltitudeAndDistance() throws Exception {
        start(true);
        // The peak data must be loaded before a fix arrives, or the list would have nothing to
        // show.
        TestSupport.waitForPeaks();
        int[] ids = {R.id.peak_location, R.id.peak_name, R.id.peak_altitude, R.id.peak_distance};
        RecyclerView list = page.findViewById(R.id.nearby_peaks_list);

        // This fix sits on the Huangshan Lotus Peak coordinates, so that peak heads the list at
        // "0km". Its 1864.8 m altitude is rounded to "1865m". The next two rows are the following
        // nearest peaks, in order of distance.
        fix(GPS, 30.1333, 118.1667, 1800);
        assertArrayEquals(new String[][]{
                {"黄山", "黄山莲花峰", "1865m", "0km"},
                {"池州", "九华山", "1344m", "52km"},
                {"杭州", "天目山", "1506m", "124km"}}, TestSupport.rows(list, ids));

        // A peak without a city shows its province.
        fix(GPS, 22.4106, 114.1244, 900);
        assertArrayEquals(new String[]{"香港", "大帽山", "957m", "0km"}, TestSupport.rows(list, ids)[0]);
    }

    @Test
    public void destroyedAltitudePageLeavesNoPeakListener() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After setup, exactly one peak listener belongs to the altitude page.
        assertEquals(1, TestSupport.peakListenersOf(AltitudeFragment.class));

        controller.pause().stop().destroy();

        // A count of zero means the page removes its listener during teardown; a leftover listener
        // would keep calling into a destroyed fragment.
        assertEquals(0, TestSupport.peakListenersOf(AltitudeFragment.class));
    }

    @Test
    public void nonGpsFixShowsTheGnssWarningWhichExplainsWhenTapped() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The network provider has to be enabled, or a fix from it would not be delivered to the
        // page.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start(true);
        View warning = page.findViewById(R.id.gnss_warning_icon);

        fix(LocationManager.NETWORK_PROVIDER, 36.2567, 117.1, 1500);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Tapping the warning icon opens a dialog whose message is the GNSS warning description.
        warning.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gnss_warning_description), shadowOf(dialog).getMessage());

        // A GPS fix hides the warning again, so the icon follows the provider of the latest fix.
        fix(GPS, 36.2667, 117.1, 1500);
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void refreshButtonWithLocationOffLeadsToLocationSettings() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Permissions are granted but both providers are off. The refresh button still appears,
        // and it leads to the location-switch dialog rather than to a permission request.
        shadowOf(manager).setProviderEnabled(GPS, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start(true);
        View refresh = page.findViewById(R.id.refresh_permission_button);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_switch_denied), shadowOf(dialog).getMessage());
        // Confirming the dialog starts the system location source settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Shared steps for the refresh-button tests. With the fine-location rationale flag set, a tap
     * first shows the explanation dialog. Confirming that dialog requests fine location alone,
     * unlike the fine-and-coarse request made at startup. The request is returned so the caller
     * can choose the answer.
     */
    private ShadowActivity.PermissionsRequest tapRefreshAndAllow() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        View refresh = page.findViewById(R.id.refresh_permission_button);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_permission_dialog_message),
                shadowOf(explanation).getMessage());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        return request;
    }

    @Test
    public void refreshButtonGrantHidesItStartsUpdatesAndToasts() {
        start(false);
        ShadowActivity.PermissionsRequest request = tapRefreshAndAllow();

        // The grant is recorded before the result is delivered so that any later permission check
        // agrees with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // A grant hides the refresh button, shows the success toast, and starts location updates;
        // the fix below proves updates are running.
        assertEquals(View.GONE, page.findViewById(R.id.refresh_permission_button).getVisibility());
        assertEquals(activity.getString(R.string.success_location_permission), ShadowToast.getTextOfLatestToast());
        fix(GPS, 36.2567, 117.1, 1532.4);
        assertEquals("1532", text(R.id.altitude_text));
    }

    @Test
    public void refreshButtonDenialWithoutRationaleOffersAppSettings() {
        start(false);
        ShadowActivity.PermissionsRequest request = tapRefreshAndAllow();

        // With the rationale flag now false, a denial is handled as one the system will no longer
        // ask about again. The page then offers the app's settings screen.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_permission_denied), shadowOf(dialog).getMessage());
        // Earlier started intents are cleared so the next one read is the intent from this click.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent targets this app's own details screen through a "package:" URI. The refresh
        // button stays visible so the user can try again.
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        assertEquals(View.VISIBLE, page.findViewById(R.id.refresh_permission_button).getVisibility());
    }

    @Test
    public void shareWritesPngIntoExternalCacheAndOffersItThroughFileProvider() {
        start(true);
        fix(GPS, 36.2567, 117.1, 1532.4);

        // Sharing is checked after a fix so the page has readings to draw into the PNG.
        // TestSupport checks the file name prefix.
        page.findViewById(R.id.share_button).performClick();

        TestSupport.assertSharedPng(activity, "altitude_share_");
    }
}
