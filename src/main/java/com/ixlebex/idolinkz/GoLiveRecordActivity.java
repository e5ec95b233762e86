package com.ixlebex.idolinkz;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.github.nkzawa.emitter.Emitter;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Retrofit;

/**
 * Live-broadcast screen; it receives the RTMP publisher, recorder and encoder callbacks and also
 * handles the room's socket events. Every socket listener below hands its UI work to
 * runOnUiThread, because socket callbacks do not arrive on the main thread.
 */
public class GoLiveRecordActivity extends AppCompatActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {

    private static final String CLASS_LABEL = "GoLiveRecordActivity";
    private static final String LOG_TAG = CLASS_LABEL;
    /**
     * The value is in seconds, per its name.
     */
    private static final int AVATAR_SHOWN_TIME_IN_SECOND = 9; //9 seconds
    /**
     * The unit is not stated in this class.
     */
    private static final int TYPING_TIMER_LENGTH = 600;
    private static final int REQUEST_COMMENT = 4;
    /**
     * In milliseconds, 180000 is 3 minutes.
     */
    private final static int LOVECARD_POLLING_INTERVAL = 180000;
    /**
     * These statics outlive the instance and are shared by every instance of this activity.
     */
    private static boolean isGiftActive = false;
    private static LinearLayout giftRootLayout;
    private static Activity self;

    private boolean isLive;

    public static final String ROOM_GUID_KEY = "room_guid";
    public static final String ROOM_USER_ID_KEY = "room_user_id";
    public static final String ROOM_DISPLAY_NAME_KEY = "room_display_name";
    public static final String ROOM_AVATAR_KEY = "room_avatar";
    public static final String ROOM_USER_NAME_KEY = "room_user_name";
    public static final String ROOM_IDOL_LEVEL_KEY = "idol_level";
    public static final String ROOM_IS_LIVE_KEY = "room_is_live";
    public static final String KICKED_REASON_KEY = "room_kicked_reason";
    public static final int KICKED_FROM_ROOM = 25;

    private String ffmpeg_link = "/mnt/sdcard/stream.flv";

    public String visitedUserId;
    private String visitedUserName = "";
    private String idolLevel = "";
    public String selectedGuid;

    //Socket
    private String mUsername;
    private String mDisplayName;
    private String mRoomID;
    private List<Message> mMessages = new ArrayList<Message>();
    private List<Message> mGiftMessages = new ArrayList<Message>();
    private List<Message> mPrivateMessages = new ArrayList<>();
    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();

    private boolean isFramePublic = true;
    private boolean isFramePrivate = false;
    private boolean isFrameRequestSong = false;
    private boolean isFrameTimeline = false;
    private boolean isFrameAvatar = false;
    private boolean isFrameVisitor = false;

    private Runnable hideDisplayImageRunnable;
    private Runnable timeToHideGiftRunnable;

    //Like & Unlike & Gift
    private TextView tvThumbs, tvGifts;
    TextView tvVisitor;
    private TextView tvDuration, tvTotalDuration;

    //View
    private RelativeLayout chatRootLayout;
    private ProgressBar loadingView;
    private ProgressBar loadingRequestSong;
    private ProgressBar loadingTimelineList;
    private ProgressBar loadingVisitorList;
    private FrameLayout frameAvatar, frameVisitor, frameTimeline, framePublic, framePrivate;
    private ImageView iconPrivateChat, iconPublicChat, iconTimeline, iconRequestSong, iconAvatar, iconVisitor;
    private ListView timelineLV;
    private ListView requestSongListView;
    private ListView visitorListView;
    private ImageView close;
    private LinearLayout container;
    private LinearLayout containerBrightness;
    LinearLayout containerEffect;
    LinearLayout containerSwitch;
    View loveCardButton;
    View screenOverlay;

    private ImageView avatarImageView, giftDisplay, videoPlaceHolder;
    private TextView avatarDisplayName, viewer, tvViewer, songNameTextView, singerNameTextView;
    private RecyclerView mMessagesView, mPrivateMessagesView, visitorRv, mGiftMessagesView;
    private EditText mInputMessageView, mInputPrivateMessageView;
    private RecyclerView.Adapter mAdapter, mAdapterPrivate, mGiftAdapter ;

    //Connection
    private Connection requestSongConnection, postConnection, getAllSongConnection,
            timeLineConnection, getUserPropertiesConnection, sendPrivateMessageConnection,
            sendGiftConnection, getLoveCardConn, sendLoveCardConnection, addFriendConnection,
            sendLikeConnection, sendUnlikeConnection, notifyVisitorConnection, kickUserConnection;

    private Button btnOk;
    private LinearLayout llMission;
    private RelativeLayout rlGoLive;

    //Popup
    public Dialog RoomDialog, ImageDialog;

    private List<RequestSong> requestSongList = new ArrayList<>();
    private List<AvatarModel> avatarGridList = new ArrayList<>();
    private ArrayList<TimelineModel> timelines = new ArrayList<>();
    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
    private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();

    private Handler giftQueueHandler, avatarQueueHandler;
    Handler h;
    private Runnable hideAvatarViewRunnable;
    private Set<String> avatarUserSet, visitorUserSet;

    private UserModel loggedInUser;
    private UserSessionManager session;

    @Inject
    private Bus mBus;

    private AvatarGridAdapter avatarGridAdapter;

    private List<VisitorUserModel> visitorUserList;
    private List<VisitorUserModel> visitorCount;

    private VisitorAdapter visitorAdapter;

    private int keyboardHeight;

    private boolean isKeyBoardVisible, isInitialize;
    private HashMap<String, String> userPrefData;
    private String roomAvatar;
    private String idolNickname;
    private String mission_gift_url;
    private String mission_name;
    private String mission_target;
    private String mission_achievement;

    //swipe to refresh
    private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshTimeline;
    TextView tvLoveCardCounter;
    private int loveCardCounter = 0;

    private RequestSongAdapter requestSongAdapter;
    private TimelineAdapter timelineAdapter;

    private boolean isLoadingVisitor = false;
    private int countHeaderList = 0;
    private int friendStatus = 0;
    private View popUpView;
    private PopupWindow popupWindow;
    private View songRequestInput;
    private Timer loveCardPollingTimer;
    private GiftPopup giftPopup;
    private View frameRequestSong;
    private boolean onAttemptSendLoveCard;
    private ImageView currentSelectedIcon;

    public ArrayList<String> reasonList;
    private KickUserPopup kickUserPopup;
    private SharedPreferences sp;
    private Toolbar toolbar;

    private DeviceBandwidthSampler mDeviceBandwidthSampler;
    private ConnectionChangedListener mListener;
    private ConnectionClassManager mConnectionClassManager;

    private RelativeLayout pnEndLive, parentLayout;
    private ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;

    private LinearLayout emoticonsCover;

    // Retrofit
    Retrofit retrofit;

    PowerManager pm;
    PowerManager.WakeLock wl;

    int camId;
    int cameraId;
    int count;
    int delay;
    boolean doubleBackToExitPressedOnce = false;
    int activeCamera = 1;
    int brightness = 0;
    Button btnPublish = null;
    Button btnSwitchCamera = null;
    Button btnRecord = null;
    Button btnSwitchEncoder = null;
    boolean goLive = false;

    private SrsPublisher mPublisher;

    private String recPath = Environment.getExternalStorageDirectory().getPath() + "/test.mp4";

    private Emitter.Listener onLogin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            Log.v("LogIn",data.toString());
            try {

                final JSONObject userData = data.getJSONObject("user");
                String nickName = "";
                String avatar = "";

                // Stored preferences supply fallback values for nickname and avatar only. The
                // other values read here are not used afterwards.
                if(!userPrefData.isEmpty()){
                    String userPrefId = userPrefData.get("id");
                    String userPrefProfilePic = userPrefData.get("image_profile");
                    String userPrefDisplayName = userPrefData.get("display_name");
                    String userPrefUserName = userPrefData.get("username");
                    nickName = userPrefData.get("nickname");
                    String userPrefAbout = userPrefData.get("about");
                    String userPrefGroupId = userPrefData.get("group_id");
                    String userPrefGender = userPrefData.get("gender");
                    String userPrefUrl = userPrefData.get("url");
                    String userPrefCity = userPrefData.get("city");
                    String userPrefVip = userPrefData.get("vip");
                    String userPrefRank = userPrefData.get("rank");
                    String userPrefLevel = userPrefData.get("level");
                    String userPrefGroup = userPrefData.get("group");
                    avatar = userPrefData.get("avatar");
                    String userPrefPoint = userPrefData.get("point");
                }

                // Values sent with the login event take precedence over the stored preferences
                final String id = userData.has("id") ? userData.getString("id") : "";
                final String profilePic = userData.has("profile_picture") ? userData.getString("profile_picture") : "";
                final String displayName = userData.has("displayname") ? userData.getString("displayname") : "";
                final String userName = userData.has("username") ? userData.getString("username") : "";
                nickName = userData.has("nickName") ? userData.getString("nickName") : nickName;
                String about = userData.has("about") ? userData.getString("about") : "";
                final String group_id = userData.has("group_id") ? userData.getString("group_id") : "";
                final String gender = userData.has("gender") ? userData.getString("gender") : "";
                final String url = userData.has("url") ? userData.getString("url") : "";
                String city = userData.has("city") ? userData.getString("city") : "";
                String vip = userData.has("vip") ? userData.getString("vip") : "";
                String rank = userData.has("rank") ? userData.getString("rank") : "";
                String level = userData.has("level") ? userData.getString("level") : "";
                String group = userData.has("group") ? userData.getString("group") : "";
                avatar = userData.has("avatar") ? userData.getString("avatar") : avatar;
                String point = userData.has("point") ? userData.getString("point") : "";

                // Unlike the guarded reads above, these three use getString directly. A payload
                // missing any of them throws, skipping fetchVisitor and the avatar and log
                // updates.
                mDisplayName = userData.getString("displayname");
                mUsername= data.getString("username");
                mRoomID = data.getString("roomId");

                // Fetches the first visitor page. The arguments are 0 and 5.
                fetchVisitor(0,5);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The entry log uses the gender and rank of the session user rather than
                        // values from the event.
                        addLog(mDisplayName, "Enter Room", session.getUserAsModel().getGender(), session.getUserAsModel().getRank());
                    }
                });

                final String avatarImageUrl = avatar;
                final String avatarDisplayName = nickName;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AvatarModel avatarModel = new AvatarModel();
                        avatarModel.setDisplayName(avatarDisplayName);
                        avatarModel.setDisplayImage(avatarImageUrl);
                        // Queues the logged-in user's own avatar using the nickname/avatar
                        // resolved above, either of which may be empty.
                        showAvatarOnQueue(avatarModel, mRoomID);
                        notifyVisitor(visitedUserId, session.getUserAsModel().getId());
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This block is outside the try, so retrofit setup, love-card polling and the
            // properties fetch still run even when the login payload fails to parse.
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initializeRetrofit();
                    pollingLoveCardCount();
                    getUserPropertiesNew();
                }
            });
        }
    };

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.d("onNewMessage","message coming in...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        String username = data.getString("username");
                        final String message = data.getString("chat");
                        final String time = data.getString("time");
                        final String gender;
                        final String reciever_id;
                        final String roomID;
                        final String rank;
                        final String senderNickname;
                        if (data.has("nickName")) {
                            senderNickname = data.getString("nickName");
                        } else {
                            senderNickname = "";
                        }
                        if (data.has("gender")) {
                            gender = data.getString("gender");
                        } else {
                            gender = "";
                        }
                        if(data.has("rank")){
                            rank = data.getString("rank");
                        } else {
                            rank = "";
                        }
                        // A missing target falls back to "0", which marks a public message.
                        if (data.has("target")) {
                            reciever_id = data.getString("target");
                        } else {
                            reciever_id = "0";
                        }
                        if (data.has("roomId")) {
                            roomID = data.getString("roomId");
                        } else {
                            roomID = "";
                        }

                        // Messages for other rooms are dropped. A missing roomId becomes "" and
                        // fails to match any room that has an id.
                        if (roomID != null && roomID.equalsIgnoreCase(mRoomID)){
                            if (reciever_id != null){
                                // Target "0" is a public message shown right away. Any other
                                // target is a directed message, shown only after the receiver's
                                // profile is fetched.
                                if (reciever_id.equalsIgnoreCase("0"))
                                    addMessage(senderNickname, message, time, gender, rank);
                                else {
                                    // The fetch is asynchronous, so a directed message can appear
                                    // after public messages that arrived later. If the fetch
                                    // fails, or returns a null user, the message is never shown.
                                    session.fetchData(reciever_id, GoLiveRecordActivity.this, new UserSessionManager.FetchDataCallback() {
                                        @Override
                                        public void onSuccess(UserModel user) {
                                           if(user!=null)
                                               addMessage(senderNickname, message, time, gender, rank, user.getNickname(), user.getGender(), user.getRank());
                                           }

                                        @Override
                                        public void onFailed(String result) {

                                        }
                                    });
                                }
                            } else {
                                // This is unreachable because reciever_id is always assigned a
                                // non-null value above.
                                addMessage(senderNickname, message, time, gender, rank);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }
    };

    private Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String username = data.getString("username");
                        final String nickName;
                        if (data.has("nickName")) {
                            nickName = data.getString("nickName");
                        } else {
                            nickName = "";
                        }
                        String roomId = data.getString("roomId");
                        // Joins for other rooms are ignored, and so is every join that arrives
                        // before login has set mRoomID.
                        if (mRoomID == null || !roomId.equalsIgnoreCase(mRoomID))
                            return;
                        JSONObject userData = data.getJSONObject("user");
                        String gender;
                        String rank;
                        if (userData.has("gender")) {
                            gender = userData.getString("gender");
                        } else {
                            gender = "";
                        }
                        if(userData.has("rank")){
                            rank = userData.getString("rank");
                        } else {
                            rank = "";
                        }
                        if (userData.has("avatar")) {
                            String avatar = userData.getString("avatar");
                            // An empty avatar skips the avatar popup but still writes the entry
                            // log below.
                            if (avatar.length() > 0) {
                                if (!avatar.startsWith("http://beta.streaming.example")) {
                                    avatar = "http://beta.streaming.example" + avatar;
                                }
                                final String avatarImageUrl = avatar;
                                AvatarModel avatarModel = new AvatarModel();
                                avatarModel.setDisplayImage(avatarImageUrl);
                                avatarModel.setDisplayName(nickName);
                                showAvatarOnQueue(avatarModel, roomId);
                            }
                        }

                        addLog(nickName, "Enter Room",gender,rank);
                    } catch (JSONException e) {
                        // A join missing username, roomId or user is dropped without logging.
                        return;
                    }
                }
            });
        }
    };

    private Emitter.Listener onRoomAuthSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String username = data.getString("username");
                        JSONObject room = data.getJSONObject("room");
                        JSONArray allUserJoin = (JSONArray) room.get("users");
                        for (int i = 0; i < allUserJoin.length(); i++) {
                            JSONObject eachUser = (JSONObject) allUserJoin.get(i);
                            String id = eachUser.getString("id");
                            String gender = eachUser.getString("gender");
                            String avatar = eachUser.getString("avatar");
                            String group = eachUser.getString("group");
                            String displayname = eachUser.getString("displayname");
                            String userReason = eachUser.getString("reason");

                            // Grid entries come only from registered users who have a non-empty
                            // avatar and have not left. All six fields are read with getString, so
                            // a user missing any one of them ends the whole loop through the
                            // JSONException return, leaving the earlier users already added.
                            if (!group.equalsIgnoreCase("UNREGISTERED_USER") && !avatar.equalsIgnoreCase("") && !userReason.equalsIgnoreCase("LEAVE_ROOM")) {
                                // The set deduplicates by id, so the same user appearing across
                                // repeated room-auth payloads is added to the grid only once.
                                if(avatarUserSet.add(id)){
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }
                        }
                        // The adapter is created lazily over avatarGridList, so later changes to
                        // that list show up after notifyDataSetChanged.
                        if (avatarGridAdapter == null)
                            avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
                        avatarGridAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        return;
                    }
                }
            });
        }
    };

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

                        // All four fields are read with getString before any branch runs, so a
                        // missing avatar or displayname aborts even a LEAVE_ROOM event.
                        if (userReason.equalsIgnoreCase("JOIN_ROOM")) {
                            if (avatar != null && avatar.length() > 0) {
                                // avatarUserSet.add returns false for an id it already holds. That
                                // keeps a repeated JOIN_ROOM from adding a second grid entry.
                                if (avatarUserSet.add(id)) {
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }

                        } else if (userReason.equalsIgnoreCase("LEAVE_ROOM")) {

                            // Defaults to 0 when no entry matches. The remove below is guarded by
                            // the avatarUserSet membership test.
                            int index = 0;
                            for (int i = 0; i < avatarGridList.size(); i++) {
                                // A grid entry with a null display id would throw here, and the
                                // outer catch would silently drop the whole event.
                                if (avatarGridList.get(i).getDisplayId().equalsIgnoreCase(id)) {
                                    index = i;
                                    break;
                                }
                            }
                            // The set is checked before removing from the list. If no grid entry
                            // matches the id, index stays 0, so an id that is still in
                            // avatarUserSet but missing from the list would remove the first
                            // avatar.
                            if (avatarUserSet.remove(id)) {
                                avatarGridList.remove(index);
                            }

                            // The visitor set is cleared even when the user had no avatar entry.
                            visitorUserSet.remove(id);

                            // Removing from visitorUserList inside a for-each loop is only safe
                            // because of the break right after it. Without the break, the next
                            // iteration would throw ConcurrentModificationException, and the inner
                            // catch would just print it.
                            for (VisitorUserModel visitor : visitorUserList ) {
                            try {
                                // A visitor with a null id throws here. The inner catch logs it
                                // and the loop moves on to the next visitor.
                                if (visitor.getId().equalsIgnoreCase(id)){
                                    visitorUserList.remove(visitor);
                                    visitorAdapter.notifyDataSetChanged();
                                    visitorRv.setAdapter(visitorAdapter);
                                    // Both viewer counters are set from the list size after the
                                    // removal. For example, 5 visitors with one leaving shows "4"
                                    // and "4 Viewers".
                                    viewer.setText("" + visitorUserList.size());
                                    tvVisitor.setText(visitorUserList.size() + " Viewers");
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }    
                    }

                    // Runs for every reason value, including ones that are neither JOIN_ROOM nor
                    // LEAVE_ROOM. Those leave the list unchanged.
                    if (avatarGridAdapter == null)
                        avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
                    avatarGridAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        return;
                    } catch (Exception e)
                    {
                        
                    }
                }
            });
        }
    };

}
