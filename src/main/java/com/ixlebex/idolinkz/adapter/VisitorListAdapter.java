/*
 * Feeds an expandable list in which each group is a visitor header and each child is a row of
 * action buttons. The header shows picture, gender icon, display name, VIP badge, crown icon and
 * level. The child strings come from a map keyed by the header visitors; they decide how many
 * child rows a group has, but the row views shown never display them. Tapping a child button
 * passes that group's visitor to a VisitorListCallback. Three of the five buttons are hidden on
 * every bind.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.VisitorUserModel;

import java.util.HashMap;
import java.util.List;

public class VisitorListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private VisitorListCallback callback;
    private List<VisitorUserModel> listDataHeader;
    /**
     * Keyed by the same visitor objects as listDataHeader. Lookups use VisitorUserModel equality,
     * and every header needs an entry, or the child count and child lookups fail.
     */
    private HashMap<VisitorUserModel, List<String>> listDataChild;

    static class ChildViewHolder {
        View talkButton;
        View whisperButton;
        View kickButton;
        View viewButton;
        View addButton;
    }

    public VisitorListAdapter(Activity activity, List<VisitorUserModel> listDataHeader, HashMap<VisitorUserModel, List<String>> listChildData, VisitorListCallback callback) {
        this.activity = activity;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.callback = callback;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, a visitor mapped to a one-element list gets exactly one action row under
        // its header.
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. hasStableIds returning false tells the list view not to expect
        // an id to follow an item when data moves.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group views are reused without a holder, so the six lookups below run on every bind.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.visitor_header, null);
        }

        ImageView imageProfile = convertView.findViewById(R.id.imageProfile);
        ImageView genderTitle = convertView.findViewById(R.id.genderTitle);
        TextView header_text = convertView.findViewById(R.id.header_text);
        ImageView vipTitle = convertView.findViewById(R.id.vipTitle);
        ImageView crownTitle = convertView.findViewById(R.id.crownTitle);
        TextView crownText = convertView.findViewById(R.id.crownText);

        VisitorUserModel vu = listDataHeader.get(groupPosition);
        if (vu.getProfile_picture().equalsIgnoreCase("")) {
            Glide.with(activity).load(R.drawable.default_profile).into(imageProfile);
        } else {
            Glide.with(activity).load(vu.getProfile_picture()).into(imageProfile);
        }

        // Any gender other than "male", ignoring case, gets the female icon.
        if (vu.getGender().equalsIgnoreCase("male")) { //Male
            Glide.with(activity).load(R.drawable.icon_male).into(genderTitle);
        } else { //Female
            Glide.with(activity).load(R.drawable.icon_female).into(genderTitle);
        }

        header_text.setText(vu.getDisplayname());

        // Visibility is set in both branches because a recycled header may arrive with the badge
        // hidden from an earlier common visitor.
        if (vu.getRank().equalsIgnoreCase("common")) { //Non VIP
            vipTitle.setVisibility(View.GONE);
        } else { //VIP
            vipTitle.setVisibility(View.VISIBLE);
            Glide.with(activity).load(R.drawable.vip_rounded).into(vipTitle);
        }

        // Group ids 1, 3 and 4 load the same drawable and 2 loads another. Any other id loads
        // nothing, so the crown keeps whatever image the reused view held.
        if (vu.getGroup_id().equalsIgnoreCase("1")) {
            Glide.with(activity).load(R.drawable.star_bilionaire).into(crownTitle);
        } else if (vu.getGroup_id().equalsIgnoreCase("2")) {
            Glide.with(activity).load(R.drawable.icon_star).into(crownTitle);
        } else if (vu.getGroup_id().equalsIgnoreCase("3")) {
            Glide.with(activity).load(R.drawable.star_bilionaire).into(crownTitle);
        } else if (vu.getGroup_id().equalsIgnoreCase("4")) {
            Glide.with(activity).load(R.drawable.star_bilionaire).into(crownTitle);
        }

        // Level text goes beside the crown icon and is set on every bind.
        crownText.setText(vu.getLevel());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows keep their five buttons in a ChildViewHolder tag, unlike group views.
        ChildViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.visitor_content, null);

            viewHolder = new ChildViewHolder();
            viewHolder.talkButton = convertView.findViewById(R.id.talkButton);
            viewHolder.whisperButton = convertView.findViewById(R.id.whisperButton);
            viewHolder.kickButton = convertView.findViewById(R.id.kickButton);
            viewHolder.viewButton = convertView.findViewById(R.id.viewButton);
            viewHolder.addButton = convertView.findViewById(R.id.addButton);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }

        // Listeners are replaced on every bind and capture groupPosition. They look up the visitor
        // when clicked, and a null callback turns every click into a no-op.
        viewHolder.talkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    VisitorUserModel visitorData = listDataHeader.get(groupPosition);
                    callback.talkButtonClicked(visitorData);
                }
            }
        });

        viewHolder.whisperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    VisitorUserModel visitorData = listDataHeader.get(groupPosition);
                    callback.whisperButtonClicked(visitorData);
                }
            }
        });

        viewHolder.kickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    VisitorUserModel visitorData = listDataHeader.get(groupPosition);
                    callback.kickButtonClicked(visitorData);
                }
            }
        });

        viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    VisitorUserModel visitorData = listDataHeader.get(groupPosition);
                    callback.viewButtonClicked(visitorData);
                }
            }
        });

        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    VisitorUserModel visitorData = listDataHeader.get(groupPosition);
                    callback.addButtonClicked(visitorData);
                }
            }
        });

        //Hide unused button
        viewHolder.talkButton.setVisibility(View.GONE);
        // Only talk, whisper and kick are hidden here. View and add keep whatever visibility
        // visitor_content declares.
        viewHolder.whisperButton.setVisibility(View.GONE);
        viewHolder.kickButton.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list view treat child rows as selectable.
        return true;
    }

    /**
     * Implemented by the screen that owns the list. Each method receives the header visitor of the
     * group whose child button was tapped.
     */
    public interface VisitorListCallback {
        public void talkButtonClicked(VisitorUserModel visitorData);

        public void whisperButtonClicked(VisitorUserModel visitorData);

        public void kickButtonClicked(VisitorUserModel visitorData);

        public void viewButtonClicked(VisitorUserModel visitorData);

        public void addButtonClicked(VisitorUserModel visitorData);
    }
}
