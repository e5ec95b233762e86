/*
 * Lists private-message conversations, each with an avatar, a name, a time and the last message
 * rendered with emoticons, and opens the chat screen on tap. privateMessages is the caller's list
 * and is what the rows show. arraylist is a copy taken at construction, and filter rebuilds
 * privateMessages from it. asListAdapter exposes the same rows to a ListView by wrapping
 * privateMessages in an ArrayAdapter whose getView runs this adapter's create and bind steps.
 * Binding loads the avatar with Glide, shows the username or falls back to the display name, and
 * wires the row click to mark the message read and start PrivateChatActivity.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.IdolinkzSingleton;
import com.ixlebex.idolinkz.PrivateChatActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.PrivateMessageModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

public class PrivateMessageInboxAdapter extends RecyclerView.Adapter<PrivateMessageInboxAdapter.InboxViewHolder> {

    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<PrivateMessageModel> privateMessages = new ArrayList();
    /**
     * Snapshot of the list at construction. Messages added to the caller's list afterwards are not
     * in it, so the next filter call drops them.
     */
    public ArrayList<PrivateMessageModel> arraylist;


    public PrivateMessageInboxAdapter(Activity c, ArrayList<PrivateMessageModel> privateMessages) {
        mContext = c;
        this.privateMessages = privateMessages;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.arraylist = new ArrayList<PrivateMessageModel>();
        this.arraylist.addAll(privateMessages);
    }


    // Filters the messages by username or display name
    public void filter(String charText) {

        // Matching ignores case, because the query and the fields are lower-cased with the default
        // locale. For example, the query "ANN" matches the username "joanna".
        charText = charText.toLowerCase(Locale.getDefault());
        // Clears the caller's own list in place, since that is the list the rows read from.
        privateMessages.clear();

        // An empty query puts back every snapshot entry in its original order.
        if (charText.length() == 0)
            privateMessages.addAll(arraylist);
        else {
            for (PrivateMessageModel postDetail : arraylist) {
                // The username is tested first and the display name only if it misses, so a
                // message that matches both is still added just once.
                if (charText.length() != 0 && postDetail.getUsername().toLowerCase(Locale.getDefault()).contains(charText)) {
                    privateMessages.add(postDetail);
                } else if (charText.length() != 0 && postDetail.getDisplayName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    privateMessages.add(postDetail);
                }

            }
        }

        notifyDataSetChanged();

    }

    public int getCount() {
        return privateMessages.size();
    }

    // The same rows for a ListView (InboxFragment, TimelineFragment); changes notified here reach it.
    public ListAdapter asListAdapter() {
        final ArrayAdapter<PrivateMessageModel> listAdapter = new ArrayAdapter<PrivateMessageModel>(mContext, 0, privateMessages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // No convertView is reused: each call inflates and binds a new row through the
                // RecyclerView create and bind path.
                InboxViewHolder holder = createViewHolder(parent, 0);
                bindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        // Only onChanged is forwarded, so notifyDataSetChanged reaches the ListView but item-range
        // notifications do not. Each call of this method registers one more observer.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                listAdapter.notifyDataSetChanged();
            }
        });
        return listAdapter;
    }

    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        InboxViewHolder holder = new InboxViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(InboxViewHolder holder, final int position) {


        final PrivateMessageModel privateMessage = privateMessages.get(position);
        if (privateMessage != null) {
            // With an empty URL a null load clears the image view and any pending load from its previous row.
            if (privateMessage.getAvatarUrl().length() != 0) {
                Glide.with(mContext).load(privateMessage.getAvatarUrl()).into(holder.avatarIV);
            } else {
                Glide.with(mContext).load((String) null).into(holder.avatarIV);
            }

            try {
                // When the username is empty, the row shows the display name instead.
                if (privateMessage.getUsername().isEmpty()) {
                    holder.usernameTV.setText(privateMessage.getDisplayName());
                } else {
                    holder.usernameTV.setText(privateMessage.getUsername());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (privateMessage.getUsername().isEmpty()) {
                    holder.usernameTV.setText(privateMessage.getDisplayName());
                } else {
                    holder.usernameTV.setText(privateMessage.getUsername());
                }
            }
            holder.timeTV.setText(privateMessage.getTime());
            final TextView messageTextView = holder.messageTV;
            holder.messageTV.setText(IdolinkzSingleton.getSmiledText(mContext, privateMessage.getMessage(), new Drawable.Callback() {
                @Override
                public void invalidateDrawable(Drawable who) {
                    messageTextView.invalidate();
                }

                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {
                    // Turns the callback's absolute uptimeMillis time into a delay from now for
                    // postDelayed.
                    messageTextView.postDelayed(what, when - SystemClock.uptimeMillis());
                }

                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {
                    messageTextView.removeCallbacks(what);
                }
            }));

            holder.frLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is fetched again at tap time, using the position this row was bound
                    // with.
                    PrivateMessageModel selectedPrivateMsg = privateMessages.get(position);
                    // The message is marked read before the chat activity starts.
                    selectedPrivateMsg.markAsRead(mContext);

                    Intent privateChat = new Intent(mContext, PrivateChatActivity.class);
                    // The chat screen receives the message id and the chatmate's id, guid,
                    // nickname and avatar URL under these extra keys.
                    privateChat.putExtra("message_id", selectedPrivateMsg.getId());
                    privateChat.putExtra("chatmate_id", selectedPrivateMsg.getUserId());
                    privateChat.putExtra("chatmate_guid", selectedPrivateMsg.getUserGuid());
                    privateChat.putExtra("chatmate_nickname", selectedPrivateMsg.getDisplayName());
                    privateChat.putExtra("chatmate_avatar", selectedPrivateMsg.getAvatarUrl());
                    mContext.startActivity(privateChat);

                }
            });
        }

    }


    @Override
    public int getItemCount() {
        return privateMessages.size();
    }

    /**
     * Holds the row container, the avatar and the three text views, looked up once for each
     * inflated row.
     */
    public static class InboxViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout frLayout;
        protected CircleImageView avatarIV;
        protected TextView usernameTV;
        protected TextView timeTV;
        protected TextView messageTV;

        public InboxViewHolder(View itemView) {
            super(itemView);
            avatarIV = (CircleImageView) itemView.findViewById(R.id.avatar);
            frLayout = (RelativeLayout) itemView.findViewById(R.id.frLayout);
            usernameTV = (TextView) itemView.findViewById(R.id.nama_user);
            timeTV = (TextView) itemView.findViewById(R.id.time_ago);
            messageTV = (TextView) itemView.findViewById(R.id.textpesan);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }
}
