/*
 * Serves four ranking pages (day, week, month and all-time) to a view pager. getItem,
 * instantiateItem and getPageTitle all use the same position order, 0 to 3. instantiateItem
 * records whichever fragment the fragment manager actually returns for each position. That lets
 * the update methods pass a fresh JSONArray to the fragment instance the pager holds, even when
 * the manager reuses an existing one instead of the constructor's. Page titles come from string
 * resources and are upper-cased in the default locale.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.fragment.Top20AllFragment;
import com.ixlebex.idolinkz.fragment.Top20DayFragment;
import com.ixlebex.idolinkz.fragment.Top20MonthFragment;
import com.ixlebex.idolinkz.fragment.Top20WeekFragment;

import java.util.Locale;

import org.json.JSONArray;

public class Top20PagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept only so getPageTitle can read the title strings from resources.
     */
    private Context mContext;
    /**
     * These four references start as the constructor's instances, and instantiateItem replaces
     * them. Each update method calls through the reference stored at the time of the call.
     */
    private Top20DayFragment top20DayFragment;
    private Top20WeekFragment top20WeekFragment;
    private Top20MonthFragment top20MonthFragment;
    private Top20AllFragment top20AllFragment;

    public Top20PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        // The fragments are built once here; instantiateItem swaps in any instance the manager
        // restores, so the update methods below reach the fragments the pager shows.
        top20DayFragment = new Top20DayFragment();
        top20WeekFragment = new Top20WeekFragment();
        top20MonthFragment = new Top20MonthFragment();
        top20AllFragment = new Top20AllFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 3 matches no case and returns null. getCount keeps the pager
        // within that range.
        Fragment top20Fragment = null;
        switch (position) {
            case 0:
                top20Fragment = top20DayFragment;
                break;
            case 1:
                top20Fragment = top20WeekFragment;
                break;
            case 2:
                top20Fragment = top20MonthFragment;
                break;
            case 3:
                top20Fragment = top20AllFragment;
                break;
        }
        return top20Fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns the fragment the manager already holds for this position, if
        // there is one, and calls getItem only when there isn't. The casts below rely on the
        // manager's fragment for each position being the same type getItem gives for it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                top20DayFragment = (Top20DayFragment) fragment;
                break;
            case 1:
                top20WeekFragment = (Top20WeekFragment) fragment;
                break;
            case 2:
                top20MonthFragment = (Top20MonthFragment) fragment;
                break;
            case 3:
                top20AllFragment = (Top20AllFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        // The default locale decides the case mapping, so characters whose upper case differs by
        // language follow the user's settings.
        Locale locale = Locale.getDefault();
        switch (position) {
            case 0:
                title = mContext.getResources().getString(R.string.top20_day_title).toUpperCase(locale);
                break;
            case 1:
                title = mContext.getResources().getString(R.string.top20_week_title).toUpperCase(locale);
                break;
            case 2:
                title = mContext.getResources().getString(R.string.top20_month_title).toUpperCase(locale);
                break;
            case 3:
                title = mContext.getResources().getString(R.string.top20_all_title).toUpperCase(locale);
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases in getItem, instantiateItem and getPageTitle.
        return 4;
    }

    /**
     * Goes to the day fragment held at call time. Before the pager has instantiated position 0,
     * that is the instance built in the constructor.
     */
    public void updateTop20DayFragment(JSONArray dataTalent) {
        top20DayFragment.updateDataTalent(dataTalent);
    }

    public void updateTop20WeekFragment(JSONArray dataTalent) {
        top20WeekFragment.updateDataTalent(dataTalent);
    }

    public void updateTop20MonthFragment(JSONArray dataTalent) {
        top20MonthFragment.updateDataTalent(dataTalent);
    }

    public void updateTop20AllFragment(JSONArray dataTalent) {
        top20AllFragment.updateDataTalent(dataTalent);
    }
}
