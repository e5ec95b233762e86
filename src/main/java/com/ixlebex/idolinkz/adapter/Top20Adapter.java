/*
 * Fills a list of ranked users, showing a rank number, a profile picture, a gender icon, a display
 * name, and either a level beside a crown or a point count. Rows reuse the recycled view, look up
 * their child views on each call and set them again from the model at that position.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.Top20Model;

import java.util.List;

public class Top20Adapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<Top20Model> top20Items;

    /**
     * The activity is the source of the inflater, and Glide ties its image loads to it.
     */
    public Top20Adapter(Activity activity, List<Top20Model> top20Items) {
        this.activity = activity;
        this.top20Items = top20Items;
    }

    @Override
    public int getCount() {
        return top20Items.size();
    }

    @Override
    public Object getItem(int location) {
        return top20Items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is created on the first getView and kept for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(activity.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.top20_item, null);

        TextView numberItem = (TextView) convertView.findViewById(R.id.numberItem);
        ImageView imageProfile = (ImageView) convertView.findViewById(R.id.imageProfile);
        ImageView imageGender = (ImageView) convertView.findViewById(R.id.imageGender);
        TextView userDisplayName = (TextView) convertView.findViewById(R.id.userDisplayName);
        ImageView imageCrown = (ImageView) convertView.findViewById(R.id.imageCrown);
        TextView crownText = (TextView) convertView.findViewById(R.id.crownText);
        ImageView imagePoint = (ImageView) convertView.findViewById(R.id.imagePoint);
        TextView pointText = (TextView) convertView.findViewById(R.id.pointText);

        // getting top20 item data for the row
        Top20Model m = top20Items.get(position);

        // number item
        numberItem.setText(m.getNumber());

        // image profile
        if (m.getProfile_picture().equalsIgnoreCase("")) {
            // An empty picture URL loads the bundled default_profile image instead; the getter
            // must not return null.
            Glide.with(activity).load(R.drawable.default_profile).into(imageProfile);
        } else {
            Glide.with(activity).load(m.getProfile_picture()).into(imageProfile);
        }

        // gender
        if (m.getGender().equalsIgnoreCase("male")) {
            // Only "male", in any letter case, picks the male icon; any other value, including an
            // empty one, shows the female icon.
            Glide.with(activity).load(R.drawable.icon_male).into(imageGender);
        } else {
            Glide.with(activity).load(R.drawable.icon_female).into(imageGender);
        }

        // display name
        userDisplayName.setText(m.getDisplayname());

        // image crown by group id
        if (m.getGroup_id().equalsIgnoreCase("1")) {
            // Groups 1, 3 and 4 share star_bilionaire, and group 2 gets icon_star; any other id
            // loads nothing, so imageCrown keeps what it last showed.
            Glide.with(activity).load(R.drawable.star_bilionaire).into(imageCrown);
        } else if (m.getGroup_id().equalsIgnoreCase("2")) {
            Glide.with(activity).load(R.drawable.icon_star).into(imageCrown);
        } else if (m.getGroup_id().equalsIgnoreCase("3")) {
            Glide.with(activity).load(R.drawable.star_bilionaire).into(imageCrown);
        } else if (m.getGroup_id().equalsIgnoreCase("4")) {
            Glide.with(activity).load(R.drawable.star_bilionaire).into(imageCrown);
        }

        // level / point
        if (m.getPoint().equalsIgnoreCase("")) {
            // An empty point string switches the row to level mode, with the crown and level text
            // visible and the point views hidden; otherwise the reverse holds, so exactly one pair
            // is visible on every row.
            imagePoint.setVisibility(View.GONE);
            pointText.setVisibility(View.GONE);
            imageCrown.setVisibility(View.VISIBLE);
            crownText.setVisibility(View.VISIBLE);
            crownText.setText(m.getLevel());
        } else {
            imagePoint.setVisibility(View.VISIBLE);
            pointText.setVisibility(View.VISIBLE);
            imageCrown.setVisibility(View.GONE);
            crownText.setVisibility(View.GONE);
            pointText.setText(m.getPoint());
        }

        return convertView;
    }

}
