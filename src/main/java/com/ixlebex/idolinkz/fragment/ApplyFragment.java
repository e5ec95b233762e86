/*
 * Page fragment that inflates the static list_item_quickapply layout and adds no behaviour. Its
 * page title is the feed string resource.
 */
package com.ixlebex.idolinkz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlebex.idolinkz.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class ApplyFragment extends BasePageFragment{

    @Override
    public int getTitle() {
        // Returns a string resource id, not text, so the caller must resolve it.
        return R.string.feed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate layout
        View v = inflater.inflate(R.layout.list_item_quickapply, container, false);
        // The view is returned with no listeners or data bound.
        return v;
    }
}
