/*
 * Shows one page of gifts in a grid and reports the tapped gift to a GiftInterface callback.
 * newInstance stores the gift list in the argument bundle, onCreate restores it, and onCreateView
 * binds it to a GiftAdapter. The selected gift, the page index and the callback live in static
 * fields, so every GiftFragment instance shares them, and the most recently constructed one sets
 * the callback and index for all.
 */
package com.ixlebex.idolinkz.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixlebex.idolinkz.GiftInterface;
import com.ixlebex.idolinkz.GiftModel;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.adapter.GiftAdapter;

import java.util.ArrayList;

/**
 * Needed because of the constructor that takes arguments. When the system recreates the fragment
 * it uses the empty constructor, which leaves activity null.
 */
@SuppressLint("ValidFragment")
public class GiftFragment extends Fragment {
    // Store instance variables
    private static final String ARG_GIFT = "color";
    /**
     * Starts empty, so a fragment created without arguments shows an empty grid.
     */
    private ArrayList<GiftModel> allGift = new ArrayList<GiftModel>();
    private View rootView;
    private Activity activity;
    private GridView giftsLayout;
    private static int fragmentIndex;
    private static GiftModel selectedGift;
    /**
     * Static, so the constructor of the newest fragment replaces the callback that every existing
     * instance calls on tap.
     */
    private static GiftInterface giftCallback;
    public GiftFragment() {
    }

    public GiftFragment(Activity activity,int fragmentIndex, GiftInterface giftCallback) {
        this.activity = activity;

        this.giftCallback = giftCallback;

        setFragmentIndex(fragmentIndex);
    }

    // newInstance constructor for creating fragment with arguments
    public static GiftFragment newInstance(ArrayList<GiftModel> gift, int fragmentIndex, Activity activity, GiftInterface callback) {
        GiftFragment fragmentFirst = new GiftFragment(activity,fragmentIndex,callback);
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_GIFT, gift);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    // Restore the gift list from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Replaces the default empty list; ARG_GIFT is the same key newInstance writes under.
            allGift = getArguments().getParcelableArrayList(ARG_GIFT);
        }
    }

    // Inflate the fragment layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.gift_layout, container, false);

        giftsLayout = (GridView) rootView.findViewById(R.id.giftGridLayout);

        // Falls back to getActivity() when the fragment was recreated through the no-argument
        // constructor and activity is null.
        GiftAdapter giftAdapter = new GiftAdapter(activity != null ? activity : getActivity(), allGift);
        giftsLayout.setAdapter(giftAdapter);
        giftsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Stored statically so getSelectedGift can read it without a fragment reference;
                // the callback is invoked only if one was set.
                selectedGift = allGift.get(position);
                if (giftCallback != null)
                    giftCallback.onSelectGift(selectedGift);
            }
        });
        return rootView;
    }

    public static int getFragmentIndex() {
        return fragmentIndex;

    }

    public static GiftModel getSelectedGift() {
        return selectedGift;
    }

    public static void setSelectedGift(GiftModel selectedGift) {
        GiftFragment.selectedGift = selectedGift;
    }

    /**
     * Shared by all instances, so each constructor call resets it to that fragment's index.
     */
    public static void setFragmentIndex(int fragmentIndex) {
        GiftFragment.fragmentIndex = fragmentIndex;
    }
}
