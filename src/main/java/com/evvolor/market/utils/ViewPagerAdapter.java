/*
 * Fragment pager adapter backed by two parallel lists, so page i shows fragments[i] titled
 * titles[i]. addFragment appends to both at once to keep the indexes in step; getCount and getItem
 * read the fragment list, getPageTitle the title list.
 */
package com.evvolor.market.utils;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment f, String title) {
        // Both lists grow together, so a title index always exists for every fragment index.
        fragments.add(f);
        titles.add(title);
    }

    public int getCount() {
        return fragments.size();
    }

    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
