/*
 * Shows one timeline post with its comments and lets the user like the post and add, edit, delete
 * and like comments, sending each change to the server. Every user action first changes the shared
 * viewedTimeline model and the list on screen, then starts an asynchronous Connection request.
 * Request callbacks move to the UI thread with runOnUiThread. Successful add, edit and delete
 * requests call fetchComment, which rebuilds the whole comment list from the server's reply. The
 * post arrives as a parcelable intent extra and is handed back with its position when the user
 * presses back, and onDestroy detaches and cancels whichever requests are still held.
 */
package com.ixlebex.idolinkz;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.adapter.CommentAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.CommentModel;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.ui.BaseIdolinkz;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the CommentCallback given to every CommentAdapter it creates, so delete, like and edit
 * actions on a row come back here as list positions into viewedTimeline's comments.
 */
public class CommentActivity extends BaseIdolinkz implements CommentCallback{
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    /**
     * Returns the ButterKnife-bound toolbar, which stays null until init has called
     * ButterKnife.bind.
     */
    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    private UserSessionManager session;
    private UserModel loggedInUser;
    /**
     * The post being shown; the header views, the comment list and the result returned on back all
     * read and write this one object.
     */
    private TimelineModel viewedTimeline;
    /**
     * Position of the post in the caller's list, passed back unchanged in onBackPressed; -1 when
     * timeline_data is present but position_ref is not.
     */
    private int positionRef;
    /**
     * Replaced by a new adapter each time fetchComment succeeds, so code must always go through
     * this field rather than keep its own reference.
     */
    private CommentAdapter commentAdapter;
    /**
     * One Connection per request kind; starting another request of a kind overwrites its field, so
     * onDestroy can cancel only the latest request of each kind.
     */
    private Connection likeUnlikeTimelineConnection;
    private Connection likeUnlikeCommentConnection;
    private Connection fetchCommentConnection;
    private Connection sendCommentInBackgroundConnection;
    private Connection deleteCommentInBackgroundConnection;
    private Connection updateCommentInBackgroundConnection;

    private Toolbar toolbar;
    private ScrollView contentScroller;
    private ListView commentLV;
    /**
     * Header views, filled once by initializeTimelineView and later updated by refreshTimeline.
     */
    ViewHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read only when timeline_data is present; otherwise viewedTimeline stays
        // null and positionRef keeps the default 0.
        if(this.getIntent().getParcelableExtra("timeline_data") != null) {
            viewedTimeline = this.getIntent().getParcelableExtra("timeline_data");
            positionRef = this.getIntent().getIntExtra("position_ref", -1);
        }
        // The layout must be set before init, because init and the methods it calls look up views
        // in it.
        setContentView(R.layout.activity_comment);
        init();
    }

    @Override
    protected void onDestroy() {
        // Each pending request is detached with setTarget(null), cancelled and dropped; every
        // block has its own try/catch, so an exception in one still lets the remaining ones run.
        super.onDestroy();
        if(likeUnlikeTimelineConnection != null) {
            try {
                likeUnlikeTimelineConnection.setTarget(null);
                likeUnlikeTimelineConnection.cancel(true);
                likeUnlikeTimelineConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(likeUnlikeCommentConnection != null) {
            try {
                likeUnlikeCommentConnection.setTarget(null);
                likeUnlikeCommentConnection.cancel(true);
                likeUnlikeCommentConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(fetchCommentConnection != null) {
            try {
                fetchCommentConnection.setTarget(null);
                fetchCommentConnection.cancel(true);
                fetchCommentConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(sendCommentInBackgroundConnection != null) {
            try {
                sendCommentInBackgroundConnection.setTarget(null);
                sendCommentInBackgroundConnection.cancel(true);
                sendCommentInBackgroundConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(deleteCommentInBackgroundConnection != null) {
            try {
                deleteCommentInBackgroundConnection.setTarget(null);
                deleteCommentInBackgroundConnection.cancel(true);
                deleteCommentInBackgroundConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(updateCommentInBackgroundConnection != null) {
            try {
                updateCommentInBackgroundConnection.setTarget(null);
                updateCommentInBackgroundConnection.cancel(true);
                updateCommentInBackgroundConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void init() {
        // The session is read once here; loggedInUser supplies the user id and token sent with
        // every request, so it must be set before any request method runs.
        session = new UserSessionManager(getApplicationContext());
        loggedInUser = session.getUserAsModel();
        // Binding has to come before setSupportActionBar, because mToolbar is null until the
        // binder fills it.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        setTitle("Comment");

        contentScroller = (ScrollView)findViewById(R.id.contentScroller);
        ViewGroup timelineView = (ViewGroup)findViewById(R.id.timelineView);
        // The header is built before the comments, so holder exists by the time any path calls
        // refreshTimeline.
        initializeTimelineView(timelineView, viewedTimeline);
        initializeComment();
    }

    /**
     * Caches the header's views in holder and fills them from the post; with a null post the views
     * are still cached but stay blank and get no click handlers.
     */
    private void initializeTimelineView(ViewGroup view, final TimelineModel timeline) {
        holder = new ViewHolder();
        holder.username = (TextView)view.findViewById(R.id.username);
        holder.date = (TextView)view.findViewById(R.id.date);
        holder.image = (ImageView)view.findViewById(R.id.image);
        holder.text = (TextView)view.findViewById(R.id.text);
        holder.textImage = (ImageView)view.findViewById(R.id.textImage);
        holder.commentIcon = view.findViewById(R.id.commentIcon);
        holder.commentNum = (TextView)view.findViewById(R.id.commentNum);
        holder.likeIcon = view.findViewById(R.id.likeIcon);
        holder.likeNum = (TextView)view.findViewById(R.id.likeNum);

        if(timeline != null) {
            // Empty name, date or text leave the layout's own values in place instead of setting
            // empty strings.
            if(timeline.getName().length() != 0) {
                holder.username.setText(timeline.getName());
            }
            if(timeline.getDate().length() != 0) {
                holder.date.setText(timeline.getDate());
            }
            // The image view is made visible only for a non-empty URL, while Glide is asked to
            // load the URL in every case.
            if(timeline.getImageUrl().length() != 0) {
                holder.image.setVisibility(View.VISIBLE);
            }
            Glide.with(this).load(timeline.getImageUrl()).into(holder.image);
            if(timeline.getText().length() != 0) {
                final TextView messageTextView = holder.text;
                // getSmiledText gets a Drawable.Callback that forwards invalidation and scheduling
                // to the text view, so drawables inside the text redraw and run their scheduled
                // frames through that view.
                holder.text.setText(IdolinkzSingleton.getSmiledText(this, timeline.getText(),new Drawable.Callback() {

                    @Override
                    public void invalidateDrawable(Drawable who) {
                        messageTextView.invalidate();
                    }

                    @Override
                    public void scheduleDrawable(Drawable who, Runnable what, long when) {
                        // Drawables schedule against absolute uptime but postDelayed takes a
                        // delay, so the current uptime is subtracted: when equal to now plus 80
                        // gives an 80 ms delay.
                        messageTextView.postDelayed(what, when - SystemClock.uptimeMillis());
                    }

                    @Override
                    public void unscheduleDrawable(Drawable who, Runnable what) {
                        messageTextView.removeCallbacks(what);
                    }
                }));
            }
            // Unlike image, textImage is hidden with GONE when there is no URL, so it takes no
            // space in the header.
            if(timeline.getTextImage().length() != 0) {
                Glide.with(this).load(timeline.getTextImage()).into(holder.textImage);
                holder.textImage.setVisibility(View.VISIBLE);
            } else {
                holder.textImage.setVisibility(View.GONE);
            }
            // Counts are shown as the model holds them; the activity does not read them back from
            // any server reply.
            holder.likeNum.setText(String.valueOf(timeline.getLikeNum()));
            holder.commentNum.setText(String.valueOf(timeline.getCommentNum()));
            holder.commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestFocusOnCommentBox();
                }
            });
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped first so the request carries the new state; the count is
                    // then changed locally without waiting for the reply, and refreshTimeline
                    // repaints it. Because timeline is the same object as viewedTimeline, the
                    // change also reaches refreshTimeline and the result returned on back.
                    timeline.setIsLiked(!timeline.isLiked());
                    likeUnlikeTimeline(timeline.isLiked(), timeline);
                    if(timeline.isLiked()) {
                        timeline.increaseLike();
                    } else {
                        timeline.decreaseLike();
                    }
                    refreshTimeline();
                }
            });
        }

    }

    /**
     * Sends a like or unlike for the post, with isLike choosing which of the two API routes is
     * called. The reply's status only shows in a toast and a failed request is ignored, so the
     * count set by the click is never rolled back.
     */
    private void likeUnlikeTimeline(final boolean isLike, final TimelineModel timeline) {
        likeUnlikeTimelineConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object output, int requestCode) {
                // The reply is taken as a JSON string and parsed inside the UI-thread runnable so
                // the toast can be shown there; a missing status key only prints a stack trace.
                final String jsonString = (String)output;
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResult = new JSONObject(jsonString);
                            boolean status = jsonResult.getBoolean("status");
                            Toast.makeText(CommentActivity.this, isLike ? "like" : "unlike: " + (status ? "success" : "unsuccess"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object output, int requestCode) {
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object output, int requestCode) {

            }

            @Override
            public void callBackOnConnect(Object output, int requestCode) {

            }

            @Override
            public void callBackBegin(Object output, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String message, String positive, View.OnClickListener closeOnCLick) {

            }
        }, "https://beta.social.example/index.php?r=api/" + (isLike ? "like" : "unlike") ,false,0,"Like Timeline");
        // oid is the post id and omodel names the object type as Post; likeUnlikeComment uses the
        // same routes with omodel Comment.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oid", String.valueOf(timeline.getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel","Post");
        params.put("token", loggedInUser.getToken());
        likeUnlikeTimelineConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Same request as likeUnlikeTimeline but for one comment, keyed by the comment's id with
     * omodel Comment. onCommentLike has already updated the model before this runs, and a failed
     * request is not reported to the user.
     */
    private void likeUnlikeComment(final boolean isLike, final CommentModel comment) {
        likeUnlikeCommentConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object output, int requestCode) {
                final String jsonString = (String)output;
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResult = new JSONObject(jsonString);
                            boolean status = jsonResult.getBoolean("status");
                            Toast.makeText(CommentActivity.this, isLike ? "like" : "unlike comment: " + (status ? "success" : "unsuccess"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object output, int requestCode) {
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object output, int requestCode) {

            }

            @Override
            public void callBackOnConnect(Object output, int requestCode) {

            }

            @Override
            public void callBackBegin(Object output, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String message, String positive, View.OnClickListener closeOnCLick) {

            }
        }, "https://beta.social.example/index.php?r=api/" + (isLike ? "like" : "unlike") ,false,0,"Like Comment");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oid", String.valueOf(comment.getId()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel","Comment");
        params.put("token", loggedInUser.getToken());
        likeUnlikeCommentConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Shows the comments the post arrived with at once, then asks the server for the current list,
     * which replaces them when it arrives.
     */
    private void initializeComment() {
        commentLV = (ListView)findViewById(R.id.listComment);
        String loggedInUsername = "";
        if(!session.getUserDetails().isEmpty()) {
            loggedInUsername = session.getUserDetails().get("username");
        }
        // The adapter works on the list returned by getComments, so later local changes to that
        // list appear after notifyDataSetChanged.
        commentAdapter = new CommentAdapter(this,viewedTimeline.getComments(), this);
        commentLV.setAdapter(commentAdapter);
        fetchComment();
    }

    /**
     * Loads the post's details by GET, with the route passed as the r parameter rather than in the
     * URL, and rebuilds the whole comment list from data.comments. It runs on start and after each
     * successful add, delete and edit, so local changes made beforehand are replaced by the
     * server's data.
     */
    private void fetchComment() {
        fetchCommentConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object output, int requestCode) {
                final String jsonString = (String) output;
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResult = new JSONObject(jsonString);
                            boolean status = jsonResult.getBoolean("status");
                            if(status) {
                                // A missing key or wrong type anywhere in the reply throws
                                // JSONException, which abandons the whole rebuild and leaves the
                                // list on screen as it was.
                                JSONObject postData = jsonResult.getJSONObject("data");
                                JSONArray postComments = postData.getJSONArray("comments");
                                ArrayList<CommentModel> newComments = new ArrayList<>();
                                for(int i = 0; i < postComments.length(); i++) {
                                    JSONObject commentElem = (JSONObject)postComments.get(i);
                                    int commentId = commentElem.getInt("id");
                                    String commentUser = commentElem.getString("username");
                                    String commentUserImg = commentElem.getString("image_profile");
                                    String commentText = commentElem.getString("message");
                                    String commentTextImageUrl = commentElem.getString("file_name");
                                    String commentDate = commentElem.getString("time_ago");
                                    boolean isLiked = commentElem.getBoolean("is_liked");
                                    boolean deletable = commentElem.getBoolean("can_delete");
                                    // Editability follows can_delete, and every parsed comment
                                    // starts with like count 0 because the reply is not read for
                                    // one.
                                    boolean editable = deletable;
                                    int likeNum = 0;
                                    CommentModel newComment = new CommentModel(commentId);
                                    newComment.setUsername(commentUser);
                                    newComment.setUserImageUrl(commentUserImg);
                                    newComment.setDate(commentDate);
                                    newComment.setComment(commentText);
                                    newComment.setCommentImage(commentTextImageUrl);
                                    newComment.setIsLiked(isLiked);
                                    newComment.setDeletable(deletable);
                                    newComment.setLikeNum(likeNum);
                                    newComment.setEditable(editable);
                                    newComments.add(newComment);
                                }
                                // A new adapter is built over the list now held by viewedTimeline,
                                // then the list height and scroll position are refreshed in the
                                // same order as after every local change.
                                viewedTimeline.setComments(newComments);
                                commentAdapter = new CommentAdapter(CommentActivity.this,viewedTimeline.getComments(), CommentActivity.this);
                                commentLV.setAdapter(commentAdapter);
                                Helper.setListViewHeightBasedOnChildren(commentLV);
                                scrollViewToBottom();
                            } else {
                                Toast.makeText(CommentActivity.this, "Failed to get comments", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object output, int requestCode) {
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentActivity.this, "Error on fetching comments", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object output, int requestCode) {

            }

            @Override
            public void callBackOnConnect(Object output, int requestCode) {

            }

            @Override
            public void callBackBegin(Object output, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String message, String positive, View.OnClickListener closeOnCLick) {

            }
        }, "https://beta.social.example/index.php", false,0,"Add New Comment");
        // The route travels as the r query parameter alongside the post id and user id.
        HashMap<String, String> params = new HashMap<>();
        params.put("r","api/DetailPost");
        params.put("oid", String.valueOf(viewedTimeline.getID()));
        params.put("user_id", loggedInUser.getId());
        fetchCommentConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Sends the typed comment; empty text is ignored, but text made only of spaces passes because
     * just the length is checked.
     */
    public void commentClick(View view) {
        String newCommentText = ((EditText)findViewById(R.id.commentET)).getText().toString();
        if(newCommentText.length() != 0) {
            addNewComment(newCommentText);
        }
    }

    private void clearCommentText() {
        ((EditText)findViewById(R.id.commentET)).setText("");
    }

    /**
     * Focuses the comment box and asks for the soft keyboard; with SHOW_IMPLICIT the system may
     * decline to show it.
     */
    private void requestFocusOnCommentBox() {
        EditText commentET = (EditText)findViewById(R.id.commentET);
        commentET.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentET, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Repaints the like and comment counts from viewedTimeline; it must be called after anything
     * that changes those counts, and does nothing when there is no post.
     */
    private void refreshTimeline() {
        if(viewedTimeline != null) {
            holder.likeNum.setText(String.valueOf(viewedTimeline.getLikeNum()));
            holder.commentNum.setText(String.valueOf(viewedTimeline.getCommentNum()));
        }
    }

    /**
     * Adds the comment locally before the server knows it: the text box is cleared, a placeholder
     * CommentModel is added to the post, the list is redrawn and scrolled, and only then is the
     * request sent.
     */
    private void addNewComment(String comment) {
        clearCommentText();
        // The temporary id is the current time in whole seconds: 1234567890123 ms becomes
        // 1234567890, then turned into an int through a string. It lasts until fetchComment
        // replaces the list with the server's ids.
        Long tsLong = System.currentTimeMillis() / 1000;
        String loggedInUsername = "";
        String loggedInImageUrl = "";
        // Both lookups fall back to an empty string when the session holds no details.
        if(!session.getUserDetails().isEmpty()) {
            loggedInUsername = session.getUserDetails().get("username");
        }
        if(!session.getUserDetails().isEmpty()) {
            loggedInImageUrl = session.getUserDetails().get("image_profile");
        }
        // The date shows the fixed text Today until a refetch brings the server's time_ago value.
        CommentModel newComment = new CommentModel(Integer.valueOf(String.valueOf(tsLong)),loggedInUsername, "Today", comment, loggedInImageUrl);
        viewedTimeline.increaseComment(newComment);
        commentAdapter.notifyDataSetChanged();
        Helper.setListViewHeightBasedOnChildren(commentLV);
        scrollViewToBottom();
        refreshTimeline();
        requestFocusOnCommentBox();
        // The request goes out last, with the model already in the list, so what the user sees
        // does not wait on the network.
        sendCommentInBackground(newComment);
    }

    /**
     * Posts the new comment's text for the current post. On success the list is refetched, on a
     * false status the server's message is toasted, and on failure the local placeholder stays in
     * the list.
     */
    private void sendCommentInBackground(final CommentModel newComment) {
        sendCommentInBackgroundConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object output, int requestCode) {
                final String jsonString = (String)output;
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResult = new JSONObject(jsonString);
                            boolean status = jsonResult.getBoolean("status");
                            // message is read before status is checked, so a reply without message
                            // throws JSONException and neither branch runs, even when status is
                            // true.
                            String message = jsonResult.getString("message");
                            if(status) {
                                // fetch comment to retrieve actual data from server
                                fetchComment();
                            } else {
                                Toast.makeText(CommentActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object output, int requestCode) {
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentActivity.this, "Add comment failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object output, int requestCode) {

            }

            @Override
            public void callBackOnConnect(Object output, int requestCode) {

            }

            @Override
            public void callBackBegin(Object output, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String message, String positive, View.OnClickListener closeOnCLick) {

            }
        }, "https://beta.social.example/index.php?r=api/Comment", false, 0, "Add New Comment");
        HashMap<String, String > params = new HashMap<>();
        params.put("oid", String.valueOf(viewedTimeline.getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("message", newComment.getComment());
        params.put("token", loggedInUser.getToken());
        sendCommentInBackgroundConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * The scroll is posted to the ScrollView's queue so it runs after the layout pass caused by
     * the list change, when the new content height is known.
     */
    private void scrollViewToBottom() {
        contentScroller.post(new Runnable() {
            public void run() {
                contentScroller.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Asks the server to delete one comment by its id; onDelete has already removed the row
     * locally, and on success the list is refetched to match the server.
     */
    private void deleteCommentInBackground(CommentModel oldComment) {
        deleteCommentInBackgroundConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object output, int requestCode) {
                final String jsonString = (String)output;
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResult = new JSONObject(jsonString);
                            boolean status = jsonResult.getBoolean("status");
                            if(status) {
                                // refetch comment to get update data from server
                                fetchComment();
                            } else {
                                Toast.makeText(CommentActivity.this, "Delete comment failed", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object output, int requestCode) {
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the row stays removed locally even though the server still
                        // has it, until the next successful fetchComment.
                        Toast.makeText(CommentActivity.this, "Error on delete comment", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object output, int requestCode) {

            }

            @Override
            public void callBackOnConnect(Object output, int requestCode) {

            }

            @Override
            public void callBackBegin(Object output, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String message, String positive, View.OnClickListener closeOnCLick) {

            }
        }, "https://beta.social.example/index.php?r=api/DeleteComment", false, 0, "Delete Comment");
        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(oldComment.getId()));
        params.put("user_id", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        deleteCommentInBackgroundConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Sends an edited comment's text by id with omodel Comment; onEditSubmitted has already set
     * the text locally. A true status triggers a refetch and a false one toasts the server's
     * message.
     */
    private void updateCommentInBackground(final CommentModel updatedComment) {
        updateCommentInBackgroundConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object output, int requestCode) {
                final String jsonString = (String)output;
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResult = new JSONObject(jsonString);
                            boolean status = jsonResult.getBoolean("status");
                            // As in sendCommentInBackground, a reply without message throws before
                            // status is used, so no refetch or toast happens.
                            String message = jsonResult.getString("message");
                            if(status) {
                                // fetch comment data to get update data from server
                                fetchComment();
                            } else {
                                Toast.makeText(CommentActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object output, int requestCode) {
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentActivity.this, "Update comment error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object output, int requestCode) {

            }

            @Override
            public void callBackOnConnect(Object output, int requestCode) {

            }

            @Override
            public void callBackBegin(Object output, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String message, String positive, View.OnClickListener closeOnCLick) {

            }
        }, "https://beta.social.example/index.php?r=api/EditPost", false, 0, "Update Comment");
        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(updatedComment.getId()));
        params.put("user_id", loggedInUser.getId());
        params.put("message", updatedComment.getComment());
        params.put("omodel", "Comment");
        params.put("token", loggedInUser.getToken());
        updateCommentInBackgroundConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Holds the header views found once in initializeTimelineView, so later count updates need no
     * view lookups.
     */
    private static class ViewHolder {
        protected TextView username;
        protected TextView date;
        protected ImageView image;
        protected TextView text;
        protected ImageView textImage;
        protected View commentIcon;
        protected TextView commentNum;
        protected View likeIcon;
        protected TextView likeNum;
    }

    @Override
    public void onDelete(int position) {
        // The delete request is built from the comment before it is removed, because removeComment
        // shifts later positions and position would then point at the next comment or past the
        // end.
        deleteCommentInBackground(viewedTimeline.getComments().get(position));
        viewedTimeline.removeComment(position);
        commentAdapter.notifyDataSetChanged();
        // The same redraw, resize, scroll and count refresh as in addNewComment follows the
        // removal.
        Helper.setListViewHeightBasedOnChildren(commentLV);
        scrollViewToBottom();
        refreshTimeline();
    }

    @Override
    public void onCommentLike(int position, boolean isLike) {
        viewedTimeline.getComments().get(position).setIsLiked(isLike);
        if(isLike) {
            viewedTimeline.getComments().get(position).increaseLikeNum();
        }else{
            viewedTimeline.getComments().get(position).decreaseLikeNum();
        }
        likeUnlikeComment(isLike, viewedTimeline.getComments().get(position));
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEditSubmitted(int position, String newComment, String newImagePath) {
        // The text is changed in the model before the request is built, so the request sends the
        // new text and the redraw shows it at once.
        viewedTimeline.getComments().get(position).setComment(newComment);
        //update edited comment in server
        updateCommentInBackground(viewedTimeline.getComments().get(position));
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("timeline_data", viewedTimeline);
        returnIntent.putExtra("position_ref", positionRef);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        commentAdapter.onActivityResult(requestCode, responseCode, intent);
    }
}
