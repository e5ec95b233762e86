/*
 * Lists VIP items with a title, subtitle and square image, reusing row views through a tagged
 * ViewHolder. The image comes from the row position, not from the model: each of the first four
 * positions gets its own fixed drawable.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.SquareImageView;
import com.ixlebex.idolinkz.model.ItemVIPModel;

import java.util.ArrayList;

public class ItemVIPAdapter extends BaseAdapter{
	private ArrayList<ItemVIPModel> vipItems = new ArrayList<ItemVIPModel>();
	private LayoutInflater mLayoutInflater;
	private Activity mContext;
	
	public ItemVIPAdapter(Activity context, ArrayList<ItemVIPModel> vip) {
		this.mContext = context;
		this.vipItems = vip;
		
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return this.vipItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.vipItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) { 
			holder = new ViewHolder(); 
			// Inflated without a parent, so the layout_ attributes on the item layout's root are
			// not applied from a parent here.
			convertView = mLayoutInflater.inflate(R.layout.item_vip_item, null);
			
			holder.image = (SquareImageView) convertView.findViewById(R.id.image);
			holder.titleTV = (TextView) convertView.findViewById(R.id.title);
			holder.subtitleTV = (TextView) convertView.findViewById(R.id.subtitle);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
	        
	    final ItemVIPModel itemVIP = (ItemVIPModel) getItem(position);
		if(itemVIP != null){
			// String.valueOf turns a null title into the text "null", while the subtitle is passed
			// through as-is.
			holder.titleTV.setText(String.valueOf(itemVIP.getTitle()));
			holder.subtitleTV.setText(itemVIP.getSubtitle());
			
			// Positions 4 and above leave the image untouched, so a recycled view keeps whatever
			// drawable it last showed.
			switch (position) {
				case 0:
					holder.image.setImageResource(R.drawable.vip_image_1);
					break;
				case 1:
					holder.image.setImageResource(R.drawable.vip_image_2);
					break;
				case 2:
					holder.image.setImageResource(R.drawable.vip_image_3);
					break;
				case 3:
					holder.image.setImageResource(R.drawable.vip_image_4);
					break;
	
				default:
					break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * Caches the three child views of a row so getView only looks them up when it inflates a new
	 * one.
	 */
	private static class ViewHolder {
		protected SquareImageView image;
		protected TextView titleTV;
		protected TextView subtitleTV; 
	    
	}
}
