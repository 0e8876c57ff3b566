/*
 * Wraps the platform LocationManager in one shared instance, built from the application context. A
 * caller checks or requests permission, then calls startLocationListening with a callback. That
 * call registers one listener on every enabled provider, GPS and network, and at once passes on
 * the most accurate last-known fix. Each later fix is stored in currentLocation and forwarded to
 * the current callback. isListening stops a second registration. stopLocationListening removes the
 * updates and drops the callback, so callers should pair each start with a stop.
 */
package com.torlerel.climbpeakandroid.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * 定位服务类
 * 负责处理GPS定位相关功能
 */
public class LocationService {
    private static final String TAG = "LocationService";
    /**
     * Passed to requestPermissions. The activity's permission-result handler receives the same
     * code, so it can match the reply to this request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    /**
     * The time and distance thresholds are passed unchanged to both provider registrations, as the
     * minimum spacing between updates.
     */
    private static final long MIN_TIME_BETWEEN_UPDATES = 1000; // 1秒
    private static final float MIN_DISTANCE_BETWEEN_UPDATES = 1; // 1米
    
    /**
     * Created on the first getInstance call and shared by all callers afterwards. It keeps only
     * the application context, so no activity is held by this object.
     */
    private static LocationService instance;
    private Context context;
    private LocationManager locationManager;
    private boolean isListening = false;
    /**
     * The newest fix from either provider; null until the first update arrives. The last-known fix
     * sent during start is not stored here.
     */
    private Location currentLocation;

    // 定位回调接口
    public interface LocationCallback {
        void onLocationChanged(Location location);
        void onLocationError(String error);
    }

    /**
     * Only one callback is held at a time. Each start call replaces it and stop clears it.
     */
    private LocationCallback locationCallback;

    // GPS定位监听器
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes are stored before forwarding, so getCurrentLocation stays current even with no
            // callback. GPS and network fixes share this field, and whichever arrives last wins.
            currentLocation = location;
            if (locationCallback != null) {
                locationCallback.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "Provider status changed: " + provider + ", status: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "Provider enabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "Provider disabled: " + provider);
        }
    };

    /**
     * Synchronized so that two threads calling at the same time cannot each build an instance.
     */
    public static synchronized LocationService getInstance(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }
        return instance;
    }

    private LocationService(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 检查是否有定位权限
     */
    public boolean hasLocationPermission() {
        // Returns true if either the fine or the coarse permission is granted, so coarse alone
        // counts as having permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED ||
               ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求定位权限
     */
    public void requestLocationPermission(Activity activity) {
        // The system dialog is shown only when neither permission is held. The result comes back
        // asynchronously to the activity, not to this class.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 检查定位服务是否可用
     */
    public boolean isLocationEnabled() {
        // Without the system service, location is reported as unavailable instead of throwing.
        if (locationManager == null) return false;
        
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        return gpsEnabled || networkEnabled;
    }

    /**
     * 开始定位监听
     */
    public void startLocationListening(LocationCallback callback) {
        // The callback is stored before the checks, so the error messages below reach it. A call
        // made while already listening still swaps in the new callback before returning at the
        // isListening check.
        this.locationCallback = callback;
        
        if (!hasLocationPermission()) {
            if (locationCallback != null) {
                locationCallback.onLocationError("缺少定位权限");
            }
            return;
        }

        if (!isLocationEnabled()) {
            if (locationCallback != null) {
                locationCallback.onLocationError("定位服务未开启");
            }
            return;
        }

        // Already registered: the new callback set above takes over, and the shared listener is
        // not registered a second time.
        if (isListening) {
            return;
        }

        try {
            // 使用GPS定位
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BETWEEN_UPDATES,
                    MIN_DISTANCE_BETWEEN_UPDATES,
                    locationListener
                );
            }
            
            // 同时使用网络定位作为备用
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BETWEEN_UPDATES,
                    MIN_DISTANCE_BETWEEN_UPDATES,
                    locationListener
                );
            }
            
            // Set only after registration has been attempted for each enabled provider. If only
            // one provider is enabled, only that one is registered.
            isListening = true;
            
            // 获取最后已知位置
            Location lastKnownLocation = getLastKnownLocation();
            // Gives the caller a position before the first live update. The value goes to the
            // callback directly and does not update currentLocation.
            if (lastKnownLocation != null && locationCallback != null) {
                locationCallback.onLocationChanged(lastKnownLocation);
            }
            
        } catch (SecurityException e) {
            // Thrown if the permission is withdrawn between the check above and the registration
            // calls.
            Log.e(TAG, "Security exception: " + e.getMessage());
            if (locationCallback != null) {
                locationCallback.onLocationError("定位权限被拒绝");
            }
        }
    }

    /**
     * 停止定位监听
     */
    public void stopLocationListening() {
        if (locationManager != null && isListening) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                Log.e(TAG, "Security exception: " + e.getMessage());
            }
            // Cleared even when removal throws.
            isListening = false;
        }
        // The callback is released too, so this shared service does not keep a stopped screen.
        locationCallback = null;
    }

    /**
     * 获取最后已知位置
     */
    private Location getLastKnownLocation() {
        Location bestLocation = null;
        
        try {
            // Passing true limits the scan to enabled providers. If a SecurityException is thrown
            // partway, the best fix found so far is still returned.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // A smaller accuracy value means a tighter radius. For example, a network fix
                    // at 20 m and a GPS fix at 5 m give back the GPS fix. Providers with no stored
                    // fix are skipped.
                    if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = location;
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception: " + e.getMessage());
        }
        
        return bestLocation;
    }

    /**
     * 获取当前位置
     */
    public Location getCurrentLocation() {
        // Returns null until a live update has arrived.
        return currentLocation;
    }

}
