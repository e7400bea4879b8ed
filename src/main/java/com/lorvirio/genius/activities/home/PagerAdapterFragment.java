/*
 * Supplies the home pager's two tabs, a new SmartAlarmsList at position 0 and a ClassicAlarmsList
 * at any other position, with both the count and the titles taken from TAB_TITLES.
 */
package com.lorvirio.genius.activities.home;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorvirio.genius.activities.home.classic.ClassicAlarmsList;
import com.lorvirio.genius.activities.home.smart.SmartAlarmsList;

/**
 * The home page's two tabs: smart alarms first, classic alarms second (HomePageTabView selects
 * tab 1 for the classic extra).
 */
public class PagerAdapterFragment extends FragmentPagerAdapter {

    private static final String[] TAB_TITLES = {"Smart", "Classic"};
    public PagerAdapterFragment(Context context, FragmentManager fragmentManager) {
        // Only the visible tab's fragment is resumed; the other stays at most started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new SmartAlarmsList() : new ClassicAlarmsList();
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return TAB_TITLES[position];
    }
}
