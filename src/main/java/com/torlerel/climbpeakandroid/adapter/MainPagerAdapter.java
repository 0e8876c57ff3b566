package com.torlerel.climbpeakandroid.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.torlerel.climbpeakandroid.ui.AltitudeFragment;
import com.torlerel.climbpeakandroid.ui.CompassFragment;
import com.torlerel.climbpeakandroid.ui.PunchInFragment;

/**
 * 主页面ViewPager2适配器：海拔、指南针、打卡三个页面，顺序与MainActivity的Tab一致
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 1 gives the compass page and 2 the punch-in page. Position 0, and any other
        // value, falls through to the altitude page, so this method never returns null.
        switch (position) {
            case 1:
                return new CompassFragment();
            case 2:
                return new PunchInFragment();
            default:
                return new AltitudeFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
