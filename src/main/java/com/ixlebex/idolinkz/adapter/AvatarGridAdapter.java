/*
 * Supplies a grid with one view per AvatarModel, showing the model's display name and its image
 * loaded through Glide, with a default profile drawable on error. The caller's list is held by
 * reference, so the count and item reads follow whatever the caller later puts in it. The inflater
 * is fetched from the activity on the first getView call and reused after that.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.AvatarModel;

import java.util.List;

public class AvatarGridAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<AvatarModel> avatarItems;

    public AvatarGridAdapter(Activity activity, List<AvatarModel> avatarItems) {
        this.activity = activity;
        this.avatarItems = avatarItems;
    }

    @Override
    public int getCount() {
        return avatarItems.size();
    }

    @Override
    public Object getItem(int location) {
        return avatarItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just the position, so an id does not stay with an avatar if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row view is reused as it is; the name and image below are written for every
        // position, so none of the previous row's content remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.avatar_item, null);

        TextView displayName = (TextView) convertView.findViewById(R.id.displayName);
        ImageView displayImage = (ImageView) convertView.findViewById(R.id.displayImage);

        AvatarModel rs = avatarItems.get(position);

        // Relative image paths are resolved against the server host
        if (rs.getDisplayImage().startsWith("http://beta.fanhub.example")){
            // The path already begins with the host prefix, so it is loaded unchanged.
            Glide
                    .with(activity)
                    .load(rs.getDisplayImage())
                    .fitCenter()
                    .error(R.drawable.default_profile)
                    .into(displayImage);
        } else {
            // Any other path is appended straight after the host with no separator added, so a
            // path such as "/img/a.png" must bring its own leading slash.
            Glide
                    .with(activity)
                    .load("http://beta.fanhub.example" + rs.getDisplayImage())
                    .fitCenter()
                    .error(R.drawable.default_profile)
                    .into(displayImage);
        }

        displayName.setText(rs.getDisplayName());

        return convertView;
    }

}
