/*
 * Shows the avatars of one store category, each with a button whose label, colour and action
 * follow the item's ownership. An owned, active avatar gets a disabled purple "Current Avatar"
 * button, and its position is stored in selectedAvatar. Other owned avatars call onSetAsAvatar and
 * unowned ones call onBuy on the optional StoreAvatarCallback, each with the category index given
 * at construction.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.SquareImageView;
import com.ixlebex.idolinkz.StoreAvatarCallback;
import com.ixlebex.idolinkz.model.ItemAvatarModel;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

public class ItemAvatarAdapter extends RecyclerView.Adapter<ItemAvatarAdapter.ItemAvatarAdapterViewHolder> {
	private ArrayList<ItemAvatarModel> avatarItems = new ArrayList<>();
	private Activity mContext;
	private StoreAvatarCallback mCallback;
	private int selectedCategoryIndex;
	/**
	 * Position of the active avatar, recorded only when that row binds. Until it scrolls into view
	 * it stays 0; ItemAvatarCategoryAdapter replaces it with the active avatar it finds.
	 */
	private int selectedAvatar;
	private LayoutInflater mLayoutInflater;

	public ItemAvatarAdapter(Activity c, ArrayList<ItemAvatarModel> avatarItems, int selectedCategoryIndex,
			StoreAvatarCallback cb) {
		this.mContext = c;
		this.avatarItems = avatarItems;
		mCallback = cb;
		this.selectedCategoryIndex = selectedCategoryIndex;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * getCount and getItem read the same list as getItemCount; getItem returns Object, so binding
	 * casts it back.
	 */
	public int getCount() {
		return avatarItems.size();
	}

	public Object getItem(int position) {
		return avatarItems.get(position);
	}

	@Override
	public ItemAvatarAdapter.ItemAvatarAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_avatar_item, parent, false);

		//This is the view that's passed to RecyclerView
		ItemAvatarAdapter.ItemAvatarAdapterViewHolder holder = new ItemAvatarAdapter.ItemAvatarAdapterViewHolder(v);
		return holder;
	}

	@Override
	public void onBindViewHolder(final ItemAvatarAdapter.ItemAvatarAdapterViewHolder holder, final int position) {
		final ItemAvatarModel itemAvatar = (ItemAvatarModel) getItem(position);

		// A null entry leaves the holder's previous content in place.
		if (itemAvatar != null) {
			holder.titleTV.setText(String.valueOf(itemAvatar.getTitle()));

			// Avatars load as GIFs, and ALL keeps both the source and the transformed result in
			// the disk cache.
			Glide
					.with(mContext)
					.load(itemAvatar.getImageUrl())
					.asGif()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.image);
			holder.image.setVisibility(View.VISIBLE);

			// Every branch sets the enabled state, because a recycled holder may have been
			// disabled as a current avatar.
			if (itemAvatar.isOwned()) {
				holder.buyBtn.setText("Set As Avatar");
				holder.buyBtn.setButtonColor(mContext.getResources().getColor(R.color.Gray));

				// No listener is set for the active avatar; disabling the button is what stops
				// taps.
				if (itemAvatar.isActiveAvatar()) {
					holder.buyBtn.setEnabled(false);
					holder.buyBtn.setText("Current Avatar");
					holder.buyBtn.setButtonColor(mContext.getResources().getColor(R.color.purple_idolinkz));
					selectedAvatar = position;
				} else {
					holder.buyBtn.setEnabled(true);
					holder.buyBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mCallback != null) {
								// selectedAvatar is read when the button is tapped, not when the
								// row was bound, so it passes the latest recorded active position.
								// In category 2, tapping row 5 while row 1 is active calls
								// onSetAsAvatar(2, 5, -1, 1).
								mCallback.onSetAsAvatar(selectedCategoryIndex, position, -1, selectedAvatar);
							}
						}
					});
				}
			} else {
				holder.buyBtn.setButtonColor(mContext.getResources().getColor(R.color.red_idolinkz));
				holder.buyBtn.setText("Buy it now");
				holder.buyBtn.setEnabled(true);
				holder.buyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCallback != null) {
							// Buying only reports the category and row; the callback decides what
							// follows.
							mCallback.onBuy(selectedCategoryIndex, position);
						}
					}
				});
			}
		}
	}

	@Override
	public long getItemId(int position) {
				// Ids are positions, so they shift when items are added or removed.
				return position;
	}
	@Override
	public int getItemCount() {
		return avatarItems.size();
	}

	public static class ItemAvatarAdapterViewHolder extends RecyclerView.ViewHolder {
		protected SquareImageView image;
		protected TextView titleTV;
		protected FButton buyBtn;

		/**
		 * Views are found once per holder and reused on every bind.
		 */
		public ItemAvatarAdapterViewHolder(View itemView) {
			super(itemView);
			image = (SquareImageView) itemView.findViewById(R.id.image);
			titleTV = (TextView) itemView.findViewById(R.id.subtitle);
			buyBtn = (FButton) itemView.findViewById(R.id.buyBtn);
		}
	}
}
