/*
 * Shows search results as a RecyclerView of idol pictures and opens the chosen idol's profile on
 * tap. Glide loads each picture with thumbnail(0.5f), which first shows a copy at half the target
 * size while the full image loads. The click handler looks the idol up again by position and
 * passes its id to OtherUserprofileActivity under the "id" extra.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.OtherUserprofileActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.IdolModel;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.VHSearch> {
    private ArrayList<IdolModel> idols = new ArrayList();
    ArrayList<IdolModel> arraylist;

    String liveType;
    private Context mContext;

    public SearchAdapter(Context c, ArrayList<IdolModel> idols) {
        mContext = c;
        this.idols = idols;

        this.arraylist = new ArrayList<IdolModel>();
        // A copy of the list as it stood at construction; the rows read from idols, not from this
        // copy.
        this.arraylist.addAll(idols);
    }

    @Override
    public VHSearch onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_row, parent, false);
        VHSearch holder = new VHSearch(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(SearchAdapter.VHSearch holder, final int position) {

        IdolModel idol = idols.get(position);
        // Overwritten on every bind, so it ends up holding the live type of whichever row was
        // bound last.
        liveType = idol.getLiveType();
        Glide.with(mContext).load(idol.getPictureUrl()).thumbnail(0.5f).into(holder.idolImage);
        holder.idolImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IdolModel selectedIdol = idols.get(position);
                Intent intent = new Intent(mContext, OtherUserprofileActivity.class);
                intent.putExtra("id", selectedIdol.getId());
                mContext.startActivity(intent);
            }
        });

    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items move.
        return position;
    }

    @Override
    public int getItemCount() {
        return idols.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class VHSearch extends RecyclerView.ViewHolder {
        public ImageView idolImage;

        public VHSearch(View itemView) {
            super(itemView);

            idolImage = (ImageView) itemView.findViewById(R.id.iv_avatar);


        }
    }

}
