/*
 * Feeds a ListView with VIP purchase options from a list the caller owns, showing each option's
 * coin sum and duration. getView inflates a row only when no recycled view is offered, and it
 * caches the row's three views in a ViewHolder stored as the view's tag, so recycled rows skip the
 * lookups. Tapping a row hands its position back through the StoreVIPCallback, and the purchase
 * itself is left to whoever owns that callback.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.StoreVIPCallback;
import com.ixlebex.idolinkz.model.MoneyVIPModel;

import java.util.ArrayList;

public class MoneyVIPAdapter extends BaseAdapter {

    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<MoneyVIPModel> moneyList = new ArrayList();
    private StoreVIPCallback mCallback;

    public MoneyVIPAdapter(Activity c, ArrayList<MoneyVIPModel> moneyList, StoreVIPCallback callback) {
        mContext = c;
        // The caller's list is kept by reference, not copied, so the caller's edits to it show up
        // after notifyDataSetChanged. The empty list from the field initializer is replaced here.
        this.moneyList = moneyList;
        mCallback = callback;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return moneyList.size();
    }

    @Override
    public Object getItem(int position) {
        return moneyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.money_vip_item, null);

            mHolder.rootView = (LinearLayout)convertView.findViewById(R.id.rootView);
            mHolder.coinSumTV = (TextView)convertView.findViewById(R.id.coinSumTV);
            mHolder.durationTV = (TextView) convertView.findViewById(R.id.durationTV);

            convertView.setTag(mHolder);
        } else {
            // A recycled view carries the holder that was tagged on it when it was first inflated,
            // so no findViewById calls are repeated.
            mHolder = (ViewHolder) convertView.getTag();
        }


        MoneyVIPModel moneyVIP = (MoneyVIPModel) getItem(position);
        if (moneyVIP != null) {
            mHolder.coinSumTV.setText(String.valueOf(moneyVIP.getSum()));
            mHolder.durationTV.setText(moneyVIP.getDuration());
            // A new listener is set on every bind and replaces the one from the row's earlier
            // position, so a tap reports the position now shown. With no callback, the tap does
            // nothing.
            mHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        mCallback.onBuy(position);
                    }
                }
            });
        }
        return convertView;
    }

    private static class ViewHolder {
        protected LinearLayout rootView;
        protected TextView coinSumTV;
        protected TextView durationTV;
    }

}
