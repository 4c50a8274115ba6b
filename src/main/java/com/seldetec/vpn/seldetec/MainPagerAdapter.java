/*
 * Feeds a two-page pager with fragments from MainActivity's static fields and titles them "Home"
 * and "Subscription". No fragments are created here, so getItem returns null if a field is still
 * unset.
 */
package com.seldetec.vpn.seldetec;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public final class MainPagerAdapter extends FragmentPagerAdapter {
    private MainActivity activity;

    public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);

        this.activity = activity;
    }

    @Override
    public final Fragment getItem(int pagerPosition) {

        Fragment fragment;
        switch (pagerPosition) {
            case 0:
                fragment = MainActivity.homeFragment;
                break;
            // Any position except 0, such as 1 or an index past the count, yields the subscription
            // fragment.
            default:
                fragment = MainActivity.subscriptionFragment;
                break;
        }

        return fragment;
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Home";
            default:
                return "Subscription";
        }
    }
}
