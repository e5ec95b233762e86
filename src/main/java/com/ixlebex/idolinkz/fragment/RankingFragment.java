/*
 * Shows a fixed three-row ranking menu and opens TopActivity for the tapped row, passing a "type"
 * extra and the row's label as "title". The fragment is the adapter's click callback, so a row's
 * list position decides which screen opens.
 */
package com.ixlebex.idolinkz.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.TopActivity;
import com.ixlebex.idolinkz.adapter.ImageAndText;
import com.ixlebex.idolinkz.adapter.ImageAndTextAdapter;

import java.util.ArrayList;

public class RankingFragment extends BasePageFragment implements ImageAndTextAdapter.ImageAndTextViewHolder.ImageAndTextCallback {

    private RecyclerView rv;
    private ImageAndTextAdapter adapter;

    public static RankingFragment newInstance() {
        RankingFragment fragment = new RankingFragment();

        return fragment;
    }

    public RankingFragment()
    {

    }

    @Override
    public int getTitle() {
        return R.string.feed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ranking, container, false);

        rv = (RecyclerView)v.findViewById(R.id.rv);

        // rv must be assigned before init runs, because init sets its layout manager and adapter.
        init();

        return v;
    }

    private void init()
    {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        // The order of these entries fixes positions 0 to 2, which onClick maps to the three open
        // methods.
        ArrayList<ImageAndText> list = new ArrayList<ImageAndText>();
        list.add(new ImageAndText(getResources().getDrawable(R.drawable.icon_top_idol),"Top Idol"));
        list.add(new ImageAndText(getResources().getDrawable(R.drawable.icon_top_favorite),"Favorite Idol"));
        list.add(new ImageAndText(getResources().getDrawable(R.drawable.icon_top_bilionaire),"Top Billionaire"));

        adapter = new ImageAndTextAdapter(list, this);
        rv.setAdapter(adapter);
    }

    @Override
    public void onClick(int position)
    {
        // Position 0 opens Top Idol, 1 Favorite Idol and 2 Top Billionaire; any other position
        // does nothing.
        switch (position)
        {
            case 0:
                openTopIdol();
                break;
            case 1:
                openFavoriteIdol();
                break;
            case 2:
                openTopBillionaire();
                break;
            default:
                break;
        }
    }

    private void openTopIdol()
    {
        Intent intent = new Intent(getActivity(), TopActivity.class);
        // The three open methods differ only in the extras they send: type 0 "Top Idol", type 1
        // "Favorite Idol" and type 2 "Top Billionaire".
        intent.putExtra("type", 0);
        intent.putExtra("title", "Top Idol");
        startActivity(intent);
    }

    private void openFavoriteIdol()
    {
        Intent intent = new Intent(getActivity(), TopActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("title", "Favorite Idol");
        startActivity(intent);
    }

    private void openTopBillionaire()
    {
        Intent intent = new Intent(getActivity(), TopActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("title", "Top Billionaire");
        startActivity(intent);
    }
}
