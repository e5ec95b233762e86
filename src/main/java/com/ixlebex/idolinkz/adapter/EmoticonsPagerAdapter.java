/*
 * Pager of emoticon grids: each page builds its own grid adapter over that page's name list, and
 * all pages share one tap listener.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixlebex.idolinkz.R;

import java.util.ArrayList;

/**
 * One grid of emoticons per page; each inner list holds the asset file names of that page.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

    private Activity mActivity;
    private EmoticonsGridAdapter.KeyClickListener mListener;
    private ArrayList<ArrayList<String>> pages;

    public EmoticonsPagerAdapter(Activity activity, EmoticonsGridAdapter.KeyClickListener listener, ArrayList<ArrayList<String>> pages) {
        this.mActivity = activity;
        this.mListener = listener;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // One page per inner list, empty lists included.
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated detached; the explicit addView below is what puts the page in the pager.
        View layout = mActivity.getLayoutInflater().inflate(R.layout.emoticons_grid, container, false);

        GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
        grid.setAdapter(new EmoticonsGridAdapter(mActivity, pages.get(position), mListener));

        container.addView(layout);
        // The page view itself is the key object, which isViewFromObject compares by identity.
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages scrolled out of range are removed and later rebuilt from scratch by
        // instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
