/*
 * Records a summit check-in from the device's current fix and manages the check-in history shown
 * on this screen. A location listener runs from onResume to onPause and keeps the latest fix in a
 * field. The punch-in button matches that fix against the nearest peak and applies distance,
 * altitude and repeat checks. If all pass, it appends a record through the check-in data manager
 * and refreshes a five-item recent list. Export writes the manager's CSV text to the public
 * Downloads folder, and import reads back the newest CSV found there, skipping rows already
 * present. Both pass through storage-permission dialogs whose launcher callbacks resume the
 * pending action, so the launchers are registered in onCreateView, before the fragment starts, as
 * registerForActivityResult requires.
 */
package com.torlerel.climbpeakandroid.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.climbpeakandroid.MainActivity;
import com.torlerel.climbpeakandroid.R;
import com.torlerel.climbpeakandroid.ReportActivity;
import com.torlerel.climbpeakandroid.adapter.PunchInHistoryAdapter;
import com.torlerel.climbpeakandroid.data.PeakDataManager;
import com.torlerel.climbpeakandroid.data.PunchInDataManager;
import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.model.PunchInPeak;
import com.torlerel.climbpeakandroid.service.LocationService;
import com.torlerel.climbpeakandroid.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PunchInFragment extends Fragment {

    private static final int REQUEST_CODE_PICK_FILE = 1001;

    private TextView punchInTitle;
    private Button punchInButton;
    private ImageView infoIcon;
    private RecyclerView punchInHistoryList;
    private View importButton;
    private View exportButton;
    private View reportButton;
    private View fragmentRoot;
    
    private PunchInDataManager punchInDataManager;
    private PeakDataManager peakDataManager;
    
    private PunchInHistoryAdapter historyAdapter;
    private LocationService locationService;
    /**
     * Latest fix delivered by the location callback. It is null until the first callback arrives
     * and keeps its last value after onPause stops listening.
     */
    private Location currentLocation;
    
    /**
     * Runtime prompt for WRITE_EXTERNAL_STORAGE. Its callback continues with import or export
     * according to importAfterStorageGrant.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Opens the all-files-access settings screen. On return the grant is checked again and, if
     * given, import continues.
     */
    private ActivityResultLauncher<Intent> manageStorageLauncher;
    // 存储权限对话框是否由导入发起，授权后据此继续导入或导出
    private boolean importAfterStorageGrant = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root is kept so setupWindowInsets can attach its listener to it.
        View root = inflater.inflate(R.layout.fragment_punchin, container, false);
        fragmentRoot = root;
        
        // Order matters: initViews creates the views that setupListeners wires, and initServices
        // sets the managers before any click handler can read them.
        initViews(root);
        initServices();
        setupPermissionLauncher();
        setupListeners();
        setupWindowInsets();
        
        return root;
    }
    
    /**
     * Sets the root's top padding to the system-bar inset so content starts below the status bar,
     * keeping the left, right and bottom padding. For example, a 24 px status bar gives a top
     * padding of 24 px, replacing whatever top padding the layout declared.
     */
    private void setupWindowInsets() {
        if (fragmentRoot != null) {
            fragmentRoot.setOnApplyWindowInsetsListener((v, insets) -> {
                int topInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.systemBars()).top
                    : insets.getSystemWindowInsetTop();
                
                v.setPadding(v.getPaddingLeft(), topInset, v.getPaddingRight(), v.getPaddingBottom());
                
                // The insets are consumed here, so child views do not receive them again. API 30
                // and above use the WindowInsets.Type API; older versions use the system-window
                // calls.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowInsets.CONSUMED
                    : insets.consumeSystemWindowInsets();
            });
        }
    }

    private void initViews(View root) {
        punchInTitle = root.findViewById(R.id.punchin_title);
        punchInButton = root.findViewById(R.id.punchin_button);
        infoIcon = root.findViewById(R.id.info_icon);
        punchInHistoryList = root.findViewById(R.id.punchin_history_list);
        importButton = root.findViewById(R.id.import_button);
        exportButton = root.findViewById(R.id.export_button);

        reportButton = root.findViewById(R.id.report_button);
        // The report screen opens only when at least one check-in exists; see openReportFragment.
        reportButton.setOnClickListener(v ->openReportFragment());

        // The adapter starts empty and is filled by updatePunchInHistory.
        historyAdapter = new PunchInHistoryAdapter();
        punchInHistoryList.setLayoutManager(new LinearLayoutManager(requireContext()));
        punchInHistoryList.setAdapter(historyAdapter);
    }
    
    private void initServices() {
        // All three are shared singletons, so listening state and stored records outlive this
        // fragment's views.
        locationService = LocationService.getInstance(requireContext());
        peakDataManager = PeakDataManager.getInstance();
        punchInDataManager = PunchInDataManager.getInstance(requireContext());
    }
    
    private void setupPermissionLauncher() {
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // After WRITE_EXTERNAL_STORAGE is granted, the action that asked for it
                    // continues: import below Android 11, otherwise export.
                    if (isGranted) {
                        // 权限已授予，继续执行导入或导出
                        if (importAfterStorageGrant) {
                            importPunchInDataInternal();
                        } else {
                            exportPunchInData();
                        }
                    } else {
                        Toast.makeText(requireContext(), getResources().getString(R.string.report_storage_failed), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        
        // Android 11+ MANAGE_EXTERNAL_STORAGE权限请求
        manageStorageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The result code is ignored; only whether all-files access is now granted
                    // decides. Below API 30 this does nothing, and the dialog that launches it is
                    // shown only from the API 30+ branch of importPunchInData.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            // 权限已授予，继续执行导入
                            importPunchInDataInternal();
                        } else {
                            Toast.makeText(requireContext(), getResources().getString(R.string.manage_storage_permission_denied), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }
    
    /**
     * Explains the need for storage access before the system prompt appears; only the positive
     * button launches it. setCancelable(false) forces a choice of one of the two buttons. The
     * buttons are recolored after show(), when getButton can return them.
     */
    private void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.storage_permission_dialog_title);
        builder.setMessage(R.string.storage_permission_dialog_message);
        builder.setPositiveButton(R.string.storage_permission_dialog_confirm, (dialog, which) -> {
            requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        });
        builder.setNegativeButton(R.string.storage_permission_dialog_reject, (dialog, which) -> {
            Toast.makeText(requireContext(), getResources().getString(R.string.report_storage_failed), Toast.LENGTH_SHORT).show();
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1698CE"));
        }
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#666666"));
        }
    }
    
    /**
     * Same dialog pattern for all-files access, which is granted on a settings screen rather than
     * by a runtime prompt. Its result comes back through manageStorageLauncher.
     */
    private void showManageStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.manage_storage_permission_dialog_title);
        builder.setMessage(R.string.manage_storage_permission_dialog_message);
        builder.setPositiveButton(R.string.manage_storage_permission_dialog_confirm, (dialog, which) -> {
            // Tries the app-specific settings screen first. If launching it throws, the general
            // all-files-access list opens instead, and the launcher callback checks the grant
            // either way.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
                manageStorageLauncher.launch(intent);
            } catch (Exception e) {
                // 如果直接跳转失败，跳转到设置页面
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                manageStorageLauncher.launch(intent);
            }
        });
        builder.setNegativeButton(R.string.manage_storage_permission_dialog_reject, (dialog, which) -> {
            Toast.makeText(requireContext(), getResources().getString(R.string.manage_storage_permission_denied), Toast.LENGTH_SHORT).show();
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1698CE"));
        }
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#666666"));
        }
    }

    private void setupListeners() {
        punchInButton.setOnClickListener(v -> performPunchIn());
        
        importButton.setOnClickListener(v -> importPunchInData());  
        exportButton.setOnClickListener(v -> exportPunchInData());
        
        infoIcon.setOnClickListener(v -> showInfoDialog());
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // 检查隐私政策是否已同意，如果未同意则不启动定位
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // When the host is MainActivity and privacy is not agreed, both location listening and
            // the history refresh are skipped. Any other host activity goes straight on.
            if (!mainActivity.isPrivacyAgreed()) {
                // 隐私政策未同意时，不启动定位服务
                return;
            }
        }
        
        // 开始位置监听
        startLocationUpdates();
        
        // 更新打卡历史显示
        updatePunchInHistory();
    }
    
    /**
     * 更新状态栏颜色
     */
    private void updateStatusBarColor(int color) {
        // Does nothing while the fragment has no activity or window.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(color);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 停止位置监听以节省电池
        stopLocationUpdates();
    }
    /**
     * Listens only when fine location is already granted; this method never asks for it. If it was
     * never granted, currentLocation stays null and punch-in stops at the waiting message.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(requireContext(), 
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            
            locationService.startLocationListening(new LocationService.LocationCallback() {
                @Override
                public void onLocationChanged(Location location) {
                    currentLocation = location;
                }

                @Override
                public void onLocationError(String error) {
                    // The service's error text is shown to the user as is.
                    Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void stopLocationUpdates() {
        locationService.stopLocationListening();
    }

    /**
     * Runs a chain of guards, each ending in a toast and return. The fix must exist, peak data
     * must be loaded and the fix must come from the "gps" provider. A nearest peak must exist
     * within 10000 distance units, the altitude must be close enough, and the last record must not
     * be the same peak within 10 hours. A record is added only when every guard passes.
     */
    private void performPunchIn() {
        if (currentLocation == null) {
            Toast.makeText(requireContext(), "正在获取位置信息...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!peakDataManager.isDataLoaded()) {
            Toast.makeText(requireContext(), "山峰数据加载中...", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查是否使用GNSS定位
        if (!"gps".equals(currentLocation.getProvider())) {
            Toast.makeText(requireContext(), getResources().getString(R.string.gnss_warning_description), Toast.LENGTH_SHORT).show();
            return;
        }

        // 查找最近的山峰
        List<PeakItem> nearbyPeaks = peakDataManager.getNearbyPeaks(
                currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
        
        // An empty result gets the same no-peak message as the distance and altitude failures
        // below.
        if (nearbyPeaks.isEmpty()) {
            Toast.makeText(requireContext(), getResources().getString(R.string.punchin_nopeak), Toast.LENGTH_SHORT).show();
            return;
        }

        // The first element of the returned list is taken as the nearest peak.
        PeakItem nearestPeak = nearbyPeaks.get(0);
        
        // 计算距离最近山峰的真实距离，超过10000米则不能打卡
        double distance = CommonUtils.getDistance(
                currentLocation.getLatitude(), currentLocation.getLongitude(),
                nearestPeak.getLatitude(), nearestPeak.getLongitude());
        
        // 当前海拔与山峰海拔的差值
        double altitudeDiff = currentLocation.getAltitude() - nearestPeak.getAltitude();
        
        // The distance uses CommonUtils.getDistance's units. Exactly 10000 still passes because
        // the test is strictly greater.
        if(distance > 10000){
            Toast.makeText(requireContext(), getResources().getString(R.string.punchin_nopeak), Toast.LENGTH_SHORT).show();
            return;
        }

        // 山峰海拔大于200米时按比例检查海拔差异
        double altitudeTolerance;
        // Peaks above 200 use a relative limit. For a 1000 peak, standing at 850 gives |−150/1000|
        // = 0.15 and passes, while 790 gives 0.21 and fails. At 200 and below a fixed band
        // applies: for a 150 peak, 165 passes with a difference of 15, and 170 fails because the
        // test is >= 20.
        if (nearestPeak.getAltitude() > 200) {
            // 海拔大于200米，要求海拔差异不超过20%
            altitudeTolerance = Math.abs(altitudeDiff / nearestPeak.getAltitude());
            if (altitudeTolerance >= 0.2) {
                Toast.makeText(requireContext(), getResources().getString(R.string.punchin_nopeak), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // 海拔小于等于200米，使用固定的20米差异检查
            if (Math.abs(altitudeDiff) >= 20.0) {
                Toast.makeText(requireContext(), getResources().getString(R.string.punchin_nopeak), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 避免重复打卡：检查最近一次打卡是否为同一山峰且在10小时内
        List<PunchInPeak> punchInList = punchInDataManager.getPunchInList();
        // Only the last record in list order is compared, matched by peak name. An older record of
        // the same peak further back does not block a new one.
        if (!punchInList.isEmpty()) {
            PunchInPeak lastPeak = punchInList.get(punchInList.size() - 1);
            if (lastPeak.getPeak()!=null && lastPeak.getPeak().getName().equals(nearestPeak.getName())) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    Date lastTime = sdf.parse(lastPeak.getTimestamp());
                    Date now = new Date();
                    // 10 * 60 * 60 * 1000 = 36,000,000 ms, which still fits in an int. Stored
                    // times hold only minutes, so the elapsed time is measured from the start of
                    // that minute.
                    if (now.getTime() - lastTime.getTime() < 10 * 60 * 60 * 1000) {
                        // 10小时内不重复打卡同一山峰
                        Toast.makeText(requireContext(), getResources().getString(R.string.punchin_punchin_same), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    // 解析时间失败，允许打卡
                    e.printStackTrace();
                }
            }
        }

        // 创建打卡记录
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Uses the same pattern that the repeat check parses, so new records stay comparable. The
        // record stores the fix's own coordinates and altitude alongside the matched peak.
        String timestamp = sdf.format(new Date());

        PunchInPeak punchInPeak = new PunchInPeak(timestamp,currentLocation.getAltitude(),currentLocation.getLongitude(),currentLocation.getLatitude(),nearestPeak);

        punchInDataManager.addPunchIn(punchInPeak);

        String successMessage = getResources().getString(R.string.punch_in_success) + nearestPeak.getName();
        Toast.makeText(requireContext(), successMessage, Toast.LENGTH_SHORT).show();
        
        // Refreshes the list so the new record appears at the top.
        updatePunchInHistory();
    }

    /**
     * Reverses a copy, so the manager's stored order is untouched. The sublist then keeps at most
     * five newest-first entries: with 8 records it shows records 8, 7, 6, 5 and 4, and with 3 it
     * shows all three.
     */
    private void updatePunchInHistory() {
        List<PunchInPeak> punchInList = punchInDataManager.getPunchInList();
        List<PunchInPeak> recentHistory = new ArrayList<>(punchInList);
        Collections.reverse(recentHistory); // 最新的在前面
        
        // 只显示最近的5条记录
        recentHistory = recentHistory.subList(0, Math.min(5, recentHistory.size()));
        historyAdapter.updateList(recentHistory);
    }

    /**
     * Stops with a message when there are no records. On Android 12L and below, a missing write
     * grant opens the explanation dialog with importAfterStorageGrant cleared, so a later grant
     * re-enters this method. On Android 13 and above no permission check is made.
     */
    private void exportPunchInData() {
        if (punchInDataManager.getPunchInList().isEmpty()) {
            Toast.makeText(requireContext(), getResources().getString(R.string.punchin_norecord), Toast.LENGTH_SHORT).show();
            return;
        }

        // Android 12L 及以下版本处理权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                importAfterStorageGrant = false;
                showStoragePermissionDialog();
                return;
            }
        }
        
        try {
            // 直接使用PunchInDataManager的exportToCSV方法
            String csvData = punchInDataManager.exportToCSV();
            
            // A null or empty CSV string counts as a failure, and no file is created.
            if (csvData == null || csvData.isEmpty()) {
                Toast.makeText(requireContext(), getResources().getString(R.string.punchin_export_fail), Toast.LENGTH_SHORT).show();
                return;
            }

            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result of mkdirs is not checked. If the folder still cannot be written, opening
            // the stream throws an IOException, which the catch below reports.
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            // The name carries the time down to the second, so exports in different seconds get
            // different files. Two exports in the same second produce the same name, and
            // FileOutputStream replaces the earlier file.
            String fileName = "punchin_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date()) + ".csv";
            File file = new File(downloadsDir, fileName);

            try (FileOutputStream fos = new FileOutputStream(file)) {
                // getBytes() encodes with the platform default charset.
                fos.write(csvData.getBytes());
            }

            // The long toast shows the full path, so the user can find the file.
            Toast.makeText(requireContext(), 
                    getResources().getString(R.string.punchin_export_ok) + file.getAbsolutePath(), 
                    Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            Toast.makeText(requireContext(), 
                    getResources().getString(R.string.punchin_export_fail) + e.getMessage(), 
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * On Android 11 and above, missing all-files access opens the settings dialog, and import
     * resumes from manageStorageLauncher. Below Android 11 the legacy write permission is
     * requested with importAfterStorageGrant set, so the grant callback resumes import rather than
     * export.
     */
    private void importPunchInData() {
        // 检查Android版本和权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要MANAGE_EXTERNAL_STORAGE权限来扫描文件
            if (!Environment.isExternalStorageManager()) {
                showManageStoragePermissionDialog();
                return;
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // Android 11 以下版本处理权限
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                importAfterStorageGrant = true;
                showStoragePermissionDialog();
                return;
            }
        }
        
        // 直接扫描并导入最新的CSV文件
        importPunchInDataInternal();
    }
    
    /**
     * 内部导入方法，处理实际的文件扫描和导入
     */
    private void importPunchInDataInternal() {
        // Imports exactly one file: the most recently modified file in Downloads whose name ends
        // in .csv in any letter case, whether or not this app wrote it. Any exception while
        // listing or choosing is reported with its message.
        try {
            // 获取Downloads目录
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            
            // 查找所有CSV文件
            File[] csvFiles = downloadsDir.listFiles((dir, name) -> 
                name.toLowerCase().endsWith(".csv"));
            
            // listFiles returns null when the folder cannot be listed; that case gets the same
            // no-file message as an empty folder.
            if (csvFiles == null || csvFiles.length == 0) {
                Toast.makeText(requireContext(), 
                    getResources().getString(R.string.punchin_import_fail_nofile), 
                    Toast.LENGTH_LONG).show();
                return;
            }
            
            // 按修改时间选择最新的CSV文件
            File latestFile = csvFiles[0];
            // The comparison is strict, so when modification times are equal the file that appears
            // first in the array is kept.
            for (File file : csvFiles) {
                if (file.lastModified() > latestFile.lastModified()) {
                    latestFile = file;
                }
            }
            
            // 直接导入选中的文件
            importCSVFile(latestFile);
            
        } catch (Exception e) {
            Toast.makeText(requireContext(), 
                getResources().getString(R.string.punchin_import_fail) + e.getMessage(), 
                Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Reads the file line by line and turns each row with at least 11 comma-separated fields into
     * a check-in. Its PeakItem is built from the row's own values, not looked up in
     * PeakDataManager. A row that matches an existing record on both timestamp and peak name is
     * counted as a duplicate instead of added. A summary toast reports both counts, and then the
     * history list is refreshed.
     */
    private void importCSVFile(File file) {
        // The reader is closed however reading ends.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            int importCount = 0;
            int duplicateCount = 0;
            
            // 获取当前已有的打卡记录用于去重检查
            List<PunchInPeak> existingPunchIns = punchInDataManager.getPunchInList();
            
            while ((line = reader.readLine()) != null) {
                // Blank or whitespace-only lines are skipped without being counted.
                if (line.trim().isEmpty()) continue;
                
                // 解析CSV行
                // 字段（与exportToCSV的顺序相同）："打卡时间", "打卡海拔", "打卡经度", "打卡纬度", "国家", "省份", "城市", "山峰名称", "山峰海拔", "山峰经度", "山峰纬度"
                String[] parts = line.split(",");
                // Rows with fewer than 11 fields are dropped silently and appear in neither count.
                if (parts.length >= 11) { // 至少包含11个字段
                    try {
                        String timestamp = parts[0].trim();
                        // Any numeric field that fails to parse, as in a header row of column
                        // titles, throws NumberFormatException. The whole row is then skipped
                        // without being counted.
                        double punchInAltitude = Double.parseDouble(parts[1].trim());
                        double punchInLongitude = Double.parseDouble(parts[2].trim());
                        double punchInLatitude = Double.parseDouble(parts[3].trim());
                        String country = parts[4].trim();
                        String province = parts[5].trim();
                        String city = parts[6].trim();
                        String peakName = parts[7].trim();
                        double peakAltitude = Double.parseDouble(parts[8].trim());
                        double peakLongitude = Double.parseDouble(parts[9].trim());
                        double peakLatitude = Double.parseDouble(parts[10].trim());
                        
                        // 去重检查：检查是否已存在相同的打卡记录
                        boolean isDuplicate = false;
                        // The list checked here was fetched once before the loop. Existing records
                        // with a null peak never match.
                        for (PunchInPeak existing : existingPunchIns) {
                            if (existing.getTimestamp().equals(timestamp) && 
                                existing.getPeak() != null && 
                                existing.getPeak().getName().equals(peakName)) {
                                isDuplicate = true;
                                duplicateCount++;
                                break;
                            }
                        }
                        
                        if (!isDuplicate) {
                            // 创建PeakItem对象 - 使用CSV中的海拔数据
                            PeakItem peak = new PeakItem(peakName, peakAltitude, peakLongitude,
                                                       peakLatitude, 0, country, province, city);
                            
                            // 创建PunchInPeak对象
                            PunchInPeak punchInPeak = new PunchInPeak(timestamp, punchInAltitude, punchInLongitude, punchInLatitude, peak);
                            
                            // Only rows that reach this call increase importCount.
                            punchInDataManager.addPunchIn(punchInPeak);
                            importCount++;
                        }
                    } catch (NumberFormatException e) {
                        // 跳过无效的数据行
                        System.err.println("Invalid data format: " + line);
                    }
                }
            }
            String message;
            // With duplicates present, the message takes two arguments, import count then
            // duplicate count; otherwise it takes only the import count. For example, 5 new rows
            // and 2 known ones give (5, 2).
            if (duplicateCount > 0) {
                message = String.format(getString(R.string.punchin_import_ok_with_duplicates), importCount, duplicateCount);
            } else {
                message = String.format(getString(R.string.punchin_import_ok), importCount);
            }
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            
            updatePunchInHistory();

        } catch (IOException e) {
            // Open or read failures end here. Rows already passed to addPunchIn are not undone,
            // and the history list is not refreshed.
            Toast.makeText(requireContext(), 
                "读取文件失败: " + e.getMessage(), 
                Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void openReportFragment() {
        // Opening the report screen needs at least one stored record.
        if (punchInDataManager.getPunchInList().isEmpty()) {
            Toast.makeText(requireContext(), getResources().getString(R.string.punchin_norecord), Toast.LENGTH_SHORT).show();
            return;
        }
        
        Intent intent = new Intent(requireContext(), ReportActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a static help message. The OK button has no listener, so it only dismisses the dialog.
     */
    private void showInfoDialog() {
        String message = getString(R.string.punchin_message);
        
        new AlertDialog.Builder(requireContext())
            .setTitle(getResources().getString(R.string.info))
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.ok), null)
            .show();
    }
}
