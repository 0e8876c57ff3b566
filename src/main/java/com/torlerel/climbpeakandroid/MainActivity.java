/*
 * Hosts the app's main screen: three swipeable tab pages, gated first by a privacy agreement and
 * then by location permission. onCreate gets the shared location, sensor and peak-data services,
 * loads peak data and builds the pager and tabs. It then reads a stored privacy flag; a missing
 * flag shows an agreement dialog, and agreeing stores the flag. Both routes lead to the location
 * permission check, which either requests permission through an explanation dialog or goes
 * straight to startServices. Edge-to-edge system bars are applied at creation and again on every
 * resume, and sensors are released when the activity is destroyed.
 */
package com.torlerel.climbpeakandroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.torlerel.climbpeakandroid.adapter.MainPagerAdapter;
import com.torlerel.climbpeakandroid.data.PeakDataManager;
import com.torlerel.climbpeakandroid.service.LocationService;
import com.torlerel.climbpeakandroid.service.SensorService;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class MainActivity extends AppCompatActivity {

    /**
     * Identifies this activity's location request; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    /**
     * In-memory flag only, set when the stored preference is found or the user taps agree; the
     * preference key, not this field, is what survives restarts.
     */
    private boolean privacyAgreed = false;
    
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private MainPagerAdapter pagerAdapter;
    
    private LocationService locationService;
    private SensorService sensorService;
    private PeakDataManager peakDataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // 初始化服务
        locationService = LocationService.getInstance(this);
        // All three services come from getInstance, and the activity is passed as the context for
        // the first two.
        sensorService = SensorService.getInstance(this);
        peakDataManager = PeakDataManager.getInstance();

        // Peak data is loaded before setupUI creates the pager, and the privacy check runs only
        // after the UI exists, so its dialog appears over the built screen.
        peakDataManager.loadPeakData(this);

        // 初始化UI
        setupUI();
        
        // 检查隐私同意状态
        checkPrivacyAgreement();
        
        // 设置沉浸式状态栏和导航栏
        setupImmersiveMode();
        
    }
    
    private void setupUI() {
        // 初始化视图
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        
        // 设置适配器
        pagerAdapter = new MainPagerAdapter(this);
        // The adapter must be set before TabLayoutMediator.attach, which throws if the ViewPager2
        // has no adapter.
        viewPager.setAdapter(pagerAdapter);
        
        // 连接TabLayout和ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // 设置Tab图标和标题
            switch (position) {
                // Only positions 0 to 2 get an icon and title; any other position the adapter
                // reports would produce a blank tab.
                case 0:
                    tab.setIcon(R.drawable.ic_altitude);
                    tab.setText(R.string.tab_altitude);
                    break;
                case 1:
                    tab.setIcon(R.drawable.ic_compass);
                    tab.setText(R.string.tab_compass);
                    break;
                case 2:
                    tab.setIcon(R.drawable.ic_flag);
                    tab.setText(R.string.tab_punchin);
                    break;
            }
        }).attach();
        
        // 设置窗口Insets
        setupWindowInsets();
    }
    
    /**
     * 设置窗口Insets处理
     */
    private void setupWindowInsets() {
        // Because setupImmersiveMode lets content draw under the system bars, the tab strip takes
        // the bottom system-bar inset as its padding, for example 48 px of padding above a 48 px
        // navigation bar; the insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(tabLayout, (view, windowInsets) -> {
            // 应用底部Inset作为底部导航栏的内边距
            view.setPadding(0, 0, 0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return windowInsets;
        });
    }
    
    private void checkPrivacyAgreement() {
        // 检查SharedPreferences中是否已同意隐私协议
        android.content.SharedPreferences preferences = getSharedPreferences("privacy_prefs", MODE_PRIVATE);
        // A missing key reads as false, so a first launch or cleared app data always shows the
        // dialog.
        boolean isPrivacyAgreed = preferences.getBoolean("privacy_agreed", false);
        
        if (!isPrivacyAgreed) {
            // 显示隐私协议弹窗
            showPrivacyDialog();
        } else {
            // 已同意隐私协议，直接继续后续流程
            privacyAgreed = true;
            checkAndRequestPermissions();
        }
    }
    
    /**
     * 保存隐私协议同意状态
     */
    private void savePrivacyAgreement() {
        android.content.SharedPreferences preferences = getSharedPreferences("privacy_prefs", MODE_PRIVATE);
        // apply writes asynchronously, and only true is ever written, so nothing here withdraws a
        // stored agreement.
        preferences.edit().putBoolean("privacy_agreed", true).apply();
    }
    
    private void showPrivacyDialog() {
        // 构建包含可点击链接的隐私协议内容
        String privacyText = getString(R.string.privacy_agreement_content) + "\n" + 
                           getString(R.string.privacy_agreement_link);
        
        SpannableString spannableString = new SpannableString(privacyText);
        // indexOf finds the first occurrence of the link text; with content of length 100 and a
        // 14-character link, start is 101 (after the newline at 100) and end is 115, unless the
        // content itself already contains the link text.
        int startIndex = privacyText.indexOf(getString(R.string.privacy_agreement_link));
        int endIndex = startIndex + getString(R.string.privacy_agreement_link).length();
        
        // 为链接添加点击事件
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 打开隐私协议链接
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_agreement_url)));
                // Tapping the link opens the configured URL with ACTION_VIEW in whatever app
                // handles it.
                startActivity(intent);
            }
        };
        // Exclusive-exclusive bounds keep text inserted at either edge outside the clickable
        // range.
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 设置链接颜色
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1698CE")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.privacy_agreement_title);
        
        // 创建自定义TextView以支持点击事件
        TextView messageView = new TextView(this);
        messageView.setText(spannableString);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // Padding and line spacing are raw pixels, while setTextSize(14) is in sp.
        messageView.setPadding(50, 30, 50, 30);
        messageView.setTextSize(14);
        messageView.setLineSpacing(8, 1.0f); // 增加行间距
        
        builder.setView(messageView);
        
        // Order matters: the field is set and the flag stored before the permission flow starts,
        // so an agreement is kept even if the user later leaves at the permission step.
        builder.setPositiveButton(R.string.agree, (dialog, which) -> {
            // 用户同意隐私协议
            privacyAgreed = true;
            // 保存隐私协议同意状态
            savePrivacyAgreement();
            // 继续后续流程
            checkAndRequestPermissions();
        });
        
        // Declining stores nothing, so the dialog returns on the next launch.
        builder.setNegativeButton(R.string.disagree, (dialog, which) -> {
            // 用户不同意隐私协议
            Toast.makeText(this, R.string.privacy_agreement_required, Toast.LENGTH_LONG).show();
            // 退出应用
            finish();
        });
        
        // Without this, back or an outside tap could dismiss the dialog and leave the flow stuck
        // with neither button's path taken.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // AlertDialog creates its buttons only once shown, so the colouring below has to follow
        // show().
        dialog.show();
        
        // 设置按钮字体颜色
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
     * Reached both from a stored agreement and from the agree button.
     */
    private void checkAndRequestPermissions() {
        // 检查位置权限
        if (!locationService.hasLocationPermission()) {
            // 显示自定义权限解释对话框
            showPermissionExplanationDialog();
        } else {
            // 已有权限，启动相关服务
            startServices();
        }
    }
    
    private void showPermissionExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_permission_dialog_title);
        builder.setMessage(R.string.location_permission_dialog_message);
        
        // Fine and coarse location are asked for in one call; the answer arrives in
        // onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST_CODE.
        builder.setPositiveButton(R.string.location_permission_dialog_confirm, (dialog, which) -> {
            // 用户同意后，请求权限
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 
                    LOCATION_PERMISSION_REQUEST_CODE);
        });
        
        builder.setNegativeButton(R.string.location_permission_dialog_reject, (dialog, which) -> {
            // 用户拒绝后，显示提示并退出应用
            Toast.makeText(this, R.string.location_permission_required, Toast.LENGTH_LONG).show();
            // Rejecting the explanation ends the activity, whereas denying the system prompt later
            // only shows a toast and keeps the screen open.
            finish();
        });
        
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // 设置按钮字体颜色
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(Color.parseColor("#1698CE"));
        }
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(Color.parseColor("#666666"));
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            boolean granted = true;
            // Every returned result must be granted; for example, fine denied but coarse granted
            // counts as refused.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            
            if (granted) {
                // 权限已授予，启动服务
                startServices();
            } else {
                // 权限被拒绝，显示提示
                Toast.makeText(this, R.string.location_permission_required, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Only checks the device location switch and warns when it is off; nothing else is started
     * here.
     */
    private void startServices() {
        // 检查定位开关是否开启
        if (!locationService.isLocationEnabled()) {
            Toast.makeText(this, R.string.error_location_failed, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * 设置沉浸式状态栏和导航栏：透明背景
     */
    private void setupImmersiveMode() {
        // 启用沉浸式模式
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // 设置状态栏和导航栏透明
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and the translucent flags cleared, for
        // the transparent bar colours below to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        
        // Android 10 (API level 29) 及以上版本的特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system from drawing its own contrast scrim behind the transparent
            // navigation bar.
            getWindow().setNavigationBarContrastEnforced(false);
        }
        
        // Android 8.0+ 支持浅色导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decorView = getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            // 清除浅色导航栏标志
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Clearing the light-navigation flag keeps navigation bar icons light on API 26 and
            // above.
            decorView.setSystemUiVisibility(flags);
        }
        
        // 根据亮色/深色模式设置系统栏样式
        int flags = getWindow().getDecorView().getSystemUiVisibility();

        // The flags are re-read from the decor view after the step above, so the cleared
        // light-navigation bit carries into the final value.
        Boolean isDarkMode = isSystemDarkMode(this);
        if (!isDarkMode) {
            // In light mode the status bar gets dark icons; in dark mode, or below API 29, the
            // flag is left as it was read.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; //深色图标
        }
        // 内容延伸到系统栏下方
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // 清除其他标志
        flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Hide and immersive flags are removed so the bars stay visible while the layout flags let
        // content extend beneath them.
        flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
        flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    
    @Override
    protected void onResume() {
        // Reapplied each time the activity comes back to the foreground, such as after returning
        // from the privacy link.
        super.onResume();
        // 重新设置沉浸式模式
        setupImmersiveMode();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放所有传感器资源
        sensorService.releaseAllSensors();
    }

    /**
     * 检测系统是否处于深色模式
     *
     * @param context 上下文对象
     * @return 是否为深色模式
     */
    public static Boolean isSystemDarkMode(Context context) {
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits; below API 29 the result
        // is always false, so the status bar then keeps its icons as read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 检测系统深色模式
            final int currentNightMode = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            return currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } else {
            // Android 9 及以下版本默认为亮色模式
            return false;
        }
    }

    public boolean isPrivacyAgreed() {
        // Stays false until a stored agreement is found or the user agrees in the dialog.
        return privacyAgreed;
    }

}
