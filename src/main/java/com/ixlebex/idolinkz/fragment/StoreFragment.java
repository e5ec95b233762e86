/*
 * Inflates the store layout and connects its view pager to the tab strip.
 */
package com.ixlebex.idolinkz.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.adapter.StorePagerAdapter;

/**
 * Store page of the home pager: VIP and Avatar tabs.
 */
public class StoreFragment extends BasePageFragment {

    @Override
    protected int getTitle() {
        return R.string.store;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store, container, false);

        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        // The child fragment manager is used because the tab pages are nested fragments owned by
        // this fragment and follow its lifecycle.
        pager.setAdapter(new StorePagerAdapter(getChildFragmentManager(), getActivity()));

        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabs);
        // Tabs are created from the adapter's page titles and kept in step with swipes and taps.
        tabs.setupWithViewPager(pager);

        return v;
    }
}
