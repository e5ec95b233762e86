package com.ixlebex.idolinkz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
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

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

    private static Activity self;

    int heightConstraint;
    private String mRoomID;
    private boolean isFramePublic = true;
    private UserModel loggedInUser;
    private UserSessionManager session;
    public String selectedGuid;

    private EditText mInputPrivateMessageView;
    private EditText mInputMessageView;
    private Timer loveCardPollingTimer;

    private RecyclerView mMessagesView;
    private RecyclerView mPrivateMessagesView;
    private RecyclerView.Adapter mAdapter;

    private ImageView giftDisplay;
    private TimelineAdapter timelineAdapter;
    private ProgressBar loadingTimelineList;
    private Handler giftQueueHandler;
    private ImageView avatarImageView;
    private TextView avatarDisplayName;
    private Handler avatarQueueHandler;
    private Connection sendLikeConnection, sendUnlikeConnection;
    private Connection timeLineConnection;

    private Connection addFriendConnection;

    private Runnable timeToHideGiftRunnable;

    private Runnable hideDisplayImageRunnable;

    private Runnable hideAvatarViewRunnable;

    Retrofit retrofit;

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
                                String avatar = data.has("avatar_url") ? data.getString("avatar_url") : "";
                                String goldBalance = data.has("gold_balance") ? data.getString("gold_balance") : "0";
                                String loveCardBalance = data.has("lovecard_balance") ? data.getString("lovecard_balance") : "0";
                                String level = data.has("level_id") ? data.getString("level_id") : "0";
                                String vip = data.has("vip") ? data.isNull("vip") ? "" : "vip" : "";
                                JSONArray idolArray = data.has("idol_list") && !data.isNull("idol_list") ? data.getJSONArray("idol_list") : null;
                                String idolList = "";
                                if (idolArray != null) {
                                    for (int i = 0; i < idolArray.length(); i++) {
                                        idolList += idolArray.getString(i) + (i == idolArray.length() - 1 ? "" : ",");
                                    }
                                }

                                session.updateIdolList(idolList);

                                if (avatar != null && avatar.length() > 0) {
                                    session.updateAvatar(avatar);
                                } else session.updateAvatar("");

                                if (goldBalance != null && goldBalance.length() > 0) {
                                }

                                if (loveCardBalance != null && loveCardBalance.length() > 0) {
                                    try {
                                        final int loveCard = Integer.parseInt(loveCardBalance);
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
                        }
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {

            }
        });
    }

    private Connection getLoveCardConn;

    private void fetchLoveCard() {
        getLoveCardConn = new Connection(self, new ConnectionInterface() {
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }

            @Override
            public void callBackOnSuccess(Object results, int id) {
                final String jsonString = (String) results;
                try {
                    int loveCardNumber = new JSONObject(jsonString).getJSONObject("data").getInt("total");
                    setLoveCardCounter(loveCardNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object results, int id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self, "Error in checking thumbs", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object results, int id) {

            }

            @Override
            public void callBackOnConnect(Object data, int id) {

            }

            @Override
            public void callBackBegin(Object data, int id) {

            }
        }, "http://beta.fanroom.example/index.php?r=api/CheckLovecard", false, 0, "Checking Gold");

        HashMap<String, String> params = new HashMap<>();
        params.put("from", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        getLoveCardConn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    private void pollingLoveCardCount() {
        loveCardPollingTimer = new Timer();

        // refresh the love card count every three minutes
        loveCardPollingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //fetch love card
                        fetchLoveCard();
                    }
                });
            }
        }, 0, 180000);
    }

    private void startSignIn() {
        final JSONObject js = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            js.put("roomId", selectedGuid.length() == 0 ? "979406f4-7467-4485-b6be-622ed0af137b" : selectedGuid);
            js.put("username", session.getUserAsModel().getUsername());
            js.put("page", "chatroom");
            user.put("id", session.getUserAsModel().getId());

            String groupId = session.getUserAsModel().getGroupId();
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

    public void showGiftImageForBriefPeriod(int second, String imageUrl, String roomId, int qty) {
        if (roomId.equalsIgnoreCase(mRoomID)) {
            if (qty == 1) {
                Glide.with(self).load(imageUrl).into(giftDisplay);
            } else {
                Glide.with(self).load(R.drawable.v).into(giftDisplay);
            }
            giftDisplay.setVisibility(View.VISIBLE);

            giftDisplay.removeCallbacks(hideDisplayImageRunnable);
            giftDisplay.postDelayed(hideDisplayImageRunnable, second * 1000);
        }
    }

    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();

    private void showGiftOnQueue(int second, GiftModel gift, String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID) && (gift != null)) {
            giftQueue.add(new GiftQueueItem(gift, second));
            if (giftQueue.size() == 1) {
                Glide.with(self).load(gift.getGiftURL()).into(giftDisplay);
                giftDisplay.setVisibility(View.VISIBLE);
                //init timer for show gift
                giftQueueHandler = new Handler();
                giftQueueHandler.postDelayed(timeToHideGiftRunnable, second * 1000);
            }
        }
    }

    private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();

    private void showAvatarOnQueue(AvatarModel avatar, String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID)) {
            if (avatar != null) {
                try {
                    if (avatar.getDisplayImage() != null && avatar.getDisplayImage().length() > 0 && avatar.getDisplayName() != null) {
                        avatarQueue.add(avatar);
                        if (avatarQueue.size() == 1) {
                            Glide.with(this).load(avatar.getDisplayImage()).into(avatarImageView);
                            avatarDisplayName.setText(avatar.getDisplayName());
                            avatarImageView.setVisibility(View.VISIBLE);
                            avatarDisplayName.setVisibility(View.VISIBLE);

                            //init timer for show avatar
                            avatarQueueHandler = new Handler();
                            avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 9000);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void scrollToBottom() {
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private void scrollToBottomPrivate() {
        mPrivateMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private ArrayList<TimelineModel> timelines = new ArrayList<>();
    public String visitedUserId;

    private void fetchTimeline() {
        loadingTimelineList.setVisibility(View.VISIBLE);
        timeLineConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

            @Override
            public void callBackOnSuccess(Object results, int id) {
                final String jsonString = (String) results;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingTimelineList.setVisibility(View.GONE);
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            if (success) {
                                timelines.clear();
                                JSONArray data = jsonObj.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject timelineData = (JSONObject) data.get(i);
                                    String username = timelineData.getString("username");
                                    String userImage = timelineData.getString("image_profile");
                                    int timelineID = timelineData.getInt("id");
                                    String timelineTime = timelineData.getString("time_ago");
                                    String message = timelineData.getString("message");
                                    String s = timelineData.isNull("file_name") ? "" : timelineData.getString("file_name");
                                    boolean isLiked = timelineData.getBoolean("is_liked");
                                    int likeNum = timelineData.getInt("total_like");
                                    int commentNum = timelineData.getInt("total_comment");
                                    timelines.add(new TimelineModel(timelineID, username, timelineTime, message, s, userImage, isLiked, likeNum, commentNum));
                                }
                                timelineAdapter.notifyDataSetChanged();
                            } else {
                                jsonObj.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object results, int id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingTimelineList.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object results, int id) {

            }

            @Override
            public void callBackOnConnect(Object data, int id) {

            }

            @Override
            public void callBackBegin(Object data, int id) {

            }
        }, "http://beta.fanroom.example/index.php", false, 0, "Load Timeline...");

        HashMap<String, String> params = new HashMap<>();
        params.put("r", "api/StreamWall");
        params.put("user_id", visitedUserId);
        params.put("stream_page", "room");
        timeLineConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    @Override
    public void onComment(int position) {
        Intent commentPage = new Intent(self, CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        self.startActivityForResult(commentPage, 4);
    }

    @Override
    public void onLike(final int position) {
        timelines.get(position).setIsLiked(true);
        timelines.get(position).increaseLike();
        timelineAdapter.notifyDataSetChanged();
        sendLikeConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }

            @Override
            public void callBackOnSuccess(Object results, int id) {
                final String jsonString = (String) results;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            jsonObject.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object results, int id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object results, int id) {

            }

            @Override
            public void callBackOnConnect(Object data, int id) {

            }

            @Override
            public void callBackBegin(Object data, int id) {

            }
        }, "http://beta.fanroom.example/index.php?r=api/like", false, 0, "Like Timeline");

        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendLikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    @Override
    public void onUnlike(final int position) {
        timelines.get(position).setIsLiked(false);
        timelines.get(position).decreaseLike();
        timelineAdapter.notifyDataSetChanged();
        sendUnlikeConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

            @Override
            public void callBackOnSuccess(Object results, int id) {
                final String jsonString = (String) results;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            jsonObject.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object results, int id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object results, int id) {

            }

            @Override
            public void callBackOnConnect(Object data, int id) {

            }

            @Override
            public void callBackBegin(Object data, int id) {

            }
        }, "http://beta.fanroom.example/index.php?r=api/unlike", false, 0, "Like Timeline");

        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendUnlikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    @Override
    public void keyClickedIndex(final String imageSrc, final GifImageView emoticon) {
        final EditText chatBox = (isFramePublic) ? mInputMessageView : mInputPrivateMessageView;
        try {
            heightConstraint = chatBox.getHeight() - (int) Helper.convertDpToPixel(30.0F, this);
        } catch (Exception e) {
            heightConstraint = 30;
        }
        // renders the emoticon inline using the drawable already shown in the grid
        final Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                GifDrawable d = (GifDrawable) emoticon.getDrawable();
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };
        Spanned cs = Html.fromHtml("<img src ='" + imageSrc + "'/>", imageGetter, null);
        int cursorPosition = chatBox.getSelectionStart();
        chatBox.getText().insert(cursorPosition, cs);
    }

    private void addFriendWithVisitorData(final VisitorUserModel user) {
        try {
            if (user != null) {
                addFriendConnection = new Connection(this, new ConnectionInterface() {
                    @Override
                    public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

                    }

                    @Override
                    public void callBackOnSuccess(Object results, int id) {
                        try {
                            final String jsonString = (String) results;
                            JSONObject json = new JSONObject(jsonString);
                            final String message = json.getString("message");
                            final boolean status = json.getBoolean("status");
                            if (status) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RoomActivity.this, "Friend request sent", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RoomActivity.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RoomActivity.this, "Failed to sent friend request.\nError occurred.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void callBackOnFailed(Object results, int id) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RoomActivity.this, "Failed to sent friend request.\nConnection error.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object results, int id) {

                    }

                    @Override
                    public void callBackOnConnect(Object data, int id) {

                    }

                    @Override
                    public void callBackBegin(Object data, int id) {

                    }
                }, "http://beta.fanroom.example/index.php?r=api/friendAdd", true, 0, "Sending friend request...");

                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", session.getUserAsModel().getId());
                params.put("token", session.getUserAsModel().getToken());
                params.put("target_id", user.getId());
                addFriendConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
            } else {
                Toast.makeText(this, "Can not add friend.\ndataOpenIdolChatRoom not available.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Can not add friend.\nError occurred.", Toast.LENGTH_SHORT).show();
        }
    }

    private Connection notifyVisitorConnection;

    private void notifyVisitor(String idolId, String userId) {
        try {
            notifyVisitorConnection = new Connection(this, new ConnectionInterface() {
                @Override
                public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

                }

                @Override
                public void callBackOnSuccess(Object results, int id) {
                    try {
                        final String jsonString = (String) results;
                        JSONObject json = new JSONObject(jsonString);
                        json.getString("message");
                        json.getBoolean("status");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void callBackOnFailed(Object results, int id) {

                }

                @Override
                public void callBackOnFinish(Object results, int id) {

                }

                @Override
                public void callBackOnConnect(Object data, int id) {

                }

                @Override
                public void callBackBegin(Object data, int id) {

                }
            }, "http://beta.fanroom.example/index.php?r=api/visitor", false, 0, "");

            HashMap<String, String> params = new HashMap<>();
            params.put("idol_id", idolId);
            params.put("user", userId);
            notifyVisitorConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
