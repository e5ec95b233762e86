/*
 * Fragment pager adapter that serves the prebuilt fragments held in a PagesBuilder.
 */
package com.ixlebex.idolinkz.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixlebex.idolinkz.utils.PagesBuilder;

/**
 * One page per entry of the PagesBuilder, in the order they were added.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final PagesBuilder mPages;

    public MainPagerAdapter(FragmentManager fm, PagesBuilder pages) {
        super(fm);
        mPages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position exists yet, so
        // the builder's instance is returned rather than a new one.
        return mPages.get(position).fragment;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
