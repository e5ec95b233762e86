package com.ixlebex.idolinkz;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventSendPrivateChat;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GoLiveRecordActivity extends AppCompatActivity implements
        TimelineCallback, EmoticonsGridAdapter.KeyClickListener, RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {

    private static Activity self;
    private UserSessionManager session;
    private UserModel loggedInUser;

    @Inject
    private Bus mBus;

    // UI
    private EditText mInputMessageView;

    private boolean mTyping = false;

    private String mUsername;
    private String mDisplayName;

    private String mRoomID;

    private TextView tvDuration;
    private TextView tvTotalDuration;
    private TextView tvViewer;
    private TextView tvGifts;
    private TextView tvThumbs;

    private List<VisitorUserModel> visitorCount;

    private boolean onAttemptSendLoveCard;

    private int loveCardCounter = 0;

    private List<RequestSong> requestSongList = new ArrayList<>();
    private RequestSongAdapter requestSongAdapter;
    private ProgressBar loadingRequestSong;

    public String visitedUserId;
    public String selectedGuid;

    private int friendStatus = 0;

    private EditText mInputPrivateMessageView;

    private void sendGetAllSongListNew(String idol_id){
        APIService idolService = retrofit.create(APIService.class);
        Call<ResponseBody> songResults = idolService.getAllSongList(idol_id);
        songResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    boolean statusSong = jsonObj.getBoolean("status");
                    jsonObj.getString("message");
                    if(statusSong){
                        JSONArray songData = jsonObj.getJSONArray("data");
                        // The list is cleared only on a successful status, so a failed response
                        // keeps the previous songs shown.
                        requestSongList.clear();
                        for(int i=0;i<songData.length();i++){
                            JSONObject songItem = (JSONObject) songData.get(i);
                            String song_from = songItem.getString("from");
                            String song_detail = songItem.getString("song_detail");
                            String request_time = songItem.getString("request_time");
                            String status_song = songItem.getString("status");

                            RequestSong rquest = new RequestSong();
                            rquest.setTime(request_time);
                            rquest.setTitle(song_detail);
                            rquest.setPeople(song_from);
                            // The "status" field must be an integer string. Otherwise
                            // NumberFormatException escapes this callback, because only JSON and
                            // IO errors are caught.
                            rquest.setStatus(Integer.parseInt(status_song));
                            requestSongList.add(rquest);
                        }
                        requestSongAdapter.notifyDataSetChanged();
                        loadingRequestSong.setVisibility(View.GONE);
                    }else{
                        loadingRequestSong.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingRequestSong.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void attemptSend() {
        // Nothing is sent until a username is known and the shared socket is connected.
        if (null == mUsername) return;
        if (!SocketSingleton.instance().isSocketConnected()) return;

        mTyping = false;

        // The trimmed text is used only to reject messages that are blank. The emitted message is
        // rebuilt from the field, censored, and not trimmed.
        String message = mInputMessageView.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
            return;
        }

        message = Helper.censorship(Helper.getEmoticonPlainString(mInputMessageView));
        // The input is cleared before emitting. A JSON failure below loses the typed text.
        mInputMessageView.setText("");

        JSONObject chatJSON = new JSONObject();
        try {
            chatJSON.put("chat", message);
            chatJSON.put("username", mUsername);
            chatJSON.put("nickName", mDisplayName);
            chatJSON.put("roomId", mRoomID);
            chatJSON.put("isWhisper", false);
            chatJSON.put("isGuest", false);
            chatJSON.put("userId", loggedInUser.getId());
            chatJSON.put("gender", session.getUserAsModel().getGender());
            chatJSON.put("target", 0);
            chatJSON.put("rank",session.getUserAsModel().getRank());

            SocketSingleton.instance().emit("cm_chat_message", chatJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void attemptSendPrivate(String username,
                                    String messageId,
                                    String chatId,
                                    String message,
                                    String time,
                                    String senderId,
                                    String senderGuid,
                                    String nickName,
                                    String chatMateGuid) {
        // When the socket is not connected, the stored message is silently not relayed and the
        // input field keeps its text.
        if (SocketSingleton.instance().isSocketConnected()) {
            mTyping = false;
            try {

                EventSendPrivateChat sendPrivateChat = new EventSendPrivateChat();

                sendPrivateChat.setId(chatId);
                sendPrivateChat.setPrivateChatId(messageId);
                sendPrivateChat.setUserGuid(senderGuid);
                sendPrivateChat.setChatMateGuid(chatMateGuid);
                sendPrivateChat.setUsername(username);
                sendPrivateChat.setContent(message);
                sendPrivateChat.setNickname(nickName);
                sendPrivateChat.setCreatedAt(time);
                sendPrivateChat.setSenderId(senderId);

                // The input is cleared only after posting succeeds. If posting throws, the text
                // stays and a toast is shown instead.
                mBus.post(sendPrivateChat);
                mInputPrivateMessageView.setText("");
            } catch (Exception e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GoLiveRecordActivity.this, "Can not send chat.\nError occurred", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
    }

    private Connection sendPrivateMessageConnection;

    private void sendPrivateMsgThroughAPI() {
        boolean canSendPrivateChat = false;

        // Private messages are allowed for users whose rank is "vip" (any letter case) or whose
        // friendStatus is 1. Everyone else only sees the dialog.
        if (session.getUserAsModel().getRank() != null &&
                session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {

            canSendPrivateChat = true;
        } else {

            if (friendStatus == 1) {

                canSendPrivateChat = true;

            }

        }


        if (canSendPrivateChat) {

            // The Connection is created before the message is checked. If the message is empty,
            // the method returns without sending, and the unused connection stays in the field.
            sendPrivateMessageConnection = new Connection(self, new ConnectionInterface() {
                @Override
                public void callBackOnConnect(Object retval, int reqType) {

                }

                @Override
                public void callBackBegin(Object retval, int reqType) {

                }

                @Override
                public void callBackOnSuccess(Object retval, int reqType) {
                    final String jsonString = (String) retval;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);

                                //check success
                                boolean succes = jsonObj.getBoolean("status");

                                if (succes) {
                                    JSONObject data = jsonObj.getJSONObject("data");

                                    JSONObject sender = data.getJSONObject("sender");

                                    String username = sender.getString("username");

                                    JSONObject chatData = data.getJSONObject("message_entry");

                                    String chatId = chatData.getString("id");
                                    String messageId = chatData.getString("message_id");
                                    String message = chatData.getString("content");
                                    String time = chatData.getString("created_at");
                                    String userId = sender.getString("id");
                                    String guid = sender.getString("guid");
                                    String nickname = sender.getString("nickname");


                                    // The message is relayed to the event bus only after the
                                    // server has stored it, using the ids and timestamp the server
                                    // returned.
                                    attemptSendPrivate(username, messageId, chatId, message, time, userId, guid, nickname, selectedGuid);

                                } else {
                                    String message = jsonObj.getString("message");

                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(self, "Unable to read data from server", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void callBackOnFailed(Object retval, int reqType) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, "Connection error, unable to send private message", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void callBackOnFinish(Object retval, int reqType) {

                }

                @Override
                public void showPopUpMessage(String title, String message, View.OnClickListener callback) {

                }
            }, "https://beta.livestage.example/index.php?r=api/sendPrivateMessage", false, 0, "Checking Gold");


            HashMap<String, String> params = new HashMap<>();

            String message = this.mInputPrivateMessageView.getText().toString().trim();
            if (TextUtils.isEmpty(message)) {
                mInputPrivateMessageView.requestFocus();
                return;
            }

            // The trimmed text only serves the emptiness check. What is actually sent is the
            // censored plain-text form of the field, which is built without trimming.
            message = Helper.censorship(Helper.getEmoticonPlainString(this.mInputPrivateMessageView));
            //set sender_id, token, recipient_id, message
            params.put("sender_id", this.loggedInUser.getId());
            params.put("token", this.loggedInUser.getToken());
            params.put("recipient_id", this.visitedUserId);
            params.put("message", message);

            this.sendPrivateMessageConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);

        } else {
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage("You have to be friend first or become vip.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private RelativeLayout chatRootLayout;
    private RelativeLayout pnEndLive;

    private void goLiveEnd() {
        APIService liveInitService = retrofit.create(APIService.class);
        Call<ResponseBody> goLiveResults = liveInitService.getGoLiveEnd(session.getUserAsModel().getUsername());
        goLiveResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    boolean success = jsonObj.getBoolean("status");
                    final String message = jsonObj.getString("message");
                    if(success){
                        JSONObject categoryData = jsonObj.getJSONObject("data");
                        String total_gold = categoryData.getString("total_gold");
                        String total_thumbs = categoryData.getString("total_thumb");
                        String duration = categoryData.getString("duration");

                        // The viewer count shown is the size of the local visitor list, not a
                        // value from the server.
                        tvViewer.setText("" + visitorCount.size());
                        tvDuration.setText(duration);
                        tvGifts.setText(total_gold);
                        tvThumbs.setText(total_thumbs);

                        // The "hh" pattern is the 12-hour field, so the duration string from the
                        // server is read as a clock time rather than a length of time. The check
                        // below only looks at its minutes and seconds.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");

                        try {
                            Date date = dateFormat.parse(duration);

                            // Only a duration whose minute field is at least 15 and whose second
                            // field is non-zero is shown as the total. For example, "00:15:01"
                            // passes, but "00:15:00" and "01:05:30" both show "00:00:00", because
                            // only the minutes and seconds fields are checked and the hour field
                            // is ignored.
                            if(date.getMinutes()>14 && date.getSeconds()>0){
                                tvTotalDuration.setText(duration);
                            }else{
                                tvTotalDuration.setText("00:00:00");
                            }

                            chatRootLayout.setVisibility(View.GONE);
                            pnEndLive.setVisibility(View.VISIBLE);

                        } catch (ParseException e) {
                        }
                    }else{
                        // A false status leaves the chat layout visible and shows the server
                        // message.
                        Toast.makeText(getApplication(), "Your account not registered.\n"+message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                Toast.makeText(getApplicationContext(), "Can not initialize.\n"+exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    Handler h;

    private void setLiveStatus(String status) {

        String reason = "";

        // A null status throws here, before the null-safe check below is reached.
        if (status.equals("1")) {
            reason = "APK";
        }

        // Passing status "0" removes every pending callback and message on h before reporting.
        // This requires h to be non-null. Status "1" sends reason "APK", and any other status
        // sends an empty reason.
        if ("0".equals(status)) {
            h.removeCallbacksAndMessages(null);
        }

        APIService sendService = retrofit.create(APIService.class);
        Call<ResponseBody> setliveResults = sendService.getLiveStatus(session.getUserAsModel().getId(), status, reason);
        setliveResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    jsonObj.getBoolean("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                Toast.makeText(GoLiveRecordActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    Retrofit retrofit;

    /**
     * This must run before any method that calls retrofit.create, or those methods throw
     * NullPointerException.
     */
    private void initializeRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.livestage.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private void attemptSendLoveCardNew() {
        if (null == mUsername) return;
        // This flag stops overlapping love card requests: while it is true, further calls do
        // nothing. Only the failure callback clears it. A success response of either kind leaves
        // it set, so no further love card can be sent until failure resets it.
        if (!onAttemptSendLoveCard) {
            onAttemptSendLoveCard = true;

            APIService sendService = retrofit.create(APIService.class);
            // The current counter value is sent as a string along with the request. It is whatever
            // setLoveCardCounter last stored, or 0 if no balance has been fetched yet.
            Call<ResponseBody> sendLoveResults = sendService.getSendLoveCard(loggedInUser.getId(), visitedUserId, String.valueOf(loveCardCounter), loggedInUser.getToken());
            sendLoveResults.enqueue(new Callback<ResponseBody>() {
                @Override
                public void success(Result<ResponseBody> result) {
                    try {
                        JSONObject jsonObj = new JSONObject(result.data.string());
                        boolean loveCardSent = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");
                        if(loveCardSent){
                            // When the socket is down, the server has already accepted the love
                            // card, but neither the balance update nor the room broadcast happens.
                            if (SocketSingleton.instance().isSocketConnected()) {
                                if (!jsonObj.isNull("data")) {
                                    JSONObject data = jsonObj.getJSONObject("data");

                                    if (data != null) {
                                        // The response key is spelled "lovacard_balance", while
                                        // the user properties response uses "lovecard_balance".
                                        // Each parser must keep its own spelling.
                                        if (data.has("lovacard_balance")) {
                                            int loveCardBalance = data.getInt("lovacard_balance");
                                            setLoveCardCounter(loveCardBalance);
                                        }
                                    }
                                }

                                JSONObject loveCardJSON = new JSONObject();
                                try {
                                    loveCardJSON.put("gender", session.getUserAsModel().getGender());
                                    loveCardJSON.put("userId", session.getUserAsModel().getId());
                                    loveCardJSON.put("userGUID", session.getUserAsModel().getGuid());
                                    loveCardJSON.put("rank",session.getUserAsModel().getRank());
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
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(TwitterException exception) {
                    onAttemptSendLoveCard = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, "Error in sending thumb", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private Connection getLoveCardConn;

    private void getUserPropertiesNew() {
        APIService userService = retrofit.create(APIService.class);
        Call<ResponseBody> userResults = userService.getUserProperties(session.getUserAsModel().getId(),session.getUserAsModel().getToken());
        userResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(final Result<ResponseBody> result) {
                // The body is read and parsed on the UI thread. Any exception, including a failed
                // integer parse, is logged and the session updates after it are skipped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(result.data.string());
                            boolean success = jsonObj.getBoolean("status");

                            if(success){
                                JSONObject data = jsonObj.getJSONObject("data");

                                String avatar = "";
                                String goldBalance = "0";
                                String loveCardBalance = "0";
                                String level = "0";
                                String vip = "";

                                JSONArray idolArray = null;

                                if (data.has("avatar_url")) {
                                    avatar = data.getString("avatar_url");
                                }

                                if (data.has("gold_balance")) {
                                    goldBalance = data.getString("gold_balance");
                                }

                                if (data.has("lovecard_balance")) {
                                    loveCardBalance = data.getString("lovecard_balance");
                                }

                                if (data.has("level_id")) {
                                    level = data.getString("level_id");
                                }

                                // Any non-null "vip" value counts as VIP, whatever the value is. A
                                // missing or null value clears the rank further down.
                                if (data.has("vip")) {
                                    if (!data.isNull("vip")) {
                                        vip = "vip";
                                    }
                                }

                                if (data.has("idol_list")) {
                                    if (!data.isNull("idol_list")) {
                                        idolArray = data.getJSONArray("idol_list");
                                    }
                                }

                                String idolList = "";

                                if (idolArray != null) {

                                    for (int i = 0; i < idolArray.length(); i++) {
                                        // The idol ids are joined with commas, with none after the
                                        // last one. For example, ["3","7","9"] gives "3,7,9", and
                                        // an empty or missing list gives "".
                                        idolList = idolList + idolArray.getString(i) + ((i == idolArray.length() - 1) ? "" : ",");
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

                                // A balance that is not an integer is logged and the counter keeps
                                // its old value. Parsing failures here do not abort the later
                                // level and rank updates.
                                if (loveCardBalance != null && loveCardBalance.length() > 0) {
                                    try {
                                        int loveCard = Integer.parseInt(loveCardBalance);
                                        setLoveCardCounter(loveCard);
                                    } catch (Exception e) {
                                        e.printStackTrace();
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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    private void fetchLoveCard() {
        // Each poll replaces getLoveCardConn with a new Connection, so the field only holds the
        // most recent request.
        getLoveCardConn = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object retval, int reqType) {

            }

            @Override
            public void callBackBegin(Object retval, int reqType) {

            }

            @Override
            public void callBackOnSuccess(Object retval, int reqType) {
                String jsonStr = (String) retval;
                int lovCardStatus = 0;
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    JSONObject data = obj.getJSONObject("data");
                    // The "total" count from the server becomes the love card counter. A response
                    // without data or total leaves the counter unchanged.
                    lovCardStatus = data.getInt("total");
                    setLoveCardCounter(lovCardStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object retval, int reqType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self, "Error in checking thumbs", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object retval, int reqType) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener callback) {

            }
        }, "https://beta.livestage.example/index.php?r=api/CheckLovecard", false, 0, "Checking Gold");

        HashMap<String, String> params = new HashMap<>();
        params.put("from", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        getLoveCardConn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    private Timer loveCardPollingTimer;

    /**
     * The first run fires immediately (delay 0), then it repeats every 180000 ms, that is 60 * 3 *
     * 1000, or three minutes. The timer thread hands each run to the UI thread before calling
     * fetchLoveCard. Each call creates a new Timer and replaces the stored reference, so a timer
     * started earlier stays running but can no longer be cancelled through this field.
     */
    private void pollingLoveCardCount() {
        loveCardPollingTimer = new Timer();
        loveCardPollingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchLoveCard();
                    }
                });
            }
        }, 0, 60 * 3 * 1000);
    }
}
