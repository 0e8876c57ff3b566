/*
 * Keeps the user's punch-in records in memory and, after every change, mirrors the whole list as
 * one JSON string in SharedPreferences. The singleton reads the stored JSON once when it is first
 * created. Add, delete, import and clear update the in-memory list and then rewrite the stored
 * string. Reads work from the in-memory list: per-month filtering and monthly summaries parse each
 * record's timestamp, and export produces either JSON in the stored form or an eleven-column CSV.
 */
package com.torlerel.climbpeakandroid.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlerel.climbpeakandroid.model.MonthGroupItem;
import com.torlerel.climbpeakandroid.model.PunchInPeak;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 打卡数据管理器
 * 负责管理打卡数据的存储、查询、导入导出
 */
public class PunchInDataManager {
    private static final String TAG = "PunchInDataManager";
    private static final String PREFS_NAME = "punchin_prefs";
    private static final String KEY_PUNCHIN_DATA = "punchin_data";
    
    private static PunchInDataManager instance;
    /**
     * Application context, so an Activity passed to getInstance is not held by the singleton.
     */
    private Context context;
    private SharedPreferences prefs;
    private Gson gson;
    /**
     * In-memory copy of all records, written back in full by savePunchInData after each change.
     */
    private List<PunchInPeak> punchInList;
    
    /**
     * 私有构造函数，确保单例模式
     */
    private PunchInDataManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        // Loaded only here; later changes made to these preferences by other code are not read
        // back.
        this.punchInList = loadPunchInData();
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized PunchInDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new PunchInDataManager(context);
        }
        return instance;
    }
    
    /**
     * 加载打卡数据
     */
    private List<PunchInPeak> loadPunchInData() {
        // No stored value yet means no records, so an empty list is returned.
        String json = prefs.getString(KEY_PUNCHIN_DATA, null);
        if (json != null) {
            Type type = new TypeToken<List<PunchInPeak>>(){}.getType();
            return gson.fromJson(json, type);
        }
        return new ArrayList<>();
    }
    
    /**
     * 保存打卡数据
     */
    private void savePunchInData() {
        String json = gson.toJson(punchInList);
        // apply() writes asynchronously, so the in-memory list holds the current state and the
        // stored copy may lag briefly.
        prefs.edit().putString(KEY_PUNCHIN_DATA, json).apply();
    }
    
    /**
     * 添加打卡记录
     */
    public void addPunchIn(PunchInPeak punchInPeak) {
        punchInList.add(punchInPeak);
        savePunchInData();
    }

    /**
     * 删除打卡记录
     */
    public void deletePunchIn(PunchInPeak punchInPeak) {
        // Removes only the first element equal to the argument under PunchInPeak.equals, and
        // rewrites storage even when nothing matched.
        punchInList.remove(punchInPeak);
        savePunchInData();
    }
    
    /**
     * 获取所有打卡记录
     */
    public List<PunchInPeak> getPunchInList() {
        return new ArrayList<>(punchInList);
    }
    
    /**
     * 获取指定年月的打卡记录（月份从0开始）
     */
    public List<PunchInPeak> getPunchInListByMonth(int year, int month) {
        List<PunchInPeak> result = new ArrayList<>();

        for (PunchInPeak punchIn : punchInList) {
            try {
                // Timestamps must start with "yyyy-MM-dd HH:mm", the app's own stamp (trailing
                // seconds are ignored); a record that fails to parse is logged and left out.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.getDefault()).parse(punchIn.getTimestamp());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // Calendar.MONTH is zero-based, so records from March match month 2.
                if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month) {
                    result.add(punchIn);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    
    /**
     * 获取按月分组的数据
     */
    public List<MonthGroupItem> getMonthlyGroups() {
        // Group keys are year-month strings, so all records from one calendar month share a key.
        // HashMap keeps no order, so the groups come back in no particular order.
        Map<String, List<PunchInPeak>> monthlyMap = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        
        for (PunchInPeak punchIn : punchInList) {
            try {
                // A record whose timestamp fails to parse is logged and left out of every group.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm", 
                    Locale.getDefault()).parse(punchIn.getTimestamp());
                String monthKey = sdf.format(date);
                
                if (!monthlyMap.containsKey(monthKey)) {
                    monthlyMap.put(monthKey, new ArrayList<>());
                }
                monthlyMap.get(monthKey).add(punchIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        List<MonthGroupItem> result = new ArrayList<>();
        for (Map.Entry<String, List<PunchInPeak>> entry : monthlyMap.entrySet()) {
            List<PunchInPeak> punchIns = entry.getValue();
            // Starts at 0, so a month whose altitudes are all 0 or below reports 0.
            double maxAltitude = 0;
            String maxPeakName = "";
            
            // 计算该月最高海拔和各山峰的打卡次数
            Map<String, Integer> peakCount = new HashMap<>();
            for (PunchInPeak punchIn : punchIns) {
                if (punchIn.getAltitude() > maxAltitude) {
                    maxAltitude = punchIn.getAltitude();
                }
                // Records without a peak count toward the month's list and its maximum altitude,
                // but not toward the peak tally; if no record in the month has a peak, the name
                // stays empty.
                if (punchIn.getPeak() != null) {
                    String peakName = punchIn.getPeak().getName();
                    peakCount.put(peakName, peakCount.getOrDefault(peakName, 0) + 1);
                }
            }
            
            // 找出最常打卡的山峰
            int maxCount = 0;
            for (Map.Entry<String, Integer> countEntry : peakCount.entrySet()) {
                // Uses a strict comparison, so on a tie the first peak met in HashMap order keeps
                // the title. Example: peaks A, A, B in one month give A with a count of 2.
                if (countEntry.getValue() > maxCount) {
                    maxCount = countEntry.getValue();
                    maxPeakName = countEntry.getKey();
                }
            }
            
            MonthGroupItem item = new MonthGroupItem(
                entry.getKey(),
                punchIns,
                maxAltitude,
                maxPeakName
            );
            result.add(item);
        }
        
        return result;
    }
    
    /**
     * 导出为JSON格式
     */
    public String exportToJson() {
        // Uses the same JSON form as the stored data, so this output can be fed back to
        // importFromJson.
        return gson.toJson(punchInList);
    }
    
    /**
     * 导出为CSV格式
     */
    public String exportToCSV() {
        StringBuilder csv = new StringBuilder();
        // Eleven columns, so every row must produce exactly eleven fields.
        csv.append("timestamp,altitude,longitude,latitude,country,province,city,peak_name,peak_altitude,peak_longitude,peak_latitude\n");
        
        for (PunchInPeak punchIn : punchInList) {
            // The timestamp and the numbers are written as-is; only the peak's text fields go
            // through escapeCSV.
            csv.append(punchIn.getTimestamp()).append(",");
            csv.append(punchIn.getAltitude()).append(",");
            csv.append(punchIn.getLongitude()).append(",");
            csv.append(punchIn.getLatitude()).append(",");
            
            if (punchIn.getPeak() != null) {
                csv.append(escapeCSV(punchIn.getPeak().getCountry())).append(",");
                csv.append(escapeCSV(punchIn.getPeak().getProvince())).append(",");
                csv.append(escapeCSV(punchIn.getPeak().getCity())).append(",");
                csv.append(escapeCSV(punchIn.getPeak().getName())).append(",");
                csv.append(punchIn.getPeak().getAltitude()).append(",");
                csv.append(punchIn.getPeak().getLongitude()).append(",");
                csv.append(punchIn.getPeak().getLatitude());
            } else {
                // Six commas give the seven empty peak fields, keeping peakless rows at eleven
                // columns.
                csv.append(",,,,,,");
            }
            
            csv.append("\n");
        }
        
        return csv.toString();
    }
    
    /**
     * CSV字段转义
     */
    private String escapeCSV(String value) {
        if (value == null) {
            return "";
        }
        // 如果包含逗号、引号或换行符，需要用引号包裹
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            // 将引号转义为两个引号
            value = value.replace("\"", "\"\"");
            // Example: the input a,"b" is written as "a,""b""".
            return "\"" + value + "\"";
        }
        return value;
    }
    
    /**
     * 从JSON字符串导入数据
     */
    public boolean importFromJson(String json) {
        try {
            Type type = new TypeToken<List<PunchInPeak>>(){}.getType();
            // Parsing happens before any change, so malformed JSON throws into the catch, returns
            // false and leaves the existing records as they were.
            List<PunchInPeak> importedList = gson.fromJson(json, type);
            if (importedList != null) {
                // 追加到现有数据
                punchInList.addAll(importedList);
                savePunchInData();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 清空所有打卡数据
     */
    public void clearAll() {
        punchInList.clear();
        // Stores an empty JSON array rather than removing the key.
        savePunchInData();
    }
    
    /**
     * 获取打卡总数
     */
    public int getTotalCount() {
        return punchInList.size();
    }
}
