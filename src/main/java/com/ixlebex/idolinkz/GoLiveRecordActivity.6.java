package com.ixlebex.idolinkz;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.Message;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.github.faucamp.simplertmp.RtmpHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class GoLiveRecordActivity extends AppCompatActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener,
		RtmpHandler.RtmpListener,
		SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {
    private static Activity self;
    private UserSessionManager session;
    private UserModel loggedInUser;

    private ProgressBar loadingTimelineList;
    private ProgressBar loadingVisitorList;
    private ProgressBar loadingRequestSong;
    private ImageView iconTimeline;
    private ImageView iconAvatar;
    private ImageView iconVisitor;
    private String mUsername;
    private String mDisplayName;
    private String mRoomID;
    private LinearLayout emoticonsCover;
    private Connection sendGiftConnection;
    private Connection requestSongConnection;
    public String visitedUserId;
    private List<VisitorUserModel> visitorUserList;
    private boolean isKeyBoardVisible;
    private GiftPopup giftPopup;
    private ImageView currentSelectedIcon;
    private List<Message> mMessages = new ArrayList<Message>();
    private List<Message> mGiftMessages = new ArrayList<Message>();
    private List<Message> mPrivateMessages = new ArrayList<Message>();
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mGiftAdapter;
    private RecyclerView.Adapter mAdapterPrivate;
    private boolean mTyping = false;
    private boolean isFramePublic = true;
    private boolean isFramePrivate = false;
    private boolean isFrameRequestSong = false;

    private View frameRequestSong;
    private boolean isFrameTimeline = false;
    private boolean isFrameAvatar = false;
    private boolean isFrameVisitor = false;
    private int loveCardCounter = 0;
    private boolean isLoadingVisitor;
    private boolean onAttemptSendLoveCard;

    private List<AvatarModel> avatarGridList = new ArrayList<AvatarModel>();
    private ArrayList<TimelineModel> timelines = new ArrayList<TimelineModel>();
    private PopupWindow popupWindow;

    private void viewTimelineFrame() {
        if(isKeyBoardVisible) {
            hideKeyboard();
        }

        if(currentSelectedIcon != null) {
            currentSelectedIcon.setSelected(false);
        }

        if(popupWindow.isShowing()){
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(View.GONE);
        }

        iconTimeline.setSelected(true);
        currentSelectedIcon = iconTimeline;

        isFramePublic = false;
        isFramePrivate = true;
        isFrameRequestSong = false;
        isFrameVisitor = false;
        isFrameTimeline = true;
        isFrameAvatar = false;

        frameRequestSong.setVisibility(View.GONE);
        if(loadingTimelineList.getVisibility() != View.VISIBLE){
            if(timelines != null) {
                if(timelines.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GoLiveRecordActivity.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GoLiveRecordActivity.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void viewAvatarFrame() {
        if(isKeyBoardVisible) {
            hideKeyboard();
        }

        if(currentSelectedIcon != null) {
            currentSelectedIcon.setSelected(false);
        }

        if(popupWindow.isShowing()){
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(View.GONE);
        }

        iconAvatar.setSelected(true);
        currentSelectedIcon = iconAvatar;

        isFramePublic = false;
        isFramePrivate = true;
        isFrameRequestSong = false;
        isFrameVisitor = false;
        isFrameTimeline = false;
        isFrameAvatar = true;

        frameRequestSong.setVisibility(View.GONE);

        if(avatarGridList != null) {
            if(avatarGridList.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GoLiveRecordActivity.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void viewVisitorFrame() {
        if(isKeyBoardVisible) {
            hideKeyboard();
        }

        if(currentSelectedIcon != null) {
            currentSelectedIcon.setSelected(false);
        }

        if(popupWindow.isShowing()){
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(View.GONE);
        }

        iconVisitor.setSelected(true);
        currentSelectedIcon = iconVisitor;

        isLoadingVisitor = false;
        isFramePublic = false;
        isFramePrivate = false;
        isFrameRequestSong = false;
        isFrameVisitor = true;
        isFrameTimeline = false;
        isFrameAvatar = false;
        frameRequestSong.setVisibility(View.GONE);
        if(loadingVisitorList.getVisibility() != View.VISIBLE){
            if(visitorUserList != null) {
                if(visitorUserList.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GoLiveRecordActivity.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GoLiveRecordActivity.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
    }
    private void setLoveCardCounter(int counter){
        if(loveCardCounter >= 0){
            loveCardCounter = counter;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)findViewById(R.id.loveCardCounter)).setText(String.valueOf(loveCardCounter));
                }
            });

        }
    }




    private void sendLoveCard(){
        if(loveCardCounter > 0){
            attemptSendLoveCardNew();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Your thumbs is empty", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    // message types: 0 = message, 1 = log, 2 = typing, 3 = thumb, 4 = gift
    private void addLog(String message) {
        mMessages.add(new Message.Builder(1)
                .message(message).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    private void addLog(String username, String message, String gender, String vip) {
        mMessages.add(new Message.Builder(1)
                .message(message)
                .gender(gender)
                .vip(vip)
                .username(username).build());

        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    private void addParticipantsLog(int numUsers) {
        addLog(getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers));
    }

    private void addMessage(String username, String message, String time, String gender, String VIP) {

        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(VIP).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    private void addMessage(String username, String message, String time, String gender, String VIP, String toID, String toGender, String toVIP) {

        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(VIP).toDisplayName(toID).toGender(toGender).toVip(toVIP).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    private void addMessagePrivate(String username, String message, String time) {
        mPrivateMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).build());
        mAdapterPrivate.notifyItemInserted(mPrivateMessages.size() - 1);
        scrollToBottomPrivate();
    }

    private void addMessageLoveCard(UserModel data, String time) {
        if(data != null) {
            try {
                if(data.getUsername().equalsIgnoreCase(mUsername)){
                    onAttemptSendLoveCard = false;
                }

                mMessages.add(new Message.Builder(3)
                        .username(data.getNickname()).message("Sent 1 thumb").time(time).gender(data.getGender()).vip(data.getRank()).build());
                mAdapter.notifyItemInserted(mMessages.size() - 1);
                scrollToBottom();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addMessageGiftSent(UserModel data, GiftModel gift, int qty, String time){

        if(data != null && gift != null && qty > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4).username(data.getNickname()).message("Sent " + qty + " " + gift.getGiftName()).time(time).gender(data.getGender()).vip(data.getRank()).build());
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                scrollToBottom();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addMessageSpecialGiftSent(UserModel data, GiftModel gift, int qty, String time){

        if(data != null && gift != null && qty > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4).username(data.getNickname()).message("Sent " + qty + " seconds " + gift.getGiftName()).time(time).build());
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                scrollToBottom();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addTyping(String username) {
        mMessages.add(new Message.Builder(2)
                .username(username).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void removeTyping(String username) {
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Message message = mMessages.get(i);
            if (message.getType() == 2 && message.getUsername().equals(username)) {
                mMessages.remove(i);
                mAdapter.notifyItemRemoved(i);
            }
        }
    }

    private void sendGift(final GiftModel sentGift, final int qty) {
        if(sentGift != null){
            sendGiftConnection = new Connection(GoLiveRecordActivity.self, new ConnectionInterface() {
                @Override
                public void callBackBegin(Object result, int type) {

                }

                @Override
                public void callBackOnSuccess(Object result, int type) {

                    String resultString = (String)result;

                    try {
                        JSONObject jsonObj = new JSONObject(resultString);
                        boolean goldSufficient = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");

                        if(goldSufficient){
                            JSONObject item = jsonObj.getJSONObject("data");
                            String goldBalance = "";
                            if(item.has("gold_balance")) {
                                goldBalance = item.getString("gold_balance");
                            }

                            if(goldBalance != null && goldBalance.length() > 0 && giftPopup != null){
                                try {
                                    GiftPopup.setGoldBalance(Long.parseLong(goldBalance));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            if(SocketSingleton.instance().isSocketConnected()) {
                                mTyping = false;
                                JSONObject sendGiftJSON = new JSONObject();
                                sendGiftJSON.put("code", sentGift.getGiftName());
                                sendGiftJSON.put("gender", session.getUserAsModel().getGender());
                                sendGiftJSON.put("userId", session.getUserAsModel().getId());
                                sendGiftJSON.put("userGUID", session.getUserAsModel().getGuid());
                                sendGiftJSON.put("rank", session.getUserAsModel().getRank());
                                sendGiftJSON.put("username", mUsername);
                                sendGiftJSON.put("nickName", mDisplayName);
                                sendGiftJSON.put("category", sentGift.getGiftCategoryId());
                                sendGiftJSON.put("gift", sentGift.getGiftID());
                                sendGiftJSON.put("qty", qty);
                                sendGiftJSON.put("gift_url", sentGift.getGiftImage());
                                sendGiftJSON.put("from", session.getUserAsModel().getId());
                                sendGiftJSON.put("send_to", visitedUserId);
                                sendGiftJSON.put("roomId", mRoomID);

                                if (sentGift.getGiftCategoryId().equalsIgnoreCase("3")) {
                                    sendGiftJSON.put("special", true);
                                    sendGiftJSON.put("position", 1);
                                } else {
                                    sendGiftJSON.put("special", false);
                                    if (sentGift.getGiftCategoryId().equalsIgnoreCase("2")) {
                                        sendGiftJSON.put("position", 2);
                                    } else {
                                        sendGiftJSON.put("position", 1);
                                    }
                                }



                                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                                sendGiftJSON.put("time", dateFormat.format(new Date()).toString());
                                SocketSingleton.instance().emit("cm_gift_send", sendGiftJSON);


                                boolean isRunningText = false;
                                try {
                                    if(item.has("is_running_text")) {
                                        isRunningText = item.getBoolean("is_running_text");
                                    }

                                    if(isRunningText) {
                                        JSONObject runningText = item.getJSONObject("running_text_data");
                                        String runningText_txtUrl = runningText.getString("txt_url");
                                        String runningText_message = runningText.getString("message");
                                        JSONObject specialGitCaption = new JSONObject();
                                        specialGitCaption.put("txt_url", runningText_txtUrl);
                                        specialGitCaption.put("message", runningText_message);
                                        SocketSingleton.instance().emit("cm_running_text", specialGitCaption);

                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GoLiveRecordActivity.self, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch( JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void callBackOnFailed(Object result, final int type) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GoLiveRecordActivity.self, "Error in sending gift"+type, Toast.LENGTH_SHORT).show();

                            Log.d("asda","id:"+sentGift.getGiftID()+" qty:"+String.valueOf(qty)+" from:"+session.getUserAsModel().getId()+"to:"+visitedUserId);
                        }
                    });

                }

                @Override
                public void callBackOnConnect(Object result, int type) {

                }

                @Override
                public void callBackOnFinish(Object result, int type) {

                }

                @Override
                public void showPopUpMessage(String title, String message, View.OnClickListener onClickListener) {

                }
            },"http://beta.live-app.example/index.php?r=api/GiftCheckGold", Boolean.valueOf(false), 0, "Checking Gold");

            HashMap<String, String> giftParams = new HashMap<>();
            giftParams.put("id", sentGift.getGiftID());
            giftParams.put("qty",String.valueOf(qty));
            giftParams.put("from", session.getUserAsModel().getId());
            giftParams.put("to", visitedUserId);
            giftParams.put("token", loggedInUser.getToken());

            sendGiftConnection.asyncConnectRequest(giftParams, RestClient.RequestMethod.POST);
        }
    }

    private void sendRequestSong(final String song_name, final String singer_name) {

        loadingRequestSong.setVisibility(View.VISIBLE);


        if(song_name != null && singer_name != null) {
            requestSongConnection = new Connection(GoLiveRecordActivity.self, new ConnectionInterface() {
                @Override
                public void callBackBegin(Object result, int type) {

                }

                @Override
                public void callBackOnSuccess(Object result, int type) {

                    String resultString = (String)result;

                    try {
                        JSONObject jsonObj = new JSONObject(resultString);
                        boolean statusSong = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");

                        if(statusSong) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(SocketSingleton.instance().isSocketConnected())
                                    {
                                        JSONObject requestSongJSON = new JSONObject();
                                        try {
                                            requestSongJSON.put("gender", session.getUserAsModel().getGender());
                                            requestSongJSON.put("userId", session.getUserAsModel().getId());
                                            requestSongJSON.put("userGUID", session.getUserAsModel().getGuid());
                                            requestSongJSON.put("username", session.getUserAsModel().getUsername());
                                            requestSongJSON.put("nickName", mDisplayName);
                                            requestSongJSON.put("from", loggedInUser.getId());
                                            requestSongJSON.put("from_name", mDisplayName);
                                            requestSongJSON.put("to", visitedUserId);
                                            requestSongJSON.put("to_name", "");
                                            requestSongJSON.put("singer_name", singer_name);
                                            requestSongJSON.put("song_title", song_name);
                                            requestSongJSON.put("roomId", mRoomID);
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                                            requestSongJSON.put("time", dateFormat.format(new Date()).toString());
                                            SocketSingleton.instance().emit("cm_request_song", requestSongJSON);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                            loadingRequestSong.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void callBackOnFailed(Object result, int type) {
                    loadingRequestSong.setVisibility(View.GONE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, "Request song failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void callBackOnConnect(Object result, int type) {

                }

                @Override
                public void callBackOnFinish(Object result, int type) {

                }

                @Override
                public void showPopUpMessage(String title, String message, View.OnClickListener onClickListener) {

                }
            },"http://beta.live-app.example/index.php?r=api/RequestSong", Boolean.valueOf(false), 0, "Request Song");

            HashMap<String, String> giftParams = new HashMap<>();
            giftParams.put("from", loggedInUser.getId());
            giftParams.put("to", visitedUserId);
            giftParams.put("singer_name", singer_name);
            giftParams.put("song_title", song_name);
            giftParams.put("token", loggedInUser.getToken());
            requestSongConnection.asyncConnectRequest(giftParams, RestClient.RequestMethod.POST);
        } else {
            loadingRequestSong.setVisibility(View.GONE);
        }
    }

    private void fetchVisitor(int offset, int limit){
        if(offset >= 0 && limit >= 0){
            if(SocketSingleton.instance().isSocketConnected()) {
                JSONObject requestSongJSON = new JSONObject();
                try {
                    requestSongJSON.put("offset", offset);
                    requestSongJSON.put("limit", limit);
                    requestSongJSON.put("roomId", mRoomID);
                    SocketSingleton.instance().emit("cm_get_visitor", requestSongJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
