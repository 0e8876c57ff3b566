/*
 * Shows punch-in statistics for a single month or year and lets the user share them as an image.
 * On each resume, generateReport reads every punch-in from PunchInDataManager and groups them by
 * month and year keys taken from their timestamps. It stores each group's highest altitude and
 * most frequent peak. updateReports then picks the group that matches the current view and key and
 * fills the text views. The month and year buttons flip showingMonth, and the date selector sets
 * monthKey or yearKey; each is followed by updateReports. Sharing draws reportContent into a
 * bitmap, writes it as a PNG to the external cache and offers it through a chooser using a
 * FileProvider URI.
 */
package com.torlerel.climbpeakandroid.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.torlerel.climbpeakandroid.R;
import com.torlerel.climbpeakandroid.data.PunchInDataManager;
import com.torlerel.climbpeakandroid.model.MonthGroupItem;
import com.torlerel.climbpeakandroid.model.PunchInPeak;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 此Fragment用于报告界面
 */
public class ReportFragment extends Fragment {
    
    private TextView totalCountText;
    private TextView rankText;
    private TextView highestAltitudeText;
    private TextView mostPeakText;
    private Button monthReportButton;
    private Button yearReportButton;
    private Button dateSelectorButton;
    private ImageView shareButton;
    private View backButton;
    private View reportContent; // 用于截图的内容区域
    private View fragmentRoot; // Fragment根视图，用于处理状态栏插入
    
    /**
     * Written only by the insets listener, so it stays 0 until insets are dispatched to the root
     * view.
     */
    private int topInset = 0; // 状态栏高度（像素）
    
    private PunchInDataManager punchInDataManager;
    
    // 当前显示的数据
    private boolean showingMonth = false; // true: 月视角, false: 年视角
    /**
     * Both lists are filled in the same loop, so every punch-in whose timestamp parses lands in
     * exactly one group of each, and the two lists are empty or non-empty together. Groups keep
     * the order in which their key first appears in the punch-in list.
     */
    private List<MonthGroupItem> groupedByMonth = new ArrayList<>();
    private List<MonthGroupItem> groupedByYear = new ArrayList<>();
    /**
     * Empty means no period is chosen yet, and generateReport then defaults to the first group. A
     * key that is already set is kept across resumes and is checked against the groups again in
     * updateReports.
     */
    private String monthKey = "";
    private String yearKey = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        
        initViews(view);
        initServices();
        setupWindowInsets();
        
        return view;
    }
    
    /**
     * 设置窗口 insets 处理，适配全面屏状态栏
     */
    private void setupWindowInsets() {
        if (fragmentRoot != null) {
            // The lambda runs each time insets are dispatched, so topInset and the top padding
            // follow any later change in status bar height.
            fragmentRoot.setOnApplyWindowInsetsListener((v, insets) -> {
                // From API 30 the typed Insets API is used; older versions fall back to the
                // system-window top inset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets statusBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    topInset = statusBarInsets.top;
                } else {
                    topInset = insets.getSystemWindowInsetTop();
                }
                
                // 在状态栏下方预留空间，不填充背景
                v.setPadding(v.getPaddingLeft(), topInset, v.getPaddingRight(), v.getPaddingBottom());
                
                // Consuming the insets stops them from reaching child views, so only this root
                // view pads itself for the status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return WindowInsets.CONSUMED;
                } else {
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
    }
    
    /**
     * 初始化视图组件
     */
    private void initViews(View view) {
        totalCountText = view.findViewById(R.id.total_count_text);
        rankText = view.findViewById(R.id.rank_text);
        highestAltitudeText = view.findViewById(R.id.highest_altitude_text);
        mostPeakText = view.findViewById(R.id.most_peak_text);
        monthReportButton = view.findViewById(R.id.month_report_button);
        yearReportButton = view.findViewById(R.id.year_report_button);
        dateSelectorButton = view.findViewById(R.id.date_selector_button);
        shareButton = view.findViewById(R.id.share_button);
        backButton = view.findViewById(R.id.back_button);
        reportContent = view.findViewById(R.id.report_content);
        
        // Listeners are attached only after every findViewById above, so each button id must exist
        // in the layout; a null view would make setOnClickListener throw.
        setupListeners();
    }
    
    private void initServices() {
        punchInDataManager = PunchInDataManager.getInstance(requireContext());
    }
    
    /**
     * 设置事件监听器
     */
    private void setupListeners() {
        // 月报告按钮点击事件
        monthReportButton.setOnClickListener(v -> {
            // Each switch recolours the buttons and redraws using the key already stored for that
            // view, so the month and year selections are kept independently.
            showingMonth = true;
            updateButtonStates();
            updateReports();
        });
        
        // 年报告按钮点击事件
        yearReportButton.setOnClickListener(v -> {
            showingMonth = false;
            updateButtonStates();
            updateReports();
        });
        
        // 日期选择按钮点击事件
        dateSelectorButton.setOnClickListener(v -> {
            showDateSelector();
        });
        
        // 分享按钮点击事件
        shareButton.setOnClickListener(v -> {
            shareReport();
        });
        
        // 返回按钮点击事件
        backButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
    }
    
    /**
     * 更新按钮状态
     */
    private void updateButtonStates() {
        if (showingMonth) {
            // 月报告选中
            monthReportButton.setTextColor(getResources().getColor(android.R.color.black));
            monthReportButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            yearReportButton.setTextColor(getResources().getColor(android.R.color.white));
            yearReportButton.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        } else {
            // 年报告选中
            yearReportButton.setTextColor(getResources().getColor(android.R.color.black));
            yearReportButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            monthReportButton.setTextColor(getResources().getColor(android.R.color.white));
            monthReportButton.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        }
    }

    /**
     * 显示日期选择器
     */
    private void showDateSelector() {
        // Options are the group keys in first-seen order, read from the list that matches the
        // current view.
        List<String> dateList = new ArrayList<>();
        if (showingMonth) {
            // 月报告：显示所有月份
            for (MonthGroupItem item : groupedByMonth) {
                dateList.add(item.getMonthKey());
            }
        } else {
            // 年报告：显示所有年份
            for (MonthGroupItem item : groupedByYear) {
                dateList.add(item.getMonthKey());
            }
        }
        
        // With no groups no dialog opens, so tapping does nothing when there are no punch-ins.
        if (dateList.isEmpty()) {
            return;
        }
        
        String[] dates = dateList.toArray(new String[0]);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(showingMonth ? R.string.report_select_month : R.string.report_select_year);
        builder.setItems(dates, (dialog, which) -> {
            // which is the index of the tapped row, and it maps directly into dates because the
            // dialog was built from that same array.
            String selectedDate = dates[which];
            dateSelectorButton.setText(selectedDate);
            
            // 更新选中的日期
            if (showingMonth) {
                monthKey = selectedDate;
            } else {
                yearKey = selectedDate;
            }
            
            updateReports();
        });
        builder.show();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // 生成报告
        generateReport();
        
        // 更新UI
        updateReports();
    }
    
    /**
     * 生成报告数据
     */
    private void generateReport() {
        List<PunchInPeak> allPunchIns = punchInDataManager.getPunchInList();
        
        // 清空之前的数据
        groupedByMonth.clear();
        groupedByYear.clear();
        
        // 按月和年分组
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        
        for (PunchInPeak punchIn : allPunchIns) {
            try {
                Date date = sdf.parse(punchIn.getTimestamp());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                
                // Calendar months start at 0, so a March timestamp gives MONTH 2; plus one is 3,
                // padded to "03", which makes the month key the year, a dash and 03. The year key
                // is the year alone.
                String monthKeyStr = String.format(Locale.getDefault(), "%d-%02d", 
                    calendar.get(Calendar.YEAR), 
                    calendar.get(Calendar.MONTH) + 1);
                
                String yearKeyStr = String.valueOf(calendar.get(Calendar.YEAR));
                
                // 按月分组
                MonthGroupItem monthGroup = findOrCreateGroup(groupedByMonth, monthKeyStr);
                monthGroup.getRecords().add(punchIn);
                
                // 按年分组
                MonthGroupItem yearGroup = findOrCreateGroup(groupedByYear, yearKeyStr);
                yearGroup.getRecords().add(punchIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
         
        // 计算每个月/年的统计数据
        for (MonthGroupItem monthGroup : groupedByMonth) {
            monthGroup.setHighestAltitude(getHighestAltitude(monthGroup.getRecords()));
            monthGroup.setMostPeak(getMostPeak(monthGroup.getRecords()));
        }
        
        for (MonthGroupItem yearGroup : groupedByYear) {
            yearGroup.setHighestAltitude(getHighestAltitude(yearGroup.getRecords()));
            yearGroup.setMostPeak(getMostPeak(yearGroup.getRecords()));
        }
        
        // 设置默认选中的月份和年份（第一个分组）；已选的期间在返回本页时保留
        if (!groupedByMonth.isEmpty() && monthKey.isEmpty()) {
            monthKey = groupedByMonth.get(0).getMonthKey();
        }
        if (!groupedByYear.isEmpty() && yearKey.isEmpty()) {
            yearKey = groupedByYear.get(0).getMonthKey();
        }
    }
    
    /**
     * A linear scan by exact key match; a new group is appended at the end, which is what keeps
     * groups in first-seen order.
     */
    private MonthGroupItem findOrCreateGroup(List<MonthGroupItem> groups, String key) {
        for (MonthGroupItem group : groups) {
            if (group.getMonthKey().equals(key)) {
                return group;
            }
        }
        
        MonthGroupItem newGroup = new MonthGroupItem(key, new ArrayList<>(), 0.0, getString(R.string.report_none));
        groups.add(newGroup);
        return newGroup;
    }
    
    /**
     * 获取最高海拔
     */
    private double getHighestAltitude(List<PunchInPeak> punchIns) {
        if (punchIns == null || punchIns.isEmpty()) {
            return 0.0;
        }
        
        // Seeding with the first record rather than 0 keeps the true maximum even when every
        // altitude is negative.
        double highest = punchIns.get(0).getAltitude();
        for (PunchInPeak punchIn : punchIns) {
            if (punchIn.getAltitude() > highest) {
                highest = punchIn.getAltitude();
            }
        }
        return highest;
    }
    
    /**
     * 获取最常去的山峰
     */
    private String getMostPeak(List<PunchInPeak> punchIns) {
        if (punchIns == null || punchIns.isEmpty()) {
            return getString(R.string.report_none);
        }
        
        Map<String, Integer> countMap = new HashMap<>();
        for (PunchInPeak punchIn : punchIns) {
            // Records without a peak are not counted. If no record has a peak, the map stays empty
            // and the report_none string is returned.
            if (punchIn.getPeak() != null) {
                String peakName = punchIn.getPeak().getName();
                countMap.put(peakName, countMap.getOrDefault(peakName, 0) + 1);
            }
        }
        
        String mostPeak = getString(R.string.report_none);
        int maxCount = 0;
        // Only a strictly greater count replaces the leader, so on a tie the winner is whichever
        // name HashMap iteration reaches first, and that order is not fixed. Example: A twice, B
        // twice and C once can give either A or B.
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                mostPeak = entry.getKey();
            }
        }
        
        return mostPeak;
    }
    
    /**
     * 更新报告
     */
    private void updateReports() {
        // 检查是否有数据
        if (groupedByMonth.isEmpty() && groupedByYear.isEmpty()) {
            totalCountText.setText("0");
            rankText.setText(getString(R.string.report_no_data));
            highestAltitudeText.setText(String.format(Locale.getDefault(), 
                getString(R.string.report_altitude_format), 0.0));
            mostPeakText.setText("-");
            return;
        }
        
        MonthGroupItem currentGroup = null;
        if (showingMonth) {
            // 查找当前选中的月份数据
            for (MonthGroupItem group : groupedByMonth) {
                if (group.getMonthKey().equals(monthKey)) {
                    currentGroup = group;
                    break;
                }
            }
        } else {
            // 查找当前选中的年份数据
            for (MonthGroupItem group : groupedByYear) {
                if (group.getMonthKey().equals(yearKey)) {
                    currentGroup = group;
                    break;
                }
            }
        }
        // 如果找不到，使用第一个月份
        if (currentGroup == null) {
            currentGroup = groupedByMonth.get(0);
            monthKey = currentGroup.getMonthKey();
        }
        
        // 更新Tab按钮文字
        dateSelectorButton.setText(showingMonth ? monthKey : yearKey);
        
        // 更新统计卡片
        totalCountText.setText(String.valueOf(currentGroup.getRecords().size()));
        
        // 计算排名
        String rank = rankCompute(currentGroup.getRecords().size());
        String rankFormat = showingMonth ? getString(R.string.report_rank_month) : getString(R.string.report_rank_year);
        rankText.setText(String.format(rankFormat, rank));
        
        // 更新最高海拔
        highestAltitudeText.setText(String.format(Locale.getDefault(), 
            getString(R.string.report_altitude_format), currentGroup.getHighestAltitude()));
        
        // 更新最常去山峰
        mostPeakText.setText(currentGroup.getMostPeak());
    }

    /**
     * 分享报告
     */
    private void shareReport() {
        // reportContent is null when the inflated layout has no report_content view.
        if (reportContent == null) {
            Toast.makeText(requireContext(), getString(R.string.report_screenshot_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // 截取报告内容区域
        Bitmap screenshot = takeScreenshot(reportContent);
        if (screenshot != null) {
            shareScreenshot(screenshot);
        } else {
            Toast.makeText(requireContext(), getString(R.string.report_screenshot_error), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 截取指定View的截图
     */
    private Bitmap takeScreenshot(View view) {
        // The bitmap matches the view's current laid-out size, and draw renders only that view and
        // its children, not the status bar or the rest of the screen.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 保存截图并分享
     */
    private void shareScreenshot(Bitmap bitmap) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // A name that includes the time to the second keeps separate shares apart; two shares
            // within the same second overwrite the same file.
            String fileName = "report_" + sdf.format(new Date()) + ".png";

            // getExternalCacheDir returns null when shared storage is unavailable, which is
            // handled just below.
            File cacheDir = requireContext().getExternalCacheDir();

            if (cacheDir == null) {
                Toast.makeText(requireContext(), getString(R.string.report_storage_failed), Toast.LENGTH_SHORT).show();
                return;
            }

            File shareFile = new File(cacheDir, fileName);

            // The stream is closed even if compress or write throws. Only IOException is caught
            // here.
            try (FileOutputStream outputStream = new FileOutputStream(shareFile)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            }

            // getUriForFile needs a provider registered under this authority whose configured
            // paths cover the external cache directory; otherwise it throws.
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", shareFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app temporary read access to this one URI, so it needs no
            // storage permission of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.report_share_report)));

        } catch (IOException e) {
            Toast.makeText(requireContext(), 
                String.format(getString(R.string.report_save_screenshot_failed), e.getMessage()), 
                Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 计算排名
     */
    private String rankCompute(int peakCount) {
        // 根据打卡次数估算排名（模拟数据）
        if (peakCount > 10 * (showingMonth?1:5 )) {
            return "99%";
        } else if (peakCount > 5* (showingMonth?1:5 )) {
            return "90%";
        } else if (peakCount > 1) {
            return "80%";
        } else {
            return "0%";
        }
    }
}
