/*
 * Adapter backing one emoticon grid page: each bind decodes the GIF afresh and rewires the tap
 * handler, so recycled cells always report their current file.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlebex.idolinkz.R;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Grid of animated emoticons read from assets/emoticons/; a tap reports the file name and the
 * tapped view (which holds the playing GIF) to the listener.
 */
public class EmoticonsGridAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> paths;
    private KeyClickListener mListener;

    public EmoticonsGridAdapter(Context context, ArrayList<String> paths, KeyClickListener listener) {
        this.mContext = context;
        this.paths = paths;
        this.mListener = listener;
    }

    public int getCount() {
        return paths.size();
    }

    public Object getItem(int position) {
        return paths.get(position);
    }

    public long getItemId(int position) {
        // Ids are just positions, so they stay stable only while the list is unchanged.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse the recycled cell when the grid offers one; otherwise inflate without attaching,
        // since the grid adds the cell itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.emoticons_grid_item, parent, false);
        }

        // Both are final so the click handler captures this bind's values.
        final String path = paths.get(position);
        final GifImageView emoticon = (GifImageView) convertView.findViewById(R.id.item);
        try {
            // Names are relative to the emoticons asset folder, so an entry a.gif loads
            // emoticons/a.gif; a read failure is only printed.
            emoticon.setImageDrawable(new GifDrawable(mContext.getAssets(), "emoticons/" + path));
        } catch (IOException e) {
            e.printStackTrace();
        }

        emoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored.
                if (mListener != null) {
                    mListener.keyClickedIndex(path, emoticon);
                }
            }
        });

        return convertView;
    }

    public interface KeyClickListener {
        void keyClickedIndex(String imageSrc, GifImageView emoticon);
    }
}
