/*
 * Holds one month of climbing records together with two summary values: the highest altitude and
 * the peak climbed most often. All four fields are set in the constructor and can be replaced
 * through setters. Nothing here checks that the summaries match the records.
 */
package com.torlerel.climbpeakandroid.model;

import java.util.List;

/**
 * 月度分组项
 * 用于登山记录在一个月内的分组记录，保存对应月度最高海拔和爬山情况
 */
public class MonthGroupItem {
    // 月度
    private String monthKey;
    // 月度登山记录
    private List<PunchInPeak> records;
    // 月度最高海拔
    private double highestAltitude;
    // 月度爬山最多的山丘
    private String mostPeak;

    public MonthGroupItem(String monthKey, 
                               List<PunchInPeak> records, 
                               double highestAltitude, 
                               String mostPeak) {
        this.monthKey = monthKey;
        // The list reference is stored exactly as passed, so later changes the caller makes to
        // that list show through getRecords.
        this.records = records;
        this.highestAltitude = highestAltitude;
        this.mostPeak = mostPeak;
    }

    public double getHighestAltitude() {
        return highestAltitude;
    }

    public String getMonthKey() {
        return monthKey;
    }

    public String getMostPeak() {
        return mostPeak;
    }

    public List<PunchInPeak> getRecords() {
        return records;
    }

    public void setHighestAltitude(double highestAltitude) {
        this.highestAltitude = highestAltitude;
    }

    public void setMonthKey(String monthKey) {
        this.monthKey = monthKey;
    }

    public void setMostPeak(String mostPeak) {
        this.mostPeak = mostPeak;
    }

    public void setRecords(List<PunchInPeak> records) {
        this.records = records;
    }
}
