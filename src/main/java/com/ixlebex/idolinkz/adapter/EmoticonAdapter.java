/*
 * Feeds a grid with one ImageView per emoticon bitmap and reports each tap to a KeyClickListener
 * by array index. Row views are recycled through a holder kept in the view tag. Count and item
 * reads go straight to the array, so positions match array indices one to one.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlebex.idolinkz.R;

public class EmoticonAdapter extends BaseAdapter {

    private Activity mContext;
    private Bitmap[] emoticons;
    KeyClickListener mListener;
    public EmoticonAdapter(Activity c, Bitmap[] array, KeyClickListener listener) {
        mContext = c;
        emoticons = array;
        mListener = listener;
    }

    public int getCount() {
        return emoticons.length;
    }

    public Object getItem(int position) {
        return emoticons[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {

            // Inflated against the parent without attaching, so the grid's layout params apply to
            // the row.
            convertView = mContext.getLayoutInflater().inflate(R.layout.emoticons_item, parent, false);

            viewHolder = new ViewHolderItem();
            viewHolder.emoticon = (ImageView) convertView.findViewById(R.id.item);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        final Bitmap emoticon = (Bitmap) getItem(position);
        // Null entries are skipped, so nothing is set on the view for that position.
        if (emoticon != null) {
            viewHolder.emoticon.setImageBitmap(emoticon);
            viewHolder.emoticon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // Reports the index, not the bitmap, so the listener must resolve it
                        // against the same array.
                        mListener.keyClickedIndex(position);
                    }
                }
            });

        }

        return convertView;
    }

    static class ViewHolderItem {
        ImageView emoticon;
    }

    /**
     * Receives the index into the bitmap array given to the constructor for each tapped emoticon.
     */
    public interface KeyClickListener {
        void keyClickedIndex(int position);
    }
}
