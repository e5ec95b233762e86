package com.ixlebex.idolinkz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.github.faucamp.simplertmp.RtmpHandler;
import java.util.ArrayList;
import java.util.HashMap;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GoLiveRecordActivity extends AppCompatActivity implements TimelineCallback,
        EmoticonsGridAdapter.KeyClickListener,
        RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener,
        SrsEncodeHandler.SrsEncodeListener {

    // View
    private ImageView giftDisplay;
    private TextView avatarDisplayName;
    private ImageView avatarImageView;
    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;
    private static LinearLayout giftRootLayout;
    private static Activity self;

    // Connection
    private Connection timeLineConnection;
    private Connection sendLikeConnection;
    private Connection sendUnlikeConnection;
    private Connection addFriendConnection;
    private Connection notifyVisitorConnection;

    // login session
    private UserSessionManager session;
    private UserModel loggedInUser;
    private String mRoomID;
    private boolean isFramePublic = true;
    private static boolean isGiftActive = false;

    // network speed
    private ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;

    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
    private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();
    private Handler giftQueueHandler;
    private Handler avatarQueueHandler;
    private Runnable timeToHideGiftRunnable;
    private Runnable hideDisplayImageRunnable;
    private Runnable hideAvatarViewRunnable;

    public String selectedGuid;

    private void startSignIn() {
        JSONObject js = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            js.put("roomId", selectedGuid.length() != 0 ? selectedGuid : "979406f4-7467-4485-b6be-622ed0af137b");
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

    public void showGiftImageForBriefPeriod(final int second, final String imageUrl, final String roomId, final int qty) {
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

    private void showGiftOnQueue(final int second, GiftModel gift, final String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID) && gift != null) {
            giftQueue.add(new GiftQueueItem(gift, second));
            if (giftQueue.size() == 1) {
                Glide.with(self).load(gift.getGiftURL()).into(giftDisplay);
                giftDisplay.setVisibility(View.VISIBLE);
                giftQueueHandler = new Handler();
                giftQueueHandler.postDelayed(timeToHideGiftRunnable, second * 1000);
            }
        }
    }

    private void showAvatarOnQueue(AvatarModel avatar, final String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID) && avatar != null) {
            try {
                if (avatar.getDisplayImage() != null && avatar.getDisplayImage().length() > 0 && avatar.getDisplayName() != null) {
                    avatarQueue.add(avatar);
                    if (avatarQueue.size() == 1) {
                        Glide.with(this).load(avatar.getDisplayImage()).into(avatarImageView);
                        avatarDisplayName.setText(avatar.getDisplayName());
                        avatarImageView.setVisibility(View.VISIBLE);
                        avatarDisplayName.setVisibility(View.VISIBLE);
                        avatarQueueHandler = new Handler();
                        avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 9 * 1000);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void scrollToBottom() {
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private void scrollToBottomPrivate() {
        mPrivateMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private RecyclerView.Adapter mAdapter;
    private RecyclerView mMessagesView;
    private RecyclerView mPrivateMessagesView;

    // timeline data
    private ArrayList<TimelineModel> timelines = new ArrayList<>();
    private ProgressBar loadingTimelineList;
    private TimelineAdapter timelineAdapter;
    public String visitedUserId;

    private void fetchTimeline() {
        loadingTimelineList.setVisibility(View.VISIBLE);
        timeLineConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;
                runOnUiThread(new Runnable() {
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
            public void callBackOnFailed(Object value, int type) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadingTimelineList.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

            }

        }, "http://api.livestream.example/index.php", false, ProgressDialog.STYLE_SPINNER, "Load Timeline...");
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
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object value, int type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

            }
        }, "http://api.livestream.example/index.php?r=api/like", false, ProgressDialog.STYLE_SPINNER, "Like Timeline");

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
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object value, int type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

            }
        }, "http://api.livestream.example/index.php?r=api/unlike", false, ProgressDialog.STYLE_SPINNER, "Like Timeline");

        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendUnlikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    private PopupWindow popupWindow;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            setSendButton(false);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void keyClickedIndex(final String imageSrc, final GifImageView emoticon) {
        // emoticon goes into whichever chat input is currently shown
        EditText mInputMessageView = isFramePublic ? this.mInputMessageView : mInputPrivateMessageView;
        int i1 = mInputMessageView.getHeight() - (int) Helper.convertDpToPixel(30, this);

        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                GifDrawable d = (GifDrawable) emoticon.getDrawable();
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };
        Spanned cs = Html.fromHtml("<img src =\'" + imageSrc + "\'/>", imageGetter, null);
        int cursorPosition = mInputMessageView.getSelectionStart();
        mInputMessageView.getText().insert(cursorPosition, cs);
    }

    private class ConnectionChangedListener implements ConnectionClassManager.ConnectionClassStateChangeListener {
        @Override
        public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
            mConnectionClass = bandwidthState;
            GoLiveRecordActivity.this
                    .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mConnectionClass == ConnectionQuality.POOR) {
                                if (isGiftActive) {
                                    YoYo.with(Techniques.SlideOutDown)
                                            .duration(500)
                                            .playOn(giftRootLayout);
                                    giftRootLayout.setVisibility(View.GONE);
                                    isGiftActive = false;
                                } else {
                                    SocketSingleton.instance().disconnectSocket();
                                    finish();
                                }
                                Toast.makeText(GoLiveRecordActivity.this, "Your Internet Connection Speed is: " + mConnectionClass.toString() + ", Can't Go Live", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    private void addFriendWithVisitorData(VisitorUserModel user) {
        try {
            if (user != null) {
                addFriendConnection = new Connection(this, new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        try {
                            String jsonString = (String)value;
                            JSONObject json = new JSONObject(jsonString);
                            final String message = json.getString("message");
                            if (json.getBoolean("status")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GoLiveRecordActivity.this, "Friend request sent", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GoLiveRecordActivity.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GoLiveRecordActivity.this, "Failed to sent friend request.\nError occurred.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GoLiveRecordActivity.this, "Failed to sent friend request.\nConnection error.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

                    }
                }, "http://api.livestream.example/index.php?r=api/friendAdd", true, ProgressDialog.STYLE_SPINNER, "Sending friend request...");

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

    private void notifyVisitor(String idolId, String userId) {
        try {
            notifyVisitorConnection = new Connection(this, new ConnectionInterface() {
                @Override
                public void callBackOnSuccess(Object value, int type) {
                    try {
                        String jsonString = (String) value;
                        JSONObject json = new JSONObject(jsonString);
                        json.getString("message");
                        json.getBoolean("status");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void callBackOnFailed(Object value, int type) {
                }

                @Override
                public void callBackOnFinish(Object value, int type) {

                }

                @Override
                public void callBackOnConnect(Object value, int type) {

                }

                @Override
                public void callBackBegin(Object value, int type) {

                }

                @Override
                public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

                }
            }, "http://api.livestream.example/index.php?r=api/visitor", false, ProgressDialog.STYLE_SPINNER, "");

            HashMap<String, String> params = new HashMap<>();
            params.put("idol_id", idolId);
            params.put("user", userId);
            notifyVisitorConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void kickUserFromRoom(String roomId, String kickedUserId, String kickedUserGuid, String message) {
        try {
            if (roomId.equalsIgnoreCase(mRoomID) && session.getUserAsModel().getId().equalsIgnoreCase(kickedUserId)) {
                exitThisRoomWithMessage(message != null ? message : getString(R.string.default_kicked_from_room_message));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void exitThisRoomWithMessage(String message) {
        Intent intent = getIntent();
        intent.putExtra("room_kicked_reason", message);
        setResult(25, intent);
        finish();
    }
}
