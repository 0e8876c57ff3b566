/*
 * Stands in for Geocoder.getFromLocation in tests that install this shadow, counting each lookup
 * and either returning a preset list or throwing.
 */
package com.torlerel.climbpeakandroid;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Test shadow of Geocoder: counts lookups and can fail like a geocoder without network. */
@Implements(Geocoder.class)
public class TestGeocoder {

    public static final AtomicInteger calls = new AtomicInteger();
    /**
     * Static and volatile, so values set by a test are seen by lookups on other threads; reset
     * restores the defaults between tests.
     */
    public static volatile List<Address> result = new ArrayList<>();
    public static volatile boolean fail;

    public static void reset() {
        calls.set(0);
        result = new ArrayList<>();
        fail = false;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        calls.incrementAndGet();
        if (fail) {
            throw new IOException("no network");
        }
        // The arguments are ignored; the same list object is returned on every call.
        return result;
    }
}
