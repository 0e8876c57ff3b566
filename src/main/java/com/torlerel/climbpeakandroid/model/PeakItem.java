package com.torlerel.climbpeakandroid.model;

/**
 * 山峰数据项
 * 名称、海拔、经纬度和所在国家、省份、城市
 */
public class PeakItem {
    private String name;
    private double altitude;
    private double longitude;
    private double latitude;
    // 与当前位置的距离（米），由调用方给出
    private double distance;
    private String country;
    private String province;
    private String city;

    /**
     * Longitude comes before latitude in the arguments, so a call that passes (latitude,
     * longitude) swaps them silently. The tests build peaks as (name, altitude, longitude,
     * latitude, 0, country, province, city).
     */
    public PeakItem(String name, double altitude, double longitude, double latitude,
                    double distance, String country, String province, String city) {
        this.name = name;
        this.altitude = altitude;
        this.longitude = longitude;
        this.latitude = latitude;
        this.distance = distance;
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public String getName() {
        return name;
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

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
