package com.ixlebex.idolinkz;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixlebex.idolinkz.adapter.AvatarGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.Message;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.github.nkzawa.emitter.Emitter;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Retrofit;

import roboguice.activity.RoboActionBarActivity;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

    //---------------------------------------  CONSTANTS   -----------------------------------------

    private static final String LOG_TAG = "RoomActivity";
    private static final String CLASS_LABEL = "RoomActivity";

    /**
     * How long, in seconds, a joining user's avatar banner stays visible.
     */
    private static final int AVATAR_SHOWN_TIME_IN_SECOND = 9;
    /**
     * Idle time in milliseconds before typing is considered stopped.
     */
    private static final int TYPING_TIMER_LENGTH = 600;

    public static final String KICKED_REASON_KEY = "room_kicked_reason", ROOM_IDOL_LEVEL_KEY = "idol_level";
    public static final String ROOM_USER_NAME_KEY = "room_user_name", ROOM_USER_ID_KEY = "room_user_id", ROOM_DISPLAY_NAME_KEY = "room_display_name";
    public static final String ROOM_AVATAR_KEY = "room_avatar", ROOM_GUID_KEY = "room_guid", ROOM_IS_LIVE_KEY = "room_is_live";

    /**
     * A static Activity reference outlives the screen unless it is cleared when the activity is
     * destroyed.
     */
    private static Activity self;

    //---------------------------------------  VARIABLES   -----------------------------------------
    GiraffePlayer player;
    private String mDisplayName, mUsername, mRoomID;
    private boolean isKeyBoardVisible;
    private String idolNickname;
    private RequestSongAdapter requestSongAdapter;
    private AvatarGridAdapter avatarGridAdapter;
    private ListView timelineLV;
    private Toolbar toolbar;

    private List<Message> mMessages = new ArrayList<>();
    private List<Message> mGiftMessages = new ArrayList<>();
    private List<Message> mPrivateMessages = new ArrayList<>();
    private RecyclerView mMessagesView,mGiftMessagesView,mPrivateMessagesView;
    private ProgressBar loadingView, loadingRequestSong, loadingTimelineList;

    /**
     * Only one of these frame flags is meant to be true at a time, marking the visible tab.
     */
    private boolean isFramePublic = true;
    private boolean isFramePrivate = false;
    private boolean isFrameRequestSong = false;
    private boolean isFrameTimeline = false;
    private boolean isFrameAvatar = false;
    private boolean isFrameVisitor = false;

    private boolean followed;

    private List<RequestSong> requestSongList = new ArrayList<>();
    private List<AvatarModel> avatarGridList = new ArrayList<>();
    /**
     * Ids currently in avatarGridList; keeps the grid free of duplicate users.
     */
    private Set<String> avatarUserSet;

    int heightConstraint;
    Handler h;


    public Dialog RoomDialog;
    public Dialog ImageDialog;

    //----------------------------------  TYPING UI   ----------------------------------------------
    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();


    public String selectedGuid;
    public ArrayList<String> reasonList;

    //----------------------  AVATAR banner -----------------------
    private Timer loveCardPollingTimer;

    private TextView viewer;
    private TextView avatarDisplayName;
    private ImageView avatarImageView;
    private Handler avatarQueueHandler;

    private ArrayList<TimelineModel> timelines = new ArrayList<>();

    private UserModel loggedInUser;

    //----------------------  User Data -----------------------
    private HashMap<String, String> userPrefData;
    private UserSessionManager session;

    UserModel mUserData;
    private boolean onAttemptSendLoveCard;
    TextView tvVisitor;
    private VisitorAdapter visitorAdapter;
    private List<VisitorUserModel> visitorUserList;
    /**
     * Ids currently in visitorUserList, used to skip duplicate visitors.
     */
    private Set<String> visitorUserSet;
    private VisitorAdapter billionaireAdapter;
    private List<VisitorUserModel> billionaireUserList;
    private boolean isLoadingVisitor;
    private Connection addFriendConnection, notifyVisitorConnection;
    private boolean isInitialize;

    private int loveCardCounter = 0;
    private int keyboardHeight;
    private int friendStatus = 0;
    private int countHeaderList;

    private String roomAvatar, videoUrl;
    private Runnable hideAvatarViewRunnable; //  hide avatar view
    private Runnable hideDisplayImageRunnable; //  hide Display image when Double Tap
    private Runnable timeToHideGiftRunnable; // hide gift when come to timetogo
    /**
     * Static, so it is shared across instances and keeps its view hierarchy alive past this
     * activity.
     */
    private static LinearLayout giftRootLayout;
    public String visitedUserId;
    private String visitedUserName = "";
    private String idolLevel = "";

    private RecyclerView.Adapter mAdapter, mGiftAdapter, mAdapterPrivate;
    @Inject
    private Bus mBus;
    /**
     * Gifts wait here to be shown one at a time by giftQueueHandler.
     */
    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
    /**
     * Joining users' avatars wait here to be shown one at a time by avatarQueueHandler.
     */
    private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();
    private GiftPopup giftPopup;
    private KickUserPopup kickUserPopup;
    boolean doubleBackToExitPressedOnce = false;
    private static boolean isGiftActive;

    //-------------------------------------    CONNECTION
    private Connection requestSongConnection, sendGiftConnection, timeLineConnection, sendPrivateMessageConnection, postConnection;
    private Connection followActionConnection, friendActionConnection, sendLikeConnection, sendUnlikeConnection, checkSubscriptionConnection;
    private Connection  getUserPropertiesConnection,getLoveCardConn,sendLoveCardConnection;
    private Connection getAllSongConnection;
    Retrofit retrofit;
    private Connection kickUserConnection;
    /**
     * 3 * 60 * 1000 = 180000 ms, so the love card count is polled every three minutes.
     */
    private static final int LOVECARD_POLLING_INTERVAL = 3 * 60 * 1000; //in millisec

    View loveCardButton;
    TextView tvLoveCardCounter;
    private boolean isLive;
    private String mission_achievement;
    private String mission_target;
    private String mission_gift_url;
    private String mission_name;

    private static final int REQUEST_COMMENT =4;
    private RecyclerView visitorRv;

    private View frameRequestSong;
    private ImageView videoPlaceHolder, close;
    ImageView screenOverlay;
    RelativeLayout chatRootLayout;

    private LinearLayout container,emoticonsCover;
    private ImageView currentSelectedIcon,iconPrivateChat,iconPublicChat,iconRequestSong,iconTimeline,iconAvatar,iconVisitor;
    private EditText mInputMessageView, mInputPrivateMessageView;
    private FrameLayout framePublic,framePrivate,frameTimeline,frameAvatar,frameVisitor;

    private TimelineAdapter timelineAdapter;

    private Handler giftQueueHandler;

    private TextView songNameTextView, singerNameTextView;
    private SwipeRefreshLayout swipeRefreshTimeline;
    private View songRequestInput;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView requestSongListView;
    private ImageView giftDisplay;
    private RelativeLayout parentLayout;
    private ListView visitorListView;
    private LinearLayout llMission,pnInfo1,pnInfo2,pnInfo3;
    private RelativeLayout pnEndLive;
    private ProgressBar loadingVisitorList;
    private View popUpView;
    private PopupWindow popupWindow;



    @TargetApi(11)
    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
        }
    }

    private FullScreenListener fullScreenListener;

    /**
     * KICKED_FROM_ROOM is a result code; the STATUS_ values describe the friendship state held in
     * friendStatus.
     */
    public static final int KICKED_FROM_ROOM = 25, STATUS_FRIEND = 1, STATUS_STRANGER = 2, STATUS_REQ_FRIEND = 3, STATUS_FRIEND_REQUESTED = 4, STATUS_DISABLE = 5;


    //--------------------------------------   CONNECTION LISTENER

    private Emitter.Listener onLogin = args -> {
        final JSONObject data = (JSONObject) args[0];

        Log.v("LogIn", data.toString());

        try {
            JSONObject userData = data.getJSONObject("user");

            String userId = "";
            String profileImage = "";
            String displayName = "";
            String username = "";
            String nickName = "";
            String about = "";
            String groupId = "";
            String gender = "";
            String url = "";
            String city = "";
            String vip = "";
            String rank = "";
            String level = "";
            String group = "";
            String avatar = "";
            String point = "";

            // Stored preferences give the defaults; any field present in the server's user object
            // below overrides them.
            if (!userPrefData.isEmpty()) {
                userId = userPrefData.get("id");
                profileImage = userPrefData.get("image_profile");
                displayName = userPrefData.get("display_name");
                username = userPrefData.get("username");
                nickName = userPrefData.get("nickname");
                about = userPrefData.get("about");
                groupId = userPrefData.get("group_id");
                gender = userPrefData.get("gender");
                url = userPrefData.get("url");
                city = userPrefData.get("city");
                vip = userPrefData.get("vip");
                rank = userPrefData.get("rank");
                level = userPrefData.get("level");
                group = userPrefData.get("group");
                avatar = userPrefData.get("avatar");
                point = userPrefData.get("point");
            }



            if (userData.has("id")) {
                userId = userData.getString("id");
            }
            if (userData.has("profile_picture")) {
                profileImage = userData.getString("profile_picture");
            }
            if (userData.has("displayname")) {
                displayName = userData.getString("displayname");
            }
            if (userData.has("username")) {
                username = userData.getString("username");
            }
            if (userData.has("nickName")) {
                nickName = userData.getString("nickName");
            }
            if (userData.has("about")) {
                about = userData.getString("about");
            }
            if (userData.has("group_id")) {
                groupId = userData.getString("group_id");
            }
            if (userData.has("gender")) {
                gender = userData.getString("gender");
            }
            if (userData.has("url")) {
                url = userData.getString("url");
            }
            if (userData.has("city")) {
                city = userData.getString("city");
            }
            if (userData.has("vip")) {
                vip = userData.getString("vip");
            }
            if (userData.has("rank")) {
                rank = userData.getString("rank");
            }
            if (userData.has("level")) {
                level = userData.getString("level");
            }
            if (userData.has("group")) {
                group = userData.getString("group");
            }
            if (userData.has("avatar")) {
                avatar = userData.getString("avatar");
            }
            if (userData.has("point")) {
                point = userData.getString("point");
            }
            // Unlike the optional fields above, displayname is required here, and a missing one
            // skips the rest of the try block.
            mDisplayName = userData.getString("displayname");

            // username and roomId come from the outer payload, not the user object.
            mUsername = data.getString("username");
            mRoomID = data.getString("roomId");
            // The visitor list is fetched from offset 0 with a page size of 100.
            fetchVisitor(0, 100);


            // UI work is posted to the main thread because socket listeners run off it.
            runOnUiThread(() -> {

                addLog(mDisplayName, "Enter Room", session.getUserAsModel().getGender(), session.getUserAsModel().getRank());
            });
            String avatarImageUrl = avatar;
            String avatarDisplayName = nickName;

            runOnUiThread(() -> {
                AvatarModel avatarModel = new AvatarModel();
                avatarModel.setDisplayName(avatarDisplayName);
                avatarModel.setDisplayImage(avatarImageUrl);
                showAvatarOnQueue(avatarModel, mRoomID);
                // Notifies the visited user after the room id is known from this login payload.
                notifyVisitor(visitedUserId, session.getUserAsModel().getId());

            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, so Retrofit setup, love card polling and property loading
        // always start after login.
        runOnUiThread(() -> {
            initializeRetrofit();
            pollingLoveCardCount();
            getUserPropertiesNew();
        });

    };

    /**
     * Get new message.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.d("onNewMessage", "message coming in...");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    try {

                        String username = data.getString("username");
                        final String message = data.getString("chat");
                        final String time = data.getString("time");
                        String nickName = "";
                        String gender = "";
                        String rank = "";
                        String target = "0";
                        String roomId = "";
                        if (data.has("nickName")) {
                            nickName = data.getString("nickName");
                        }
                        if (data.has("gender")) {
                            gender = data.getString("gender");
                        }
                        if (data.has("rank")) {
                            rank = data.getString("rank");
                        }
                        if (data.has("target")) {
                            target = data.getString("target");
                        }

                        if (data.has("roomId")) {
                            roomId = data.getString("roomId");
                        }

                        // Messages for other rooms are ignored; a message without roomId keeps the
                        // empty default and never matches.
                        if (roomId != null && roomId.equalsIgnoreCase(mRoomID)) {
                            // target defaults to "0", so a message without a target is treated as
                            // public.
                            if (target != null) {
                                if (target.equalsIgnoreCase("0")) {
                                    // set nickname
                                    addMessage(nickName, message, time, gender, rank);  //  public message

                                } else {
                                    // find user id and set nickname in this id
                                    String nickName_ = nickName;
                                    String gender_ = gender;
                                    String rank_ = rank;
                                    // A non-zero target is a user id; the private message is added
                                    // only after that user is fetched, so it can appear out of
                                    // order with later public messages, and is dropped when the
                                    // fetch fails or returns null.
                                    session.fetchData(target, RoomActivity.this, new UserSessionManager.FetchDataCallback() {
                                        @Override
                                        public void onSuccess(UserModel userData) {
                                            if (userData != null) {
                                                addMessage(nickName_, message, time, gender_, rank_, userData.getNickname(), userData.getGender(), userData.getRank());  //  private message
                                            }
                                        }

                                        @Override
                                        public void onFailed(String message) {
                                        }
                                    });

                                }
                            } else {
                                addMessage(nickName, message, time, gender, rank);
                            }
                        }

                    } catch (JSONException e) {

                    }

                }
            });
        }
    };


    /**
     * Whenever a new user joined the room, the server emits this event, update the data.
     */
    private Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject data = (JSONObject) args[0];

                    String username;
                    String nickname = "";
                    String roomId = "";

                    try {
                        username = data.getString("username");
                        if (data.has("nickName")) {
                            nickname = data.getString("nickName");
                        }

                        roomId = data.getString("roomId");
                        // Join events for another room, or before login has set mRoomID, are
                        // ignored.
                        if (mRoomID != null && roomId.equalsIgnoreCase(mRoomID)) {
                            JSONObject userData = data.getJSONObject("user");
                            String gender = "";
                            String rank = "";
                            String avatar = "";
                            if (userData.has("gender")) {
                                gender = userData.getString("gender");

                            }
                            if (userData.has("rank")) {
                                rank = userData.getString("rank");
                            }

                            if (userData.has("avatar")) {
                                avatar = userData.getString("avatar");



                                // Relative avatar paths are made absolute by prefixing the media
                                // host; full URLs on that host are kept as they are.
                                if (avatar.length() > 0) {
                                    String avatarImageUrl = avatar;
                                    if (!avatar.startsWith("http://media.example")) {
                                        avatarImageUrl = "http://media.example" + avatar;
                                    }

                                    AvatarModel avatarModel = new AvatarModel();
                                    avatarModel.setDisplayImage(avatarImageUrl);
                                    avatarModel.setDisplayName(nickname);
                                    showAvatarOnQueue(avatarModel, roomId);
                                }
                            }

                            // The log entry is written for every join in this room, with or
                            // without an avatar.
                            addLog(nickname, "Enter Room", gender, rank);
                        }

                    } catch (JSONException e) {
                        // Any missing required field drops the whole event.
                        return;
                    }

                }
            });
        }
    };


    /**
     * Fills the avatar grid with the users already in the room.
     */
    private Emitter.Listener onRoomAuthSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data = (JSONObject) args[0];
                    String username;
                    try {
                        username = data.getString("username");

                        JSONObject room = (JSONObject) data.getJSONObject("room");
                        final JSONArray allUserJoin = (JSONArray) room.get("users");

                        for (int i = 0; i < allUserJoin.length(); i++) {

                            JSONObject eachUser = (JSONObject) allUserJoin.get(i);
                            String id = eachUser.getString("id");
                            String profileImage = eachUser.getString("gender");
                            String avatar = eachUser.getString("avatar");
                            String group = eachUser.getString("group");
                            String displayname = eachUser.getString("displayname");
                            String userReason = eachUser.getString("reason");

                            // Unregistered users and users with an empty avatar are skipped; every
                            // key read above must exist, or getString throws and the whole
                            // snapshot is dropped.
                            if (!group.equalsIgnoreCase("UNREGISTERED_USER") && !avatar.equalsIgnoreCase("")) { //if this user is marked as unregistered, skip it
                                // Users whose last recorded reason is LEAVE_ROOM are still in the
                                // snapshot but must not be shown.
                                if (userReason.equalsIgnoreCase("LEAVE_ROOM")) continue;
                                // The set guards against duplicates when the room snapshot lists a
                                // user already shown through an earlier update.
                                if (avatarUserSet.add(id)) { //add ID to set, if set return true, add data
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }
                        }

                        // The adapter may not exist yet when this event arrives first, so it is
                        // created lazily over the shared list.
                        if (avatarGridAdapter == null) {
                            avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);

                        }
                        avatarGridAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        return;
                    }

                }
            });
        }
    };

    /**
     * Called whenever a user joins or leaves the room, update the room accordingly
     */
    private Emitter.Listener onUpdateRoomSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        String id = data.getString("id");
                        String userReason = data.getString("reason");
                        String avatar = data.getString("avatar");
                        String displayname = data.getString("displayname");


                        // Only JOIN_ROOM and LEAVE_ROOM change the grid; any other reason just
                        // refreshes the adapter.
                        if (userReason.equalsIgnoreCase("JOIN_ROOM")) {

                            // Users without an avatar never reach the grid, which keeps
                            // avatarUserSet and avatarGridList in step.
                            if (avatar != null && avatar.length() > 0) {
                                // Set.add returns false for a duplicate id, so a repeated join
                                // event adds no second tile.
                                if (avatarUserSet.add(id)) { // add id to set, if not exist
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }
                        } else if (userReason.equalsIgnoreCase("LEAVE_ROOM")) {
                            // Defaults to 0, so a missing match still yields a valid index; the
                            // set check below decides whether anything is removed.
                            int index = 0;
                            // find and remove
                            for (int i = 0; i < avatarGridList.size(); i++) {
                                if (avatarGridList.get(i).getDisplayId().equalsIgnoreCase(id)) {
                                    index = i;
                                    break;
                                }
                            }
                            // The id is removed from the set only when it was present, so a
                            // LEAVE_ROOM for a user never added to the grid leaves the list alone;
                            // if the set and list ever disagree, index stays 0 and the first tile
                            // is removed instead.
                            if (avatarUserSet.remove(id)) { // remove id from set, and if it exist
                                avatarGridList.remove(index);
                            }

                            // Dropping the id from the visitor set lets the same user be counted
                            // again if they rejoin.
                            visitorUserSet.remove(id);
                            // CHECK FOR VISITOR abd remove
                            for (VisitorUserModel visitor : visitorUserList) {
                                try {
                                    if (visitor.getId().equalsIgnoreCase(id)) {
                                        visitorUserList.remove(visitor);
                                        visitorAdapter.notifyDataSetChanged();
                                        visitorRv.setAdapter(visitorAdapter);
                                        tvVisitor.setText(visitorUserList.size() + " Viewers");
                                        break;
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (avatarGridAdapter == null) {
                            avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
                        }
                        avatarGridAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        return;

                    }catch (Exception e){

                    }

                }
            });
        }
    };


    /**
     * Called whenever  request song list updates
     */
    private Emitter.Listener onUpdateRequestSongSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The payload must carry idol_id; otherwise the refresh is skipped
                        // silently.
                        JSONObject object = (JSONObject) args[0];
                        String idolId = object.getString("idol_id");
                        // Retrofit is set up again before the song list request, in case this
                        // event arrives before login did it.
                        initializeRetrofit();
                        sendGetAllSongListNew(idolId);
                    } catch (JSONException e) {
                    }
                }
            });
        }
    };
}
