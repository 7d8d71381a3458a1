/*
 * Supplies the two main tabs to a view pager: position 0 is HomeFragment and any other position is
 * PerAppFragment, each titled from TAB_TITLES.
 */
package com.ss.smarttoggle.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ss.smarttoggle.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2};
    private final Context mContext;

    public SectionsPagerAdapter (Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem (int position) {
        if (position == 0) return new HomeFragment();
        return new PerAppFragment();
    }

    @Override
    public CharSequence getPageTitle (int position) {
        // position indexes TAB_TITLES directly, so getCount has to stay equal to the array length;
        // a third page would throw ArrayIndexOutOfBoundsException here.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount () {
        return 2;
    }
}
