/*
 * Shows gifts in an adapter-backed view, each row with the gift's name, its price as a whole
 * number and its image loaded as a bitmap by Glide. The constructor cuts the list to at most eight
 * gifts, and every method then reads that trimmed list.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.GiftModel;
import com.ixlebex.idolinkz.R;

import java.util.ArrayList;

public class GiftAdapter extends BaseAdapter {

    private Activity mContext;
    private ArrayList<GiftModel> giftList  = new ArrayList<>();

    public GiftAdapter(Activity context, ArrayList<GiftModel> giftList) {
        this.mContext = context;
        this.giftList = giftList;
        // Removes every gift past the eighth from the passed list itself, so the caller's list
        // shrinks too; for example, 11 gifts leave 8.
        int max_size = this.giftList.size();
        if(max_size > 8){
            this.giftList.subList(8, max_size).clear();
        }
    }

    @Override
    public int getCount() {
        return this.giftList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.giftList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if(rowView == null){
            // Rows are inflated only when no view is given for reuse; a reused row has all three
            // of its views overwritten below.
            rowView = mContext.getLayoutInflater().inflate(R.layout.gift_item, parent, false);
        }

        GiftModel gift = (GiftModel)getItem(position);

        TextView giftNameTV = (TextView) rowView.findViewById(R.id.giftNameTV);
        giftNameTV.setText(gift.getGiftName());

        TextView giftPriceTV = (TextView) rowView.findViewById(R.id.giftPriceTV);
        // The cast to long drops any fraction of the price before it is displayed.
        giftPriceTV.setText(String.valueOf((long)gift.getGiftPrice()));

        ImageView giftImage = (ImageView) rowView.findViewById(R.id.giftImage);
        Glide.with(mContext).load(gift.getGiftImage()).asBitmap().into(giftImage);

        return rowView;
    }
}
