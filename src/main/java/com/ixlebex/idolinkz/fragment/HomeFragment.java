/*
 * Builds the home screen from five pages shown in a DisableableViewPager under a
 * NavigationTabStrip. onCreateView finds both views, fills the PagesBuilder list, attaches the
 * pager adapter, and only then binds the tab strip to the pager, because each step relies on the
 * one before.
 */
package com.ixlebex.idolinkz.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.adapter.MainPagerAdapter;
import com.ixlebex.idolinkz.utils.PagesBuilder;
import com.ixlebex.idolinkz.viewer.DisableableViewPager;
import com.gigamole.navigationtabstrip.NavigationTabStrip;

public class HomeFragment extends BasePageFragment {
    @Override
    public int getTitle() {
        return R.string.app_name;
    }

    private NavigationTabStrip mTabs;

    DisableableViewPager mPager;

    private PagesBuilder mPages;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        mTabs = (NavigationTabStrip) v.findViewById(R.id.tabs);
        mPager = (DisableableViewPager) v.findViewById(R.id.pager);

        setupPages();
        setupPager();

        setUI();


        return v;
    }

    private void setupPages() {
        // The order of the adds sets the page order: index 0 is IdolFragment and index 4 is
        // RankingFragment, matching the five titles in setUI.
        mPages = new PagesBuilder(5);
        mPages.add(new PagesBuilder.Page(R.id.drawer_home, R.mipmap.tab_main, R.string.home, new IdolFragment()));

        mPages.add(new PagesBuilder.Page(R.id.drawer_home, R.mipmap.tab_main, R.string.follow, new FollowFragment()));

        mPages.add(new PagesBuilder.Page(R.id.drawer_pesan, R.mipmap.tab_chat, R.string.chat, new MyTimeLineFragment()));

        mPages.add(new PagesBuilder.Page(R.id.drawer_pesan, R.mipmap.tab_chat, R.string.store, new StoreFragment()));

        mPages.add(new PagesBuilder.Page(R.id.drawer_feed, R.mipmap.tab_chat, R.string.feed, new RankingFragment()));
    }


    private void setUI() {
        // Titles are plain strings matched to pages only by position, so reordering setupPages
        // needs the same change here.
        mTabs.setTitles("Live", "Follow", "Timeline", "Store", "Ranking");
        mTabs.setStripType(NavigationTabStrip.StripType.LINE);
        mTabs.setStripWeight(4);
        // Runs after setupPager so the strip binds to a pager that already has its adapter; 0
        // selects the first page.
        mTabs.setViewPager(mPager, 0);
    }



    private void setupPager() {
        // Uses the child fragment manager because the pages are nested inside this fragment.
        mPager.setAdapter(new MainPagerAdapter(getChildFragmentManager(), mPages));
        // With five pages the limit is 4, the largest number of pages that can lie beside any one
        // page.
        mPager.setOffscreenPageLimit(mPages.size() - 1); // keep every page alive
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound to each new view here and released in onDestroyView.
        ButterKnife.bind(this,view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ButterKnife.unbind(this);
    }
}
