package com.ixlebex.idolinkz;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixlebex.idolinkz.adapter.AvatarGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.MessageAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.Message;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.google.inject.Inject;
import com.pixplicity.fontview.FontTextView;
import com.squareup.otto.Bus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActionBarActivity;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class RoomActivityPotrait  extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener{

    private static LinearLayout giftRootLayout;
    private static boolean isGiftActive;
    private static Activity self;

    @Inject private Bus mBus;

    private Timer loveCardPollingTimer;
    private boolean isLive;
    private String idolNickname;
    private String roomAvatar;

    private Connection timeLineConnection;
    private TimelineAdapter timelineAdapter;
    private ArrayList<TimelineModel> timelines = new ArrayList<>();

    private Connection getUserPropertiesConnection;

    private Connection getAllSongConnection;
    private Connection requestSongConnection;

    private Connection friendActionConnection;

    private Connection getLoveCardConn;

    private Connection followActionConnection;
    private Connection checkSubscriptionConnection;
    private boolean followed;

    private Connection sendLikeConnection;
    private Connection sendUnlikeConnection;

    private boolean isInitialize;
    private Connection sendGiftConnection;
    private Connection sendPrivateMessageConnection;
    private Connection sendLoveCardConnection;
    private Handler giftQueueHandler;
    Handler h;

    private Connection postConnection;

    private Connection addFriendConnection;
    private Connection notifyVisitorConnection;
    private RequestSongAdapter requestSongAdapter;
    private View frameRequestSong;

    public String selectedGuid;

    private UserSessionManager session;
    private HashMap<String, String> userPrefData;
    private UserModel loggedInUser;
    UserModel mUserData;

    private List<Message> mMessages = new ArrayList<Message>();

    private List<Message> mGiftMessages = new ArrayList<Message>();

    private List<Message> mPrivateMessages = new ArrayList<Message>();

    private boolean isFramePublic = true;
    private boolean isFramePrivate = false;

    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;

    private List<RequestSong> requestSongList = new ArrayList<RequestSong>();

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mGiftAdapter;
    private RecyclerView.Adapter mAdapterPrivate;

    public String visitedUserId;
    private String visitedUserName = "";

    private Set<String> avatarUserSet;

    private RelativeLayout parentLayout;

    private AvatarGridAdapter avatarGridAdapter;
    private List<AvatarModel> avatarGridList = new ArrayList<AvatarModel>();


    private PopupWindow popupWindow;


    GiraffePlayer player;

    boolean doubleBackToExitPressedOnce = false;

    private void followAction(final boolean follow, final LinearLayout followButton, final FontTextView tvfollow){

        // The endpoint is chosen by follow: true posts to UserSubscribe, false to UserUnSubscribe.
        // The same parameters are sent in both cases.
        followActionConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;

                // The response is parsed and the button is updated on the UI thread. The toast and
                // the view changes must not run on the connection's callback thread.
                RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");

                            if(success){
                                // The local followed flag changes only when the server returns
                                // status true. A false status leaves it unchanged and shows the
                                // server's message instead.
                                followed = follow;
                                handleFollowingBtn(followButton, tvfollow);
                                //check if notifier on
                                if(mUserData != null){
                                    // Notification is requested only once the idol data has been
                                    // loaded into mUserData.
                                    notifyWithGuid(mUserData.getGuid());
                                }
                            }
                            else{
                                String message = jsonObj.getString("message");
                                Toast.makeText(RoomActivityPotrait.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged. The button keeps its previous
                            // state and no toast is shown.
                            e.printStackTrace();
                        }
                    }
                });


            }

            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void callBackOnFailed(Object value, int type) {
                RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, "Failed on "+((follow)?"followed":"unfollowing")+"", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

            }
        }, "https://beta.service.example/index.php?r=api/" +""+((follow) ? "UserSubscribe" : "UserUnSubscribe"), false, 0, "(Un)Follow Friend");

        HashMap<String, String> params = new HashMap<>();
        // The user id and token both come from the session model, which is set up in initialize().
        // This must not be called before the first onResume.
        params.put("user_id", ((UserModel)session.getUserAsModel()).getId());
        params.put("target_id", visitedUserId);
        params.put("token", ((UserModel)session.getUserAsModel()).getToken());

        followActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    } // end of followAction function



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match whatever reads the saved state back when the activity is
        // recreated. The state of the chat, gifts and song lists is not saved here.
        savedInstanceState.putString("room_guid", selectedGuid);
        savedInstanceState.putString("room_user_id", visitedUserId);
        savedInstanceState.putString("room_user_name", visitedUserName);
        savedInstanceState.putBoolean("room_is_live", isLive);
        savedInstanceState.putString("room_avatar", roomAvatar);
        savedInstanceState.putString("room_display_name", idolNickname);


    }

    @Override
    protected void onResume(){
        super.onResume();
        mBus.register(this);

        // The chat mate is marked active on every resume and deactivated on every pause, so the
        // two calls stay paired.
        setActiveChatMate();

        if (player != null) {
            player.onResume();
        }

        // initialize() runs only once per activity instance, on the first resume. Later resumes,
        // such as returning from another screen, reuse the adapters, session and socket listeners
        // it created. This also means the session is null until the first onResume.
        if(!isInitialize){
            initialize();
        }

        // Focus goes to whichever chat input belongs to the visible frame. The public frame is
        // checked first, so it wins if both flags are ever true.
        if(isFramePublic){
            mInputMessageView.requestFocus();
        }
        else if(isFramePrivate){
            mInputPrivateMessageView.requestFocus();
        }

    }//end of onResume

    @Override
    public void onPause() {
        super.onPause();

        deactiveChatMate();

        if (player != null) {
            player.onPause();
        }


        // The bus is unregistered in onPause to match the register in onResume. Events are not
        // delivered while the activity is paused.
        mBus.unregister(this);
        // Only messages and callbacks posted to h with this activity as the token are removed.
        // Anything posted with a different token or with no token stays queued.
        h.removeCallbacksAndMessages( this );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketSingleton.instance().removeListener("sm_room_auth", onLogin);
        SocketSingleton.instance().removeListener("sm_chat_message", onNewMessage);
        SocketSingleton.instance().removeListener("sm_join_room", onUserJoined);
        SocketSingleton.instance().removeListener("sm_gift_send", onGiftSent);
        SocketSingleton.instance().removeListener("sm_lovecard_send", onLoveCardSent);
        SocketSingleton.instance().removeListener("sm_request_song", onRequestSongSent);
        SocketSingleton.instance().removeListener("sm_get_visitor", onGetVisitorSent);
        SocketSingleton.instance().removeListener("sm_room_auth", onRoomAuthSent);
        SocketSingleton.instance().removeListener("sm_update_room_user", onUpdateRoomSent);
        SocketSingleton.instance().removeListener("sm_update_request_song", onUpdateRequestSongSent);
        SocketSingleton.instance().removeListener("sm_kick_user", onUserKicked);


        h.removeCallbacksAndMessages( this );

        // Fullscreen is left before the player is destroyed.
        exitFullscreen(); //exitfullscreen
        if (player != null) {
            player.onDestroy();
        }

        // The polling timer is cancelled and cleared so its thread does not keep running after the
        // activity is gone.
        if(loveCardPollingTimer!=null) {
            loveCardPollingTimer.cancel();
            loveCardPollingTimer = null;
        }
        //cancel and release pending connections
        //friend related
        if(friendActionConnection != null){
            try{
                // The target is cleared before cancel so the connection no longer holds this
                // activity. Each block catches its own exception, so one failing connection does
                // not stop the remaining ones from being cleaned up.
                friendActionConnection.setTarget(null);
                friendActionConnection.cancel(true);
                friendActionConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }


        if(followActionConnection != null){
            try{
                followActionConnection.setTarget(null);
                followActionConnection.cancel(true);
                followActionConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(checkSubscriptionConnection != null){
            try{
                checkSubscriptionConnection.setTarget(null);
                checkSubscriptionConnection.cancel(true);
                checkSubscriptionConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(giftQueueHandler != null){
            // A null token clears every pending callback and message on the gift queue handler,
            // not just those with a token.
            giftQueueHandler.removeCallbacksAndMessages(null);
        }

        if(sendGiftConnection != null){
            try{
                sendGiftConnection.setTarget(null);
                sendGiftConnection.cancel(true);
                sendGiftConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(requestSongConnection != null){
            try{
                requestSongConnection.setTarget(null);
                requestSongConnection.cancel(true);
                requestSongConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(getAllSongConnection != null){
            try{
                getAllSongConnection.setTarget(null);
                getAllSongConnection.cancel(true);
                getAllSongConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }


        if(sendPrivateMessageConnection != null){
            try{
                sendPrivateMessageConnection.setTarget(null);
                sendPrivateMessageConnection.cancel(true);
                sendPrivateMessageConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(sendLoveCardConnection != null){
            try{
                sendLoveCardConnection.setTarget(null);
                sendLoveCardConnection.cancel(true);
                sendLoveCardConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(getLoveCardConn != null){
            try{
                getLoveCardConn.setTarget(null);
                getLoveCardConn.cancel(true);
                getLoveCardConn = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //timeLineConnection
        if(timeLineConnection != null){
            try{
                timeLineConnection.setTarget(null);
                timeLineConnection.cancel(true);
                timeLineConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //sendLikeConnection
        if(sendLikeConnection != null){
            try{
                sendLikeConnection.setTarget(null);
                sendLikeConnection.cancel(true);
                sendLikeConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //sendUnlikeConnection
        if(sendUnlikeConnection != null){
            try{
                sendUnlikeConnection.setTarget(null);
                sendUnlikeConnection.cancel(true);
                sendUnlikeConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //addFriendConnection
        if(addFriendConnection != null){
            try{
                addFriendConnection.setTarget(null);
                addFriendConnection.cancel(true);
                addFriendConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //notifyVisitorConnection
        if(notifyVisitorConnection != null){
            try{
                notifyVisitorConnection.setTarget(null);
                notifyVisitorConnection.cancel(true);
                notifyVisitorConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //getUserPropertiesConnection
        if(getUserPropertiesConnection != null){
            try{
                getUserPropertiesConnection.setTarget(null);
                getUserPropertiesConnection.cancel(true);
                getUserPropertiesConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }



        //postConnection
        if(postConnection != null){
            try{
                postConnection.setTarget(null);
                postConnection.cancel(true);
                postConnection = null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is accepted but nothing is inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_profile) {

        }

        // Returning false leaves every menu item, including action_profile, to default handling.
        return false;
    }

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms of the first actually exits. The first press only
        // shows the hint and arms the flag, which the delayed runnable clears.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            if(isGiftActive){
                //hide
                YoYo.with(Techniques.SlideOutDown)
                        .duration(500)
                        .playOn(giftRootLayout);
                // The view is set to GONE right after the slide-out animation starts, not when it
                // finishes.
                giftRootLayout.setVisibility(View.GONE);
                isGiftActive = false;
            }
            else{
                // Leaving the room disconnects the shared socket for the whole app, not just this
                // screen's listeners.
                SocketSingleton.instance().disconnectSocket();
                finish();
            }
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 4 returns an edited timeline item. position_ref of -1, or a missing extra,
        // means nothing to update. Any other value must be a valid index into timelines, or set()
        // throws.
        if(requestCode == 4) {
            // data is used without a null check, so a result for request code 4 is expected to
            // always carry an intent.
            int positionRef = data.getIntExtra("position_ref", -1);

            if (positionRef != -1) {
                TimelineModel timelineUpdated = data.getParcelableExtra("timeline_data");

                timelines.set(positionRef, timelineUpdated);
                timelineAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean value = false;
        try {
            // If popupWindow has not been created yet, the resulting exception falls through to
            // the default key handling. An open popup consumes the key and resets the send button,
            // and the method then returns false.
            if (popupWindow.isShowing()){
                popupWindow.dismiss();
                setSendButton(false);
            }
            else{
                value = super.onKeyDown(keyCode, event);
            }
        } catch (Exception e) {
            value = super.onKeyDown(keyCode, event);
        }
        return value;
    }

    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        // Nothing to hide when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



    /**
     * This always returns true, and its result is not used by initialize().
     */
    private boolean checkVitamioLibs() {
        return true;
    }





    private void initialize(){
        isInitialize = true;
        // self is static, so it points at the most recently initialized room activity, not
        // necessarily this one after a recreation.
        self = this;

        mAdapter = new MessageAdapter(self, mMessages);
        mGiftAdapter = new MessageAdapter(self, mGiftMessages);
        mAdapterPrivate = new MessageAdapter(self, mPrivateMessages);

        avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
        requestSongAdapter = new RequestSongAdapter(self, requestSongList);

        avatarUserSet = new HashSet<String>();

        session = new UserSessionManager(self);
        userPrefData = session.getUserDetails();
        loggedInUser = session.getUserAsModel();

        // Every listener added here is removed by name in onDestroy. The socket is a process-wide
        // singleton, so a listener left behind would still point at this finished activity.
        SocketSingleton.instance().addListener("sm_room_auth", onLogin);
        SocketSingleton.instance().addListener("sm_chat_message", onNewMessage);
        SocketSingleton.instance().addListener("sm_join_room", onUserJoined);
        SocketSingleton.instance().addListener("sm_gift_send", onGiftSent);
        SocketSingleton.instance().addListener("sm_lovecard_send", onLoveCardSent);
        SocketSingleton.instance().addListener("sm_request_song", onRequestSongSent);
        SocketSingleton.instance().addListener("sm_get_visitor", onGetVisitorSent);
        // "sm_room_auth" has two listeners, onLogin and onRoomAuthSent. onDestroy removes both, so
        // adding or dropping one here must be mirrored there.
        SocketSingleton.instance().addListener("sm_room_auth", onRoomAuthSent);
        SocketSingleton.instance().addListener("sm_update_room_user", onUpdateRoomSent);
        SocketSingleton.instance().addListener("sm_update_request_song", onUpdateRequestSongSent);
        SocketSingleton.instance().addListener("sm_kick_user", onUserKicked);

        // isGiftActive is also static. It is reset here so a gift panel state left by an earlier
        // instance does not carry over.
        isGiftActive = false;

        initializeView();

        intializePublicChatView();

        checkKeyboardHeight(parentLayout);

        // Only a live room starts the video stream. Otherwise a placeholder is shown and player
        // stays null, which is why every player call elsewhere is null-checked.
        if(isLive){
            checkVitamioLibs();
            initializeVideoStream();
        }
        else{
            showVideoPlaceHolder();
        }

        LinearLayout btnExit = (LinearLayout) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit button only hides the song request frame. It does not leave the room.
                frameRequestSong.setVisibility(View.GONE);
            }
        });

        initializeRetrofit();

        // The idol data and initial data are requested before sign-in and the mission post start.
        getIdolData();
        initializeData();

        startSignIn();
        postIdolMissionNew();
    }



}
