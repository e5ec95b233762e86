/*
 * Supplies the two store tabs, VIP first and avatar second, to a pager through
 * FragmentStatePagerAdapter, which asks getItem for a page only when it needs one and saves page
 * state itself. Tab titles come from string resources in upper case.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.fragment.StoreAvatarFragment;
import com.ixlebex.idolinkz.fragment.StoreVIPFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
 * one of the store tabs.
 */
public class StorePagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    private ArrayList<Fragment> fragments;

    public StorePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        // This list fixes the page count at two; getItem builds fresh fragments for the pages
        // instead of returning these instances.
        fragments = new ArrayList<Fragment>(){{
            add(new StoreVIPFragment());
            add(new StoreAvatarFragment());
        }};

    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position){
            case 0:
                return new StoreVIPFragment();
            case 1:
                return new StoreAvatarFragment();

        }

        // Positions other than 0 and 1 give null; getCount keeps the pager from asking for them.
        return null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Upper-casing uses the device's default locale, so the title letters follow that locale's
        // case rules.
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                return mContext.getResources().getString(R.string.store_vip).toUpperCase(l);
            case 1:
                return mContext.getResources().getString(R.string.store_avatar).toUpperCase(l);
        }
        return null;
    }
}
