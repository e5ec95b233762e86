/*
 * Binds a list of ranking entries to rows of a plain list view. Each row shows the entry's number,
 * display name, level and circular profile picture, with the picture loaded through Glide.
 * Inflated rows keep their child views in a ViewHolder stored as the view tag, so a recycled row
 * skips the lookups.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.Top20Model;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TopItemAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context context;
    /**
     * The caller's list itself is stored, not a copy, so row count and contents follow that list
     * whenever the view asks.
     */
    private ArrayList<Top20Model> list;

    /**
     * Caches the four child views looked up once when a row is inflated.
     */
    public static class ViewHolder {
        CircleImageView userImage;
        TextView displayName, position, userLevel;
    }

    public TopItemAdapter(Context context, ArrayList<Top20Model> list) {
        this.context = context;
        this.list = list;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the root layout attributes of top_item are not
            // applied against the list.
            convertView = mLayoutInflater.inflate(R.layout.top_item, null);

            holder.userImage = convertView.findViewById(R.id.userImage);
            holder.displayName = convertView.findViewById(R.id.userDisplayName);
            holder.position = convertView.findViewById(R.id.numberItem);
            holder.userLevel = convertView.findViewById(R.id.userLevel);

            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        Top20Model data = list.get(position);
        // Any exception while filling the row is printed and the row is returned as far as it got
        // filled.
        try {
            holder.position.setText(data.getNumber());
            holder.displayName.setText(data.getDisplayname());
            holder.userLevel.setText(data.getLevel());
            // An empty or null picture loads nothing, clearing whatever image the recycled row
            // already had.
            if (data.getProfile_picture() != null && data.getProfile_picture().length() > 0)
                Glide.with(context).load(data.getProfile_picture()).into(holder.userImage);
            else
                Glide.with(context).load((String) null).into(holder.userImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
