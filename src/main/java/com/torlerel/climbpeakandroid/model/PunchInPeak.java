package com.torlerel.climbpeakandroid.model;

/**
 * 打卡记录
 * 打卡时间（"yyyy-MM-dd HH:mm"）、打卡时的海拔和经纬度，以及打卡的山峰
 */
public class PunchInPeak {
    private String timestamp;
    private double altitude;
    private double longitude;
    private double latitude;
    private PeakItem peak;

    /**
     * As in PeakItem, longitude precedes latitude. The peak reference is stored as passed in, so
     * the record and its caller share the same PeakItem object.
     */
    public PunchInPeak(String timestamp, double altitude, double longitude, double latitude, PeakItem peak) {
        this.timestamp = timestamp;
        this.altitude = altitude;
        this.longitude = longitude;
        this.latitude = latitude;
        this.peak = peak;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public PeakItem getPeak() {
        return peak;
    }
}
