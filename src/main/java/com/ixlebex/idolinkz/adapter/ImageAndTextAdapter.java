/*
 * Shows a list of items, each a text and a drawable, and reports taps by position through a
 * callback. The adapter hands its callback to every holder it creates, and each holder listens for
 * clicks on its whole row and forwards its current adapter position.
 */
package com.ixlebex.idolinkz.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlebex.idolinkz.R;

import java.util.ArrayList;

public class ImageAndTextAdapter extends RecyclerView.Adapter<ImageAndTextAdapter.ImageAndTextViewHolder>{
    private ArrayList<ImageAndText> list;
    private ImageAndTextViewHolder.ImageAndTextCallback callback;

    public ImageAndTextAdapter(ArrayList<ImageAndText> list, ImageAndTextViewHolder.ImageAndTextCallback callback) {
        this.list = list;
        this.callback = callback;
    }

    @Override
    public ImageAndTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_and_text, parent, false);

        //This is the view that's passed to RecyclerView
        ImageAndTextViewHolder viewHolder = new ImageAndTextViewHolder(v, callback);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ImageAndTextViewHolder holder, int position) {
        // Text and image are set in separate try blocks, so a failure in one still lets the other
        // be set; errors are only logged.
        try{
            holder.text.setText(list.get(position).getText());
        } catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            holder.image.setImageDrawable(list.get(position).getImage());
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ImageAndTextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView image;
        TextView text;
        ImageAndTextCallback callback;

        ImageAndTextViewHolder(View itemView, ImageAndTextCallback callback) {
            super(itemView);
            image = (ImageView)itemView.findViewById(R.id.image);
            text = (TextView)itemView.findViewById(R.id.text);

            // The whole row is the click target, with the holder itself as the listener.
            itemView.setOnClickListener(this);

            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            // A null callback makes taps do nothing. getAdapterPosition gives the position at tap
            // time, not bind time, and can be RecyclerView.NO_POSITION (-1) while the item is
            // being removed.
            if(callback != null){
                callback.onClick(getAdapterPosition());
            }
        }

        public interface ImageAndTextCallback{
            void onClick(int position);
        }
    }
}
