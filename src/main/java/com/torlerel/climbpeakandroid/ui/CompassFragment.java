/*
 * Shows a compass gauge that turns with the device heading, with readouts for pressure, derived
 * oxygen, magnetic field strength, light and heading name, and the three nearest peaks to the
 * current location. onResume starts the sensor and location callbacks once privacy consent is
 * given, and onPause stops them. The peak-data listener is registered while the view is created
 * and removed when it is destroyed. Location fixes and peak-data updates both end in
 * updateNearbyPeaks, so the gauge gets peaks once both a location and loaded data exist.
 */
package com.torlerel.climbpeakandroid.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torlerel.climbpeakandroid.MainActivity;
import com.torlerel.climbpeakandroid.R;
import com.torlerel.climbpeakandroid.data.PeakDataManager;
import com.torlerel.climbpeakandroid.model.PeakItem;
import com.torlerel.climbpeakandroid.service.LocationService;
import com.torlerel.climbpeakandroid.service.SensorService;
import com.torlerel.climbpeakandroid.utils.CommonUtils;
import com.torlerel.climbpeakandroid.view.CompassGaugeView;

import java.util.List;

/**
 * 指南针页面Fragment - 显示指南针和相关传感器数据
 */
public class CompassFragment extends Fragment {

    // UI组件
    private TextView pressureText;
    private TextView magneticText;
    private TextView lightText; // 光线强度文本视图
    private TextView oxygenText; // 氧气浓度文本视图
    private TextView orientationText;
    private TextView orientationResText;
    private TextView compassTitle;
    /**
     * The whole gauge view is rotated by the negated heading, so its north mark keeps pointing
     * north while the device turns.
     */
    private CompassGaugeView compassGaugeView;

    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 服务实例
    private SensorService sensorService;
    private PeakDataManager peakDataManager;
    private LocationService locationService;

    // 当前位置
    private Location currentLocation;
    /**
     * Reset to null in onResume so the first fix after resuming always refreshes the gauge and
     * peaks.
     */
    private Location lastLocation; // 上次位置，用于过滤变化

    // 当前方位角
    private float currentAzimuth = 0f;

    // 上一次旋转值和动画器
    private float lastRotateValue = 0f;
    /**
     * Only one rotation animation is kept; it is cancelled before a new one starts and again in
     * onPause.
     */
    private ObjectAnimator rotationAnimator;
    /**
     * Heading at the last UI refresh; a new reading must differ by more than 1 degree (after %
     * 360) to redraw. For example, 10.0 to 10.5 is skipped.
     */
    private float lastOrientationUpdateValue = 0f; // 上次方位角度更新时的值
    // 插值器
    private final DecelerateInterpolator rotationInterpolator = new DecelerateInterpolator();

    private int topInset = 0;

    // 最近的3个山峰数据
    private List<PeakItem> nearbyPeaks;

    // 山峰数据监听器，视图销毁时注销
    private PeakDataManager.PeakDataListener peakDataListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_compass, container, false);

        // 初始化UI组件
        initViews(rootView);

        // 初始化服务
        initServices();
        setupWindowInsets(rootView);
        return rootView;
    }

    /**
     * 设置窗口Insets处理
     */
    private void setupWindowInsets(View rootView) {
        // Pads the root by the top system-bar inset so content starts below the status bar. The
        // left, right and bottom padding are kept.
        rootView.setOnApplyWindowInsetsListener((v, windowInsets) -> {
            int systemBarsTopInset;
            // getInsets(Type) exists only from API 30; older releases use getSystemWindowInsetTop
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 (API 30) 及更高版本
                systemBarsTopInset = windowInsets.getInsets(WindowInsets.Type.systemBars()).top;
            } else {
                // Android 10 (API 29) 及更低版本
                systemBarsTopInset = windowInsets.getSystemWindowInsetTop();
            }
            topInset = systemBarsTopInset;
            // 为根视图设置上内边距
            v.setPadding(v.getPaddingLeft(), systemBarsTopInset,
                    v.getPaddingRight(), v.getPaddingBottom());

            // 返回处理完的WindowInsets并消费系统栏内边距
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Consuming the insets stops child views from adding the same top padding again.
                return WindowInsets.CONSUMED;
            } else {
                return windowInsets.consumeSystemWindowInsets();
            }
        });
    }

    /**
     * 初始化UI组件
     */
    private void initViews(View rootView) {
        compassTitle = rootView.findViewById(R.id.compass_title);
        pressureText = rootView.findViewById(R.id.pressure_text);
        magneticText = rootView.findViewById(R.id.magnetic_text);
        lightText = rootView.findViewById(R.id.light_text); // 初始化光线强度文本视图
        oxygenText = rootView.findViewById(R.id.oxygen_text); // 初始化氧气浓度文本视图
        orientationText = rootView.findViewById(R.id.orientation_text);
        orientationResText = rootView.findViewById(R.id.orientation_res_text);
        compassGaugeView = rootView.findViewById(R.id.compass_gauge_view);
    }

    /**
     * 初始化传感器和位置服务
     */
    private void initServices() {
        // 初始化传感器服务
        sensorService = SensorService.getInstance(requireContext());

        // 初始化数据管理器
        peakDataManager = PeakDataManager.getInstance();

        // 初始化位置服务
        locationService = LocationService.getInstance(requireContext());

        // 注册数据监听器
        peakDataListener = new PeakDataManager.PeakDataListener() {
            // The manager may call this off the main thread, so the view update is posted to
            // mainHandler.
            @Override
            public void onDataUpdated(List<PeakItem> peaks) {
                // 使用mainHandler确保UI更新在主线程执行
                mainHandler.post(() -> {
                    // 更新最近的山峰数据
                    updateNearbyPeaks();
                });
            }
        };
        // Paired with the unregister in onDestroyView; the manager is a shared instance.
        peakDataManager.registerListener(peakDataListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared manager would otherwise keep this fragment and its views.
        peakDataManager.unregisterListener(peakDataListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 检查隐私协议是否同意，如果未同意则不启动传感器和定位
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (!mainActivity.isPrivacyAgreed()) {
                return; // 未同意隐私协议，不启动传感器和定位
            }
        }

        // 重置指南针相关数据
        lastRotateValue = 0f;
        // With lastRotateValue at 0, the next heading snaps the gauge into place without
        // animation. A null lastLocation makes the next fix pass the distance filter.
        lastLocation = null;

        // 注册传感器监听
        startSensors();

        // 注册位置更新
        startLocationUpdates();
    }

    /**
     * 更新系统状态栏颜色
     *
     * @param color 状态栏颜色
     */
    private void updateStatusBarColor(int color) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(color);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 注销传感器监听
        stopSensors();

        // 停止位置更新
        stopLocationUpdates();

        // 取消动画
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            // Stops an unfinished rotation from still moving the view after the fragment is
            // paused.
            rotationAnimator.cancel();
        }
    }

    /**
     * 启动传感器监听
     */
    private void startSensors() {
        // 注册方向传感器
        sensorService.startOrientationListening(new SensorService.OrientationCallback() {
            @Override
            public void onOrientationChanged(float azimuth, float pitch, float roll) {
                // 检查角度变化是否值得更新UI
                if (Math.abs(lastOrientationUpdateValue - azimuth) % 360 > 1.0f) {
                    updateCompassRotation(azimuth);
                    updateOrientationText(azimuth);

                    // 更新上次更新时的方位角值
                    lastOrientationUpdateValue = azimuth;
                }
            }
        });

        // 注册气压传感器
        sensorService.startBarometerListening(new SensorService.BarometerCallback() {
            @Override
            public void onPressureChanged(float pressure) {
                // 更新气压和计算氧气浓度
                pressureText.setText(String.format("%.2f hPa", pressure));
                // The oxygen figure comes from the pressure alone and is shown with two decimals
                // and a percent sign.
                double oxygenRatio = CommonUtils.calculateOxygenRatio(pressure);
                if (oxygenText != null) {
                    oxygenText.setText(String.format("%.2f%%", oxygenRatio));
                }
            }
        });

        // 注册磁场传感器
        sensorService.startMagneticFieldListening(new SensorService.MagneticFieldCallback() {
            @Override
            public void onMagneticFieldChanged(float x, float y, float z) {
                // 计算磁场强度
                double magnitude = Math.sqrt(x * x + y * y + z * z);
                // Euclidean length of the three axis values. For example, (3, 4, 0) gives 5.00 μT.
                magneticText.setText(String.format("%.2f μT", magnitude));
            }
        });

        // 注册光线传感器
        sensorService.startLightListening(new SensorService.LightCallback() {
            @Override
            public void onLightChanged(float light) {
                // 更新光线强度
                lightText.setText(String.format("%.2f lux", light));
            }
        });
    }

    /**
     * 停止传感器监听
     */
    private void stopSensors() {
        sensorService.stopOrientationListening();
        sensorService.stopBarometerListening();
        sensorService.stopMagneticFieldListening();
        sensorService.stopLightListening();
    }

    /**
     * 启动位置更新
     */
    private void startLocationUpdates() {
        // Without fine-location permission nothing is registered, currentLocation stays null, and
        // the gauge never gets a location or peaks.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            locationService.startLocationListening(new LocationService.LocationCallback() {
                @Override
                public void onLocationChanged(Location location) {
                    // currentLocation is stored on every fix, but the UI only refreshes after a
                    // move of more than 100 m.
                    currentLocation = location;

                    // 设置最小距离变化阈值为100米
                    float minDistanceThreshold = 100f;

                    // 检查位置是否变化超过阈值
                    if (lastLocation == null || lastLocation.distanceTo(location) > minDistanceThreshold) {
                        // 使用mainHandler确保UI更新在主线程执行
                        mainHandler.post(() -> {
                            updateCompassGauge();
                            updateNearbyPeaks();
                        });
                        // The reference is updated at once, before the posted refresh runs, so
                        // later fixes are measured from this location.
                        lastLocation = location;
                    }
                }

                @Override
                public void onLocationError(String error) {
                    // 忽略位置错误
                }
            });
        }
    }

    /**
     * 停止位置更新
     */
    private void stopLocationUpdates() {
        locationService.stopLocationListening();
    }

    /**
     * 更新指南针旋转
     */
    private void updateCompassRotation(float azimuth) {
        // lastRotateValue is a running angle that is not wrapped to 360. This lets the gauge take
        // the short way across north instead of spinning back.
        if (compassGaugeView != null) {
            // 初始化时直接设置旋转角度，不使用动画
            if (lastRotateValue == 0) {
                // 将方位角换算到(-180, 180]区间
                float modifiedAzimuth = (azimuth > 180) ? azimuth - 360 : azimuth;
                // First reading after a reset, or whenever lastRotateValue is exactly 0. For
                // example, heading 270 becomes -90, and the view is set to rotation 90 at once.
                currentAzimuth = modifiedAzimuth;
                lastRotateValue = modifiedAzimuth;

                // 取反方位角用于旋转
                float rotateValue = -modifiedAzimuth;

                // 直接设置旋转角度，无需动画
                compassGaugeView.setRotation(rotateValue);
                return;
            }

            // 计算与上一个值的差异，上一个值可能已转过多圈，先换算到[0, 360)
            float diff = azimuth - (lastRotateValue % 360 + 360) % 360;

            // 处理跨度超过180度的情况
            if (diff > 180) {
                // The step is kept between -180 and 180. Example: lastRotateValue 370 wraps to 10;
                // heading 355 gives diff 345, which becomes -15, so the new value is 355. Example:
                // -10 wraps to 350; heading 5 gives -345, which becomes +15, so the new value is
                // 5.
                diff -= 360;
            } else if (diff < -180) {
                diff += 360;
            }

            // 更新角度值
            float newModified = lastRotateValue + diff;
            // The running value can leave the 0 to 360 range after several turns. The % 360 wrap
            // above makes each new diff correct anyway.
            lastRotateValue = newModified;

            // 更新当前方位角
            currentAzimuth = newModified;

            // 由于UI显示方向与传感器方向相反，所以取反旋转角度
            float rotateValue = -newModified;

            // 停止当前动画，防止动画堆积
            if (rotationAnimator != null && rotationAnimator.isRunning()) {
                // Cancelling leaves the view at its mid-animation angle, which the next animator
                // starts from.
                rotationAnimator.cancel();
            }

            // 创建旋转动画
            rotationAnimator = ObjectAnimator.ofFloat(compassGaugeView, "rotation",
                    compassGaugeView.getRotation(), rotateValue);

            // 基于角度变化大小计算动画时长，变化越大，动画越长
            // 最小50ms，最大200ms，实现动态持续时间
            long duration = Math.min(200, Math.max(50, (long) (Math.abs(diff) * 5)));
            // Duration is 5 ms per degree, clamped to 50–200 ms. A 2° step takes 50 ms, 15° takes
            // 75 ms, and 60° takes 300 ms, clamped to 200 ms.
            rotationAnimator.setDuration(duration);

            // 设置平滑插值器
            rotationAnimator.setInterpolator(rotationInterpolator);

            // Starting from getRotation() rather than the last target keeps the motion smooth
            // after a cancel.
            rotationAnimator.start();
        }
    }

    /**
     * 更新方位文本和方位名称
     */
    private void updateOrientationText(float azimuth) {
        // Both labels use the raw sensor heading, not the running rotation value.
        String direction = CommonUtils.calDirectionStr(azimuth, 0);
        String resDirection = calDirectionRes(azimuth);
        if (orientationText != null) {
            orientationText.setText(direction);
        }
        if (orientationResText != null) {
            orientationResText.setText(resDirection);
        }
    }

    /**
     * 更新指南针仪表盘
     */
    private void updateCompassGauge() {
        // Skipped until a location exists. It is only called from the location callback, after
        // currentLocation is set.
        if (compassGaugeView != null && currentLocation != null) {
            compassGaugeView.updateCurrentLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    /**
     * 更新最近的山峰数据
     */
    private void updateNearbyPeaks() {
        // Needs both a location and loaded peak data. Whichever of the two arrives second fills in
        // the gauge.
        if (currentLocation != null && peakDataManager.isDataLoaded()) {
            // 获取最近的3个山峰用于指南针展示
            nearbyPeaks = peakDataManager.getNearbyPeaks(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    3);
            // 同时更新指南针展示最近的三个山峰
            if (compassGaugeView != null && nearbyPeaks != null) {
                compassGaugeView.updateNearbyPeaks(nearbyPeaks);
            }
        }
    }


    /**
     * 计算方位名称
     *
     * @param angle 方位角度值
     * @return 方位名称的字符串资源
     */
    public String calDirectionRes(double angle) {
        // Eight sectors, each 40 or 50 degrees wide: north is above 335 or up to 25. For example,
        // 30 gives northeast, 340 gives north, and -30 also falls in north.
        if (angle <= 25 || angle > 335) { // 北
            return getResources().getString(R.string.orient_north);
        } else if (angle <= 65 && angle > 25) { // 东北
            return getResources().getString(R.string.orient_northeast);
        } else if (angle <= 115 && angle > 65) { // 东
            return getResources().getString(R.string.orient_east);
        } else if (angle <= 155 && angle > 115) { // 东南
            return getResources().getString(R.string.orient_southeast);
        } else if (angle <= 205 && angle > 155) { // 南
            return getResources().getString(R.string.orient_south);
        } else if (angle <= 245 && angle > 205) { // 西南
            return getResources().getString(R.string.orient_southwest);
        } else if (angle <= 295 && angle > 245) { // 西
            return getResources().getString(R.string.orient_west);
        } else if (angle <= 335 && angle > 295) { // 西北
            return getResources().getString(R.string.orient_northwest);
        } else {
            // Any finite angle matches a sector above, so only NaN reaches this fixed literal; it
            // is not read from resources.
            return "北";
        }
    }
}
