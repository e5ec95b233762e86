/*
 * Feeds a ListView of friends through three lists: allFriends holds everyone, friends keeps those
 * matching the current category's flag, and filteredFriends narrows friends by a name search.
 * setCategory and refreshCurrentCategory rebuild the two derived lists, and the Filter replaces
 * filteredFriends when its results are published. Each row shows a name, a picture, a gender icon,
 * a VIP icon, a level and, when a callback exists, an action button. Button clicks report back
 * through FriendCallback with an index into allFriends, found by getAppropriatePosition.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.FriendCallback;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.FriendModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter implements Filterable {
    /**
     * Each category code selects one FriendModel flag: FOLLOWING keeps isFollowed, FOLLOWER
     * isFollowing, FRIEND isFriend and FRIEND_REQUEST isRequestingFriend. Any other value yields
     * an empty list.
     */
    public static final int CATEGORY_FOLLOWING = 1;
    public static final int CATEGORY_FOLLOWER = 2;
    public static final int CATEGORY_FRIEND = 3;
    public static final int CATEGORY_FRIEND_REQUEST = 4;

    private Context context;
    /**
     * Entries of allFriends that pass the current category's flag, kept in allFriends order; the
     * name filter searches this list.
     */
    private ArrayList<FriendModel> friends;
    /**
     * The list actually shown. Every position passed to getView, getItem and the button tags
     * indexes this list.
     */
    private ArrayList<FriendModel> filteredFriends;
    /**
     * The caller's list object itself. Category rebuilds and index lookups read it, and callbacks
     * receive positions in it.
     */
    private ArrayList<FriendModel> allFriends;
    private LayoutInflater mLayoutInflater;
    FriendCallback mCallback;
    private int category;

    /**
     * Builds the category subset once from friends; with no search applied yet, filteredFriends
     * starts as a copy of it.
     */
    public FriendAdapter(Context context, ArrayList<FriendModel> friends, int category, FriendCallback callback) {
        this.context = context;
        this.allFriends = friends;
        this.category = category;
        this.friends = new ArrayList<>();
        for(FriendModel friend : allFriends){
            if(category == CATEGORY_FOLLOWING){
                if(friend.isFollowed()){
                    this.friends.add(friend);
                }
            } else
            if(category == CATEGORY_FOLLOWER){
                if(friend.isFollowing()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FRIEND){
                if(friend.isFriend()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FRIEND_REQUEST){
                if(friend.isRequestingFriend()){
                    this.friends.add(friend);
                }
            }
        }
        this.filteredFriends = new ArrayList<>(this.friends);
        this.mCallback = callback;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebuilds both lists for the new category and refreshes, then reapplies the search text s,
     * which must not be null because toString is called on it. Android's Filter runs the search
     * off the UI thread, so the unfiltered category list shows until the results are published.
     */
    public void setCategory(int category, CharSequence s){
        this.category = category;
        this.friends = new ArrayList<>();
        for(FriendModel friend : allFriends){
            if(this.category == CATEGORY_FOLLOWING){
                if(friend.isFollowed()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FOLLOWER){
                if(friend.isFollowing()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FRIEND){
                if(friend.isFriend()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FRIEND_REQUEST){
                if(friend.isRequestingFriend()){
                    this.friends.add(friend);
                }
            }
        }
        this.filteredFriends = new ArrayList<>(this.friends);
        notifyDataSetChanged();

        // run the filter
        getFilter().filter(s.toString());
    }

    /**
     * Same rebuild as setCategory, for the current category. No search text is reapplied, so the
     * whole category list shows afterwards.
     */
    public void refreshCurrentCategory() {
        this.friends = new ArrayList<>();
        for(FriendModel friend : allFriends){
            if(this.category == CATEGORY_FOLLOWING){
                if(friend.isFollowed()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FOLLOWER){
                if(friend.isFollowing()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FRIEND){
                if(friend.isFriend()){
                    this.friends.add(friend);
                }
            } else
            if(this.category == CATEGORY_FRIEND_REQUEST){
                if(friend.isRequestingFriend()){
                    this.friends.add(friend);
                }
            }
        }
        this.filteredFriends = new ArrayList<>(this.friends);
        notifyDataSetChanged();
    }

    /**
     * Returns the index in allFriends of the first entry whose id matches ignoring case, or -1 if
     * none does. For example, ids [a, B] searched with b give 1.
     */
    public int friendIndex(String id){
        int result = -1;

        for (int i=0;i<allFriends.size();i++){
            FriendModel mo = allFriends.get(i);
            if(mo.getId().equalsIgnoreCase(id)){
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns a new Filter on each call. Matching is a case-insensitive substring test on getName,
     * which can differ from the getDisplayName shown in the row.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // For empty search text this is the friends list object itself, not a copy.
                filteredFriends = (ArrayList<FriendModel>)filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // Null or empty text matches every entry of friends.
                if (charSequence != null && charSequence.length() != 0) {
                    ArrayList<FriendModel> filteredResults = new ArrayList<>();
                    for(FriendModel friend: friends) {
                        if (friend.getName().toUpperCase().contains(charSequence.toString().toUpperCase())) {
                            filteredResults.add(friend);
                        }
                    }

                    // the filterResults.values is an arrayList
                    filterResults.values = filteredResults;
                    filterResults.count = filteredResults.size();
                } else {
                    filterResults.values = friends;
                    filterResults.count = friends.size();
                }
                return filterResults;
            }
        };
    }

    @Override
    public int getCount() {
        return filteredFriends.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredFriends.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated with its ViewHolder stored as the tag; a reused row takes its
        // holder back from that tag, so the fields set below overwrite another friend's values.
        if(view == null){
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.friend_item, null);
            holder.friendImage = (CircleImageView)view.findViewById(R.id.friendImage);
            holder.friendName = (TextView)view.findViewById(R.id.friendName);
            holder.crownNum = (TextView)view.findViewById(R.id.crownNum);
            holder.genderIcon = (ImageView)view.findViewById(R.id.iconGender);
            holder.vipIcon = (ImageView)view.findViewById(R.id.iconVIP);
            holder.crownIcon = (ImageView)view.findViewById(R.id.iconCrown);
            holder.actionBtn = (Button)view.findViewById(R.id.actionBtn);
            holder.levelNumber = (TextView)view.findViewById(R.id.levelNumber);
            holder.rightArrow = (ImageView)view.findViewById(R.id.arrowRight);
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }

        FriendModel friend = filteredFriends.get(position);

        if(friend != null){
            // Empty display name or image URL clears the recycled view's previous name or picture.
            if(friend.getDisplayName().length() != 0){
                holder.friendName.setText(friend.getDisplayName());
            } else {
                holder.friendName.setText("");
            }
            if(friend.getImageUrl().length() != 0){
                Glide.with(context).load(friend.getImageUrl()).into(holder.friendImage);
            } else {
                Glide.with(context).load((String) null).into(holder.friendImage);
            }
            // Gender 0 shows the female icon, and any other value shows the male one.
            if(friend.getGender()==0){
                holder.genderIcon.setImageResource(R.drawable.icon_female);
            }else {
                holder.genderIcon.setImageResource(R.drawable.icon_male);
            }
            holder.vipIcon.setVisibility(friend.isVIP() ? View.VISIBLE : View.GONE);
            // A null level is shown as 0.
            holder.levelNumber.setText((friend.getLevel()!=null?friend.getLevel():"0"));

            // Without a callback the action button is hidden.
            if(mCallback != null){
                holder.actionBtn.setVisibility(View.VISIBLE);
                // The tag stores this row's position in filteredFriends as text. The click
                // listeners parse it back and map it to allFriends.
                holder.actionBtn.setTag(String.valueOf(position));
                // Friend requests shown in the request category can be accepted; any other row
                // can be unfollowed or followed.
                if(friend.isRequestingFriend() && this.category == CATEGORY_FRIEND_REQUEST){
                    holder.rightArrow.setVisibility(View.GONE);
                    holder.actionBtn.setSelected(true);
                    holder.actionBtn.setText("Accept Request");
                    holder.actionBtn.setOnClickListener(acceptFriendReqAction);
                } else if(friend.isFollowed()){
                    holder.rightArrow.setVisibility(View.GONE);
                    holder.actionBtn.setSelected(false);
                    holder.actionBtn.setText("Unfollow");
                    holder.actionBtn.setOnClickListener(unfollowAction);
                } else {
                    holder.rightArrow.setVisibility(View.GONE);
                    holder.actionBtn.setSelected(true);
                    holder.actionBtn.setText("Follow");
                    holder.actionBtn.setOnClickListener(followAction);
                }
            }else {
                holder.actionBtn.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private static class ViewHolder {
        protected CircleImageView friendImage;
        protected TextView friendName;
        protected TextView crownNum;
        protected ImageView genderIcon;
        protected ImageView vipIcon;
        protected ImageView crownIcon;
        protected Button actionBtn;
        protected TextView levelNumber;
        protected ImageView rightArrow;
    }


    /**
     * The three listeners differ only in which callback method they call, and each passes an index
     * into allFriends.
     */
    private View.OnClickListener followAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int relativePositionToCategory = Integer.valueOf(view.getTag().toString());

            if(mCallback != null){
                mCallback.follow(getAppropriatePosition(relativePositionToCategory));
            }
        }
    };

    private View.OnClickListener unfollowAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int relativePositionToCategory = Integer.valueOf(view.getTag().toString());

            if(mCallback != null){
                mCallback.unfollow(getAppropriatePosition(relativePositionToCategory));
            }
        }
    };

    private View.OnClickListener acceptFriendReqAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int relativePositionToCategory = Integer.valueOf(view.getTag().toString());

            if(mCallback != null){
                mCallback.acceptFriendReq(getAppropriatePosition(relativePositionToCategory));
            }
        }
    };

    /**
     * Maps a shown position to allFriends by finding the first entry whose name matches ignoring
     * case. For example, allFriends [Ann, Bob, Cy] with Bob selected gives 1. If no name matches,
     * the loop runs to the end and the result equals allFriends.size().
     */
    public int getAppropriatePosition(int relativePositionToCategory){
        FriendModel selectedFriend = this.filteredFriends.get(relativePositionToCategory);
        int position = 0;
        for (FriendModel friend : allFriends){
            if(friend.getName().equalsIgnoreCase(selectedFriend.getName())){
                break;
            }else {
                position++;
            }
        }
        return position;
    }
}
