/*
 * Robolectric tests for the compass page. Sensors are added to the shadow SensorManager before
 * MainActivity is built, and the page is opened with TestSupport.showTab at position 1. Events are
 * sent through the shadow, or straight into SensorService's private orientation callback, which is
 * read by reflection. The checks cover the heading text and dial rotation, the listener lifecycle,
 * the environment readouts, the barometric formula, and the peaks drawn on the dial.
 */
package com.torlerel.climbpeakandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.service.SensorService;
import com.torlerel.climbpeakandroid.ui.CompassFragment;
import com.torlerel.climbpeakandroid.utils.CommonUtils;
import com.torlerel.climbpeakandroid.view.CompassGaugeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest {

    /**
     * Each sensor is keyed by its type, so send() can target the same instance that was
     * registered.
     */
    private final Map<Integer, Sensor> sensors = new HashMap<>();
    private SensorManager sensorManager;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.storeConsent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Robolectric offers no sensors until they are added. Any sensor missing here stays absent for
     * the page, which absentSensorsLeaveTheirTextsAlone relies on.
     */
    private void addSensors(int... types) {
        for (int type : types) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensorManager).addSensor(sensor);
            sensors.put(type, sensor);
        }
    }

    private void startOnCompassTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = TestSupport.showTab(activity, 1);
    }

    /**
     * Builds an event with a fixed timestamp for the registered sensor, delivers it to the
     * listeners, then drains the main looper so the page's text updates are applied.
     */
    private void send(int type, float... values) {
        Sensor sensor = sensors.get(type);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(1_000_000L).build(), sensor);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void headingFromAccelerometerAndMagnetometerTurnsTheDial() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        startOnCompassTab();

        // Lying flat with its top pointing east: magnetic north lies along the device's -x axis.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        // Gravity along +z means the device lies flat. With the field pointing along -x, north
        // lies to the left of the top edge, so the top faces east: azimuth 90°.
        send(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);

        assertEquals("90°", text(R.id.orientation_text));
        assertEquals(activity.getString(R.string.orient_east), text(R.id.orientation_res_text));
        // The dial turns by minus the heading, -90°, so its north mark stays aligned with real
        // north.
        assertEquals(-90f, page.findViewById(R.id.compass_gauge_view).getRotation(), 0.01f);
    }

    @Test
    public void dialKeepsTurningTheShortWayAfterManyTurns() throws Exception {
        startOnCompassTab();
        // The callback is taken from the service singleton so headings can be fed directly,
        // without sensor maths.
        SensorService.OrientationCallback heading = field(SensorService.getInstance(activity), "orientationCallback");

        // Two full turns clockwise in quarter steps: the dial turns on by 90° each time.
        for (int step = 0; step <= 8; step++) {
            // The headings run 10, 100, 190, 280, 10, and so on over nine steps. Each step is +90°
            // the short way, including the 280 to 10 wrap.
            heading.onOrientationChanged(10 + 90 * (step % 4), 0f, 0f);
            // 300 ms of looper time lets each update settle before the next heading.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }

        // The dial builds up its rotation instead of wrapping: -10 - 8 × 90 = -730. A wrapped
        // value such as -10 would mean a 270° backward spin at the 280 to 10 step.
        assertEquals(-730f, page.findViewById(R.id.compass_gauge_view).getRotation(), 0.01f);
    }

    @Test
    public void startingOrientationAgainLeavesOneListenerForStopToRemove() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        SensorService service = SensorService.getInstance(RuntimeEnvironment.getApplication());

        // Starting twice and stopping once must leave no listeners. A second start therefore has
        // to replace the first registration, not add to it.
        service.startOrientationListening((azimuth, pitch, roll) -> { });
        service.startOrientationListening((azimuth, pitch, roll) -> { });
        service.stopOrientationListening();

        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void destroyedCompassPageLeavesNoPeakListener() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.showTab(controller.get(), 1);
        // Opening the compass tab registers exactly one peak listener for that page; destroying
        // the activity must remove it.
        assertEquals(1, TestSupport.peakListenersOf(CompassFragment.class));

        controller.pause().stop().destroy();

        assertEquals(0, TestSupport.peakListenersOf(CompassFragment.class));
    }

    @Test
    public void pressureOxygenMagneticFieldAndLightAreShown() {
        addSensors(Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT);
        startOnCompassTab();

        // Pressure is shown with two decimals and its unit. Oxygen is shown as a percentage, here
        // "20.95%" at standard sea-level pressure.
        send(Sensor.TYPE_PRESSURE, 1013.25f);
        send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 40f, 0f);
        send(Sensor.TYPE_LIGHT, 250.5f);

        assertEquals("1013.25 hPa", text(R.id.pressure_text));
        assertEquals("20.95%", text(R.id.oxygen_text));
        // The field strength is the vector length: sqrt(30² + 40² + 0²) = 50, shown as "50.00 μT".
        assertEquals("50.00 μT", text(R.id.magnetic_text));
        assertEquals("250.50 lux", text(R.id.light_text));
    }

    @Test
    public void barometricAltitudeFollowsTheStandardAtmosphere() {
        // Standard sea-level pressure gives exactly 0 m, and 500 hPa comes within 1 m of 5575 m.
        assertEquals(0, CommonUtils.calculateAltitude(1013.25), 1e-9);
        assertEquals(5575, CommonUtils.calculateAltitude(500), 1);
    }

    /**
     * Only the light sensor exists. The pressure, oxygen, magnetic and heading texts must keep
     * their "-" placeholder rather than show zeros.
     */
    @Test
    public void absentSensorsLeaveTheirTextsAlone() {
        addSensors(Sensor.TYPE_LIGHT);
        startOnCompassTab();

        send(Sensor.TYPE_LIGHT, 10f);

        assertEquals("10.00 lux", text(R.id.light_text));
        assertEquals("-", text(R.id.pressure_text));
        assertEquals("-", text(R.id.oxygen_text));
        assertEquals("-", text(R.id.magnetic_text));
        assertEquals("-", text(R.id.orientation_text));
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses. The cast is
     * unchecked, so a wrong T fails as a ClassCastException at the caller's use.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void nearestPeaksAreDrawnOnTheDialAndRedrawnOnlyAfter100Metres() throws Exception {
        startOnCompassTab();
        TestSupport.waitForPeaks();
        CompassGaugeView dial = page.findViewById(R.id.compass_gauge_view);

        // On Huangshan Lotus Peak the dial gets the three nearest peaks, in order of distance, and
        // that position as its centre.
        TestSupport.feedFix(activity, LocationManager.GPS_PROVIDER, 30.1333, 118.1667, 1800);
        List<PeakItem> drawn = field(dial, "nearbyPeaks");
        assertEquals(3, drawn.size());
        assertEquals("黄山莲花峰", drawn.get(0).getName());
        assertEquals("九华山", drawn.get(1).getName());
        assertEquals("天目山", drawn.get(2).getName());
        assertEquals(30.1333, (double) field(dial, "currentLatitude"), 1e-9);

        // About 55 m further: the dial keeps its peaks and centre.
        TestSupport.feedFix(activity, LocationManager.GPS_PROVIDER, 30.1338, 118.1667, 1800);
        // 30.1333 to 30.1338 is about 55.6 m, under 100 m, so the centre keeps its old latitude.
        assertEquals(30.1333, (double) field(dial, "currentLatitude"), 1e-9);

        // Moved to Mount Tai: the dial is redrawn around it.
        TestSupport.feedFix(activity, LocationManager.GPS_PROVIDER, 36.2567, 117.1, 1500);
        assertEquals(36.2567, (double) field(dial, "currentLatitude"), 1e-9);
        assertEquals("泰山", ((List<PeakItem>) field(dial, "nearbyPeaks")).get(0).getName());
    }
}
