/*
 * Backs a list of price options, tracks which one is selected, and reports each click with that
 * option's gold price. A click sends the position and price to the callback, stores the position
 * in mSelected, then calls notifyDataSetChanged so every visible row redraws with only the chosen
 * one marked. getSelectedItemIndex exposes the same index to the owner.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlebex.idolinkz.ItemAvatarPriceCallback;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.ItemAvatarPriceModel;

import java.util.ArrayList;

public class ItemAvatarPriceAdapter extends BaseAdapter {
    private ArrayList<ItemAvatarPriceModel> avatarPricing = new ArrayList<ItemAvatarPriceModel>();
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    private ItemAvatarPriceCallback mCallback;

    /**
     * Index of the selected option. It starts at 0, so the first option counts as selected before
     * any click, even when the list is empty.
     */
    private int mSelected;

    public ItemAvatarPriceAdapter(Activity context, ArrayList<ItemAvatarPriceModel> avatarPricing, ItemAvatarPriceCallback callback) {
        mContext = context;
        this.avatarPricing = avatarPricing;
        this.mCallback = callback;

        this.mSelected = 0;

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return avatarPricing.size();
    }

    @Override
    public Object getItem(int position) {
        return avatarPricing.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedItemIndex() {
        return mSelected;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Each row view is inflated once, and its TextView is cached in the view's tag so recycled
        // rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_avatar_pricing_item, null);
            holder.priceTV = (TextView) convertView.findViewById(R.id.priceTV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final ItemAvatarPriceModel avatarPricingData = (ItemAvatarPriceModel) getItem(position);
        if (avatarPricingData != null) {
            holder.priceTV.setText(avatarPricingData.getText());

            // The listener is reattached on every getView because a recycled view may have served
            // another position. It captures this call's final position and data.
            holder.priceTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.onItemSelected(position, avatarPricingData.getPriceGold());
                    }
                    // The callback runs before this assignment, so a getSelectedItemIndex call
                    // made inside onItemSelected still returns the previous index.
                    mSelected = position;
                    notifyDataSetChanged();
                }
            });

            // The selected state is set in both branches so a recycled view never keeps another
            // row's highlight.
            if (position == mSelected) {
                holder.priceTV.setSelected(true);
            } else {
                holder.priceTV.setSelected(false);
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        protected TextView priceTV;
    }
}
