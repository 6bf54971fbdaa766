/*
 * Serves a list of app list fragments to a pager, one page per fragment in the list's order, with
 * each page title taken from its fragment.
 */
package cn.tallarel.appplus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.tallarel.appplus.applist.AppListFragment;

import java.util.List;

/**
 * One page per app list; each page's title is its fragment's page title.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private List<AppListFragment> mFragments;

    public MainPagerAdapter(FragmentManager fm, List<AppListFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must lie within the list. The fragment already at that index is returned, not a
        // new one.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).getPageTitle();
    }
}
