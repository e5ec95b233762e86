/*
 * Splits a gift list into pages of eight, one GiftFragment per page, for a
 * FragmentStatePagerAdapter. The constructor computes the page count, and getItem cuts out each
 * page's slice and hands it to a new fragment along with the activity and callback.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixlebex.idolinkz.GiftInterface;
import com.ixlebex.idolinkz.GiftModel;
import com.ixlebex.idolinkz.fragment.GiftFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GiftPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<GiftModel> allGift = new ArrayList<>();
    /**
     * Because this field is static, each constructor given a callback replaces it for all
     * instances, and pages receive whichever callback was set last.
     */
    private static GiftInterface giftCallback;
    private GiftModel selectedGift;
    private Activity activity;

    private int pagerCount=1;
    private int perPageGift=8;
    private Random random = new Random();

    /**
     * Leaves the gift list empty with one page, and activity stays null.
     */
    public GiftPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public GiftPagerAdapter(FragmentManager fm, ArrayList<GiftModel> gifts, Activity context, GiftInterface callback) {
        super(fm);
        giftCallback = callback;
        activity = context;

        allGift = gifts;
        if(allGift.size()==0){
            pagerCount = 1;
        }else{
            // This is the ceiling of size divided by eight. For example, 17 gifts give (16/8)+1 =
            // 3 pages, and 8 gifts give 1.
            pagerCount = ((allGift.size()-1)/perPageGift)+1;
        }
    }

    @Override
    public Fragment getItem(int page) {
        int start = page * perPageGift;

        // get gift per page
        GiftFragment gf;
        if(allGift.size()==0){
            // An empty gift list still yields one page with no gifts.
            gf = GiftFragment.newInstance(new ArrayList<GiftModel>(), page, activity, giftCallback);
        }else{
            // Clamps the last page; for example, page 2 of 17 gifts covers indices 16 to 17. The
            // slice is copied into a new list so the fragment does not keep a view onto allGift.
            int end = (start+perPageGift)>allGift.size()?allGift.size():(start+perPageGift);
            List<GiftModel> currentList = allGift.subList(start, end);
            gf = GiftFragment.newInstance(new ArrayList<GiftModel>(currentList), page, activity, giftCallback);
        }

        return gf;
    }

    @Override
    public int getCount() {
        return pagerCount;
    }
}
