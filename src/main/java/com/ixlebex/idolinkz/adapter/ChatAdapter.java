/*
 * Binds a list of Chat entries to RecyclerView rows, each showing a name, message text, date
 * string and avatar drawable. The caller's list is kept by reference, and insert adds to that same
 * list before telling the RecyclerView about the one new position, so only that row animates in.
 * Each row holder wires its own click and long-click listeners when it is created, and a long
 * click shows a short toast with the row's position.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.Chat;

import java.util.Collections;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VHChat> {
    Context context;
    /**
     * The constructor always replaces this default with the caller's list.
     */
    List<Chat> list = Collections.emptyList();

    public ChatAdapter (List<Chat> list, Context c){
        this.list = list;
        this.context = c;
    }

    @Override
    public VHChat onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but with attachToRoot false, so the row gets the parent's
        // layout params while the RecyclerView attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        VHChat vchat = new VHChat(v);
        return vchat;
    }

    @Override
    public void onBindViewHolder(VHChat holder, int position) {
        holder.nama.setText(list.get(position).nama);
        holder.textpesan.setText(list.get(position).textpesan);
        holder.date.setText(list.get(position).date);
        // avatarId is used as a drawable resource id, not as an image URL or bitmap.
        holder.avatar.setImageResource(list.get(position).avatarId);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void insert(int position, Chat chat){
        // Position must lie between 0 and the current size; with 3 chats, 0 prepends and 3
        // appends.
        list.add(position, chat);
        // Notifying after the add keeps the RecyclerView's view of the data in step with
        // getItemCount.
        notifyItemInserted(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class VHChat extends RecyclerView.ViewHolder {
        TextView nama;
        TextView textpesan;
        TextView date;
        ImageView avatar;
        public Chat chat;

        public String mBoundString;

        VHChat (View itemView){
            super(itemView);
            nama = (TextView) itemView.findViewById(R.id.nama_user);
            textpesan = (TextView) itemView.findViewById(R.id.textpesan);
            date = (TextView) itemView.findViewById(R.id.time_ago);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getPosition is read when the long click happens, so it reflects where the
                    // row sits at that moment.
                    Toast.makeText(v.getContext(), "Kamu Long Click " + getPosition(), Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });

        }


    }
}
