/*
 * Lays out a private conversation in a RecyclerView, drawing the logged-in user's own messages
 * with the sent layout and everyone else's with the received layout. getItemViewType compares each
 * message's username with the user read from the session at construction, and onCreateViewHolder
 * inflates the layout that matches that type. Binding fills in the time and the message text. The
 * text goes through IdolinkzSingleton.getSmiledText with a Drawable.Callback tied to the message
 * view, so drawables inside the text can redraw and animate.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlebex.idolinkz.IdolinkzSingleton;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.model.PrivateChatModel;
import com.ixlebex.idolinkz.model.UserModel;

import java.util.ArrayList;

public class PrivateChatAdapter extends RecyclerView.Adapter<PrivateChatAdapter.PrivateChatViewHolder> {

    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<PrivateChatModel> privateChat = new ArrayList();
    private UserSessionManager session;
    private UserModel loggedInUser;

    public PrivateChatAdapter(Activity c, ArrayList<PrivateChatModel> privateChat) {
        mContext = c;
        this.privateChat = privateChat;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        session = new UserSessionManager(mContext);
        // The user is read once here. If a different user logs in later, this adapter still
        // compares against the user it was built with.
        loggedInUser = session.getUserAsModel();

    }



    @Override
    public int getItemViewType(int position) {
        PrivateChatModel privateChat = (PrivateChatModel) getItem(position);
        // 0 = sent by the logged-in user, 2 = received
        return privateChat.getUsername().equals(loggedInUser.getUsername()) ? 0 : 2;
    }

    public Object getItem(int position) {
        return privateChat.get(position);
    }

    @Override
    public PrivateChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 0 gets the sent layout; type 2, and any other value, gets the received one.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_sent, parent, false);
            PrivateChatViewHolder holder = new PrivateChatViewHolder(v);
            return holder;
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_received, parent, false);
            PrivateChatViewHolder holder = new PrivateChatViewHolder(v);
            return holder;
        }

    }

    @Override
    public void onBindViewHolder(PrivateChatViewHolder holder, int position) {
        final PrivateChatModel privateChat = (PrivateChatModel) getItem(position);
        if (privateChat != null) {
            holder.timeTV.setText(privateChat.getTime());
            final TextView messageTextView = holder.messageTV;
            holder.messageTV.setText(IdolinkzSingleton.getSmiledText(mContext, privateChat.getMessage(), new Drawable.Callback() {
                @Override
                public void invalidateDrawable(Drawable who) {
                    messageTextView.invalidate();
                }

                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {
                    // The callback gives an absolute uptimeMillis time, so it is turned into a
                    // delay from now. For example, when = now + 100 posts the frame step 100 ms
                    // later.
                    messageTextView.postDelayed(what, when - SystemClock.uptimeMillis());
                }

                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {
                    // Cancels a step that scheduleDrawable posted, when the drawable stops or
                    // replaces it.
                    messageTextView.removeCallbacks(what);
                }
            }));


        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the order of the list does not change.
        return position;
    }

    @Override
    public int getItemCount() {
        return privateChat.size();
    }

    public static class PrivateChatViewHolder extends RecyclerView.ViewHolder {
        protected TextView timeTV;
        protected TextView messageTV;

        public PrivateChatViewHolder(View itemView) {
            super(itemView);
            timeTV = (TextView) itemView.findViewById(R.id.txt_date);
            messageTV = (TextView) itemView.findViewById(R.id.txt_message);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }
}
