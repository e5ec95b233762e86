/*
 * Gives a pager one EmoticonFragment per emoticon category, with the page count fixed when the
 * adapter is built. Each page gets the shared callback and its own index, and every tab is titled
 * "E".
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixlebex.idolinkz.fragment.EmoticonFragment;

public class EmoticonPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private int count;
    private EmoticonFragment.EmoticonInterface callback;

    public EmoticonPagerAdapter(FragmentManager fm, Context c, int numberOfCategory, EmoticonFragment.EmoticonInterface mCallback) {
        super(fm);
        this.callback = mCallback;
        mContext = c;
        count = numberOfCategory;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        EmoticonFragment fragment = EmoticonFragment.newInstance(position, callback);
        Bundle args = new Bundle();
        // setArguments replaces the fragment's arguments with a bundle holding only the page index
        // under "index".
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "E";
    }

    @Override
    public int getCount() {
        // Fixed at construction; a different number of categories needs a new adapter.
        return count;
    }
}
