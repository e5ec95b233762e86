/*
 * Shows timeline entries, each with a name, status text, date, an avatar and an optional image,
 * with both images set from drawable resource ids stored on the entry. Tapping any row opens
 * RoomActivity with no extras, the same way for every entry.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RoomActivity;
import com.ixlebex.idolinkz.model.Timeline;

import java.util.Collections;
import java.util.List;

public class TimelinesAdapter extends RecyclerView.Adapter<TimelinesAdapter.VHTimeline> {

    /**
     * The empty default is replaced by the constructor's list, which must not be null because
     * getItemCount reads its size.
     */
    List<Timeline> list = Collections.emptyList();

    Context context;



    public TimelinesAdapter(List<Timeline> list, Context context) {
        this.list = list;
        this.context=context;
    }



    @Override
    public VHTimeline onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_bottom, parent, false);

        VHTimeline holder = new VHTimeline(v);


        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(VHTimeline holder, int position) {

        // - get data from the list at this position
        // - replace the contents of the view with that element
        holder.nama.setText(list.get(position).nama);
        holder.textstatus.setText(list.get(position).textstatus);
        holder.date.setText(list.get(position).date);

        // avatarId and imageId are drawable resource ids. The avatar is always set, while an
        // imageId above zero shows the image and zero or below hides it; for example, 0 means the
        // entry has no picture.
        holder.avatar.setImageResource(list.get(position).avatarId);
        if (list.get(position).imageId > 0) {
            holder.imageId.setVisibility(View.VISIBLE);
            holder.imageId.setImageResource(list.get(position).imageId);
        } else {
            holder.imageId.setVisibility(View.GONE);
        }

    }

    // Return the size of dataset
    @Override
    public int getItemCount() {
        return list.size();
    }


    public static class VHTimeline extends RecyclerView.ViewHolder {

        TextView nama, textstatus, date;
        ImageView avatar, imageId;
        public Timeline timeline;
        public String mBoundString;

        VHTimeline(View itemView) {
            super(itemView);
            nama = (TextView) itemView.findViewById(R.id.nama_user);
            textstatus = (TextView) itemView.findViewById(R.id.statustext);
            date = (TextView) itemView.findViewById(R.id.time);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            imageId = (ImageView) itemView.findViewById(R.id.image);


            // The listener is set once per holder and uses the clicked view's context, so it needs
            // no reference to the adapter or to the bound entry.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(v.getContext(), RoomActivity.class);

                    v.getContext().startActivity(intent);

                }
            });
        }
    }
}
