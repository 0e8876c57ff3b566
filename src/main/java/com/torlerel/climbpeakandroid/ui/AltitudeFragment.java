/*
 * Shows the device's live position as altitude, coordinates, speed and accuracy, drives an
 * altitude gauge and elevation-tinted colors, keeps a reverse-geocoded address and the three
 * nearest peaks up to date, and can share a screenshot of the whole page. onCreateView binds
 * views, services, click handlers and inset padding; onResume starts listening through
 * LocationService only when the host is not a MainActivity or it reports privacy agreed, and
 * onPause stops it. Each fix is stored in currentLocation, may start a background address lookup,
 * and then posts UI and peak-list refreshes to the main thread. When permission or the system
 * location switch is missing, a refresh button leads through dialogs toward granting it or opening
 * settings.
 */
package com.torlerel.climbpeakandroid.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.climbpeakandroid.FeedbackActivity;
import com.torlerel.climbpeakandroid.MainActivity;
import com.torlerel.climbpeakandroid.R;
import com.torlerel.climbpeakandroid.adapter.NearbyPeakAdapter;
import com.torlerel.climbpeakandroid.data.PeakDataManager;
import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.service.LocationService;
import com.torlerel.climbpeakandroid.utils.CommonUtils;
import com.torlerel.climbpeakandroid.view.AltitudeGaugeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 海拔数据页面Fragment
 */
public class AltitudeFragment extends Fragment {


    private TextView addressTextView;
    private View shareButton;
    private View circleView; // 椭圆形View，用于改变颜色
    private AltitudeGaugeView altitudeGaugeView;
    /**
     * Bound to the main looper so that work posted from location, peak-data and geocoder callbacks
     * runs on the UI thread, where views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationService locationService;
    /**
     * Latest fix, written by the location callback and read by updateUI, updateNearbyPeaks and the
     * geocoder thread; it stays null until the first fix, and every reader returns early on null.
     */
    private Location currentLocation;
    
    // 附近山峰相关
    private PeakDataManager peakDataManager;
    /**
     * Result of the last nearby-peak query; it is only replaced when the query returns a non-empty
     * list.
     */
    private List<PeakItem> nearbyPeaks;
    // 山峰数据监听器，视图销毁时注销
    private PeakDataManager.PeakDataListener peakDataListener;

    // 顶部内边距，适配状态栏/刘海区/打孔区，避免安卓上地址被遮挡
    private int topInset = 0;
    
    // 主布局
    private View fragmentRoot;

    /**
     * Tag passed to requestPermissions and matched again in onRequestPermissionsResult, so both
     * places must use the same value.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    // 定位权限不足时的刷新按钮
    private ImageView refreshPermissionButton;
    
    // GNSS警告图标
    private ImageView gnssWarningIcon;

    // GNSS定位状态
    private boolean isGNSSLocation = false;

    // 上次获取地址时的位置
    private double lastAddressLatitude = 90.0;
    /**
     * The starting point (90, 180) lies at the north pole, so the first fix anywhere away from the
     * pole is more than 100 m from it and always triggers an address lookup.
     */
    private double lastAddressLongitude = 180.0;

    private TextView altitudeTextView;
    private TextView longitudeTextView;
    private TextView latitudeTextView;
    private TextView speedTextView;
    private TextView accuracyTextView;
    private RecyclerView nearbyPeaksRecyclerView;
    private NearbyPeakAdapter nearbyPeakAdapter;
    /**
     * Created in initViews and used only from the background thread in updateAddress.
     */
    private Geocoder geocoder;

    /**
     * Order matters: initViews must run first, because initServices, setupListeners and
     * setupWindowInsets all use fields it assigns, such as refreshPermissionButton and
     * fragmentRoot.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_altitude, container, false);
        initViews(view);
        initServices();
        setupListeners();
        setupWindowInsets();
        return view;
    }

    private void setupWindowInsets() {
        if (fragmentRoot != null) {
            // Replaces the root's default inset handling, so the root itself pads for the top
            // system bar while its children receive no insets.
            fragmentRoot.setOnApplyWindowInsetsListener((v, insets) -> {
                // 兼容新旧安卓的Inset获取
                int top;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    top = insets.getInsets(WindowInsets.Type.systemBars()).top;
                } else {
                    top = insets.getSystemWindowInsetTop();
                }
                // Records the latest top inset in pixels each time the system dispatches insets.
                topInset = top;
                // 根容器加上状态栏/刘海/打孔区的高度
                v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
                // 消费掉Inset，不再向子View派发
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return WindowInsets.CONSUMED;
                } else {
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
    }
    /**
     * Keeps the inflated root as fragmentRoot, which later serves as the inset target, the
     * background carrier and the screenshot source.
     */
    private void initViews(View view) {
        fragmentRoot = view;
        altitudeTextView = view.findViewById(R.id.altitude_text);
        longitudeTextView = view.findViewById(R.id.longitude_text);
        latitudeTextView = view.findViewById(R.id.latitude_text);
        speedTextView = view.findViewById(R.id.speed_text);
        accuracyTextView = view.findViewById(R.id.accuracy_text);
        addressTextView = view.findViewById(R.id.address_text);
        shareButton = view.findViewById(R.id.share_button);
        circleView = view.findViewById(R.id.circleView); // 获取圆形View
        altitudeGaugeView = view.findViewById(R.id.altitude_gauge); // 获取海拔刻度圆环与指针控件
        nearbyPeaksRecyclerView = view.findViewById(R.id.nearby_peaks_list);
        refreshPermissionButton = view.findViewById(R.id.refresh_permission_button); // 获取刷新权限按钮
        gnssWarningIcon = view.findViewById(R.id.gnss_warning_icon); // 获取GNSS警告图标

        // 初始化适配器
        nearbyPeakAdapter = new NearbyPeakAdapter();
        
        // 设置RecyclerView
        nearbyPeaksRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter starts empty and is filled by updateNearbyPeaks once both a fix and peak
        // data exist.
        nearbyPeaksRecyclerView.setAdapter(nearbyPeakAdapter);
       
        // GNSS警告图标点击事件
        if (gnssWarningIcon != null) {
            gnssWarningIcon.setOnClickListener(v -> showGNSSWarningDialog());
        }
        // Uses the device's default locale, so returned place names follow the system language.
        geocoder = new Geocoder(requireContext(), Locale.getDefault());
    }
    
    private void initServices() {
        // 初始化位置服务
        locationService = LocationService.getInstance(requireContext());
        
        // 初始化山峰数据管理器
        peakDataManager = PeakDataManager.getInstance();
        // PeakDataManager is a shared instance, so this listener is registered each time a view is
        // created and unregistered when it is destroyed, and the list refreshes whenever data
        // loads or changes.
        peakDataListener = new PeakDataManager.PeakDataListener() {
            @Override
            public void onDataUpdated(List<PeakItem> peaks) {
                // Posting hands the refresh to the main thread, because updateNearbyPeaks reads
                // currentLocation and updates the adapter.
                mainHandler.post(() -> updateNearbyPeaks());
            }
        };
        peakDataManager.registerListener(peakDataListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        peakDataManager.unregisterListener(peakDataListener);
    }
    
    private void setupListeners() {
        shareButton.setOnClickListener(v -> shareAltitude());
        // The refresh button re-runs the whole switch-then-permission flow rather than only asking
        // for permission.
        refreshPermissionButton.setOnClickListener(v -> requestLocationPermission());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Location work is skipped entirely until privacy consent exists, but a non-MainActivity
        // host is not gated.
        if (!(getActivity() instanceof MainActivity) || ((MainActivity) getActivity()).isPrivacyAgreed()) {
            checkLocationPermission();
            // 重置GNSS定位状态
            isGNSSLocation = false;
            // isGNSSLocation is cleared before listening restarts, so the warning icon reflects
            // the provider of the first fix after resuming.
            startLocationUpdates();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stopping in onPause pairs with starting in onResume, so no fixes are delivered while the
        // page is not in the foreground.
        stopLocationUpdates();
    }
    
    private void checkLocationPermission() {
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(requireContext(), 
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // The location switch is only queried when permission is held; without permission, the
        // button shows regardless of the switch.
        boolean isLocationEnabled = hasLocationPermission && locationService.isLocationEnabled();
        
        if (hasLocationPermission && isLocationEnabled) {
            // 权限已授予且定位开关开启，隐藏刷新按钮
            if (refreshPermissionButton != null) {
                refreshPermissionButton.setVisibility(View.GONE);
            }
        } else {
            // 权限未授予或定位开关未开启，显示刷新按钮
            if (refreshPermissionButton != null) {
                refreshPermissionButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void requestLocationPermission() {
        // 检查定位开关状态
        if (!locationService.isLocationEnabled()) {
            new AlertDialog.Builder(requireContext())
                .setTitle(getResources().getString(R.string.location_switch_required))
                .setMessage(getResources().getString(R.string.location_switch_denied))
                .setPositiveButton(getResources().getString(R.string.location_switch_gotosetting), (dialog, which) -> {
                    // If the location-settings screen cannot be started, the catch falls back to
                    // the general settings screen.
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        // 如果打开定位设置失败，尝试打开其他设置
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.location_switch_cancel), null)
                .show();
            return;
        }
        
        // 检查定位权限
        if (ContextCompat.checkSelfPermission(requireContext(), 
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 权限已授予，隐藏刷新按钮，开始定位
            if (refreshPermissionButton != null) {
                // The permission is already held here, so the button is hidden and listening
                // starts without any dialog.
                refreshPermissionButton.setVisibility(View.GONE);
            }
            startLocationUpdates();
            return;
        }
        
        // 检查是否需要显示权限说明
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), 
            Manifest.permission.ACCESS_FINE_LOCATION)) {
            // 显示权限说明对话框
            showPermissionExplanationDialog();
        } else {
            // 用户拒绝了权限，引导去设置页面
            showPermissionDeniedDialog();
        }
    }
    
    /**
     * 显示权限说明对话框
     */
    private void showPermissionExplanationDialog() {
        // The positive button triggers the system permission prompt; the negative one only shows a
        // toast and leaves permission unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.location_permission_dialog_title);
        builder.setMessage(R.string.location_permission_dialog_message);
        
        // 设置积极按钮（确定）
        builder.setPositiveButton(R.string.location_permission_dialog_confirm, (dialog, which) -> {
            // 用户点击确定，请求权限；由Fragment自己请求，结果才会回到本Fragment的onRequestPermissionsResult
            requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
                LOCATION_PERMISSION_REQUEST_CODE);
        });
        
        // 设置消极按钮（拒绝）
        builder.setNegativeButton(R.string.location_permission_dialog_reject, (dialog, which) -> {
            // 用户点击拒绝，显示权限被拒绝的提示
            Toast.makeText(requireContext(), getResources().getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show();
        });
        
        // 设置对话框不可取消（点击外部或返回键不会关闭）
        builder.setCancelable(false);
        
        // 创建并显示对话框
        AlertDialog dialog = builder.create();
        // The dialog is shown before its buttons are restyled, because AlertDialog creates its
        // buttons only once it is shown, and getButton returns null before that.
        dialog.show();
        
        // 设置按钮文字颜色
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.parseColor("#1698CE"));
        }
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.parseColor("#666666"));
        }
    }
    
    /**
     * 显示权限被拒绝对话框，引导用户去设置页面
     */
    private void showPermissionDeniedDialog() {
        // Unlike the explanation dialog, this one is cancelable, and Cancel does nothing further.
        new AlertDialog.Builder(requireContext())
            .setTitle(getResources().getString(R.string.location_permission_required))
            .setMessage(getResources().getString(R.string.location_permission_denied))
            .setPositiveButton(getResources().getString(R.string.location_permission_gotosetting), (dialog, which) -> {
                // 跳转到应用权限设置页面
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI makes the settings screen open on this app's own detail page,
                // where permissions can be changed by hand.
                intent.setData(Uri.fromParts("package", requireContext().getPackageName(), null));
                startActivity(intent);
            })
            .setNegativeButton(getResources().getString(R.string.location_permission_cancel), null)
            .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // grantResults is empty when the request was interrupted, so that case is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，隐藏刷新按钮，开始定位
                if (refreshPermissionButton != null) {
                    refreshPermissionButton.setVisibility(View.GONE);
                }
                // On grant, listening starts at once instead of waiting for the next onResume.
                startLocationUpdates();
                Toast.makeText(requireContext(), getResources().getString(R.string.success_location_permission), Toast.LENGTH_SHORT).show();
            } else {
                // 权限被拒绝
                if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), 
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 用户点击了"不再提示"，显示去设置对话框
                    showPermissionDeniedDialog();
                } else {
                    // 普通拒绝，显示提示
                    Toast.makeText(requireContext(), getResources().getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * Without the fine-location permission this returns silently, so callers may call it
     * unconditionally.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(requireContext(), 
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            
            // 使用LocationService监听位置
            locationService.startLocationListening(new LocationService.LocationCallback() {
                @Override
                public void onLocationChanged(Location location) {
                    // The fix is stored before any posted work runs, so the posted updateUI and
                    // updateNearbyPeaks read this fix or a newer one.
                    currentLocation = location;
                    // 判断是否为GNSS定位
                    isGNSSLocation = "gps".equals(location.getProvider());
                    mainHandler.post(() -> updateGNSSWarning());
                    
                    // 判断距离上次获取地址时，是否超过了100米。
                    double distance = calculateDistance(lastAddressLatitude, lastAddressLongitude,
                            location.getLatitude(), location.getLongitude());
                    // Lookups are throttled by distance: moving 0.001° of latitude is about 111 m
                    // and triggers one, while smaller drifts reuse the shown address.
                    if (distance > 100) {
                        lastAddressLatitude = location.getLatitude();
                        lastAddressLongitude = location.getLongitude();
                        // The reference point is updated before the lookup, so if geocoding fails,
                        // no new lookup happens until the device moves another 100 m.
                        updateAddress();
                    }
                    
                    // UI and peak updates run on the main thread; the peak list is recomputed on
                    // every fix, not only after 100 m moves.
                    mainHandler.post(() -> {
                        updateUI();
                        // 更新附近山峰
                        updateNearbyPeaks();
                    });
                }
                
                @Override
                public void onLocationError(String error) {
                    // Errors from LocationService are shown verbatim as a short toast.
                    mainHandler.post(() -> {
                        Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }
    
    private void stopLocationUpdates() {
        locationService.stopLocationListening();
    }

    
    /**
     * Renders currentLocation: altitude rounds to whole metres, so 1234.6 shows "1235"; speed
     * converts m/s to km/h, so 2.5 m/s shows ":9km/h"; accuracy shows as ":Nm". The numbers use
     * the default locale's formatting.
     */
    private void updateUI() {
        if (currentLocation == null) return;

        // 更新海拔
        double altitude = currentLocation.getAltitude();
        altitudeTextView.setText(String.format("%.0f", altitude));
        // The altitude text is forced to white on every update.
        altitudeTextView.setTextColor(Color.WHITE);

        // 更新经度
        longitudeTextView.setText(String.format("%.6f", currentLocation.getLongitude()));

        // 更新纬度
        latitudeTextView.setText(String.format("%.6f", currentLocation.getLatitude()));

        // 更新速度（m/s 转换为 km/h）
        speedTextView.setText(String.format(":%.0fkm/h", Math.abs(currentLocation.getSpeed() * 3.6)));

        // 更新精度
        accuracyTextView.setText(String.format(":%.0fm", currentLocation.getAccuracy()));

        // 更新海拔刻度的展示
        updateAltitudeGauge(altitude);
    }
    
    private void updateNearbyPeaks() {
        // Runs from both the location callback and the peak-data listener, so it waits until both
        // a fix and loaded peak data exist.
        if (currentLocation == null || !peakDataManager.isDataLoaded()) {
            return;
        }
        
        // 获取附近3座山峰
        nearbyPeaks = peakDataManager.getNearbyPeaks(
            currentLocation.getLatitude(), 
            currentLocation.getLongitude(), 
            3
        );
        
        // A null or empty result leaves the adapter showing its previous peaks.
        if (nearbyPeaks != null && !nearbyPeaks.isEmpty()) {
            // Peaks are set before the position, and both values come from the same
            // currentLocation.
            nearbyPeakAdapter.updatePeaks(nearbyPeaks);
            // 更新当前位置信息
            nearbyPeakAdapter.updateLocation(
                currentLocation.getLatitude(),
                currentLocation.getLongitude()
            );
        }
    }

    /**
     * 更新海拔刻度与颜色
     */
    private void updateAltitudeGauge(double altitude) {
        // The gauge takes a float, so the double altitude is narrowed here.
        if (altitudeGaugeView != null) {
            altitudeGaugeView.updateAltitude((float) altitude);
        }
        
        // 更新圆形View颜色
        if (circleView != null) {
            // The circle, the background gradient and the gauge are all driven by the same
            // altitude on each fix.
            int color = CommonUtils.getElevationColor(altitude);
            
            // A new drawable is built on every fix, not a shared one mutated in place.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL); // 设置形状为椭圆
            drawable.setColor(color);
            // Stroke width is 2 pixels, not dp, so it looks thinner on dense screens.
            drawable.setStroke(2, Color.WHITE);
            circleView.setBackground(drawable);
        }
        // 更新fragment背景
        updateFragmentBackground(altitude);
    }

    /**
     * 更新Fragment背景为渐变效果
     */
    private void updateFragmentBackground(double altitude) {
        // Repainted on every fix, so the background follows altitude changes and theme switches.
        if (fragmentRoot == null) return;
        int themeColor = CommonUtils.getElevationColor(altitude);
        // 设置fragment背景为渐变效果，从上到下逐渐过渡到海拔颜色
        // 默认为浅色模式为白色，深色模式为黑色

        // 获取当前主题模式，判断是否为深色模式
        int nightModeFlags = fragmentRoot.getResources().getConfiguration().uiMode & 
                android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // Night mode is read from the root view's current configuration, so the top color flips
        // between black and white with the system theme.
        int defaultBackgroundColor = (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES) 
                ? 0xFF000000 : 0xFFFFFFFF; // 深色模式为黑色，浅色模式为白色
        
        // GradientDrawable spaces three colors evenly at 0, 0.5 and 1, so the top half is the
        // plain background and the bottom half fades into the altitude color.
        int[] gradientColors = {defaultBackgroundColor, defaultBackgroundColor, themeColor}; // 默认背景色,默认背景色,海拔背景色
        GradientDrawable gradient = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            gradientColors
        );
        fragmentRoot.setBackground(gradient);
        
    }
    
    /**
     * 更新状态栏颜色以匹配海拔背景
     */
    private void updateStatusBarColor(int color) {
        // Does nothing when the fragment is detached or the activity has no window.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Shares what fragmentRoot currently draws, including the latest readings and background.
     */
    private void shareAltitude() {
        if (fragmentRoot == null) {
            Toast.makeText(requireContext(), getResources().getString(R.string.report_screenshot_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 截取整个fragment_altitude的布局
        Bitmap screenshot = takeScreenshot(fragmentRoot);
        if (screenshot != null) {
            // 保存截图并分享
            shareScreenshot(screenshot);
        } else {
            Toast.makeText(requireContext(), getResources().getString(R.string.report_screenshot_error), Toast.LENGTH_SHORT).show();
        }
    }
    
    private Bitmap takeScreenshot(View view) {
        // The view must already be laid out with a non-zero size, because createBitmap rejects
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw renders the view tree into the bitmap off screen, including the background
        // gradient.
        view.draw(canvas);
        return bitmap;
    }
    
    /**
     * Writes the bitmap as a PNG into the app's external cache directory, then offers it to other
     * apps through a content URI from FileProvider.
     */
    private void shareScreenshot(Bitmap bitmap) {
        try {
            // 生成文件名
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "altitude_share_" + timestamp + ".png";
            
            // 保存到外部存储
            File cacheDir = requireContext().getExternalCacheDir();
            // 检查cacheDir是否为空，确保存储空间可用
            if (cacheDir == null) {
                // getExternalCacheDir returns null when shared storage is unavailable, so the
                // share is abandoned with a toast.
                Toast.makeText(requireContext(), getResources().getString(R.string.report_storage_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            File file = new File(cacheDir, fileName);
            
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            }
            
            // 创建分享Intent
            Uri fileUri = FileProvider.getUriForFile(
                requireContext(), 
                requireContext().getPackageName() + ".fileprovider", 
                file
            );
            
            // The authority used for the URI above is the package name plus ".fileprovider", and
            // it must match a FileProvider declared with that authority.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // This flag lets the receiving app read the content URI without holding any storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // A chooser always asks the user to pick a target rather than opening a remembered
            // default.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_altitude)));
            
        } catch (IOException e) {
            // The exception message is appended straight onto the localized failure text.
            Toast.makeText(requireContext(), getResources().getString(R.string.report_save_screenshot_failed)  + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    
    /**
     * 打开反馈页面（进入子页面）
     */
    private void openFeedbackPage() {
        // Opens FeedbackActivity as a separate screen on top of the current one.
        Intent intent = new Intent(requireContext(), FeedbackActivity.class);
        startActivity(intent);
    }



    /**
     * 更新GNSS警告显示
     */
    private void updateGNSSWarning() {
        // Runs on the main thread after every fix; the icon hides only while fixes come from the
        // "gps" provider.
        if (gnssWarningIcon != null) {
            if (isGNSSLocation) {
                // 使用GNSS定位，隐藏警告图标
                gnssWarningIcon.setVisibility(View.GONE);
            } else {
                // 非GNSS定位，显示警告图标
                gnssWarningIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新地址信息
     */
    private void updateAddress() {
        // Geocoding runs on a new thread for each call, and any result reaches the view only
        // through mainHandler.
        if (currentLocation == null || geocoder == null) {
            return;
        }

        // 在后台线程执行地理编码操作
        new Thread(() -> {
            try {
                // Reads currentLocation when the thread runs, which may be a newer fix than the
                // one that triggered the lookup, and asks for at most one result.
                List<Address> addresses = geocoder.getFromLocation(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    1
                );

                // When no address comes back, the previously shown address text is left unchanged.
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);

                    // 构建完整的地址字符串
                    StringBuilder addressBuilder = new StringBuilder();

                    // 国家
                    if (address.getCountryName() != null && !address.getCountryName().isEmpty()) {
                        addressBuilder.append(address.getCountryName()).append(" ");
                    }

                    // 省（州）
                    if (address.getAdminArea() != null && !address.getAdminArea().isEmpty()) {
                        addressBuilder.append(address.getAdminArea()).append(" ");
                    }

                    // 市（县级市/县）
                    if (address.getSubAdminArea() != null && !address.getSubAdminArea().isEmpty()
                    && !address.getSubAdminArea().equals(address.getAdminArea())) {
                        // A sub-admin area that equals the admin area is skipped, so a name that
                        // fills both levels appears only once.
                        addressBuilder.append(address.getSubAdminArea()).append(" ");
                    }

                    // 区（城区）
                    if (address.getLocality() != null && !address.getLocality().isEmpty()) {
                        addressBuilder.append(address.getLocality()).append(" ");
                    }

                    // 街道（子区域）
                    if (address.getSubLocality() != null && !address.getSubLocality().isEmpty()) {
                        // The final part gets no trailing space; the trim below removes the one
                        // left by any earlier part.
                        addressBuilder.append(address.getSubLocality());
                    }

                    // 去除末尾空格
                    String fullAddress = addressBuilder.toString().trim();

                    // 在主线程更新地址显示
                    mainHandler.post(() -> {
                        if (addressTextView != null) {
                            // If no parts were present, the joined string is empty and "-" is
                            // shown instead.
                            addressTextView.setText(TextUtils.isEmpty(fullAddress) ? "-" : fullAddress);
                        }
                    });
                }

            } catch (IOException e) {
                // 处理地理编码错误
                Log.e("AltitudeFragment", "Geocoder error: " + e.getMessage());
                // Geocoder failures, such as having no network, show "..." in place of the
                // address.
                mainHandler.post(() -> {
                    if (addressTextView != null) {
                        addressTextView.setText("...");
                    }
                });
            }
        }).start();
    }

    /**
     * 计算两个经纬度之间的距离（米）
     * 使用 Haversine 公式
     */
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula on a sphere with a mean radius of 6,371 km; the result is in metres.
        final double R = 6371000; // 地球半径（米）
        
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        // Deltas are taken in degrees and then converted; a longitude step across ±180° is not
        // wrapped, so it measures the long way round.
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);
        
        double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) +
                   Math.cos(lat1Rad) * Math.cos(lat2Rad) *
                   Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
        // The atan2 form keeps the central angle accurate for both very small and very large
        // separations.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        
        // Example: points 0.001° of latitude apart give c ≈ 1.745e-5 rad, so R * c ≈ 111 m.
        return R * c;
    }

    /**
     * 显示GNSS警告说明对话框
     */
    private void showGNSSWarningDialog() {
        // Shows the explanatory text for the GNSS warning icon, with a single button that only
        // dismisses it.
        String description = getString(R.string.gnss_warning_description);
        
        new AlertDialog.Builder(requireContext())
            .setTitle(getResources().getString(R.string.gnss_warning_title))
            .setMessage(description)
            .setPositiveButton(getResources().getString(R.string.gnss_warning_confirm), null)
            .show();
    }
}
