/*
 * Shows the report screen. It inflates the layout and lets content draw under transparent status
 * and navigation bars, while keeping the navigation bar visible. It pads the root layout by the
 * top system-bar inset, and on first creation it places a ReportFragment in the container, which
 * handles the report UI. The system-bar setup runs in onCreate and again in onResume, so the bar
 * settings are restored each time the screen returns to the foreground.
 */
package com.torlerel.climbpeakandroid;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torlerel.climbpeakandroid.data.PunchInDataManager;
import com.torlerel.climbpeakandroid.ui.ReportFragment;

/**
 * 报告页面Activity
 */
public class ReportActivity extends AppCompatActivity {
    
    /**
     * Root view from the layout; if the layout has no root_layout id this stays null and no inset
     * padding is applied.
     */
    private View rootLayout;
    private PunchInDataManager punchInDataManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the two setup calls, since both look up views with
        // findViewById.
        setContentView(R.layout.activity_report);
        
        // 设置边到边显示
        setupWindowInsets();
        
        // 设置透明系统栏
        setupImmersiveMode();
        
        // 初始化数据管理器
        punchInDataManager = PunchInDataManager.getInstance(this);
        
        // 使用Fragment替换容器，让ReportFragment处理所有UI逻辑
        if (savedInstanceState == null) {
            // Runs only on a fresh start, because after recreation the FragmentManager restores
            // the existing ReportFragment; replacing it again would throw away the restored
            // instance and its state.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.report_fragment_container, new ReportFragment())
                .commit();
        }
    }
    
    /**
     * 设置透明系统栏，让内容延伸到系统栏下方
     */
    private void setupImmersiveMode() {
        // 设置WindowInsets监听
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            // Returns the insets unchanged, so dispatch still continues to the content's children,
            // including the root layout's own listener.
            return windowInsets;
        });
        
        // 清除半透明系统栏标志
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        
        // 由窗口绘制系统栏背景，并设为透明
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        
        // 在Android 10及以上版本中，关闭导航栏颜色对比度强制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This call needs API 29. Without it the system may draw a translucent scrim behind
            // the navigation bar even though its color is transparent.
            getWindow().setNavigationBarContrastEnforced(false);
        }
        
        // 在Android 8.0及以上版本中，设置导航栏图标颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 清除浅色导航栏标志，使用浅色图标
            getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        
        // 让布局延伸到状态栏和导航栏下方
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        
        // 保持导航栏可见，不使用沉浸模式
        int visibility = (getWindow().getDecorView().getSystemUiVisibility() | flags)
                & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        
        // Net effect: the stable, hide-navigation-layout and fullscreen-layout bits are set, and
        // the hide-navigation and immersive bits are cleared, so content extends under both bars
        // while the bars stay shown.
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }
    
    /**
     * 设置边到边显示，确保正确处理系统窗口插值
     */
    private void setupWindowInsets() {
        rootLayout = findViewById(R.id.root_layout);
        if (rootLayout != null) {
            // 设置窗口插值监听，确保内容不被系统栏遮挡
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                // 获取系统栏的插值
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                
                // 应用顶部内边距，确保状态栏不会遮挡主要内容
                v.setPadding(
                    v.getPaddingLeft(),
                    systemBarsInsets.top,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
                );
                
                // Top padding is overwritten with the current inset on every pass, so repeated
                // inset dispatches do not add up; left, right and bottom padding keep their
                // earlier values.
                return insets;
            });
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 每次恢复页面时重新应用系统栏设置
        setupImmersiveMode();
    }
}
