package com.ixlebex.idolinkz;
import android.app.Activity;
import android.content.DialogInterface;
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

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {
    private GiftPopup giftPopup;
    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;
    private String mUsername;
    private String mDisplayName;
    private boolean mTyping = false;
    private boolean onAttemptSendLoveCard;

    @Inject
    private Bus mBus;

    private ProgressBar loadingRequestSong;

    private UserModel loggedInUser;

    private int loveCardCounter = 0;
    private List<RequestSong> requestSongList = new ArrayList<>();

    private static Activity self;

    private RequestSongAdapter requestSongAdapter;

    private Connection sendGiftConnection;

    private Connection requestSongConnection;
    Retrofit retrofit;

    private UserSessionManager session;

    public String visitedUserId;

    private Connection sendPrivateMessageConnection;

    public String selectedGuid;

    private int friendStatus = 0;

    private String mRoomID;

    private void sendGift(final GiftModel sentgift, final int qty) {
        if (sentgift != null){
            sendGiftConnection = new Connection(self, new ConnectionInterface() {
                @Override
                public void showPopUpMessage(String warning, String message, View.OnClickListener oc){

                }

                @Override
                public void callBackBegin(Object value, int requestID) {
                }

                @Override
                public void callBackOnConnect(Object value, int requestID) {
                }

                @Override
                public void callBackOnSuccess(Object value, int requestID) {
                    String jsonString =(String)value;
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean statusGift = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");
                        if(statusGift){
                            JSONObject data = jsonObj.getJSONObject("data");
                            String gold_balance = "";
                            if(data.has("gold_balance")){
                                gold_balance = data.getString("gold_balance");
                            }

                            if(gold_balance != null && gold_balance.length() > 0){
                                if(giftPopup != null) {
                                    try {
                                        giftPopup.setGoldBalance(Long.parseLong(gold_balance));
                                    }catch (Exception ex ){
                                        ex.printStackTrace();
                                    }

                                }
                            }

                            if (SocketSingleton.instance().isSocketConnected()) {
                                mTyping = false;
                                JSONObject giftJSON = new JSONObject();
                                giftJSON.put("code",sentgift.getGiftName());
                                giftJSON.put("gender", session.getUserAsModel().getGender());
                                giftJSON.put("userId", session.getUserAsModel().getId());
                                giftJSON.put("userGUID",session.getUserAsModel().getGuid());
                                giftJSON.put("rank",session.getUserAsModel().getRank());
                                giftJSON.put("username",mUsername);
                                giftJSON.put("nickName",mDisplayName);
                                giftJSON.put("category",sentgift.getGiftCategoryId());
                                giftJSON.put("gift", sentgift.getGiftID());
                                giftJSON.put("qty",qty);
                                giftJSON.put("gift_url",sentgift.getGiftImage());
                                giftJSON.put("from",session.getUserAsModel().getId());
                                giftJSON.put("send_to",visitedUserId);
                                giftJSON.put("roomId", mRoomID);

                                if(sentgift.getGiftCategoryId().equalsIgnoreCase("3")){
                                    giftJSON.put("special",true);
                                    giftJSON.put("position",1);
                                }else{
                                    giftJSON.put("special",false);

                                    if(sentgift.getGiftCategoryId().equalsIgnoreCase("2")) {
                                        giftJSON.put("position",2);
                                    }else{
                                        giftJSON.put("position",1);
                                    }
                                }

                                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                                giftJSON.put("time",dateFormat.format(new Date()).toString());

                                SocketSingleton.instance().emit("cm_gift_send", giftJSON);

                                boolean is_running_text = false;

                                try{

                                    if(data.has("is_running_text")){
                                        is_running_text = data.getBoolean("is_running_text");
                                    }

                                    if(is_running_text){
                                            JSONObject running_text_data = data.getJSONObject("running_text_data");
                                            String running_text_url = running_text_data.getString("txt_url");
                                            String running_text_render_string = running_text_data.getString("message");
                                            JSONObject running_textJSON = new JSONObject();
                                            running_textJSON.put("txt_url", running_text_url);
                                            running_textJSON.put("message",running_text_render_string);
                                            SocketSingleton.instance().emit("cm_running_text", running_textJSON);
                                    }

                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }

                            }

                        }else{

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(self,message,Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void callBackOnFailed(Object value, final int requestID) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self,"Error in sending gift"+requestID,Toast.LENGTH_SHORT).show();

                            Log.d("asda","id:"+sentgift.getGiftID()+" qty:"+String.valueOf(qty)+" from:"+session.getUserAsModel().getId()+"to:"+visitedUserId);

                        }
                    });

                }

                @Override
                public void callBackOnFinish(Object value, int requestID) {

                }

            }, "http://backend.example/index.php?r=api/GiftCheckGold", false, 0, "Checking Gold");
            HashMap<String,String> postList = new HashMap<>();
            postList.put("id",sentgift.getGiftID());
            postList.put("qty",String.valueOf(qty));
            postList.put("from",session.getUserAsModel().getId());
            postList.put("to",visitedUserId);
            postList.put("token",loggedInUser.getToken());
            sendGiftConnection.asyncConnectRequest(postList, RestClient.RequestMethod.POST);

        }

    }

    private void fetchVisitor(final int offset, final int limit){
        if(offset >= 0 && limit >= 0){
            if (SocketSingleton.instance().isSocketConnected()) {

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

    private void sendRequestSong(final String song_name, final String singer_name){
        loadingRequestSong.setVisibility(View.VISIBLE);
        if(song_name != null && singer_name != null){

            requestSongConnection = new Connection(self, new ConnectionInterface() {
                @Override
                public void showPopUpMessage(String warning, String message, View.OnClickListener oc) {

                }

                @Override
                public void callBackBegin(Object value, int requestID) {
                }

                @Override
                public void callBackOnConnect(Object value, int requestID) {
                }

                @Override
                public void callBackOnSuccess(Object value, int requestID) {
                    String jsonString =(String)value;
                    try {

                        final JSONObject jsonObj = new JSONObject(jsonString);

                        boolean statusSong = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");
                        if(statusSong){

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
                                            requestSongJSON.put("from",loggedInUser.getId());
                                            requestSongJSON.put("from_name",mDisplayName);
                                            requestSongJSON.put("to",visitedUserId);
                                            requestSongJSON.put("to_name","");
                                            requestSongJSON.put("singer_name",singer_name);
                                            requestSongJSON.put("song_title",song_name);
                                            requestSongJSON.put("roomId", mRoomID);

                                            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                                            requestSongJSON.put("time",dateFormat.format(new Date()).toString());

                                            SocketSingleton.instance().emit("cm_request_song", requestSongJSON);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }


                                }
                            });


                        }else{

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(self,message,Toast.LENGTH_SHORT).show();
                                }
                            });

                            loadingRequestSong.setVisibility(View.GONE);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void callBackOnFailed(Object value, int requestID) {

                    loadingRequestSong.setVisibility(View.GONE);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self,"Request song failed",Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void callBackOnFinish(Object value, int requestID) {

                }

            }, "http://backend.example/index.php?r=api/RequestSong", false, 0, "Request Song");

            HashMap<String,String> postList = new HashMap<>();
            postList.put("from",loggedInUser.getId());
            postList.put("to",visitedUserId);
            postList.put("singer_name",singer_name);
            postList.put("song_title",song_name);
            postList.put("token",loggedInUser.getToken());

            requestSongConnection.asyncConnectRequest(postList, RestClient.RequestMethod.POST);

        }else{
            loadingRequestSong.setVisibility(View.GONE);
        }

    }


    private void sendGetAllSongListNew(final String idol_id){
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> songResults = idolService.getAllSongList(idol_id);

        songResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    boolean statusSong = jsonObj.getBoolean("status");
                    jsonObj.getString("message");
                    if(statusSong){
                        JSONArray songData = jsonObj.getJSONArray("data");

                        String song_from;
                        String song_detail;
                        String request_time;
                        String status_song;
                        requestSongList.clear();
                        for (int i = 0; i < songData.length(); i++) {
                            JSONObject songItem = (JSONObject) songData.get(i);
                            song_from = songItem.getString("from");
                            song_detail = songItem.getString("song_detail");
                            request_time = songItem.getString("request_time");
                            status_song = songItem.getString("status");

                            RequestSong rquest = new RequestSong();
                            rquest.setTime(request_time);
                            rquest.setTitle(song_detail);
                            rquest.setPeople(song_from);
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
        if (mUsername == null) {
            return;
        }

        if (!SocketSingleton.instance().isSocketConnected()) {
            return;
        }

        mTyping = false;
        String message = mInputMessageView.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
            return;
        }

        message = Helper.censorship(Helper.getEmoticonPlainString(mInputMessageView));

        mInputMessageView.setText("");

        // perform the sending message attempt.
        JSONObject chatJSON = new JSONObject();
        try {
            chatJSON.put("chat", message);
            chatJSON.put("username",mUsername);
            chatJSON.put("nickName",mDisplayName);
            chatJSON.put("roomId",mRoomID);
            chatJSON.put("isWhisper",false);
            chatJSON.put("isGuest",false);
            chatJSON.put("userId",loggedInUser.getId());
            chatJSON.put("gender",session.getUserAsModel().getGender());
            chatJSON.put("target",0);
            chatJSON.put("rank",session.getUserAsModel().getRank());
            SocketSingleton.instance().emit("cm_chat_message", chatJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    private void attemptSendPrivate(String receiver, final String msgId, String id, final String message, final String time, String sender_id, String senderGuid, String sender_name, String chatMateGuid) {

        if (!SocketSingleton.instance().isSocketConnected()){
            return;
        }

        mTyping = false;
        try{
            EventSendPrivateChat ESPC = new EventSendPrivateChat();

            ESPC.setId(id);
            ESPC.setPrivateChatId(msgId);
            ESPC.setUserGuid(senderGuid);
            ESPC.setChatMateGuid(chatMateGuid);
            ESPC.setUsername(receiver);
            ESPC.setContent(message);
            ESPC.setNickname(sender_name);
            ESPC.setCreatedAt(time);
            ESPC.setSenderId(sender_id);

            mBus.post(ESPC);

            mInputPrivateMessageView.setText("");
        }catch (Exception ex){
            ex.printStackTrace();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Can not send chat.\nError occurred", Toast.LENGTH_SHORT).show();
                }
            });

        }

    }

    private void sendPrivateMsgThroughAPI(){
        boolean canSendPrivateChat = false;
        if(session.getUserAsModel().getRank() != null && (session.getUserAsModel().getRank().equalsIgnoreCase("vip"))){
            canSendPrivateChat = true;
        }else if(friendStatus == 1){
            canSendPrivateChat = true;
        }

        if(canSendPrivateChat){
            sendPrivateMessageConnection = new Connection(self, new ConnectionInterface() {
                @Override
                public void showPopUpMessage(String warning, String message, View.OnClickListener oc) {

                }

                @Override
                public void callBackBegin(Object value, int requestID) {
                }

                @Override
                public void callBackOnConnect(Object value, int requestID) {
                }

                @Override
                public void callBackOnSuccess(Object value, int requestID) {
                    final String jsonString =(String)value;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean succes = jsonObj.getBoolean("status");
                                if(succes){

                                    JSONObject data = jsonObj.getJSONObject("data");
                                    JSONObject sender = data.getJSONObject("sender");
                                    String sender_username = sender.getString("username");
                                    JSONObject chat_data = data.getJSONObject("message_entry");
                                    String chatId = chat_data.getString("id");
                                    String msgId = chat_data.getString("message_id");
                                    String method = chat_data.getString("content");
                                    String created_at = chat_data.getString("created_at");
                                    String sender_id = sender.getString("id");

                                    String sender_guid = sender.getString("guid");
                                    String sender_name = sender.getString("nickname");
                                    attemptSendPrivate(sender_username, msgId, chatId, method, created_at, sender_id, sender_guid, sender_name, selectedGuid);

                                }else{
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(self,message,Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(self,"Unable to read data from server",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }

                @Override
                public void callBackOnFailed(Object value, int requestID) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self,"Connection error, unable to send private message",Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void callBackOnFinish(Object value, int requestID) {

                }

            }, "http://backend.example/index.php?r=api/sendPrivateMessage", false, 0, "Checking Gold");
            HashMap<String,String> postList = new HashMap<>();
            String message = mInputPrivateMessageView.getText().toString().trim();
            if (TextUtils.isEmpty(message)) {
                mInputPrivateMessageView.requestFocus();
            }else{
                message = Helper.censorship(Helper.getEmoticonPlainString(mInputPrivateMessageView));
                postList.put("sender_id",loggedInUser.getId());
                postList.put("token",loggedInUser.getToken());
                postList.put("recipient_id",visitedUserId);
                postList.put("message",message);
                sendPrivateMessageConnection.asyncConnectRequest(postList, RestClient.RequestMethod.POST);
            }

        }else{
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(null);
            alertDialog.setMessage("You have to be friend first or become vip.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    private void initializeRetrofit(){
        retrofit = new Retrofit.Builder()
                .baseUrl("http://backend.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

    private void attemptSendLoveCardNew() {
        if (mUsername == null) {
            return;
        }
        if(onAttemptSendLoveCard)
            return;
        onAttemptSendLoveCard = true;

        APIService sendService = retrofit.create(APIService.class);

        Call<ResponseBody> sendLoveResults = sendService.getSendLoveCard(
                loggedInUser.getId(),
                visitedUserId,
                String.valueOf(loveCardCounter),
                loggedInUser.getToken());

        sendLoveResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());

                    boolean loveCardSent = jsonObj.getBoolean("status");
                    final String message = jsonObj.getString("message");

                    if (loveCardSent) {
                        if (SocketSingleton.instance().isSocketConnected()) {

                            if(!jsonObj.isNull("data")){
                                JSONObject data = jsonObj.getJSONObject("data");
                                if(data != null) {
                                    if (data.has("lovacard_balance")) {
                                        int lovacard_balance = data.getInt("lovacard_balance");
                                        setLoveCardCounter(lovacard_balance);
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
                                loveCardJSON.put("to",visitedUserId);
                                loveCardJSON.put("roomId", mRoomID);
                                SocketSingleton.instance().emit("cm_lovecard_send", loveCardJSON);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    } else {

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
                        Toast.makeText(self,"Error in sending thumb",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

}
