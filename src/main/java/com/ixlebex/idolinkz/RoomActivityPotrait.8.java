package com.ixlebex.idolinkz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Retrofit;

import roboguice.activity.RoboActionBarActivity;

/**
 * Room screen in portrait layout. It holds the room's gift and avatar display queues, the love
 * card counter, and the visited user's timeline. Network callbacks hop back to the UI thread with
 * runOnUiThread before touching views, and views are only changed from that thread.
 */
public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {


    private RecyclerView mMessagesView;
    private RecyclerView mPrivateMessagesView;
    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;
    private ProgressBar loadingTimelineList;
    private ImageView giftDisplay;
    private ImageView avatarImageView;
    private TextView avatarDisplayName;
    private Timer loveCardPollingTimer;
    private boolean isFramePublic = true;

    /**
     * Static reference to this activity, used as the Context for toasts, Glide and connections
     * inside anonymous callbacks. It is only valid while this screen is alive.
     */
    private static Activity self;
    private RecyclerView.Adapter mAdapter;
    private String mUsername, mDisplayName;
    public String selectedGuid;
    public String visitedUserId;
    private Connection getLoveCardConn, timeLineConnection, sendLikeConnection, sendUnlikeConnection;

    private Runnable hideDisplayImageRunnable;
    private Runnable hideAvatarViewRunnable;
    private Handler giftQueueHandler;
    private Handler avatarQueueHandler;
    /**
     * Gifts wait here in arrival order. The head item is the one on screen, so a size of exactly 1
     * right after an add means nothing was showing yet.
     */
    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<GiftQueueItem>();
    /**
     * Avatar entrance announcements, kept under the same head-is-showing rule as giftQueue.
     */
    private ArrayList<AvatarModel> avatarQueue = new ArrayList<AvatarModel>();

    private ArrayList<TimelineModel> timelines = new ArrayList<TimelineModel>();

    private TimelineAdapter timelineAdapter;
    private Runnable timeToHideGiftRunnable;
    private String mRoomID;
    private int loveCardCounter = 0;
    /**
     * Guard against double taps. It is set before the request starts, and of the two callbacks
     * shown only failure() clears it.
     */
    private boolean onAttemptSendLoveCard;
    private UserSessionManager session;
    Retrofit retrofit;
    private UserModel loggedInUser;

    /**
     * Sends one love card from the logged-in user to visitedUserId. It does nothing when no
     * username is set or when a send is already in flight.
     */
    private void attemptSendLoveCardNew() {
        if (mUsername == null || onAttemptSendLoveCard) {
            return;
        }

        onAttemptSendLoveCard = true;
        APIService sendService = retrofit.create(APIService.class);
        // The current counter goes to the server as a string, for example a counter of 5 is sent
        // as "5".
        Call<ResponseBody> sendLoveResults = sendService.getSendLoveCard(loggedInUser.getId(), visitedUserId, String.valueOf(loveCardCounter), loggedInUser.getToken());
        sendLoveResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    boolean loveCardSent = jsonObj.getBoolean("status");
                    final String message = jsonObj.getString("message");
                    if (loveCardSent) {
                        // The room is only told through the socket when the socket is connected.
                        // Otherwise the server-side send still counts, but nobody in the room sees
                        // it.
                        if (SocketSingleton.instance().isSocketConnected()) {
                            if (!jsonObj.isNull("data")) {
                                JSONObject data = jsonObj.getJSONObject("data");
                                // The server key is spelled "lovacard_balance" here.
                                // getUserPropertiesNew reads "lovecard_balance", so the two
                                // spellings must match what each endpoint returns.
                                if (data != null && data.has("lovacard_balance")) {
                                    int loveCardBalance = data.getInt("lovacard_balance");
                                    setLoveCardCounter(loveCardBalance);
                                }
                            }
                            JSONObject loveCardJSON = new JSONObject();
                            try {
                                // Identity fields come from the stored session model, while
                                // username and nickName come from this activity's fields. Both
                                // should describe the same user.
                                loveCardJSON.put("gender", session.getUserAsModel().getGender());
                                loveCardJSON.put("userId", session.getUserAsModel().getId());
                                loveCardJSON.put("userGUID", session.getUserAsModel().getGuid());
                                loveCardJSON.put("rank", session.getUserAsModel().getRank());
                                loveCardJSON.put("username", mUsername);
                                loveCardJSON.put("nickName", mDisplayName);
                                loveCardJSON.put("from", session.getUserAsModel().getId());
                                loveCardJSON.put("to", visitedUserId);
                                loveCardJSON.put("roomId", mRoomID);
                                SocketSingleton.instance().emit("cm_lovecard_send", loveCardJSON);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Toast must run on the UI thread. The message is the server's own text
                        // from the response.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                }
            }

            @Override
            public void failure(TwitterException exception) {
                onAttemptSendLoveCard = false;
                Crashlytics.log(Log.ERROR, "MyApp", exception.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self, "Error in sending thumb", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Refreshes the session's idol list, avatar, level, rank and love card count from the server.
     * Every session update happens on the UI thread.
     */
    private void getUserPropertiesNew() {
        APIService userService = retrofit.create(APIService.class);
        Call<ResponseBody> userResults = userService.getUserProperties(session.getUserAsModel().getId(), session.getUserAsModel().getToken());
        userResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(final Result<ResponseBody> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(result.data.string());
                            boolean success = jsonObj.getBoolean("status");
                            if (success) {
                                JSONObject data = jsonObj.getJSONObject("data");
                                String goldBalance, loveCardBalance, level, vip;
                                // Missing keys fall back to "" or "0" instead of throwing, so a
                                // partial profile still updates the fields that are present.
                                String avatar = data.has("avatar_url") ? data.getString("avatar_url") : "";
                                goldBalance = data.has("gold_balance") ? data.getString("gold_balance") : "0";
                                loveCardBalance = data.has("lovecard_balance") ? data.getString("lovecard_balance") : "0";
                                level = data.has("level_id") ? data.getString("level_id") : "0";
                                // The user counts as VIP whenever the key is present and non-null,
                                // whatever its value is.
                                vip = data.has("vip") ? (!data.isNull("vip")?"vip":""):"";
                                JSONArray idolArray = data.has("idol_list") ? (!data.isNull("idol_list")?data.getJSONArray("idol_list"):null):null;
                                String idolList = "";
                                if (idolArray != null) {
                                    for (int i = 0; i < idolArray.length(); i++) {
                                        // The idol list is joined with commas and no trailing
                                        // comma, for example ["a","b","c"] becomes "a,b,c". A
                                        // missing or null list stores "".
                                        idolList += idolArray.getString(i) + (i == idolArray.length()-1?"":",");
                                    }
                                }
                                session.updateIdolList(idolList);
                                if (avatar != null && avatar.length() > 0) {
                                    session.updateAvatar(avatar);
                                } else {
                                    session.updateAvatar("");
                                }
                                if (goldBalance != null && goldBalance.length() > 0) {
                                }
                                if (loveCardBalance != null && loveCardBalance.length() > 0) {
                                    try {
                                        // A non-numeric balance is caught and logged, and the
                                        // counter keeps its previous value.
                                        int loveCard = Integer.parseInt(loveCardBalance);
                                        setLoveCardCounter(loveCard);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                if (level != null && level.length() > 0) {
                                    session.updateLevel(level);
                                }
                                if (vip != null && vip.length() > 0) {
                                    session.updateRank("vip");
                                } else {
                                    session.updateRank("");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Crashlytics.log(Log.ERROR, "MyApp", ex.getMessage());
                        }
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                Crashlytics.log(Log.ERROR, "MyApp", exception.getMessage());
            }
        });
    }

    /**
     * Fetches the current love card total with a POST to CheckLovecard. On success the counter is
     * set to data.total.
     */
    private void fetchLoveCard() {
        getLoveCardConn = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {

            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                String jsonString = (String) param;
                try {
                    // Any missing level of data.total throws JSONException, which is only printed,
                    // so the counter is left unchanged.
                    int loveCardNumber = new JSONObject(jsonString).getJSONObject("data").getInt("total");
                    setLoveCardCounter(loveCardNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self, "Error in checking thumbs", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {

            }

            @Override
            public void callBackBegin(Object param, int uid) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        }, "https://api.app.example/index.php?r=api/CheckLovecard", false, 0, "Checking Gold");
        HashMap<String, String> params = new HashMap<>();
        params.put("from", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        getLoveCardConn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Starts an immediate fetch, then repeats it every 180 * 1000 ms, which is 3 minutes. Every
     * call creates a new Timer and the field keeps only the latest one, so calling this twice
     * leaves an earlier timer running that can no longer be cancelled through the field.
     */
    private void pollingLoveCardCount() {
        loveCardPollingTimer = new Timer();
        loveCardPollingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because the Timer thread is not the main thread.
                        fetchLoveCard();
                    }
                });
            }
        }, 0, (180 * 1000));
    }

    /**
     * Authenticates this user into the chat room over the socket. When selectedGuid is empty, a
     * fixed room id is used in its place. selectedGuid must not be null, or length() throws.
     */
    private void startSignIn() {
        JSONObject js = new JSONObject();
        JSONObject user = new JSONObject();

        try {
            js.put("roomId", selectedGuid.length() != 0 ? selectedGuid :
                    "979406f4-7467-4485-b6be-622ed0af137b");
            js.put("username", session.getUserAsModel().getUsername());
            js.put("page", "chatroom");
            user.put("id", session.getUserAsModel().getId());
            String groupId = session.getUserAsModel().getGroupId();
            // The group label depends on isBodyguard(), but the raw group id is sent alongside it
            // unchanged.
            user.put("group", isBodyguard() ? "Bodyguard" : "Visitor");
            user.put("group_id", groupId);
            user.put("level", "0");
            user.put("gender", session.getUserAsModel().getGender());
            user.put("username", session.getUserAsModel().getUsername());
            user.put("displayname", session.getUserAsModel().getNickname());
            user.put("rank", session.getUserAsModel().getRank());
            user.put("vip", session.getUserAsModel().getVip());
            user.put("avatar", session.getUserAsModel().getAvatar());
            user.put("point", session.getUserAsModel().getPoint());
            user.put("profile_picture", session.getUserAsModel().getImageUrl());
            user.put("guid", session.getUserAsModel().getGuid());
            user.put("my_room", "");
            js.put("user", user);
            js.put("isGuest", false);
            SocketSingleton.instance().emit("cm_room_auth", js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a gift image for `second` seconds, but only for the current room, compared
     * case-insensitively. A quantity other than 1 shows a local drawable instead of the gift's
     * URL.
     */
    public void showGiftImageForBriefPeriod(int second, String imageUrl, String roomId, int qty) {
        if (roomId.equalsIgnoreCase(mRoomID)) {
            if (qty == 1) {
                Glide.with(self).load(imageUrl).into(giftDisplay);
            } else {
                Glide.with(self).load(R.drawable.v).into(giftDisplay);
            }
            giftDisplay.setVisibility(View.VISIBLE);
            // Cancels any pending hide first, so a new gift restarts the full delay instead of
            // being hidden early by an older timer.
            giftDisplay.removeCallbacks(hideDisplayImageRunnable);
            giftDisplay.postDelayed(hideDisplayImageRunnable, second * 1000);
        }
    }

    /**
     * Queues a gift for the current room. Only the first item is shown here; later items wait for
     * timeToHideGiftRunnable to advance the queue. A null gift is ignored.
     */
    private void showGiftOnQueue(int second, GiftModel gift, String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID)) {
            if (gift != null) {
                giftQueue.add(new GiftQueueItem(gift, second));
                if (giftQueue.size() == 1) {
                    Glide.with(self).load(gift.getGiftURL()).into(giftDisplay);
                    giftDisplay.setVisibility(View.VISIBLE);
                    // A new Handler is created on the calling thread, so this must be called from
                    // a thread that has a Looper, normally the UI thread.
                    giftQueueHandler = new Handler();
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable, second * 1000);
                }
            }
        }
    }

    /**
     * Queues an avatar announcement for 9000 ms, which is 9 seconds. Avatars with no image, an
     * empty image, or a null display name are dropped silently.
     */
    private void showAvatarOnQueue(AvatarModel avatar, String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID)) {
            try {
                if (avatar != null) {
                    if (avatar.getDisplayImage() != null && avatar.getDisplayImage().length() > 0) {
                        if (avatar.getDisplayName() != null) {
                            avatarQueue.add(avatar);
                            if (avatarQueue.size() == 1) {
                                Glide.with(RoomActivityPotrait.this).load(avatar.getDisplayImage()).into(avatarImageView);
                                avatarDisplayName.setText(avatar.getDisplayName());
                                avatarImageView.setVisibility(View.VISIBLE);
                                avatarDisplayName.setVisibility(View.VISIBLE);
                                avatarQueueHandler = new Handler();
                                avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 9000);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.log(Log.ERROR, "MyApp", ex.getMessage());
            }
        }
    }

    private void scrollToBottom() {
        // Both scroll methods use mAdapter's count. An empty adapter gives position -1.
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private void scrollToBottomPrivate() {
        // This uses the public adapter's item count, not a count from the private list's own
        // adapter.
        mPrivateMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Loads the visited user's stream wall and replaces the whole timeline list. The spinner is
     * hidden on both success and failure.
     */
    private void fetchTimeline() {
        loadingTimelineList.setVisibility(View.VISIBLE);
        timeLineConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {
            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                final String jsonString = (String) param;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingTimelineList.setVisibility(View.GONE);
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            if (success) {
                                // The list is cleared only after a successful status, so a failed
                                // response keeps the old items on screen.
                                timelines.clear();
                                JSONArray data = jsonObj.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject timelineData = (JSONObject) data.get(i);
                                    String username = timelineData.getString("username");
                                    String userImage = timelineData.getString("image_profile");
                                    int timelineID = timelineData.getInt("id");
                                    String timelineTime = timelineData.getString("time_ago");
                                    String message = timelineData.getString("message");
                                    // A null file_name becomes "". All other fields are required,
                                    // and one missing field aborts the whole parse, leaving the
                                    // list partly filled.
                                    String s = timelineData.isNull("file_name") ? "" : timelineData.getString("file_name");
                                    boolean isLiked = timelineData.getBoolean("is_liked");
                                    int likeNum = timelineData.getInt("total_like");
                                    int commentNum = timelineData.getInt("total_comment");
                                    timelines.add(new TimelineModel(timelineID, username, timelineTime, message, s, userImage, isLiked, likeNum, commentNum));
                                }
                                timelineAdapter.notifyDataSetChanged();
                            } else {
                                String errmsg = jsonObj.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingTimelineList.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {
            }

            @Override
            public void callBackBegin(Object param, int uid) {
            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

        }, "https://api.app.example/index.php", false, 0, "Load Timeline...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("r", "api/StreamWall");
        params.put("user_id", visitedUserId);
        params.put("stream_page", "room");
        timeLineConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Opens comments for one item. Request code 4 identifies the result, and position_ref lets the
     * result be matched back to this list index.
     */
    @Override
    public void onComment(int position) {
        Intent commentPage = new Intent(self, CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        self.startActivityForResult(commentPage, 4);
    }

    /**
     * Optimistic like: the item is marked liked and its count raised before the server answers.
     * Neither failure nor a false status rolls this back.
     */
    @Override
    public void onLike(final int position) {
        timelines.get(position).setIsLiked(true);
        timelines.get(position).increaseLike();
        timelineAdapter.notifyDataSetChanged();
        sendLikeConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {
            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                final String jsonString = (String) param;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                        }
                    }
                });

            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {
            }

            @Override
            public void callBackBegin(Object param, int uid) {
            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

        }, "https://api.app.example/index.php?r=api/like", false, 0, "Like Timeline");
        HashMap<String, String> params = new HashMap<String, String>();
        // oid is the timeline item's id, and omodel "Post" tells the endpoint what kind of object
        // is liked.
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendLikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Optimistic unlike, the mirror of onLike. Local state is not restored if the request fails.
     */
    @Override
    public void onUnlike(final int position) {
        timelines.get(position).setIsLiked(false);
        timelines.get(position).decreaseLike();
        timelineAdapter.notifyDataSetChanged();
        sendUnlikeConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {
            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                final String jsonString = (String) param;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                        }
                    }
                });

            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {
            }

            @Override
            public void callBackBegin(Object param, int uid) {
            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

        }, "https://api.app.example/index.php?r=api/unlike", false, 0, "Like Timeline");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendUnlikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }


    /**
     * Inserts the tapped emoticon at the cursor of whichever input belongs to the visible frame,
     * public or private.
     */
    @Override
    public void keyClickedIndex(String imageSrc, final GifImageView emoticon) {
        int i1;
        EditText mInputMsgView;
        if (isFramePublic) {
            mInputMsgView = mInputMessageView;
        } else {
            mInputMsgView = mInputPrivateMessageView;
        }
        // i1 is the input height minus 30 dp converted to pixels, for example a 120 px input at a
        // density of 2 gives 60. The value is not used below.
        i1 = mInputMsgView.getHeight() - (int)Helper.convertDpToPixel(30, this);
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // The ImageGetter ignores `source` and always returns the tapped view's current
                // GIF drawable. It assumes the view holds a GifDrawable; any other drawable makes
                // the cast throw.
                GifDrawable d = (GifDrawable) emoticon.getDrawable();
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };

        // Html.fromHtml turns the img tag into an ImageSpan around a placeholder character, so the
        // emoticon takes up one character in the text field.
        Spanned cs = Html.fromHtml("<img src ='" + imageSrc + "'/>", imageGetter, null);
        int cursorPosition = mInputMsgView.getSelectionStart();
        mInputMsgView.getText().insert(cursorPosition, cs);
    }

}
