/*
 * Backs a ListView of song requests, showing each request's time, title, requester text and a
 * status icon. getView creates the LayoutInflater on first use and inflates a row only when none
 * is recycled. It looks up the four views on every call, since no holder is kept.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RequestSong;

import java.util.List;

public class RequestSongAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<RequestSong> requestItems;

        /**
         * The list is held by reference, so changes the caller makes appear once the adapter is
         * notified.
         */
        public RequestSongAdapter(Activity activity, List<RequestSong> requestItems) {
            this.activity = activity;
            this.requestItems = requestItems;
        }

        @Override
        public int getCount() {
            return requestItems.size();
        }

        @Override
        public Object getItem(int location) {
            return requestItems.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not request ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is created here on first use, because the constructor never sets it.
            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.requestsong_row, null);

            TextView song_time = (TextView) convertView.findViewById(R.id.song_time);
            TextView song_singer = (TextView) convertView.findViewById(R.id.song_singer);
            TextView song_people = (TextView) convertView.findViewById(R.id.song_people);
            ImageView song_status = (ImageView) convertView.findViewById(R.id.song_status);

            // song request for the row
            RequestSong rs = requestItems.get(position);


            song_time.setText(rs.getTime());
            song_singer.setText(rs.getTitle());
            song_people.setText(rs.getPeople());

            // The status picks the icon: 2 shows accepted, 3 shows denied, and 0, 1 and any other
            // value show waiting. For example, a status of 5 falls to the default and shows
            // waiting.
            switch(rs.getStatus()) {
                case 0: song_status.setImageResource(R.drawable.waiting);
                    break;
                case 1: song_status.setImageResource(R.drawable.waiting);
                    break;
                case 2: song_status.setImageResource(R.drawable.accepted);
                    break;
                case 3: song_status.setImageResource(R.drawable.denied);
                    break;
                default: song_status.setImageResource(R.drawable.waiting);
                    break;
            }

            return convertView;
        }
    }
