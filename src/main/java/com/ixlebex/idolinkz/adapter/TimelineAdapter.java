/*
 * Binds timeline posts to rows that show the author, date, avatar, text with inline drawables, an
 * optional attached image, and the like and comment counts. Like and comment taps go by row
 * position to a TimelineCallback, which decides what they do. A tap on the post body also reports
 * a comment through the callback. When there is no callback, the tap instead opens the comment
 * screen for a result, passing the post and its position, which needs the context to be
 * MainActivity.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.CommentActivity;
import com.ixlebex.idolinkz.IdolinkzSingleton;
import com.ixlebex.idolinkz.MainActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.TimelineCallback;
import com.ixlebex.idolinkz.model.TimelineModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineHolder> {

    private Context context;
    /**
     * Read by position on every bind and tap; the adapter keeps the caller's list itself.
     */
    private ArrayList<TimelineModel> timelines;
    private LayoutInflater mLayoutInflater;
    /**
     * The screen that handles like and comment taps: the context when it is a TimelineCallback, or
     * the one passed with the three-argument constructor.
     */
    private TimelineCallback mCallback;

    public TimelineAdapter(ArrayList<TimelineModel> timelines, Context context){
        this.context = context;
        this.timelines = timelines;
        if (context instanceof TimelineCallback) mCallback = (TimelineCallback) context;
    }

    public TimelineAdapter(ArrayList<TimelineModel> timelines, Context context, TimelineCallback callback){
        this(timelines, context);
        // The callback passed here replaces any one taken from the context, even when it is null,
        // so passing null turns off the like and comment icon handling.
        this.mCallback = callback;
    }

    @Override
    public TimelineHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.timeline_item, viewGroup, false);
        TimelineHolder mh = new TimelineHolder(v);
        return mh;
    }

    @Override
    public void onBindViewHolder(TimelineHolder viewHolder, final int position) {
        final TimelineModel timeline = timelines.get(position);

        // A null item leaves the whole row as its last bind left it, listeners included.
        if (timeline != null){
            // Each text field is read with length(), so the model's getters must not return null;
            // an empty value skips its view and leaves that view's current content.
            if (timeline.getName().length() != 0){
                viewHolder.username.setText(timeline.getName());
            }
            if (timeline.getDate().length() != 0){
                viewHolder.date.setText(timeline.getDate());
            }
            if (timeline.getImageUrl().length() != 0){
                Glide.with(context).load(timeline.getImageUrl()).into(viewHolder.image);
            }
            if (timeline.getText().length() != 0){

                final TextView messageTextView = viewHolder.text;
                // getSmiledText builds the text that is shown; this callback lets drawables inside
                // that text redraw and schedule frames through this TextView.
                viewHolder.text.setText(IdolinkzSingleton.getSmiledText(context, timeline.getText(),
                        new Drawable.Callback() {
                            @Override
                            public void invalidateDrawable(Drawable who) {
                                messageTextView.invalidate();
                            }

                            @Override
                            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                                // scheduleDrawable receives an absolute uptime, while postDelayed
                                // needs a delay: a frame due at uptime 5100, with the clock
                                // reading 5000, is posted 100 ms later.
                                messageTextView.postDelayed(what, when - SystemClock.uptimeMillis());
                            }

                            @Override
                            public void unscheduleDrawable(Drawable who, Runnable what) {
                                messageTextView.removeCallbacks(what);
                            }
                        }));
            }
            // The attached image is the only part whose visibility is set both ways, so a recycled
            // row hides an earlier post's image when this post has none.
            if (timeline.getTextImage().length() != 0){
                viewHolder.textImage.setVisibility(View.VISIBLE);
                Glide.with(context).load(timeline.getTextImage()).into(viewHolder.textImage);
            } else {
                viewHolder.textImage.setVisibility(View.GONE);
            }
            // The counts are always rewritten, zero included, unlike the text fields above.
            viewHolder.likeNum.setText(String.valueOf(timeline.getLikeNum()));
            viewHolder.commentNum.setText(String.valueOf(timeline.getCommentNum()));

            viewHolder.commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null){
                        // The comment icon does nothing without a callback.
                        mCallback.onComment(position);
                    }
                }
            });

            viewHolder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null){
                        // The model's liked flag picks the action at tap time: a liked post sends
                        // onUnlike, and any other post sends onLike.
                        if (timeline.isLiked()){
                            mCallback.onUnlike(position);
                        } else {
                            mCallback.onLike(position);
                        }
                    }
                }
            });

            viewHolder.llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent commentPage = new Intent(context,CommentActivity.class);
                    // The item must implement Parcelable or this cast throws. Request code 4 and
                    // position_ref let the result be matched back to this row. A callback opens
                    // the comments itself, so the page is started here only without one.
                    commentPage.putExtra("timeline_data", (Parcelable) timelines.get(position));
                    commentPage.putExtra("position_ref", position);
                    if (mCallback == null) ((MainActivity)context).startActivityForResult(commentPage, 4);
                    if (mCallback != null){
                        mCallback.onComment(position);
                    }
                }
            });
        }

    }

    @Override
    public long getItemId(int i) {
        // Ids are the row positions.
        return i;
    }

    @Override
    public int getItemCount() {
        return timelines.size();
    }

    public static class TimelineHolder extends RecyclerView.ViewHolder {
        protected TextView username;
        protected TextView date;
        protected CircleImageView image;
        protected TextView text;
        protected ImageView textImage;
        /**
         * commentIcon and likeIcon are held as plain Views, so any view type with those ids fits;
         * the other fields are cast and must match the layout's types.
         */
        protected View commentIcon;
        protected TextView commentNum;
        protected View likeIcon;
        protected TextView likeNum;
        protected LinearLayout llItem;

        public TimelineHolder(View view){
            super(view);

            username = (TextView) view.findViewById(R.id.username);
            date = (TextView) view.findViewById(R.id.date);
            image = (CircleImageView) view.findViewById(R.id.image);
            text = (TextView) view.findViewById(R.id.text);
            textImage = (ImageView) view.findViewById(R.id.textImage);
            commentIcon = view.findViewById(R.id.commentIcon);
            commentNum = (TextView) view.findViewById(R.id.commentNum);
            likeIcon = view.findViewById(R.id.likeIcon);
            likeNum = (TextView) view.findViewById(R.id.likeNum);
            llItem = (LinearLayout) view.findViewById(R.id.llItem);

            // The root view's listener does nothing; taps that reach it start no screen.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

}
