/*
 * Reacts to tab selection by passing a Main or Log label to the analytics tracker and moving the
 * view pager to the same position.
 */
package com.seldetec.vpn.seldetec;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.google.android.gms.analytics.Tracker;

final class TabAnalyticsListener implements TabLayout.OnTabSelectedListener {
    private MainActivity mainActivity;
    private Tracker tracker;
    private ViewPager viewPager;

    TabAnalyticsListener(MainActivity mainActivity, Tracker tracker, ViewPager viewPager) {
        this.mainActivity = mainActivity;
        this.tracker = tracker;
        this.viewPager = viewPager;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // Only positions 0 and 1 reach the tracker; any other position skips it but still moves
        // the pager.
        switch (tab.getPosition()) {
            case 0:
                tracker.a("Main Tab");
                tracker.a(new com.google.android.gms.analytics.i().a());
                break;
            case 1:
                tracker.a("Log Tab");
                tracker.a(new com.google.android.gms.analytics.i().a());
                break;
            default:
                break;
        }
        // Passing true makes the pager scroll smoothly to the selected page.
        this.viewPager.setCurrentItem(tab.getPosition(), true);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    final public void onTabReselected(TabLayout.Tab tab) {
    }
}
