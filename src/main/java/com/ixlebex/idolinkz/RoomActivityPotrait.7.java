package com.ixlebex.idolinkz;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventSendPrivateChat;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import roboguice.activity.RoboActionBarActivity;

public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {
	
    private GiftPopup giftPopup;
    private static Activity self;
    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;
    private boolean mTyping = false;
    private String mUsername;
    private String mRoomID;
    private String mDisplayName;
    public String selectedGuid;
    public String visitedUserId;

    @Inject
    private Bus mBus;
    private UserSessionManager session;
    private UserModel loggedInUser;
    private Connection sendGiftConnection;
    private Connection requestSongConnection;
    private RequestSongAdapter requestSongAdapter;
    private ProgressBar loadingRequestSong;
    private List<RequestSong> requestSongList = new ArrayList<>();
    private Connection sendPrivateMessageConnection;
    private int friendStatus = 0;
    /**
     * The gold check and the gift broadcast only happen for a non-null gift. A null gift is
     * ignored without any feedback to the user.
     */
    private void sendGift(final GiftModel sentGift, final int qty) {
        if (sentGift != null ) {

        sendGiftConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackBegin(Object o, int retCode) {
            }

            @Override
            public void callBackOnSuccess(Object o, int retCode) {
                String jsonString = (String) o;

                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                        // The server reports "status" false when the gold balance cannot cover the
                        // gift. In that case only its "message" is shown, and no socket event is
                        // sent.
                        boolean goldSufficient = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");
                        if (goldSufficient) {

                        JSONObject data = jsonObj.getJSONObject("data");
                        String goldBalance = "";
                        if (data.has("gold_balance")) {
                            goldBalance = data.getString("gold_balance");
                        }
                        // An empty or absent "gold_balance" leaves the popup's balance unchanged.
                        // A value that is not numeric fails Long.parseLong and is caught locally,
                        // so the gift is still broadcast.
                        if (goldBalance != null && goldBalance.length() > 0) {
                            if (giftPopup != null) {
                                try {
                                    giftPopup.setGoldBalance(Long.parseLong(goldBalance));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // The gift is emitted to the room only after the server has accepted the
                        // charge. If the socket is disconnected at this point, the charge stands
                        // but nobody in the room sees the gift.
                        if (SocketSingleton.instance().isSocketConnected()) {
                            mTyping = false;
                            JSONObject giftJSON = new JSONObject();

                            giftJSON.put("code", sentGift.getGiftName());
                            giftJSON.put("gender", session.getUserAsModel().getGender());
                            giftJSON.put("userId", session.getUserAsModel().getId());
                            giftJSON.put("userGUID", session.getUserAsModel().getGuid());
                            giftJSON.put("rank", session.getUserAsModel().getRank());

                            giftJSON.put("username", mUsername);
                            giftJSON.put("nickName", mDisplayName);
                            giftJSON.put("category", sentGift.getGiftCategoryId());
                            giftJSON.put("gift", sentGift.getGiftID());
                            giftJSON.put("qty", qty);
                            giftJSON.put("gift_url", sentGift.getGiftImage());
                            giftJSON.put("from", session.getUserAsModel().getId());
                            giftJSON.put("send_to", visitedUserId);
                            giftJSON.put("roomId", mRoomID);
                            // Category "3" is sent as a special gift at position 1, category "2"
                            // as a regular gift at position 2, and any other category as a regular
                            // gift at position 1. A null category id throws here, which the
                            // JSONException handler does not catch.
                            if (sentGift.getGiftCategoryId().equalsIgnoreCase("3")) {
                                giftJSON.put("special", true);
                                giftJSON.put("position", 1);
                            } else {
                                giftJSON.put("special", false);
                                if (sentGift.getGiftCategoryId().equalsIgnoreCase("2")) {
                                    giftJSON.put("position", 2);
                                } else {
                                    giftJSON.put("position", 1);
                                }
                            }
                            // The time is formatted as 24-hour "HH:mm" in the device's default
                            // time zone, so 14:05 local time is sent as "14:05".
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                            giftJSON.put("time", simpleDateFormat.format(new Date()).toString());
                            SocketSingleton.instance().emit("cm_gift_send", giftJSON);
                            // The running-text broadcast is wrapped in its own try block. A
                            // malformed "running_text_data" is only logged, and the gift event
                            // already emitted above is not affected.
                            boolean isRunningText = false;
                            try {
                                if (data.has("is_running_text")) {
                                    isRunningText = data.getBoolean("is_running_text");
                                }
                                if (isRunningText) {
                                    JSONObject runningTextData = data.getJSONObject("running_text_data");
                                    String runningTextURL = runningTextData.getString("txt_url");
                                    String runningTextMessage = runningTextData.getString("message");
                                    JSONObject runningTextJSON = new JSONObject();
                                    runningTextJSON.put("txt_url", runningTextURL);
                                    runningTextJSON.put("message", runningTextMessage);
                                    SocketSingleton.instance().emit("cm_running_text", runningTextJSON);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                       }
                        else
                       {
                           // Connection callbacks may run off the main thread, so the Toast is
                           // posted to the UI thread.
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                               }
                           });


                       }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object o, int retCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // retCode is appended directly after the text with no separator, so a code
                        // of 500 is shown as "Error in sending gift500".
                        Toast.makeText(self, "Error in sending gift"+retCode, Toast.LENGTH_SHORT).show();
                        Log.d("asda","id:"+sentGift.getGiftID()+" qty:"+String.valueOf(qty)+" from:"+session.getUserAsModel().getId()+"to:"+visitedUserId);

                    }
                });

            }

            @Override
            public void callBackOnFinish(Object o, int retCode) {
            }

            @Override
            public void callBackOnConnect(Object o, int retCode) {
            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }
         }, "https://beta.fanroom.example/index.php?r=api/GiftCheckGold", false, 0, "Checking Gold");
        // The order of steps matters: the callback is set up first and the POST is issued last, so
        // every response is handled by the callback above.
        HashMap<String, String> params = new HashMap<>();
        params.put("id", sentGift.getGiftID());
        params.put("qty", String.valueOf(qty));
        params.put("from", session.getUserAsModel().getId());
        params.put("to", visitedUserId);
        params.put("token", loggedInUser.getToken());
        sendGiftConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);


    }
    }

    private void sendRequestSong(String song_name, String singer_name) {
        // The spinner is shown before the argument check. The else branch below hides it again
        // when either name is null.
        loadingRequestSong.setVisibility(View.VISIBLE);
        if (song_name != null && singer_name != null) {
            requestSongConnection = new Connection(self, new ConnectionInterface() {
                @Override
                public void callBackBegin(Object o, int retCode) {
                }

                @Override
                public void callBackOnSuccess(Object o, int retCode) {

                    String jsonString = (String) o;
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                            boolean statusSong = jsonObj.getBoolean("status");
                            final String message = jsonObj.getString("message");
                            // On success the spinner is left visible in this path. It is hidden
                            // again when the song list is reloaded through sendGetAllSongListNew.
                            if (statusSong) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (SocketSingleton.instance().isSocketConnected()) {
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
                                                // "to_name" is always sent as an empty string.
                                                requestSongJSON.put("to_name", "");
                                                requestSongJSON.put("singer_name", singer_name);
                                                requestSongJSON.put("song_title", song_name);
                                                requestSongJSON.put("roomId", mRoomID);
                                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                                                requestSongJSON.put("time", simpleDateFormat.format(new Date()).toString());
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
                public void callBackOnFailed(Object o, int retCode) {
                    // This runs on the callback's thread and not through runOnUiThread, unlike the
                    // Toast below.
                    loadingRequestSong.setVisibility(View.GONE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, "Request song failed", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void callBackOnFinish(Object o, int retCode) {
                }

                @Override
                public void callBackOnConnect(Object o, int retCode) {
                }

                @Override
                public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

                }
            }, "https://beta.fanroom.example/index.php?r=api/RequestSong", false, 0, "Request Song");
            HashMap<String, String> params = new HashMap<>();
            params.put("from", loggedInUser.getId());
            params.put("to", visitedUserId);
            params.put("singer_name", singer_name);
            params.put("song_title", song_name);
            params.put("token", loggedInUser.getToken());
            requestSongConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
        } else {
            loadingRequestSong.setVisibility(View.GONE);
        }
    }

    /**
     * Negative offset or limit values are dropped without any request. A limit of zero is still
     * sent.
     */
    private void fetchVisitor(int offset, int limit) {
        if (offset >= 0 && limit >= 0) {
            if (SocketSingleton.instance().isSocketConnected()) {
                // The payload carries the paging window and the room so the server can answer with
                // a slice of visitors. The reply arrives through a socket listener, not through
                // this method.
                JSONObject requestSongJSON = new JSONObject();
                try {
                    requestSongJSON.put("offset", offset);
                    requestSongJSON.put("limit", limit);
                    requestSongJSON.put("roomId", mRoomID);
                    SocketSingleton.instance().emit("cm_get_visitor", requestSongJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", e.getMessage());
                }

            }
        }
    }


    /**
     * Loads the full request-song list for an idol through Retrofit and replaces requestSongList
     * with it. retrofit must already be built by initializeRetrofit, or this method throws.
     */
    private void sendGetAllSongListNew(String idol_id) {
        APIService idolService = retrofit.create(APIService.class);
        Call<ResponseBody> songResults = idolService.getAllSongList(idol_id);
        songResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                        boolean statusSong = jsonObj.getBoolean("status");
                        String message = jsonObj.getString("message");
                        if (statusSong) {
                            JSONArray songData = jsonObj.getJSONArray("data");
                            // The list is cleared only after a successful status, so a failed
                            // response keeps the previous list on screen.
                            requestSongList.clear();
                            for (int i = 0; i < songData.length(); i++) {
                                JSONObject songItem = (JSONObject) songData.get(i);
                                String song_from = songItem.getString("from");
                                String song_detail = songItem.getString("song_detail");
                                String request_time = songItem.getString("request_time");
                                String status_song = songItem.getString("status");
                                RequestSong rquest = new RequestSong();
                                rquest.setTime(request_time);
                                rquest.setTitle(song_detail);
                                rquest.setPeople(song_from);
                                // A "status" value that is not an integer throws
                                // NumberFormatException, which neither catch block handles.
                                rquest.setStatus(Integer.parseInt(status_song));
                                requestSongList.add(rquest);
                            }
                            // The adapter shares requestSongList, so this refresh must run on the
                            // UI thread. Whether it actually does depends on the thread that runs
                            // the callback.
                            requestSongAdapter.notifyDataSetChanged();
                            loadingRequestSong.setVisibility(View.GONE);

                        } else {
                            loadingRequestSong.setVisibility(View.GONE);
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", e.getMessage());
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
                com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", exception.getMessage());
            }
        });

    }

    /**
     * Sends a public chat line to the room. Nothing is sent without a username, with a
     * disconnected socket, or when the text is blank after trimming.
     */
    private void attemptSend() {
        if (null == mUsername) return;
        if (!SocketSingleton.instance().isSocketConnected()) return;
        mTyping = false;

        String message = mInputMessageView.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
            return;
        }

        // The trimmed text is only used for the emptiness test. The sent text is rebuilt from the
        // view with emoticons turned into plain text and then censored, so surrounding whitespace
        // is not trimmed from it.
        message = Helper.censorship(Helper.getEmoticonPlainString(mInputMessageView));
        // The input is cleared before the emit, so the text is gone even if building the JSON
        // fails.
        mInputMessageView.setText("");

        // perform the sending message attempt.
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
                // A target of 0 together with isWhisper false marks the message as addressed to
                // the whole room.
                chatJSON.put("target", 0);
                chatJSON.put("rank", session.getUserAsModel().getRank());
                SocketSingleton.instance().emit("cm_chat_message", chatJSON);
            } catch (JSONException e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", e.getMessage());
            }

    }

    /**
     * Hands a private message that the server has already stored to the Otto bus as an
     * EventSendPrivateChat. A subscriber does the delivery. When the socket is disconnected,
     * nothing is posted and the input is kept.
     */
    private void attemptSendPrivate(String username, String messageId, String chatId, String message, String time, String senderId, String senderGuid, String nickName, String chatMateGuid) {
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
                // The input is cleared only after the bus post returns, so the text survives if
                // posting throws.
                mBus.post(sendPrivateChat);
                mInputPrivateMessageView.setText("");
            } catch (final Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, "Can not send chat.\nError occurred", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
    }

    private void sendPrivateMsgThroughAPI() {
        boolean canSendPrivateChat = false;
        // VIP rank, compared case-insensitively, allows private chat with anyone. Other users need
        // friendStatus 1. A null rank falls through to the friend check.
        if (null != session.getUserAsModel().getRank() && session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {
            canSendPrivateChat = true;
        } else if (friendStatus == 1) {
            canSendPrivateChat = true;
        }

        if (canSendPrivateChat) {
            sendPrivateMessageConnection = new Connection(self, new ConnectionInterface() {
                @Override
                public void callBackBegin(Object o, int retCode) {
                }

                @Override
                public void callBackOnSuccess(final Object o, int retCode) {
                    // The whole response is handled on the UI thread, because it shows Toasts and
                    // calls attemptSendPrivate, which clears an EditText.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String jsonString = (String) o;
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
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
                                            // The chat mate is selectedGuid, taken at the time the
                                            // response arrives, not at the time of sending. If the
                                            // selection changes in between, the message is
                                            // attributed to the newer selection.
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
                public void callBackOnFailed(Object o, int retCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, "Connection error, unable to send private message", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void callBackOnFinish(Object o, int retCode) {

                }

                @Override
                public void callBackOnConnect(Object o, int retCode) {

                }

                @Override
                public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

                }
            }, "https://beta.fanroom.example/index.php?r=api/sendPrivateMessage", false, 0, "Checking Gold");
            // The Connection is created before the emptiness check. A blank message leaves it
            // unused and only moves focus back to the input.
            HashMap<String, String> params = new HashMap<>();
            String message = mInputPrivateMessageView.getText().toString().trim();
            if (TextUtils.isEmpty(message)) {
                mInputPrivateMessageView.requestFocus();
            } else {
                message = Helper.censorship(Helper.getEmoticonPlainString(mInputPrivateMessageView));
                params.put("sender_id", loggedInUser.getId());
                params.put("token", loggedInUser.getToken());
                params.put("recipient_id", visitedUserId);
                params.put("message", message);
                sendPrivateMessageConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
            }
        } else {
            // A null title gives a dialog with only the message. Passing null as the listener
            // makes "OK" just dismiss it.
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage("You have to be friend first or become vip.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    Retrofit retrofit;
    /**
     * This must run before sendGetAllSongListNew, because that method uses retrofit without
     * checking it. Responses are parsed with Gson, though that method reads the raw ResponseBody.
     */
    private void initializeRetrofit(){
        retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.fanroom.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
