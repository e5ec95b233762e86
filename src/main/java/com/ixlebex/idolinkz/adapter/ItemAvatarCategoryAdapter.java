/*
 * Shows avatar categories as a vertical list in which each row holds a title and a nested
 * two-column grid of that category's avatars, filled by a child ItemAvatarAdapter built on every
 * bind. Buy events from a grid go straight to the outer StoreAvatarCallback. Set-as-avatar events
 * first get the category and index of the previously active avatar, then go to the same callback.
 * selectedAvatarCategory is shared state: binding writes it, and the set-as-avatar handler reads
 * it as a fallback.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.StoreAvatarCallback;
import com.ixlebex.idolinkz.model.ItemAvatarCategoryModel;
import com.ixlebex.idolinkz.model.ItemAvatarModel;

import java.util.ArrayList;

public class ItemAvatarCategoryAdapter extends RecyclerView.Adapter<ItemAvatarCategoryAdapter.ItemAvatarCategoryViewHolder>{
    private ArrayList<ItemAvatarCategoryModel> avatarCategories = new ArrayList<ItemAvatarCategoryModel>();
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    private StoreAvatarCallback mCallback;

    /**
     * Position of the most recently bound category that held an active avatar. It changes only
     * when such a row is bound, so it follows bind order, not a full scan, and it is 0 until then.
     */
    private int selectedAvatarCategory;

    public ItemAvatarCategoryAdapter(Activity context, ArrayList<ItemAvatarCategoryModel> avatar, StoreAvatarCallback callback) {
        this.mContext = context;
        this.avatarCategories = avatar;
        this.mCallback = callback;
        // This inflater comes from the activity, but onCreateViewHolder inflates through the
        // parent's context instead.
        this.mLayoutInflater = (LayoutInflater) this.mContext.getSystemService("layout_inflater");
    }

    /**
     * getCount and getItem are BaseAdapter-style accessors. getItem returns Object, so callers
     * must cast, and it throws IndexOutOfBoundsException for a position outside the list.
     */
    public int getCount() {
        return this.avatarCategories.size();
    }

    public Object getItem(int position) {
        return this.avatarCategories.get(position);
    }

    /**
     * Holder for one category row: the category title and the nested RecyclerView that shows its
     * avatar grid.
     */
    public static class ItemAvatarCategoryViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleTV;
        protected RecyclerView avatarGV;

        public ItemAvatarCategoryViewHolder(View itemView) {
            super(itemView);
            this.titleTV = (TextView) itemView.findViewById(R.id.categoryName);
            this.avatarGV = (RecyclerView) itemView.findViewById(R.id.storeItemGV);
        }
    }

    @Override
    public ItemAvatarCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_avatar_cat_item, viewGroup, false);
        ItemAvatarCategoryViewHolder holder = new ItemAvatarCategoryViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemAvatarCategoryViewHolder viewHolder, int position) {
        final ItemAvatarCategoryModel avatarCategory = (ItemAvatarCategoryModel) getItem(position);
        if (avatarCategory != null) {
            viewHolder.titleTV.setText(String.valueOf(avatarCategory.getName()));
            // If any avatar in this category is active, this position becomes the remembered
            // category. Several active avatars in one category still give the same position.
            for (ItemAvatarModel avatar : avatarCategory.getAvatars()) {
                if (avatar.isActiveAvatar()) {
                    selectedAvatarCategory = position;
                }
            }
            // Copied into a final local so the anonymous callback can capture the row's index.
            final int avatarCategoryIndex = position;
            // A fresh child adapter is made on every bind, including rebinds of recycled rows, so
            // the nested grid always reflects the current category's avatars.
            ItemAvatarAdapter itemAvatarAdapter = new ItemAvatarAdapter(mContext,avatarCategory.getAvatars(), avatarCategoryIndex, new StoreAvatarCallback() {
                public void onBuy(int avatarCategory, int avatarIndex) {
                    if (mCallback != null) {
                        mCallback.onBuy(avatarCategory, avatarIndex);
                    }
                }

                // The previous category and index are taken from the active avatar found across
                // all categories; if none is found, selectedAvatarCategory and the incoming
                // prevAvatarIndex are forwarded.
                public void onSetAsAvatar(int avatarCategory, int avatarIndex, int prevAvatarCategory, int prevAvatarIndex) {
                    int prevCategory = selectedAvatarCategory;
                    int prevIndex = prevAvatarIndex;
                    // Walks every category and avatar in order, and the last active avatar that is
                    // not the one just chosen wins. Example: category 1 index 3 is active and the
                    // user picks category 0 index 2, so prev becomes (1, 3).
                    for (int c = 0; c < avatarCategories.size(); c++) {
                        int i = 0;
                        for (ItemAvatarModel avatar : avatarCategories.get(c).getAvatars()) {
                            if (avatar.isActiveAvatar() && !(c == avatarCategory && i == avatarIndex)) {
                                prevCategory = c;
                                prevIndex = i;
                            }
                            i++;
                        }
                    }
                    if (mCallback != null) {
                        mCallback.onSetAsAvatar(avatarCategory, avatarIndex, prevCategory, prevIndex);
                    }
                }
            });

            // The nested grid uses two vertical columns. The layout manager is set before the
            // adapter so the grid can lay out its children as soon as it has data.
            viewHolder.avatarGV.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            viewHolder.avatarGV.setLayoutManager(layoutManager);
            viewHolder.avatarGV.setAdapter(itemAvatarAdapter);
        }
    }

    /**
     * Ids are simply positions, so they are not stable if categories are reordered.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return avatarCategories.size();
    }
}
