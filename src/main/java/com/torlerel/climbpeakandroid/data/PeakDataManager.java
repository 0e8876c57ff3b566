/*
 * Loads the bundled peak CSV on a background thread into a shared list, then hands out copies of
 * it to callers and to registered listeners. loadPeakData parses the file and swaps in the
 * finished list. getPeakList, getNearbyPeaks and the listener callbacks all read that list, while
 * sortByDistance reorders it in place and then notifies the listeners. loadPeakData returns before
 * parsing ends, so results reach callers through a listener or a later isDataLoaded check.
 */
package com.torlerel.climbpeakandroid.data;

import android.content.Context;

import com.torlerel.climbpeakandroid.R;
import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * 山峰数据管理器
 * 单例模式，管理CSV数据的加载和排序
 */
public class PeakDataManager {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PeakDataManager instance;
    /**
     * Volatile, so a list swapped in by the loader thread is seen by other threads. It starts as
     * an empty list, so reads made before loading finishes return no peaks.
     */
    private volatile List<PeakItem> peakList;
    private volatile boolean dataLoaded = false;
    // Copy-on-write, so a listener may register or unregister while the loader thread notifies.
    private List<PeakDataListener> listeners = new CopyOnWriteArrayList<>();
    
    public interface PeakDataListener {
        void onDataUpdated(List<PeakItem> peaks);
    }
    
    private PeakDataManager() {
        peakList = new ArrayList<>();
    }
    
    public static synchronized PeakDataManager getInstance() {
        if (instance == null) {
            instance = new PeakDataManager();
        }
        return instance;
    }
    
    /**
     * 从raw目录加载CSV数据
     */
    public void loadPeakData(Context context) {
        // Only a completed load stops a new one. An IOException leaves dataLoaded false, so a
        // later call parses the file again.
        if (dataLoaded) {
            return;
        }
        
        // Parsing runs off the main thread, and listeners are called on this background thread, so
        // UI listeners must switch threads themselves. Each parse fills its own list, which
        // replaces peakList only once complete, so a second load started meanwhile adds no
        // duplicates and readers never see a list that is still growing.
        new Thread(() -> {
            List<PeakItem> loadedPeaks = new ArrayList<>();
            // 读取raw目录下的peakdata.csv; closing the parser closes the reader and the stream.
            // No charset is given, so the platform default charset decodes the file.
            try (InputStream inputStream = context.getResources().openRawResource(R.raw.peakdata);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                 // 使用Apache Commons CSV解析CSV文件
                 CSVParser csvParser = 
                    CSVFormat.DEFAULT
                        .withFirstRecordAsHeader()
                        .parse(reader)) {
                
                // 遍历CSV记录
                for (CSVRecord csvRecord : csvParser) {
                    // Only NumberFormatException is caught per row: a row whose elevation,
                    // longitude or latitude is not a number, such as elevation text like "n/a", is
                    // skipped and parsing continues.
                    try {
                        // 读取CSV字段
                        String name = csvRecord.get("name").trim();
                        // Column names come from the header row because of
                        // withFirstRecordAsHeader. The numeric columns are read untrimmed, but
                        // Double.parseDouble ignores surrounding whitespace.
                        String elevationStr = csvRecord.get("elevation");
                        String longitudeStr = csvRecord.get("longitude");
                        String latitudeStr = csvRecord.get("latitude");
                        String countryCode = csvRecord.get("country_code").trim();
                        String admin1Code = csvRecord.get("admin1_code").trim();
                        String admin2Code = csvRecord.get("admin2_code").trim();
                        
                        // 解析数值字段
                        double altitude = Double.parseDouble(elevationStr);
                        double longitude = Double.parseDouble(longitudeStr);
                        double latitude = Double.parseDouble(latitudeStr);
                        
                        // 创建PeakItem对象
                        PeakItem peak = new PeakItem(name, altitude, longitude, latitude, 
                                                  0, countryCode, admin1Code, admin2Code);
                        
                        loadedPeaks.add(peak);
                    } catch (NumberFormatException e) {
                        // 跳过格式错误的行
                        continue;
                    }
                }
                
                // The list is published before the flag, so because of volatile write ordering any
                // thread that reads dataLoaded as true also sees the full list.
                peakList = loadedPeaks;
                dataLoaded = true;
                notifyListeners();
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }
    
    /**
     * 获取山峰数据列表
     */
    public List<PeakItem> getPeakList() {
        // Returns a copy, so callers may change it without touching the shared list.
        return new ArrayList<>(peakList);
    }
    
    /**
     * 根据GPS位置排序山峰列表
     */
    public void sortByDistance(final double currentLat, final double currentLon) {
        // Sorts the shared list in place, so later getPeakList copies and listener lists come out
        // nearest first. Distance is recomputed for both items on every comparison rather than
        // cached.
        Collections.sort(peakList, new Comparator<PeakItem>() {
            @Override
            public int compare(PeakItem p1, PeakItem p2) {
                double dist1 = CommonUtils.getDistance(currentLat, currentLon, 
                    p1.getLatitude(), p1.getLongitude());
                double dist2 = CommonUtils.getDistance(currentLat, currentLon, 
                    p2.getLatitude(), p2.getLongitude());
                return Double.compare(dist1, dist2);
            }
        });
        
        notifyListeners();
    }
    
    /**
     * 获取前N个最近的山峰
     */
    public List<PeakItem> getNearbyPeaks(double currentLat, double currentLon, int count) {
        // Sorts a private copy, so the shared order is left untouched.
        List<PeakItem> sortedList = new ArrayList<>(peakList);
        Collections.sort(sortedList, new Comparator<PeakItem>() {
            @Override
            public int compare(PeakItem p1, PeakItem p2) {
                double dist1 = CommonUtils.getDistance(currentLat, currentLon, 
                    p1.getLatitude(), p1.getLongitude());
                double dist2 = CommonUtils.getDistance(currentLat, currentLon, 
                    p2.getLatitude(), p2.getLongitude());
                return Double.compare(dist1, dist2);
            }
        });
        
        // With 500 peaks and count 10, the first 10 are returned as a view of the sorted copy;
        // when count is at least the size, the whole sorted copy comes back.
        if (sortedList.size() > count) {
            return sortedList.subList(0, count);
        }
        return sortedList;
    }
    
    /**
     * 注册监听器
     */
    public void registerListener(PeakDataListener listener) {
        listeners.add(listener);
    }
    
    /**
     * 取消注册监听器
     */
    public void unregisterListener(PeakDataListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * 通知数据更新
     */
    private void notifyListeners() {
        for (PeakDataListener listener : listeners) {
            // Each listener gets its own copy, so one listener changing its list does not affect
            // another.
            listener.onDataUpdated(new ArrayList<>(peakList));
        }
    }
    
    /**
     * 检查数据是否已加载
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }
}
