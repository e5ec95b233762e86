/*
 * Shows news items with content rendered from HTML and a plain title. Tapping a row's frLayout
 * starts InAppBrowserActivity with a "url" extra built from a fixed prefix plus the item's news
 * id. The adapter reads directly from the list it was given, so the owner's changes appear after a
 * notify call.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlebex.idolinkz.InAppBrowserActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.fragment.MyTimeLineFragment;
import com.ixlebex.idolinkz.model.LatestNewsModel;

import java.util.ArrayList;

public class LatestNewsAdapter extends RecyclerView.Adapter<LatestNewsAdapter.LatestNewsHolder>{
    /**
     * The constructor replaces this empty list with the caller's list reference; it does not copy
     * it.
     */
    private ArrayList<LatestNewsModel> news = new ArrayList<LatestNewsModel>();
    private MyTimeLineFragment myTimeLineFragment = new MyTimeLineFragment();
    private Context mContext;

    public LatestNewsAdapter(Context context, ArrayList<LatestNewsModel> idols) {
        this.mContext = context;
        this.news = idols;
    }

    @Override
    public LatestNewsHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news, viewGroup, false);
        LatestNewsHolder holder = new LatestNewsHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(LatestNewsHolder latestNewsHolder, int position) {
        final LatestNewsModel latestNews = this.news.get(position);
        // Html.fromHtml parses the content's markup into styled text, so tags show as formatting
        // rather than raw text.
        latestNewsHolder.content.setText(Html.fromHtml(latestNews.getContent()));
        latestNewsHolder.judul.setText(latestNews.getTitle());

        // The click target is frLayout rather than the whole item view. The handler captures this
        // row's final model, so each row opens its own news id.
        latestNewsHolder.frLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, InAppBrowserActivity.class);
                // The detail address is the fixed prefix with the news id appended, passed under
                // the extra key "url".
                i.putExtra("url", "http://www.newsportal.example/news/detail/" + latestNews.getNews_id());
                mContext.startActivity(i);
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return this.news.size();
    }


    /**
     * Only defers to the superclass; it adds no behaviour.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Caches the content text, the title view (judul) and the clickable frLayout for one news row.
     */
    public static class LatestNewsHolder extends RecyclerView.ViewHolder{
        protected TextView content;
        protected TextView judul;
        protected RelativeLayout frLayout;

        public LatestNewsHolder(View itemView) {
            super(itemView);
            this.content = (TextView)itemView.findViewById(R.id.content);
            this.judul = (TextView)itemView.findViewById(R.id.judul);
            this.frLayout = (RelativeLayout)itemView.findViewById(R.id.frLayout);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
    }

}
