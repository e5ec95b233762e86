package com.ixlebex.idolinkz;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import android.widget.Toast;
import com.ixlebex.idolinkz.adapter.AvatarGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsPagerAdapter;
import com.ixlebex.idolinkz.adapter.MessageAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.config.OnSwipeTouchListener;
import com.ixlebex.idolinkz.eventbus.EventPrivateChatReceived;
import com.ixlebex.idolinkz.eventbus.EventSendPrivateChat;
import com.ixlebex.idolinkz.eventbus.EventSetActiveChatMate;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.Message;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.github.nkzawa.emitter.Emitter;
import com.google.inject.Inject;
import com.pixplicity.fontview.FontTextView;
import com.seu.magicfilter.utils.MagicFilterType;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import de.hdodenhof.circleimageview.CircleImageView;
import java.io.IOException;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import roboguice.activity.RoboActionBarActivity;

/**
 * Live-broadcast screen; it receives the RTMP publisher, recorder and encoder callbacks and also
 * handles the room's socket events. Every socket listener below hands its UI work to
 * runOnUiThread, because socket callbacks do not arrive on the main thread.
 *
 * <p>
 * Streaming screen for the idol's own live broadcast. It publishes camera video through
 * SrsPublisher, listens to room socket events and reports live status "1"/"0" to the server as the
 * activity moves through its lifecycle.
 */
@SuppressWarnings("deprecation")
public class GoLiveRecordActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {

    private static final String CLASS_LABEL = "GoLiveRecordActivity";
    private static final String LOG_TAG = CLASS_LABEL;
    /**
     * Matches the 9-second delay that showAvatarOnQueue and hideAvatarViewRunnable write as a
     * literal 9 * 1000, so changing one means changing the other.
     */
    private static final int AVATAR_SHOWN_TIME_IN_SECOND = 9; //9 seconds
    /**
     * Same length as the 600 ms timeout that both chat text watchers post for onTypingTimeout.
     */
    private static final int TYPING_TIMER_LENGTH = 600;
    /**
     * Request code passed to startActivityForResult in onComment; onActivityResult matches on it
     * to take the edited timeline entry back.
     */
    private static final int REQUEST_COMMENT = 4;
    /**
     * Three minutes in milliseconds, the same period pollingLoveCardCount writes as 60 * 3 * 1000.
     */
    private final static int LOVECARD_POLLING_INTERVAL = 180000;
    /**
     * Static, so it outlives one activity instance; initialize resets it to false. btnOk and the
     * bandwidth listener read it to choose between hiding the gift panel and leaving the room.
     */
    private static boolean isGiftActive = false;
    private static LinearLayout giftRootLayout;
    /**
     * Set to the current instance in initialize and used as the Context for adapters, Connections,
     * Glide and toasts. Because it is static, code running before the first initialize sees
     * whatever value was there before.
     */
    private static Activity self;

    /**
     * Restored from saved state or from the launching intent, and written back in
     * onSaveInstanceState under the room_is_live key.
     */
    private boolean isLive;

    /**
     * The key strings below are the same literals that onCreate reads and onSaveInstanceState
     * writes, so a rename must change both the constant and those literals.
     */
    public static final String ROOM_GUID_KEY = "room_guid";
    public static final String ROOM_USER_ID_KEY = "room_user_id";
    public static final String ROOM_DISPLAY_NAME_KEY = "room_display_name";
    public static final String ROOM_AVATAR_KEY = "room_avatar";
    public static final String ROOM_USER_NAME_KEY = "room_user_name";
    public static final String ROOM_IDOL_LEVEL_KEY = "idol_level";
    public static final String ROOM_IS_LIVE_KEY = "room_is_live";
    public static final String KICKED_REASON_KEY = "room_kicked_reason";
    /**
     * Result code that exitThisRoomWithMessage passes to setResult when this user is kicked; the
     * reason travels under KICKED_REASON_KEY.
     */
    public static final int KICKED_FROM_ROOM = 25;

    /**
     * Starts as a local file path. onCreate replaces it with an RTMP URL ending in the "username"
     * extra whenever the intent has extras. Every startPublish call uses this value.
     */
    private String ffmpeg_link = "/mnt/sdcard/stream.flv";

    /**
     * Id of the idol whose room this is. Permission checks, gift, song, love card and private
     * message requests, the streamer check in the request-song view, and the bodyguard test all
     * compare against it.
     */
    public String visitedUserId;
    private String visitedUserName = "";
    private String idolLevel = "";
    /**
     * Room guid. startSignIn sends it as roomId, and it is posted to the event bus as the active
     * chat mate.
     */
    public String selectedGuid;

    //Socket
    private String mUsername;
    /**
     * mUsername, mDisplayName and mRoomID stay unset until the sm_room_auth reply reaches onLogin.
     * Until then attemptSend, the love card send and the typing watchers return early, and
     * incoming room events are filtered against mRoomID.
     */
    private String mDisplayName;
    private String mRoomID;
    /**
     * These three lists back the public chat, gift and private chat adapters. They are only
     * changed on the UI thread, followed by an item-inserted or item-removed notification.
     */
    private List<Message> mMessages = new ArrayList<Message>();
    private List<Message> mGiftMessages = new ArrayList<Message>();
    private List<Message> mPrivateMessages = new ArrayList<>();
    /**
     * Set while the user types and cleared by onTypingTimeout or by any send; nothing in this
     * class reads it to emit a typing event.
     */
    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();

    /**
     * Exactly one of these view flags is meant to describe the shown panel. isFramePublic also
     * decides whether emoticons and the backspace key go to the public or the private input.
     */
    private boolean isFramePublic = true;
    private boolean isFramePrivate = false;
    private boolean isFrameRequestSong = false;
    private boolean isFrameTimeline = false;
    private boolean isFrameAvatar = false;
    private boolean isFrameVisitor = false;

    /**
     * Built in initializeView. The first hides the gift image after a single display; the second
     * advances the gift queue.
     */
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

    /**
     * giftQueueHandler and avatarQueueHandler are replaced with a new Handler each time a queue
     * starts or advances. h runs the live-status loop and h1 runs the one-second counter.
     */
    private Handler giftQueueHandler, avatarQueueHandler;
    Handler h;
    private Handler h1;
    private Runnable hideAvatarViewRunnable;
    /**
     * Ids already placed in the avatar grid and in the visitor list. The add() result tells
     * whether an id is new, so repeated socket replies do not add duplicate rows.
     */
    private Set<String> avatarUserSet, visitorUserSet;

    private UserModel loggedInUser;
    private UserSessionManager session;

    @Inject
    private Bus mBus;

    private AvatarGridAdapter avatarGridAdapter;

    private List<VisitorUserModel> visitorUserList;
    private List<VisitorUserModel> visitorCount;

    private VisitorAdapter visitorAdapter;

    /**
     * Height used for the emoticon popup and the cover under it. It starts from a dimension
     * resource and is replaced by the measured keyboard height whenever that height is over 100
     * px.
     */
    private int keyboardHeight;

    /**
     * isInitialize is false after onCreate. The first onResume runs initialize, which sets it, and
     * later resumes take the resume-only branch instead.
     */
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
    /**
     * Love card balance shown on the button badge. sendLoveCard refuses to send while it is 0 or
     * less.
     */
    private int loveCardCounter = 0;

    private RequestSongAdapter requestSongAdapter;
    private TimelineAdapter timelineAdapter;

    /**
     * Cleared when a visitor reply has been applied and when the visitor frame opens.
     */
    private boolean isLoadingVisitor = false;
    private int countHeaderList = 0;
    /**
     * Friend status code with the idol (1 friend, 2 not yet, 3 requested, 4 waiting, 5 blocked),
     * set by getIdolData. Only 1 lets a non-VIP send a private message.
     */
    private int friendStatus = 0;
    private View popUpView;
    private PopupWindow popupWindow;
    private View songRequestInput;
    private Timer loveCardPollingTimer;
    private GiftPopup giftPopup;
    private View frameRequestSong;
    /**
     * While true, attemptSendLoveCardNew ignores further taps.
     */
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
    /**
     * Last bandwidth class reported to ConnectionChangedListener; starts as UNKNOWN.
     */
    private ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;

    private LinearLayout emoticonsCover;

    // Retrofit
    Retrofit retrofit;

    PowerManager pm;
    /**
     * Created in onCreate, acquired in initialize and released in onDestroy to keep the screen on
     * during the broadcast.
     */
    PowerManager.WakeLock wl;

    /**
     * Value passed to switchCameraFace. onCreate sets it to the camera index findActiveCamera
     * returns; the switch button then flips it between the front and back facing constants.
     */
    int camId;
    int cameraId;
    /**
     * Incremented once a second by the h1 ticker that onCreate starts.
     */
    int count;
    /**
     * Period in ms of the live-status loop run on h.
     */
    int delay;
    /**
     * True for two seconds after the first back press; a second press within that window ends the
     * broadcast.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * 1 differs from Camera.CameraInfo.CAMERA_FACING_BACK (0), so findActiveCamera looks for a
     * front-facing camera.
     */
    int activeCamera = 1;
    int brightness = 0;
    Button btnPublish = null;
    Button btnSwitchCamera = null;
    Button btnRecord = null;
    Button btnSwitchEncoder = null;
    /**
     * Set once the broadcast has been ended from the back button. After that onRestart does not
     * restart publishing and onBackPressed does nothing.
     */
    boolean goLive = false;

    /**
     * Owns camera preview, encoding, RTMP publishing and recording. Its encode, RTMP and record
     * handlers call back into this activity.
     */
    private SrsPublisher mPublisher;

    private String recPath = Environment.getExternalStorageDirectory().getPath() + "/test.mp4";

    /**
     * Runs when the room sign-in reply arrives. It stores the user name, display name and room id
     * that every later send and filter uses, then queues the user's own avatar, reports the visit
     * and starts the love card polling and user property refresh.
     */
    private Emitter.Listener onLogin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject data = (JSONObject) args[0];
            Log.v("LogIn",data.toString());
            try {

                final JSONObject userData = data.getJSONObject("user");
                String nickName = "";
                String avatar = "";

                // Of the stored preference values only nickName and avatar carry forward, as
                // fallbacks for when the sign-in payload lacks those keys.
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

                // Unlike the has() checks above, these getString calls throw when a key is
                // missing. The jump to the catch then leaves the three fields at their earlier
                // values.
                mDisplayName = userData.getString("displayname");
                mUsername= data.getString("username");
                mRoomID = data.getString("roomId");

                // Asks for the first five visitors; the reply arrives as sm_get_visitor and is
                // handled by onGetVisitorSent.
                fetchVisitor(0,5);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The log entry uses the session's gender and rank, not the values from
                        // the payload.
                        addLog(mDisplayName, "Enter Room", session.getUserAsModel().getGender(), session.getUserAsModel().getRank());
                    }
                });

                // showAvatarOnQueue drops the entry if the avatar is empty or the name is null,
                // and it needs mRoomID to equal the room id passed in.
                final String avatarImageUrl = avatar;
                final String avatarDisplayName = nickName;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AvatarModel avatarModel = new AvatarModel();
                        avatarModel.setDisplayName(avatarDisplayName);
                        avatarModel.setDisplayImage(avatarImageUrl);
                        showAvatarOnQueue(avatarModel, mRoomID);
                        notifyVisitor(visitedUserId, session.getUserAsModel().getId());
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Placed outside the try, so it runs even when the payload failed to parse.
            // initializeRetrofit must run first because the two calls after it create services
            // from retrofit. pollingLoveCardCount makes a new Timer each time this event arrives.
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

    /**
     * Handles a chat message from the room. Messages for another room are dropped, and a message
     * with a non-"0" target is shown with the target user's nickname, gender and rank after a
     * profile lookup.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.d("onNewMessage","message coming in...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // username, chat and time are required; a missing one throws and the
                        // message is silently skipped. The other fields fall back to defaults.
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
                        if (data.has("target")) {
                            reciever_id = data.getString("target");
                        } else {
                            // "0" means a public message, the same value attemptSend puts in
                            // "target".
                            reciever_id = "0";
                        }
                        if (data.has("roomId")) {
                            roomID = data.getString("roomId");
                        } else {
                            roomID = "";
                        }

                        // roomID defaults to "" when absent, so a message without a room id is
                        // dropped once mRoomID is set.
                        if (roomID != null && roomID.equalsIgnoreCase(mRoomID)){
                            if (reciever_id != null){
                                if (reciever_id.equalsIgnoreCase("0"))
                                    addMessage(senderNickname, message, time, gender, rank);
                                else {
                                    // The targeted message is added only after the receiver's
                                    // profile comes back. If the lookup fails or returns null the
                                    // message is not shown.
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
                                addMessage(senderNickname, message, time, gender, rank);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }
    };

    /**
     * Handles another user joining. It queues their avatar for a brief overlay and writes an
     * "Enter Room" log line, ignoring joins to other rooms.
     */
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
                        // Joins that arrive before onLogin has set mRoomID are ignored.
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
                            if (avatar.length() > 0) {
                                // Avatar paths that do not already start with the streaming host
                                // get the host prepended. For example "/img/a.png" becomes the
                                // host followed by "/img/a.png".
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
                        return;
                    }
                }
            });
        }
    };

    /**
     * Second listener on sm_room_auth, next to onLogin. It fills the avatar grid from the room's
     * current user list.
     */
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
                        // Every listed user must have id, gender, avatar, group, displayname and
                        // reason. A missing key throws, keeps the users already added and skips
                        // the adapter notification below.
                        JSONArray allUserJoin = (JSONArray) room.get("users");
                        for (int i = 0; i < allUserJoin.length(); i++) {
                            JSONObject eachUser = (JSONObject) allUserJoin.get(i);
                            String id = eachUser.getString("id");
                            String gender = eachUser.getString("gender");
                            String avatar = eachUser.getString("avatar");
                            String group = eachUser.getString("group");
                            String displayname = eachUser.getString("displayname");
                            String userReason = eachUser.getString("reason");

                            // Skips unregistered users, users with no avatar and users whose
                            // latest reason is LEAVE_ROOM.
                            if (!group.equalsIgnoreCase("UNREGISTERED_USER") && !avatar.equalsIgnoreCase("") && !userReason.equalsIgnoreCase("LEAVE_ROOM")) {
                                if(avatarUserSet.add(id)){
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }
                        }
                        // The grid adapter is normally created in initialize; this creates one if
                        // a reply arrives while it is still null.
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

    /**
     * Applies one user's room change: JOIN_ROOM adds them to the avatar grid, and LEAVE_ROOM
     * removes them from the grid, from the visitor id set and from the visitor list.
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

                        if (userReason.equalsIgnoreCase("JOIN_ROOM")) {
                            if (avatar != null && avatar.length() > 0) {
                                if (avatarUserSet.add(id)) {
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }

                        } else if (userReason.equalsIgnoreCase("LEAVE_ROOM")) {

                            // Ids enter avatarUserSet and avatarGridList together, so an id the
                            // set removal below reports as present was found by this search and
                            // index points at it.
                            int index = 0;
                            for (int i = 0; i < avatarGridList.size(); i++) {
                                if (avatarGridList.get(i).getDisplayId().equalsIgnoreCase(id)) {
                                    index = i;
                                    break;
                                }
                            }
                            if (avatarUserSet.remove(id)) {
                                avatarGridList.remove(index);
                            }

                            visitorUserSet.remove(id);

                            // The break right after remove() ends the for-each loop before its
                            // iterator advances past a structural change, which would otherwise
                            // throw.
                            for (VisitorUserModel visitor : visitorUserList ) {
                            try {
                                if (visitor.getId().equalsIgnoreCase(id)){
                                    visitorUserList.remove(visitor);
                                    visitorAdapter.notifyDataSetChanged();
                                    visitorRv.setAdapter(visitorAdapter);
                                    viewer.setText("" + visitorUserList.size());
                                    tvVisitor.setText(visitorUserList.size() + " Viewers");
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }    
                    }

                    // Runs for both reasons and for any other reason value, refreshing the grid.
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

    /**
     * Another client changed the request song list. The whole list for the given idol is reloaded
     * from the server.
     */
    private Emitter.Listener onUpdateRequestSongSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = (JSONObject) args[0];
                    try {
                        String idol_id = object.getString("idol_id");
                        // retrofit is rebuilt before sendGetAllSongListNew uses it.
                        initializeRetrofit();
                        sendGetAllSongListNew(idol_id);
                    } catch (JSONException e) {

                    }

                }
            });
        }
    };

    /**
     * A kick notice for the room. kickUserFromRoom closes this screen only when the kicked id is
     * this user's.
     */
    private Emitter.Listener onUserKicked = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        // Missing fields become null. A null roomId makes kickUserFromRoom's
                        // comparison throw inside its own catch, so the notice is ignored.
                        String roomId = data.has("roomId") ? data.getString("roomId") : null;
                        String kickedUserId = data.has("kickedUserId") ? data.getString("kickedUserId") : null;
                        String kickedUserGuid = data.has("kickedUserGuid") ? data.getString("kickedUserGuid") : null;
                        String message = data.has("message") ? data.getString("message") : null;
                        kickUserFromRoom(roomId, kickedUserId, kickedUserGuid, message);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    };


    /**
     * Writes a "user left" log line and the participant count, and removes that user's typing
     * marker.
     */
    private Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String username;
                    int numUsers;
                    try {
                        username = data.getString("username");
                        numUsers = data.getInt("numUsers");
                    } catch (JSONException e) {
                        return;
                    }

                    addLog(getResources().getString(R.string.message_user_left, username));
                    addParticipantsLog(numUsers);
                    removeTyping(username);

                }
            });
        }
    };


    /**
     * Adds a typing marker line to the public chat for the named user; onStopTyping removes it
     * again.
     */
    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = (JSONObject) args[0];
                    String username;
                    try {
                        username = object.getString("username");
                    } catch (JSONException e) {
                        return;
                    }
                    addTyping(username);
                }
            });
        }
    };

    /**
     * Posted 600 ms after the last keystroke; it only clears the local mTyping flag.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mTyping) return;

            mTyping = false;
        }
    };

    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = (JSONObject) args[0];
                    String username;
                    try {
                        username = object.getString("username");
                    } catch (JSONException e) {
                        return;
                    }
                    removeTyping(username);
                }
            });
        }
    };


    /**
     * Handles a gift sent in the room. It shows the gift image, adds a line to the gift list and
     * queues the gift image, using the quantity as the number of seconds to show it.
     */
    private Emitter.Listener onGiftSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String giftUrl;
                    String roomID;
                    int count;
                    String gender;
                    String username;
                    String nickname;
                    String giftId;
                    boolean isSpecial;
                    String giftName;
                    String time;
                    String rank;

                    try {
                        // gift_url, roomId, gender, username, nickName, gift, special and code are
                        // required; without any of them the event is dropped.
                        giftUrl = data.getString("gift_url");
                        roomID = data.getString("roomId");

                        if (data.has("qty")) {
                            count = data.getInt("qty");
                        } else {
                            count = 0;
                        }
                        gender = data.getString("gender");
                        username = data.getString("username");
                        nickname = data.getString("nickName");
                        giftId = data.getString("gift");
                        isSpecial = data.getBoolean("special");
                        giftName = data.getString("code");

                        if (data.has("time")) {
                            time = data.getString("time");
                        } else {
                            time = "";
                        }

                        if (data.has("rank")) {
                            rank = data.getString("rank");
                        } else {
                            rank = "";
                        }

                    } catch (JSONException secondTry) {
                        secondTry.printStackTrace();
                        return;
                    }

                    // Check if user who sent gift in Room
                    if (roomID == null || !roomID.equalsIgnoreCase(mRoomID)) {
                        return;
                    }

                    UserModel userModel = new UserModel();
                    userModel.setUsername(username);
                    userModel.setNickname(nickname);
                    userModel.setGender(gender);
                    userModel.setRank(rank);

                    // Check if user who sent gift is active user logged in
                    if (userModel.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                        Toast.makeText(GoLiveRecordActivity.this, "Gift successfully sent", Toast.LENGTH_SHORT).show();
                    }

                    GiftModel gift = new GiftModel();
                    gift.setGiftID(giftId);
                    gift.setGiftName(giftName);
                    gift.setGiftURL(giftUrl);

                    int qty;
                    // qty is read again as a strict integer. A gift with no qty therefore returns
                    // here even though count defaulted to 0 above.
                    try {
                        qty = data.getInt("qty");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Both branches show the image for qty seconds and queue it for qty seconds;
                    // they differ only in the wording of the gift message. Example: qty 5 keeps
                    // the image up for 5 s and adds "Sent 5 seconds <code>" for a special gift,
                    // "Sent 5 <code>" otherwise.
                    if (isSpecial) {
                        showGiftImageForBriefPeriod(qty, giftUrl, roomID, 1);
                        addMessageSpecialGiftSent(userModel, gift, count, time);
                        showGiftOnQueue(qty, gift, roomID);
                    } else {
                        showGiftImageForBriefPeriod(qty, giftUrl, roomID, 1);
                        addMessageGiftSent(userModel, gift, count, time);
                        showGiftOnQueue(qty, gift, roomID);
                    }
                }
            });
        }
    };


    /**
     * Adds a "Sent 1 thumb" line for a love card. When the sender is this user, addMessageLoveCard
     * also clears the in-flight flag set by attemptSendLoveCardNew.
     */
    private Emitter.Listener onLoveCardSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    String nickname;
                    String time;
                    String gender;
                    String rank;

                    try {
                        username = data.getString("username");
                        time = data.getString("time");

                        if (data.has("nickName")) {
                            nickname = data.getString("nickName");
                        } else {
                            nickname = "";
                        }

                        if (data.has("gender")) {
                            gender = data.getString("gender");
                        } else {
                            gender = "";
                        }

                        if (data.has("rank")) {
                            rank = data.getString("rank");
                        } else {
                            rank = "";
                        }

                    } catch (JSONException e) {
                        return;
                    }

                    UserModel userModel = new UserModel();
                    userModel.setUsername(username);
                    userModel.setNickname(nickname);
                    userModel.setGender(gender);
                    userModel.setRank(rank);

                    addMessageLoveCard(userModel, time);
                }
            });
        }
    };


    /**
     * Appends a newly requested song, with title "song - singer" and status 0, and hides the
     * spinner that sendRequestSong showed.
     */
    private Emitter.Listener onRequestSongSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {

                        String from_song = data.getString("from_name");
                        String singer_name = data.getString("singer_name");
                        String song_name = data.getString("song_title");
                        String time = data.getString("time");

                        RequestSong request = new RequestSong();
                        request.setTime(time);
                        request.setTitle(song_name + " - " + singer_name);
                        request.setPeople(from_song);
                        request.setStatus(0);

                        requestSongList.add(request);
                        requestSongAdapter.notifyDataSetChanged();
                        loadingRequestSong.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        return;
                    }
                }
            });
        }
    };

    /**
     * Merges a page of visitors into the visitor list. Pages arrive every two seconds from the
     * status loop, and visitorUserSet keeps each id in the list once.
     */
    private Emitter.Listener onGetVisitorSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        final JSONArray user_visitor = data.getJSONArray("users");

                        for (int i = 0; i < user_visitor.length(); i++) {

                            JSONObject eachUser;

                            String id = "";
                            String rank = "";
                            String username = "";
                            String level = "";
                            String reason = "";
                            String group_id = "";
                            String gender = "";
                            String group = "";
                            String displayname = "";
                            String profile_picture = "";
                            String guid = "";

                            eachUser = (JSONObject) user_visitor.get(i);

                            // The nested has() checks mean that a user missing any one of these
                            // keys is skipped as a whole.
                            if (eachUser.has("id")) {
                                id = eachUser.getString("id");

                                if (eachUser.has("rank")) {
                                    rank = eachUser.getString("rank");

                                    if (eachUser.has("username")) {
                                        username = eachUser.getString("username");

                                        if (eachUser.has("level")) {
                                            level = eachUser.getString("level");

                                            if (eachUser.has("reason")) {
                                                reason = eachUser.getString("reason");

                                                if (eachUser.has("group_id")) {
                                                    group_id = eachUser.getString("group_id");

                                                    if (eachUser.has("gender")) {
                                                        gender = eachUser.getString("gender");

                                                        if (eachUser.has("profile_picture")) {
                                                            profile_picture = eachUser.getString("profile_picture");

                                                            if (eachUser.has("group")) {
                                                                group = eachUser.getString("group");

                                                                if (eachUser.has("displayname")) {
                                                                    displayname = eachUser.getString("displayname");

                                                                    if (eachUser.has("guid")) {
                                                                        guid = eachUser.getString("guid");

                                                                        if (!group.equalsIgnoreCase("UNREGISTERED_USER")) {
                                                                            // Only the Visitor group counts, and the idol and
                                                                            // this user are never counted. Example: with
                                                                            // visitedUserId "7", an entry with id "7" is left
                                                                            // out even when its group is Visitor.
                                                                            if (group.equalsIgnoreCase("Visitor")
                                                                                    && !id.equalsIgnoreCase(visitedUserId)
                                                                                    && !id.equalsIgnoreCase(session.getUserAsModel().getId())) {

                                                                                if (visitorUserSet.add(id)) {
                                                                                    VisitorUserModel vUser = new VisitorUserModel();
                                                                                    vUser.setId(id);
                                                                                    vUser.setRank(rank);
                                                                                    vUser.setUsername(username);
                                                                                    vUser.setLevel(level);
                                                                                    vUser.setReason(reason);
                                                                                    vUser.setGroup_id(group_id);
                                                                                    vUser.setGender(gender);
                                                                                    vUser.setGroup(group);
                                                                                    vUser.setDisplayname(displayname);
                                                                                    vUser.setProfile_picture(profile_picture);
                                                                                    vUser.setGuid(guid);

                                                                                    visitorUserList.add(vUser);
                                                                                    // visitorCount grows in step with the list but is
                                                                                    // never trimmed when visitors leave, so goLiveEnd
                                                                                    // reports everyone who was counted during the
                                                                                    // broadcast.
                                                                                    visitorCount.add(vUser);

                                                                                    List<String> childCustom = new ArrayList<String>();
                                                                                    childCustom.add(id);

                                                                                    countHeaderList++;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        visitorAdapter.notifyDataSetChanged();
                        isLoadingVisitor = false;
                        visitorRv.setAdapter(visitorAdapter);

                        viewer.setText("" + visitorUserList.size());
                        tvVisitor.setText(visitorUserList.size() + " Viewers");
                    } catch (JSONException e) {
                        return;
                    }
                }
            });
        }
    };

    /**
     * Sets up the window, publisher, room extras and the two handler loops. The room itself is
     * entered in initialize, on the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_room_new);

        pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // The wake lock is only created here; initialize acquires it and onDestroy releases it.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // Extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The stream name on the RTMP server is the "username" extra; with no extras the local
            // file path stays.
            ffmpeg_link = "rtmp://203.0.113.10:1935/live/" + extras.getString("username");
        }
        SrsCameraView iLiveView = (SrsCameraView) findViewById(R.id.glsurfaceview_camera);
        iLiveView.setVisibility(View.VISIBLE);
        mPublisher = new SrsPublisher((SrsCameraView) findViewById(R.id.glsurfaceview_camera));
        mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
        mPublisher.setRtmpHandler(new RtmpHandler(this));
        mPublisher.setRecordHandler(new SrsRecordHandler(this));
        // Preview and output sizes differ (640x360 vs 640x510), so the encoder scales the camera
        // frames.
        mPublisher.setPreviewResolution(640, 360);
        mPublisher.setOutputResolution(640, 510);
            mPublisher.setVideoHDMode();


            mPublisher.switchToHardEncoder();


            // findActiveCamera returns -1 when no front camera exists, and that value is passed on
            // unchanged.
            mPublisher.switchCameraFace((camId = findActiveCamera()));

        mConnectionClassManager = ConnectionClassManager.getInstance();
        mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();

        // Saved state wins over the intent, so a recreated activity keeps the room it had even if
        // the intent differs.
        if (savedInstanceState != null) {
            selectedGuid = savedInstanceState.getString("room_guid");
            visitedUserId = savedInstanceState.getString("room_user_id");
            visitedUserName = savedInstanceState.getString("room_user_name");
            isLive = savedInstanceState.getBoolean("room_is_live");
            roomAvatar = savedInstanceState.getString("room_avatar");
            idolNickname = savedInstanceState.getString("room_display_name");
            idolLevel = savedInstanceState.getString("idol_level", "");

        } else if (getIntent().getExtras() != null) {

            selectedGuid = getIntent().getExtras().getString("room_guid");
            visitedUserId = getIntent().getExtras().getString("room_user_id");
            visitedUserName = getIntent().getExtras().getString("room_user_name");
            isLive = getIntent().getExtras().getBoolean("room_is_live");
            roomAvatar = getIntent().getExtras().getString("room_avatar");
            idolNickname = getIntent().getExtras().getString("room_display_name");
            idolLevel = getIntent().getExtras().getString("idol_level", "");

        }

        // The socket is connected here, but the room listeners are registered later in initialize,
        // before startSignIn emits the sign-in.
        SocketSingleton.instance().connectSocket();
        tvVisitor = (TextView) findViewById(R.id.title);

        screenOverlay = findViewById(R.id.screenOverlay);
        showOverlay(false);
        container = (LinearLayout) findViewById(R.id.container);
        containerSwitch = (LinearLayout) findViewById(R.id.containerSwitch);
        // containerEffect is the view with id containerBrightness; tapping it opens the filter
        // dialog.
        containerEffect = (LinearLayout) findViewById(R.id.containerBrightness);
        containerEffect.setVisibility(View.VISIBLE);

        RelativeLayout parentView = (RelativeLayout) findViewById(R.id.parent_view);
        chatRootLayout = (RelativeLayout) findViewById(R.id.chatRootLayout);

        // Swiping left shows the chat overlay and swiping right hides it, leaving only the camera
        // view.
        parentView.setOnTouchListener(new OnSwipeTouchListener(GoLiveRecordActivity.this) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                chatRootLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                chatRootLayout.setVisibility(View.GONE);
            }
        });

        containerEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEffectDialog();
            }
        });

        containerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Flips between the back and front facing constants and reopens the camera with
            // publishing restarted on the same stream URL. The 500 ms sleep runs on the UI thread
            // and blocks it for that time.
            if(camId == Camera.CameraInfo.CAMERA_FACING_BACK)
                camId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            else
                camId = Camera.CameraInfo.CAMERA_FACING_BACK;
                mPublisher.switchCameraFace((camId));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPublisher.stopPublish();
                mPublisher.stopRecord();
                mPublisher.startCamera();
                mPublisher.startPublish(ffmpeg_link);
            }
        });

      // An empty listener makes the container consume taps so they do not reach views behind it.
      container.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

          }
      });

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(idolNickname);
        CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
        Glide.with(this).load(roomAvatar).into(avatar);
        FontTextView tvIdolLevel = (FontTextView) findViewById(R.id.idolLevel);
        tvIdolLevel.setText(idolLevel);

        llMission = (LinearLayout) findViewById(R.id.llMission);
        llMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMissionDialog();
            }
        });
        // Stays hidden until postIdolMissionNew gets a positive reply.
        llMission.setVisibility(View.GONE);
        containerSwitch.setVisibility(View.VISIBLE);
        // Tells the first onResume to run initialize.
        isInitialize = false;

        Log.d("AA", "stream_url: " + ffmpeg_link);

        mListener = new ConnectionChangedListener();

        // A one-second ticker that increments count. onDestroy removes it.
        h1 = new Handler();
        count = 0;
        h1.postDelayed(new Runnable() {
            @Override
            public void run() {
                count++;
                h1.postDelayed(this, 1000);
            }
        }, 1000);

        // Every two seconds re-sends live status "1" and asks for up to 200 visitors, then posts
        // itself again. setLiveStatus("0") clears every message on h, which ends this loop.
        h = new Handler();
        delay = 2000;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLiveStatus("1");
                fetchVisitor(0, 200);
                h.postDelayed(this, delay);
            }
        }, delay);
    }

    /**
     * Keyboard inset from the previous layout pass; checkKeyboardHeight compares against it to
     * detect the keyboard closing.
     */
    int previousHeightDiffrence = 0;

    /**
     * When true, the love card button sends the typed chat message instead of a love card.
     */
    boolean sendButton = false;

    /**
     * Returns the index of the first camera facing the way activeCamera asks, or -1. Example: with
     * cameras [back, front] and activeCamera 1, index 1 is returned.
     */
    private int findActiveCamera() {
        cameraId = -1;
        // Search for the first camera facing the direction given by activeCamera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (activeCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Log.d("A", "Camera found");
                    cameraId = i;
                    break;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Log.d("A", "Camera found");
                    cameraId = i;
                    break;
                }
            }

        }
        return cameraId;
    }

    /**
     * Shows a list of camera filters. Each position maps to the same-named filter type in the
     * click handler, so the list order and the if-chain must stay aligned.
     */
    public void getEffectDialog() {
        reasonList = new ArrayList<>();
        reasonList.add("COOL");
        reasonList.add("BEAUTY");
        reasonList.add("EARLYBIRD");
        reasonList.add("ANTIQUE");
        reasonList.add("NOSTALGIA");
        reasonList.add("ROMANCE");
        reasonList.add("SUNRISE");
        reasonList.add("NONE");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        RoomDialog = new Dialog(this);
        RoomDialog.setContentView(R.layout.dialog_effect_list);
        ListView lvReport = (ListView) RoomDialog.findViewById(R.id.lvReport);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, reasonList);
        lvReport.setAdapter(adapter);

        lvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping the fourth row (position 3) applies ANTIQUE; position 7 removes
                // the filter.
                if (position == 0) {
                    mPublisher.switchCameraFilter(MagicFilterType.COOL);
                } else if (position == 1) {
                    mPublisher.switchCameraFilter(MagicFilterType.BEAUTY);
                } else if (position == 2) {
                    mPublisher.switchCameraFilter(MagicFilterType.EARLYBIRD);
                } else if (position == 3) {
                    mPublisher.switchCameraFilter(MagicFilterType.ANTIQUE);
                } else if (position == 4) {
                    mPublisher.switchCameraFilter(MagicFilterType.NOSTALGIA);
                } else if (position == 5) {
                    mPublisher.switchCameraFilter(MagicFilterType.ROMANCE);
                } else if (position == 6) {
                    mPublisher.switchCameraFilter(MagicFilterType.SUNRISE);
                } else if (position == 7) {
                    mPublisher.switchCameraFilter(MagicFilterType.NONE);
                }

                RoomDialog.dismiss();
            }
        });

        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);
        RoomDialog.show();
    }

    /**
     * show=true makes the overlay visible, false removes it from layout.
     */
    private void showOverlay(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        screenOverlay.setVisibility(visibility);
    }


    ////////////////////////////////////////////////////
    /// HANDLE CALLBACK FROM RTMP HANDLER
    ///////////////////////////////////////////////////
    @Override
    public void onRtmpConnecting(String msg) {

    }

    @Override
    public void onRtmpConnected(String msg) {

    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRtmpAudioStreaming() {

    }

    @Override
    public void onRtmpStopped() {

    }

    @Override
    public void onRtmpDisconnected() {

    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        // Logs the encoder's output frame rate on each change.
        Log.i("Idolinkz", String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        // Bitrates of 1000 bps and above are logged in kbps. Example: 1500000 gives "1500.000000
        // kbps"; 800 gives "800 bps".
        int rate = (int) bitrate;
        if (rate / 1000 > 0) {
            Log.i("Idolinkz", String.format("Video bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i("Idolinkz", String.format("Video bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        // Same formatting as the video bitrate: 64000 logs as "64.000000 kbps".
        int rate = (int) bitrate;
        if (rate / 1000 > 0) {
            Log.i("Idolinkz", String.format("Audio bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i("Idolinkz", String.format("Audio bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        // Every RTMP error stops both publishing and recording through handleException.
        handleException(e);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        handleException(e);
    }

    ///////////////////////////////////////////////////////
    /// HANDLE CALLBACK FROM  RECORD HANDLER
    //////////////////////////////////////////////////////
    @Override
    public void onRecordPause() {
        // Recording is paused in onPause and resumed in onResume.
        Toast.makeText(getApplicationContext(), "Record paused", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordResume() {
        Toast.makeText(getApplicationContext(), "Record resumed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordStarted(String msg) {
        Toast.makeText(getApplicationContext(), "Recording file: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordFinished(String msg) {
        Toast.makeText(getApplicationContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordIOException(IOException e) {
        // Recorder errors stop publishing too, not just the recording.
        handleException(e);
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    ///////////////////////////////////////////////////////
    /// HANDLE CALLBACK FROM  ENCODE HANDLER
    //////////////////////////////////////////////////////
    @Override
    public void onNetworkWeak() {
        // Toast only; the publisher keeps running.
        Toast.makeText(getApplicationContext(), "Network weak", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNetworkResume() {
        Toast.makeText(getApplicationContext(), "Network resume", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    /**
     * Shows the error text and stops publishing and recording. Any exception while stopping is
     * caught here so it does not escape into the publisher's callback.
     */
    private void handleException(Exception e) {
        try {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            mPublisher.stopPublish();
            mPublisher.stopRecord();
        } catch (Exception e1) {
        }
    }

    // Menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.visitorListView) {
            getMenuInflater().inflate(R.menu.menu_visitor_list, menu);
            // The kick item is built for every visitor list but shown only to bodyguards.
            // kickVisitor checks again (a bodyguard or the room's own idol), so picking the item
            // by other means is still refused to anyone else.
            menu.findItem(R.id.kick).setVisible(isBodyguard());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu position indexes visitorUserList, so the list and the shown rows must be in the
        // same order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.view_profile:
                viewVisitorProfile(visitorUserList.get(info.position));
                return true;
            case R.id.private_chat:
                checkPrivateChatWithVisitor(visitorUserList.get(info.position));
                return true;
            case R.id.kick:
                kickVisitor(visitorUserList.get(info.position));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * True only for a group "3" user whose comma-separated idol list contains visitedUserId.
     * Example: group "3" with idols "5,9" in room 9 returns true; the same user in room 4 gets
     * false. Any exception yields false.
     */
    private boolean isBodyguard() {
        boolean result = false;

        try {
            if (session.getUserAsModel().getGroupId().equalsIgnoreCase("3")) {
                String[] idolList = session.getUserAsModel().getIdolListArray();
                if (idolList != null) {
                    for (String idolId : idolList) {
                        try {
                            if (idolId.equalsIgnoreCase(visitedUserId)) {
                                result = true;
                                return result;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Opens the visitor's profile by id; a launch failure shows a toast.
     */
    public void viewVisitorProfile(VisitorUserModel visitorUser) {
        try {
            Intent intent = new Intent(GoLiveRecordActivity.this, OtherUserprofileActivity.class);
            intent.putExtra("id", visitorUser.getId());
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Can not view profile.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * VIP users may chat with any visitor. Others may chat only after the visitor's profile
     * reports FRIEND, and otherwise see a dialog.
     */
    public void checkPrivateChatWithVisitor(final VisitorUserModel visitorUser) {
        try {
            if (session.getUserAsModel().getRank() != null &&
                    session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {
                privateChatWithVisitor(visitorUser);
            } else {
                session.fetchData(visitorUser.getId(), GoLiveRecordActivity.this, new UserSessionManager.FetchDataCallback() {
                    @Override
                    public void onSuccess(UserModel userModel) {
                        boolean chatWithVisitor = false;
                        if (userModel != null) {
                            // 1 = friend, 2 = not yet, 3 = requested, 4 = waiting, 5 = blocked
                            int visitorFriendStatus = 0;
                            // Maps the status string to the same codes as getIdolData; an unknown
                            // string leaves the code at 0, which blocks the chat.
                            switch (userModel.getFriendStatus()) {
                                case "NOT_YET":
                                    visitorFriendStatus = 2;
                                    break;
                                case "WAITING":
                                    visitorFriendStatus = 4;
                                    break;
                                case "REQUESTED":
                                    visitorFriendStatus = 3;
                                    break;
                                case "FRIEND":
                                    visitorFriendStatus = 1;
                                    break;
                                case "BLOCK":
                                    visitorFriendStatus = 5;
                                    break;
                            }

                            if (visitorFriendStatus == 1) {
                                chatWithVisitor = true;
                            }
                        }

                        if (chatWithVisitor) {
                            privateChatWithVisitor(visitorUser);
                        } else {
                            new AlertDialog.Builder(GoLiveRecordActivity.this)
                                    .setTitle(null)
                                    .setMessage("You have to be friend first or become vip.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GoLiveRecordActivity.this, "Can not open private chat.\nError while getting visitor data.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a private chat with the visitor, reusing the id of an existing conversation with them
     * when one is stored locally, otherwise passing an empty message id.
     */
    private void privateChatWithVisitor(VisitorUserModel visitorUser) {
        try {
            String messageId = "";
            ArrayList<PrivateMessageModel> list = PrivateMessageModel.loadAllPrivateMessage(GoLiveRecordActivity.this);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        if (list.get(i).getUserId().equalsIgnoreCase(visitorUser.getId())) {
                            messageId = list.get(i).getId();
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            Intent intent = new Intent(GoLiveRecordActivity.this, PrivateChatActivity.class);
            intent.putExtra("message_id", messageId);
            intent.putExtra("chatmate_id", visitorUser.getId());
            intent.putExtra("chatmate_guid", visitorUser.getGuid());
            intent.putExtra("chatmate_nickname", visitorUser.getDisplayname());
            intent.putExtra("chatmate_avatar", visitorUser.getProfile_picture());
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Can not open private chat.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Only a bodyguard of this idol or the idol may kick, and VIP visitors are refused. The popup
     * collects a reason and a duration before the server call.
     */
    public void kickVisitor(final VisitorUserModel visitorUser) {
        if (isBodyguard() || session.getUserAsModel().getId().equalsIgnoreCase(visitedUserId)) {
            try {
                if (!visitorUser.getRank().equalsIgnoreCase("vip")) {
                    kickUserPopup = new KickUserPopup(GoLiveRecordActivity.this, visitorUser);
                    kickUserPopup.setCallback(new KickUserPopup.KickUserCallback() {
                        @Override
                        public void onKickedConfirmed(VisitorUserModel kickedUser, String reason, String duration) {
                            callKickUserAPIWithVisitorData(kickedUser, reason, duration);
                        }
                    });
                    kickUserPopup.show();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GoLiveRecordActivity.this, "VIP can't be kicked", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GoLiveRecordActivity.this, "Can not kick visitor.\nError occurred.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            Toast.makeText(this, "Sorry you don't have permission to kick visitor!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to kick the visitor. On success the room is told through notifyKickedUser so
     * the visitor's own client closes the room.
     */
    private void callKickUserAPIWithVisitorData(final VisitorUserModel visitorUser, String reason, String duration) {
        try {
            kickUserConnection = new Connection(GoLiveRecordActivity.this, new ConnectionInterface() {
                @Override
                public void callBackOnSuccess(Object o, int i) {
                    final String jsonString = (String) o;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                String message = jsonObj.getString("message");

                                if (success) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(GoLiveRecordActivity.this, "User successfully kicked from room", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    notifyKickedUser(visitorUser);
                                } else {
                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(self, "Failed to kick user.\nError while parsing data.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void callBackOnFailed(Object o, int i) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, "Failed to kick user.\nConnection error.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void callBackOnFinish(Object o, int i) {

                }

                @Override
                public void callBackOnConnect(Object o, int i) {

                }

                @Override
                public void callBackBegin(Object o, int i) {

                }

                @Override
                public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

                }
            }, "https://beta.example/index.php?r=api/kickUser", 0, "Kicking user...", false);

            HashMap<String, String> objectMap = new HashMap<>();
            objectMap.put("user_id", session.getUserAsModel().getId());
            objectMap.put("idol_id", visitedUserId);
            objectMap.put("subject_id", visitorUser.getId());
            objectMap.put("reason", reason);
            // The popup's duration gets ":00" appended, e.g. "30" is sent as "30:00".
            objectMap.put("duration", duration + ":00");
            objectMap.put("token", session.getUserAsModel().getToken());
            kickUserConnection.asyncConnectRequest(objectMap, RestClient.RequestMethod.POST);
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Failed to kick user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Emits cm_kick_user with the room and the kicked user's id and guid. Receiving clients handle
     * it in onUserKicked.
     */
    private void notifyKickedUser(VisitorUserModel visitorUser) {
        try {
            if (!SocketSingleton.instance().isSocketConnected()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GoLiveRecordActivity.this, "Failed to notify kicked user.\nSocket not connected.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("roomId", mRoomID);
                jsonObject.put("kickedUserId", visitorUser.getId());
                jsonObject.put("kickedUserGuid", visitorUser.getGuid());
                SocketSingleton.instance().emit("cm_kick_user", jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Failed to notify kicked user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Loads the idol's mission. When the array has several rows, the last row's values are the
     * ones kept, and the mission button is shown on a positive status.
     */
    private void postIdolMissionNew() {
        APIService idolService = retrofit.create(APIService.class);
        Call<ResponseBody> missionResults = idolService.getIdolMission(visitedUserId);
        missionResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingView.setVisibility(View.GONE);
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {
                                    JSONObject rowData;
                                    JSONArray jsonArr = jsonObj.getJSONArray("data");
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        rowData = (JSONObject) jsonArr.get(i);
                                        rowData.getString("MissionSummaryID");
                                        mission_name = rowData.getString("MissionName");
                                        rowData.getString("MissionGiftID");
                                        mission_gift_url = rowData.getString("MissionGiftUrl");
                                        mission_target = rowData.getString("MissionTarget");
                                        mission_achievement = rowData.getString("MissionAchievement");
                                    }

                                    llMission.setVisibility(View.VISIBLE);
                                } else {
                                    llMission.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills friendStatus for the idol, which sendPrivateMsgThroughAPI checks. A failed lookup or
     * an unknown status leaves it as it was.
     */
    private void getIdolData() {
        try {
            session.fetchData(visitedUserId, GoLiveRecordActivity.this, new UserSessionManager.FetchDataCallback() {
                @Override
                public void onSuccess(UserModel userModel) {
                    if (userModel != null) {
                        // 1 = friend, 2 = not yet, 3 = requested, 4 = waiting, 5 = blocked
                        switch (userModel.getFriendStatus()) {
                            case "NOT_YET":
                                friendStatus = 2;
                                break;
                            case "WAITING":
                                friendStatus = 4;
                                break;
                            case "REQUESTED":
                                friendStatus = 3;
                                break;
                            case "FRIEND":
                                friendStatus = 1;
                                break;
                            case "BLOCK":
                                friendStatus = 5;
                                break;
                        }
                    }
                }

                @Override
                public void onFailed(String message) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts this room's guid as the active chat mate on resume; deactiveChatMate posts null on
     * pause.
     */
    private void setActiveChatMate() {
        try {
            mBus.post(new EventSetActiveChatMate(selectedGuid));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deactiveChatMate() {
        try {
            mBus.post(new EventSetActiveChatMate(null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bus subscriber for incoming private chats. Only messages from the idol or from this user are
     * added to the private chat list.
     */
    @Subscribe
    public void onPrivateChatReceived(EventPrivateChatReceived receivedChat) {
        try {
            if (receivedChat.getUsername().equalsIgnoreCase(visitedUserName) ||
                    receivedChat.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                addMessagePrivate(receivedChat.getNickname(), receivedChat.getMessage(), receivedChat.getTime());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Error while processing received chat", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; does nothing when none has.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * One-time room setup run from the first onResume. The order matters: self, the adapters and
     * session come first because the listeners and views use them, the listeners are registered
     * before startSignIn so the sign-in reply is caught, and initializeView must run before the
     * keyboard listener and the placeholder lookup.
     */
    private void initialize() {
        isInitialize = true;
        self = this;
        mAdapter = new MessageAdapter(self, mMessages);
        mGiftAdapter = new MessageAdapter(self, mGiftMessages);
        mAdapterPrivate = new MessageAdapter(self, mPrivateMessages);
        avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
        requestSongAdapter = new RequestSongAdapter(self, requestSongList);
        avatarUserSet = new HashSet<>();
        session = new UserSessionManager(self);
        userPrefData = session.getUserDetails();
        loggedInUser = session.getUserAsModel();

        // Two listeners share sm_room_auth: onLogin takes the user fields and onRoomAuthSent the
        // room's user list. onDestroy removes the same pairs.
        SocketSingleton.instance().addListener("sm_room_auth", onLogin);
        SocketSingleton.instance().addListener("sm_chat_message", onNewMessage);
        SocketSingleton.instance().addListener("sm_join_room", onUserJoined);
        SocketSingleton.instance().addListener("sm_gift_send", onGiftSent);
        SocketSingleton.instance().addListener("sm_lovecard_send", onLoveCardSent);
        SocketSingleton.instance().addListener("sm_request_song", onRequestSongSent);
        SocketSingleton.instance().addListener("sm_get_visitor", onGetVisitorSent);
        SocketSingleton.instance().addListener("sm_room_auth", onRoomAuthSent);
        SocketSingleton.instance().addListener("sm_update_room_user", onUpdateRoomSent);
        SocketSingleton.instance().addListener("sm_update_request_song", onUpdateRequestSongSent);
        SocketSingleton.instance().addListener("sm_kick_user", onUserKicked);


        // Static field, so a value left by an earlier instance is cleared.
        isGiftActive = false;

        // Set up the user interface
        initializeView();
        // parentLayout is assigned inside initializeView, so this call has to follow it.
        checkKeyboardHeight(parentLayout);
        videoPlaceHolder.setVisibility(View.GONE);

        LinearLayout btnExit = (LinearLayout) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameRequestSong.setVisibility(View.GONE);
                isFramePublic = true;
            }
        });
        // Paired with the release in onDestroy.
        wl.acquire();
        initializeRetrofit();
        getIdolData();
        initializeData();
        startSignIn();
        postIdolMissionNew();
        // Sends status "1" at once instead of waiting two seconds for the first pass of the status
        // loop.
        setLiveStatus("1");
        // The camera must be started before publishing to the stream URL.
        mPublisher.startCamera();
        mPublisher.startPublish(ffmpeg_link);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Puts the edited timeline entry back at the position CommentActivity returns and
        // refreshes the list; a missing position (-1) changes nothing.
        if (requestCode == REQUEST_COMMENT) {
            int positionRef = data.getIntExtra("position_ref", -1);
            if (positionRef != -1) {
                TimelineModel timelineUpdated = data.getParcelableExtra("timeline_data");
                timelines.set(positionRef, timelineUpdated);
                timelineAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the mission values. llMission becomes visible only in the positive-status branch of
     * postIdolMissionNew, which is also where these fields are assigned.
     */
    public void getMissionDialog() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        Dialog RoomDialog = new Dialog(GoLiveRecordActivity.this);
        RoomDialog.setContentView(R.layout.dialog_idol_mission);
        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);
        FontTextView tvMissionName = (FontTextView) RoomDialog.findViewById(R.id.tvMissionName);
        FontTextView tvMissionTarget = (FontTextView) RoomDialog.findViewById(R.id.tvMissionTarget);
        FontTextView tvMissionAchievement = (FontTextView) RoomDialog.findViewById(R.id.tvMissionAchievement);
        ImageView imgMission = (ImageView) RoomDialog.findViewById(R.id.imgMission);
        tvMissionName.setText("Mission Name: " + mission_name);
        tvMissionTarget.setText("Target: " + mission_target);
        tvMissionAchievement.setText("Achievement: " + mission_achievement);

        Glide.with(GoLiveRecordActivity.this)
                .load(mission_gift_url)
                .into(imgMission);
        RoomDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys mirror the ones onCreate reads back; idol_level is not written here.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("room_guid", selectedGuid);
        savedInstanceState.putString("room_user_id", visitedUserId);
        savedInstanceState.putString("room_user_name", visitedUserName);
        savedInstanceState.putBoolean("room_is_live", isLive);
        savedInstanceState.putString("room_avatar", roomAvatar);
        savedInstanceState.putString("room_display_name", idolNickname);

    }

    /**
     * The bandwidth listener is registered here and removed in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mConnectionClassManager.register(mListener);
        setActiveChatMate();

        if (!isInitialize) {
            initialize();
        } else {
            // Later resumes resume the recording paused in onPause and restart the status loop,
            // because onPause's setLiveStatus("0") cleared every message on h.
            mPublisher.resumeRecord();

            // While the screen is in front, this re-sends live status "1" and fetches visitors
            // every `delay` ms by posting itself again on `h`. It is started on each resume after
            // the first.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLiveStatus("1");
                    fetchVisitor(0, 200);
                    h.postDelayed(this, delay);
                }
            }, delay);
            initializeRetrofit();
            setLiveStatus("1");
        }

        // Reopening the screen on the private chat panel puts focus back in its input.
        if (!isFramePublic && isFramePrivate) {
            mInputPrivateMessageView.requestFocus();
        }

    }

    /**
     * Clears the active chat mate, pauses recording and reports status "0", which also stops the
     * status loop.
     */
    @Override
    public void onPause() {
        super.onPause();
        deactiveChatMate();
        mPublisher.pauseRecord();
        initializeRetrofit();
        setLiveStatus("0");
        mConnectionClassManager.remove(mListener);

    }

    /**
     * Stops publishing and recording when the screen is no longer visible. onRestart starts them
     * again unless the broadcast was ended.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mPublisher.stopPublish();
        mPublisher.stopRecord();

        initializeRetrofit();
        setLiveStatus("0");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!goLive) {
            mPublisher.startCamera();
            mPublisher.startPublish(ffmpeg_link);
        }
    }

    /**
     * Unregisters each socket listener added in initialize, reports status "0", stops the love
     * card timer, the gift queue and the second ticker, cancels pending Connections and finally
     * stops the publisher and releases the wake lock.
     */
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

        initializeRetrofit();
        setLiveStatus("0");
        if (loveCardPollingTimer != null) {
            loveCardPollingTimer.cancel();
            loveCardPollingTimer = null;
        }
        if (giftQueueHandler != null) {
            giftQueueHandler.removeCallbacksAndMessages(null);
        }
        h1.removeCallbacksAndMessages(null);

        // Each pending Connection is given a null target, cancelled and dropped. Each has its own
        // try, so one failure does not stop the rest.
        if (sendGiftConnection != null) {
            try {
                sendGiftConnection.setTarget(null);
                sendGiftConnection.cancel(true);
                sendGiftConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestSongConnection != null) {
            try {
                requestSongConnection.setTarget(null);
                requestSongConnection.cancel(true);
                requestSongConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getAllSongConnection != null) {
            try {
                getAllSongConnection.setTarget(null);
                getAllSongConnection.cancel(true);
                getAllSongConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendPrivateMessageConnection != null) {
            try {
                sendPrivateMessageConnection.setTarget(null);
                sendPrivateMessageConnection.cancel(true);
                sendPrivateMessageConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendLoveCardConnection != null) {
            try {
                sendLoveCardConnection.setTarget(null);
                sendLoveCardConnection.cancel(true);
                sendLoveCardConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getLoveCardConn != null) {
            try {
                getLoveCardConn.setTarget(null);
                getLoveCardConn.cancel(true);
                getLoveCardConn = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (timeLineConnection != null) {
            try {
                timeLineConnection.setTarget(null);
                timeLineConnection.cancel(true);
                timeLineConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendLikeConnection != null) {
            try {
                sendLikeConnection.setTarget(null);
                sendLikeConnection.cancel(true);
                sendLikeConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendUnlikeConnection != null) {
            try {
                sendUnlikeConnection.setTarget(null);
                sendUnlikeConnection.cancel(true);
                sendUnlikeConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (addFriendConnection != null) {
            try {
                addFriendConnection.setTarget(null);
                addFriendConnection.cancel(true);
                addFriendConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notifyVisitorConnection != null) {
            try {
                notifyVisitorConnection.setTarget(null);
                notifyVisitorConnection.cancel(true);
                notifyVisitorConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (postConnection != null) {
            try {
                postConnection.setTarget(null);
                postConnection.cancel(true);
                postConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        mPublisher.stopPublish();
        mPublisher.stopRecord();
        wl.release();
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast, and a second press before 2 s ends the live. A
        // second press after 2 s only shows the toast again. Once the broadcast has ended, presses
        // do nothing.
        if (!goLive) {
            if (doubleBackToExitPressedOnce) {
                initializeRetrofit();
                setLiveStatus("0");
                mPublisher.stopPublish();
                mPublisher.stopRecord();
                goLive = true;
                //end live
                goLiveEnd();
                return;
            }

            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click back again to end livestream", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }


    /**
     * Binds the views, defines the queue-draining runnables and builds the visitor list, emoticon
     * popup, public chat, request-song and visitor panels.
     */
    private void initializeView() {

        parentLayout = (RelativeLayout) findViewById(R.id.parent_view);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);

        loadingView = (ProgressBar) findViewById(R.id.loadingView);
        loadingRequestSong = (ProgressBar) findViewById(R.id.loadingRequestSong);
        rlGoLive = (RelativeLayout) findViewById(R.id.rlGoLive);
        tvViewer = (TextView) findViewById(R.id.tvViewer);
        tvThumbs = (TextView) findViewById(R.id.tvThumbs);
        tvGifts = (TextView) findViewById(R.id.tvGifts);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvTotalDuration = (TextView) findViewById(R.id.tvTotalDuration);

        pnEndLive = (RelativeLayout) findViewById(R.id.pnEndLiveStream);
        btnOk = (Button) findViewById(R.id.btnOk);

        viewer = (TextView) findViewById(R.id.viewer);

        giftDisplay = (ImageView) findViewById(R.id.imageGift);
        giftDisplay.setVisibility(View.GONE);
        avatarImageView = (ImageView) findViewById(R.id.avatarImage);
        avatarImageView.setVisibility(View.GONE);
        avatarDisplayName = (TextView) findViewById(R.id.displayName);
        avatarDisplayName.setVisibility(View.GONE);

        rlGoLive.setVisibility(View.VISIBLE);
        // While the gift panel is up, OK slides it away; otherwise it disconnects the socket and
        // closes the screen.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            }
        });

        hideDisplayImageRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
            }
        };
        // Drops the shown gift, then shows the next one for its own number of seconds. Example:
        // queue [A(3), B(5)] shows A, after 3 s shows B, and after 5 more seconds leaves the view
        // hidden with an empty queue.
        timeToHideGiftRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
                if (giftQueue.size() > 0) {
                    giftQueue.remove(0);
                }

                if (giftQueue.size() > 0) {
                    Glide.with(self).load(giftQueue.get(0).getGift().getGiftURL()).into(giftDisplay);
                    giftDisplay.setVisibility(View.VISIBLE);
                    giftQueueHandler = new Handler();
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable, giftQueue.get(0).getVisibleTime() * 1000);
                }

            }
        };

        // Same chain for join avatars: each stays 9 seconds, then the next in avatarQueue is
        // shown.
        hideAvatarViewRunnable = new Runnable() {
            @Override
            public void run() {
                avatarImageView.setVisibility(View.GONE);
                avatarDisplayName.setVisibility(View.GONE);
                if (avatarQueue.size() > 0) {
                    avatarQueue.remove(0);
                }

                if (avatarQueue.size() > 0) {
                    Glide.with(GoLiveRecordActivity.this).load(avatarQueue.get(0).getDisplayImage()).into(avatarImageView);
                    avatarDisplayName.setText(avatarQueue.get(0).getDisplayName());
                    avatarImageView.setVisibility(View.VISIBLE);
                    avatarDisplayName.setVisibility(View.VISIBLE);
                    avatarQueueHandler = new Handler();
                    avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 1000 * 9);
                }

            }
        };

        swipeRefreshTimeline = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_timeline);
        mGiftMessagesView = (RecyclerView) findViewById(R.id.giftMessages);
        mMessagesView = (RecyclerView) findViewById(R.id.messages);

        frameRequestSong = findViewById(R.id.frameRequestSong);
        songRequestInput = findViewById(R.id.songRequestInput);
        videoPlaceHolder = (ImageView) findViewById(R.id.videoPlaceHolder);

        visitorUserList = new ArrayList<>();
        visitorCount = new ArrayList<>();
        visitorUserSet = new HashSet<>();

        visitorRv = (RecyclerView) findViewById(R.id.visitorListView);

        // This adapter is replaced by visitorAdapter in initializeVisitorView, which runs at the
        // end of this method.
        VisitorAdapter adapter = new VisitorAdapter(this,visitorUserList);
        visitorRv.setAdapter(adapter);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        visitorRv.setLayoutManager(ll);

        // The emoticon popup must exist before the chat views, whose touch and click handlers call
        // popupWindow.
        initializeEmoticonFeature();
        intializePublicChatView();
        initializeRequestSongView();
        initializeVisitorView();
    }

    /**
     * Starts the badge at 0 until the server reports the balance.
     */
    private void initializeData() {
        setLoveCardCounter(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Encoding and recording stop before the orientation is passed to the publisher.
        super.onConfigurationChanged(newConfig);
        mPublisher.stopEncode();
        mPublisher.stopRecord();
        mPublisher.setScreenOrientation(newConfig.orientation);
    }

  /**
   * Builds the emoticon popup: one page with every key of the emoticon code map, tabs hidden when
   * there is a single page, a backspace key that repeats while held, and a cover view that
   * disappears when the popup closes.
   */
  private void initializeEmoticonFeature(){

    float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
    // Starts from the dimension resource; checkKeyboardHeight later replaces it with the measured
    // keyboard height.
    changeKeyboardHeight((int) popUpheight);

    final ViewPager pager = (ViewPager)popUpView.findViewById(R.id.emoticons_pager);
    pager.setOffscreenPageLimit(3);

    ArrayList<ArrayList<String>> emoticons = new ArrayList<>();

    ArrayList<String> emotioconInAPage = new ArrayList<>();
    for (Map.Entry<String, String> entry : IdolinkzSingleton.getInstance().emoticonCodeMap.entrySet()) {
      String emoticonName = entry.getKey();
      emotioconInAPage.add(emoticonName);
    }

    int numberOfPage = 1;
    for (int i = 0; i< numberOfPage; i++){
      emoticons.add(emotioconInAPage);
    }


    EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this,this,emoticons);
    pager.setAdapter(adapter);


    SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout)popUpView.findViewById(R.id.sliding_tabs);
    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.White));
    mSlidingTabLayout.setDistributeEvenly(true);
    mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_emoticon,R.id.tabIcon);
    mSlidingTabLayout.setViewPagerAndHideIfSinglePager(pager);


    // The popup is not focusable, so the chat input keeps focus and the keyboard while it is
    // shown.
    popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT,keyboardHeight,false);

    ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
    backSpace.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Simulate a soft-keyboard delete key press on the active input
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL,
                0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        // Deletion goes to the public input when the public panel is shown, otherwise to the
        // private one.
        EditText mInputView = isFramePublic?mInputMessageView:mInputPrivateMessageView;
        mInputView.dispatchKeyEvent(event);

      }
    }));

    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        emoticonsCover.setVisibility(LinearLayout.GONE);
      }
    });

  }


  /**
   * Measures the keyboard on each layout pass as the root height minus the bottom of the visible
   * frame. Example: root 1920 and visible bottom 1100 give 820, so the keyboard counts as visible
   * and the emoticon height becomes 820.
   */
  private void checkKeyboardHeight(final View parentLayout) {
    parentLayout.getViewTreeObserver()
            .addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                      @Override
                      public void onGlobalLayout() {

                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView().getHeight();
                        int heightDifference = screenHeight - r.bottom;

                        // A drop of more than 50 px since the last pass means the keyboard closed,
                        // so the emoticon popup closes with it. Example: 820 falling to 0.
                        if(previousHeightDiffrence - heightDifference > 50) {
                          popupWindow.dismiss();
                          setSendButton(false);
                        }

                        previousHeightDiffrence = heightDifference;
                        // 100 px or less counts as no keyboard, which leaves room for navigation
                        // bars.
                        if (heightDifference > 100) {
                          isKeyBoardVisible = true;
                          changeKeyboardHeight(heightDifference);

                        } else {
                          isKeyBoardVisible = false;
                        }

                      }
                    });
  }

  /**
   * Heights of 100 px or less are ignored, so a small inset never shrinks the emoticon area.
   */
  private void changeKeyboardHeight(int height) {

    if (height > 100) {
      keyboardHeight = height;

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
          emoticonsCover.setLayoutParams(params);
        }
      });

    }
  }


  /**
   * Wires the public and gift chat lists and the public input. Touching a list closes the keyboard
   * and popup, and returning false lets the list still scroll.
   */
  private void intializePublicChatView(){
    mMessagesView.setLayoutManager(new LinearLayoutManager(self));
    mMessagesView.setAdapter(mAdapter);
    mMessagesView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }

        setSendButton(false);
        return false;
      }
    });

    mGiftMessagesView.setLayoutManager(new LinearLayoutManager(self));
    mGiftMessagesView.setAdapter(mGiftAdapter);
    mGiftMessagesView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }

        setSendButton(false);
        return false;
      }
    });



    mInputMessageView = (EditText) findViewById(R.id.message_input);

    mInputMessageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }

        setSendButton(false);
      }
    });


    mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        // IME_NULL covers the Enter key of a hardware keyboard, so Enter sends too.
        if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
          attemptSend();
          return true;
        }
        return false;
      }
    });

    mInputMessageView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Don't need to do anything here.
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing is tracked only after onLogin sets mUsername and while the socket is connected.
        if (mUsername == null) return;
        if (SocketSingleton.instance().isSocketConnected()) {


          if (!mTyping) {
            mTyping = true;
          }

          // Each keystroke pushes the 600 ms timeout back, so mTyping clears only after a pause.
          mTypingHandler.removeCallbacks(onTypingTimeout);
          mTypingHandler.postDelayed(onTypingTimeout, 600L);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Don't need to do anything here.
      }
    });

    giftRootLayout = (LinearLayout) findViewById(R.id.giftRootLayout);


    ImageView emotButton = (ImageView) findViewById(R.id.emot_button);

    emotButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Opening the popup turns the love card button into a send button. The cover is shown only
        // when the keyboard is hidden, to reserve the space the popup covers.
        if(!popupWindow.isShowing()) {
          popupWindow.setHeight(keyboardHeight);

          if(isKeyBoardVisible){
            emoticonsCover.setVisibility(LinearLayout.GONE);
          }else{
            emoticonsCover.setVisibility(LinearLayout.VISIBLE);
          }

          popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

          setSendButton(true);
        }else {
          popupWindow.dismiss();
          setSendButton(false);
        }
      }
    });
    View giftButton = findViewById(R.id.gift);

    final View songButton = findViewById(R.id.song);
    songButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        viewRequestSongFrame();
      }
    });

    // Closes any keyboard or emoticon popup, then opens the gift picker; a confirmed gift goes to
    // sendGift.
    giftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
          setSendButton(false);
          emoticonsCover.setVisibility(LinearLayout.GONE);
        }

        // Show the gift popup
        giftPopup = new GiftPopup();
        GiftPopup.showGiftPopup(self, new GiftInterface() {
          @Override
          public void onSelectGift(GiftModel selectedGift) {


          }

          @Override
          public void onSendGift(GiftModel selectedGift, int qty) {
            sendGift(selectedGift,qty);
          }

          @Override
          public void onGiftPopUpDismissed() {
            mInputMessageView.requestFocus();
          }
        },session.getUserAsModel().getId(),
                session.getUserAsModel().getToken());


      }
    });


    loveCardButton = findViewById(R.id.loveCardButton);
    tvLoveCardCounter = (TextView) findViewById(R.id.loveCardCounter);





    // Sends a love card normally, or the typed message while the emoticon popup has turned this
    // button into a send button.
    loveCardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        if(!sendButton) {
          sendLoveCard();
        }else{
          attemptSend();
        }
      }
    });


  }


  /**
   * Swaps the button image and hides the love card badge while the button means send.
   */
  private void setSendButton(boolean open){
    if(open){
      sendButton = true;
      loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_send));
      tvLoveCardCounter.setVisibility(View.INVISIBLE);
    }else{
      sendButton = false;
      loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_like));
      tvLoveCardCounter.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets up the private chat list and a private input inflated from the chat box layout without a
   * parent. Sending goes through sendPrivateMsgThroughAPI.
   */
  private void initializePrivateChatView(){

    mPrivateMessagesView.setLayoutManager(new LinearLayoutManager(self));
    mPrivateMessagesView.setAdapter(mAdapterPrivate);
    mPrivateMessagesView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }

        setSendButton(false);
        return false;
      }
    });


    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View chatBox = layoutInflater.inflate(R.layout.chat_box, null);

    mInputPrivateMessageView = (EditText)chatBox.findViewById(R.id.message_input);

    mInputPrivateMessageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }
        setSendButton(false);

      }
    });

    mInputPrivateMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        // Unlike the public input, the Done action does not send here; only Send and a hardware
        // Enter do.
        if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_NULL) {
          sendPrivateMsgThroughAPI();
          return true;
        }
        return false;
      }
    });

    mInputPrivateMessageView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Don't need to do anything here.
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mUsername == null) return;
        if (SocketSingleton.instance().isSocketConnected()) {


          if (!mTyping) {
            mTyping = true;
          }

          mTypingHandler.removeCallbacks(onTypingTimeout);
          mTypingHandler.postDelayed(onTypingTimeout, 600L);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Don't need to do anything here.
      }
    });



    ImageView sendButton = (ImageView)chatBox.findViewById(R.id.send_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendPrivateMsgThroughAPI();

      }
    });

    ImageView emotButton = (ImageView) chatBox.findViewById(R.id.emot_button);

    emotButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(!popupWindow.isShowing()) {
          popupWindow.setHeight(keyboardHeight);

          if(isKeyBoardVisible){
            emoticonsCover.setVisibility(LinearLayout.GONE);
          }else{
            emoticonsCover.setVisibility(LinearLayout.VISIBLE);
          }
          popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
          setSendButton(true);
        }else {
          popupWindow.dismiss();
          setSendButton(false);
        }
      }
    });



  }


  /**
   * Binds the request song panel and loads the current list. The streamer, whose id equals
   * visitedUserId, gets no input, since requests are made to them.
   */
  private void initializeRequestSongView() {
    loadingRequestSong.setVisibility(View.GONE);
    //For streamer, can't send song name
    if (session.getUserAsModel().getId().equalsIgnoreCase(visitedUserId)) {
      songRequestInput.setVisibility(View.GONE);
    } else {
      songRequestInput.setVisibility(View.VISIBLE);
    }
    requestSongListView = (ListView) findViewById(R.id.songListView);
    requestSongListView.setAdapter(requestSongAdapter);
    View emptyView = getLayoutInflater().inflate(R.layout.empty_list_layout, (ViewGroup) findViewById(R.id.emptyListContainer));
    requestSongListView.setEmptyView(emptyView);

    Button reqButton = (Button) findViewById(R.id.req_song);
    songNameTextView = (TextView) findViewById(R.id.song_name);
    singerNameTextView = (TextView) findViewById(R.id.singer_name);


    reqButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {

        final String songName = String.valueOf(songNameTextView.getText());
        final String singerName = String.valueOf(singerNameTextView.getText());

        // String.valueOf turns a null text into "null", hence that check. Both fields are cleared
        // after a tap whether or not the request is sent.
        if (songName == null || songName.isEmpty() || songName.equals("null") || singerName == null || singerName.isEmpty() || singerName.equals("null")) {
          Toast.makeText(self, "Song & Singer name cannot empty!", Toast.LENGTH_SHORT).show();
        } else {

          loadingRequestSong.setVisibility(View.VISIBLE);

          sendRequestSong(songName,singerName);
        }

        songNameTextView.setText("");
        singerNameTextView.setText("");
      }
    });

    // retrofit must exist before sendGetAllSongListNew creates a service from it.
    initializeRetrofit();

    sendGetAllSongListNew(visitedUserId);

  }

  private void initializeAvatarView() {
  }

  /**
   * Resets the visitor panel and asks for the first five visitors; the reply fills it through
   * onGetVisitorSent.
   */
  private void initializeVisitorView(){
    countHeaderList = 0;
    visitorAdapter = new VisitorAdapter(this,visitorUserList);
    viewer.setText(""+visitorUserList.size());
    tvVisitor.setText(visitorUserList.size()+" Viewers");
    visitorRv.setAdapter(visitorAdapter);
    fetchVisitor(0,5);
  }


  /**
   * Selecting the public panel makes emoticons and backspace target the public input.
   */
  private void viewPublicFrame() {
    if (currentSelectedIcon != null) {
      currentSelectedIcon.setSelected(false);
    }
    iconPublicChat.setSelected(true);

    currentSelectedIcon = iconPublicChat;
    isFramePublic = true;
    isFramePrivate = false;
    isFrameRequestSong = false;
    isFrameVisitor = false;
    isFrameTimeline = false;
    isFrameAvatar = false;
    frameRequestSong.setVisibility(View.GONE);
    mInputMessageView.requestFocus();

  }

  /**
   * Selecting the private panel makes emoticons and backspace target the private input.
   */
  private void viewPrivateFrame() {
    if (currentSelectedIcon != null) {
      currentSelectedIcon.setSelected(false);
    }
    iconPrivateChat.setSelected(true);

    currentSelectedIcon = iconPrivateChat;
    isFramePublic = false;
    isFramePrivate = true;
    isFrameRequestSong = false;
    isFrameVisitor = false;
    isFrameTimeline = false;
    isFrameAvatar = false;
    frameRequestSong.setVisibility(View.GONE);

    mInputPrivateMessageView.requestFocus();
  }

  /**
   * Shows the request song panel; an empty-list toast appears only when no load is in progress.
   */
  private void viewRequestSongFrame() {


    if(popupWindow.isShowing()){
      popupWindow.dismiss();
      setSendButton(false);
      emoticonsCover.setVisibility(LinearLayout.GONE);
    }

    isFramePublic = false;
    isFramePrivate = false;
    isFrameRequestSong = true;
    isFrameVisitor = false;
    isFrameTimeline = false;
    isFrameAvatar = false;
    frameRequestSong.setVisibility(View.VISIBLE);
    if (loadingRequestSong.getVisibility() != View.VISIBLE) {
      if (requestSongList != null) {
        if (requestSongList.size() == 0) {

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(GoLiveRecordActivity.this,"Song request list is empty",Toast.LENGTH_SHORT).show();
            }
          });
        }
      } else {

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(GoLiveRecordActivity.this,"Song request list is empty",Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

    /**
     * Marks the timeline panel. isFramePublic is false here, so emoticons would target the private
     * input.
     */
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

    /**
     * Marks the avatar panel; a toast reports an empty grid.
     */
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

    /**
     * Marks the visitor panel; the empty toast waits until the visitor spinner is hidden.
     */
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
    /**
     * Callers include network callbacks off the main thread, so the badge update is posted to the
     * UI thread. The view is looked up by id rather than through tvLoveCardCounter.
     */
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


    /**
     * A love card needs a positive balance; otherwise only a toast is shown.
     */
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
        // addLog with username, gender and rank is used for "Enter Room" lines; this form carries
        // only the text.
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
        // The plural resource picks its wording from numUsers, e.g. one form for 1 and another for
        // 3.
        addLog(getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers));
    }

    private void addMessage(String username, String message, String time, String gender, String VIP) {

        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(VIP).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    /**
     * Form used for targeted messages; the target's display name, gender and rank go into the
     * message's to-fields.
     */
    private void addMessage(String username, String message, String time, String gender, String VIP, String toID, String toGender, String toVIP) {

        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(VIP).toDisplayName(toID).toGender(toGender).toVip(toVIP).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    /**
     * Scrolling after the insert keeps the newest private message in view.
     */
    private void addMessagePrivate(String username, String message, String time) {
        mPrivateMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).build());
        mAdapterPrivate.notifyItemInserted(mPrivateMessages.size() - 1);
        scrollToBottomPrivate();
    }

    /**
     * The room echo of this user's own love card ends the in-flight guard of
     * attemptSendLoveCardNew.
     */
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

    /**
     * Quantities of 0 or less and null users or gifts add nothing.
     */
    private void addMessageGiftSent(UserModel data, GiftModel gift, int qty, String time){

        if(data != null && gift != null && qty > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4).username(data.getNickname()).message("Sent " + qty + " " + gift.getGiftName()).time(time).gender(data.getGender()).vip(data.getRank()).build());
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                mGiftMessagesView.scrollToPosition(mGiftMessages.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Special gifts are listed as a number of seconds, and without gender or rank.
     */
    private void addMessageSpecialGiftSent(UserModel data, GiftModel gift, int qty, String time){

        if(data != null && gift != null && qty > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4).username(data.getNickname()).message("Sent " + qty + " seconds " + gift.getGiftName()).time(time).build());
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                mGiftMessagesView.scrollToPosition(mGiftMessages.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every typing event appends a marker, so several can exist for one user; removeTyping clears
     * all of them.
     */
    private void addTyping(String username) {
        mMessages.add(new Message.Builder(2)
                .username(username).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void removeTyping(String username) {
        // Walking from the end keeps the indices of lines not yet checked valid after a removal.
        // Example: markers at 2 and 5 are removed as 5 then 2.
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Message message = mMessages.get(i);
            if (message.getType() == 2 && message.getUsername().equals(username)) {
                mMessages.remove(i);
                mAdapter.notifyItemRemoved(i);
            }
        }
    }

    /**
     * Asks the server to charge the gift first. Only a positive reply updates the gold balance
     * shown in the popup and broadcasts the gift to the room, and a flagged reply also broadcasts
     * a running text line.
     */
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

                                // Category "3" gifts are special at position 1, category "2" gifts
                                // take position 2, and all others take position 1.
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



                                // The time travels as hour and minute, e.g. "14:05", which
                                // onGiftSent shows with the message.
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
            },"https://beta.live-app.example/index.php?r=api/GiftCheckGold", Boolean.valueOf(false), 0, "Checking Gold");

            HashMap<String, String> giftParams = new HashMap<>();
            giftParams.put("id", sentGift.getGiftID());
            giftParams.put("qty",String.valueOf(qty));
            giftParams.put("from", session.getUserAsModel().getId());
            giftParams.put("to", visitedUserId);
            giftParams.put("token", loggedInUser.getToken());

            sendGiftConnection.asyncConnectRequest(giftParams, RestClient.RequestMethod.POST);
        }
    }

    /**
     * Saves the song request on the server and, when that succeeds, broadcasts it. The spinner
     * shown here is hidden when the broadcast comes back through onRequestSongSent, or on a
     * failure reply.
     */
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
            },"https://beta.live-app.example/index.php?r=api/RequestSong", Boolean.valueOf(false), 0, "Request Song");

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

    /**
     * Negative paging values and a disconnected socket send nothing. The reply arrives as
     * sm_get_visitor.
     */
    private void fetchVisitor(int offset, int limit){
        if(offset >= 0 && limit >= 0){
            if(SocketSingleton.instance().isSocketConnected()) {
                JSONObject visitorRequestJSON = new JSONObject();
                try {
                    visitorRequestJSON.put("offset", offset);
                    visitorRequestJSON.put("limit", limit);
                    visitorRequestJSON.put("roomId", mRoomID);
                    SocketSingleton.instance().emit("cm_get_visitor", visitorRequestJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the whole request list with the server's copy; a negative status only hides the
     * spinner.
     */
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
                            // Status must be an integer string; anything else throws a
                            // NumberFormatException, which the catches below do not cover.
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

    /**
     * Sends a public chat line over the socket. Nothing is sent before onLogin has set mUsername
     * or while the socket is down.
     */
    private void attemptSend() {
        if (null == mUsername) return;
        if (!SocketSingleton.instance().isSocketConnected()) return;

        mTyping = false;

        String message = mInputMessageView.getText().toString().trim();
        // The emptiness check uses the trimmed plain text, but the message sent is rebuilt from
        // the input with emoticons turned into text and then censored.
        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
            return;
        }

        message = Helper.censorship(Helper.getEmoticonPlainString(mInputMessageView));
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
            // Target 0 is what onNewMessage treats as a public message.
            chatJSON.put("target", 0);
            chatJSON.put("rank",session.getUserAsModel().getRank());

            SocketSingleton.instance().emit("cm_chat_message", chatJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a saved private message to the event bus as EventSendPrivateChat and clears the input;
     * nothing happens while the socket is down.
     */
    private void attemptSendPrivate(String username,
                                    String messageId,
                                    String chatId,
                                    String message,
                                    String time,
                                    String senderId,
                                    String senderGuid,
                                    String nickName,
                                    String chatMateGuid) {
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

    /**
     * VIP users, or friends of the idol (friendStatus 1), may send. The message is saved through
     * the server, and the entry the server returns is passed to attemptSendPrivate with this
     * room's guid as the chat mate.
     */
    private void sendPrivateMsgThroughAPI() {
        boolean canSendPrivateChat = false;

        if (session.getUserAsModel().getRank() != null &&
                session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {

            canSendPrivateChat = true;
        } else {

            if (friendStatus == 1) {

                canSendPrivateChat = true;

            }

        }


        if (canSendPrivateChat) {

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
            // An empty message returns here, after the Connection above was built but before any
            // request is sent.
            if (TextUtils.isEmpty(message)) {
                mInputPrivateMessageView.requestFocus();
                return;
            }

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

    /**
     * Fetches the broadcast's totals and shows the end panel with viewers, duration, gold and
     * thumbs.
     */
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

                        // The viewer total is the count of every visitor counted during the
                        // broadcast, not the current list size.
                        tvViewer.setText("" + visitorCount.size());
                        tvDuration.setText(duration);
                        tvGifts.setText(total_gold);
                        tvThumbs.setText(total_thumbs);

                        // The "HH" pattern is the 24-hour field, so the hours, minutes and seconds
                        // of the duration string from the server are all used by the check below.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

                        try {
                            Date date = dateFormat.parse(duration);

                            // Only a duration longer than 15 minutes is shown as the total. For
                            // example, "00:15:01" and "01:05:30" pass, but "00:15:00" shows
                            // "00:00:00".
                            if(date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds() > 15 * 60){
                                // A duration string that fails to parse leaves the panel hidden,
                                // because the panel is shown inside this try.
                                tvTotalDuration.setText(duration);
                            }else{
                                tvTotalDuration.setText("00:00:00");
                            }

                            chatRootLayout.setVisibility(View.GONE);
                            pnEndLive.setVisibility(View.VISIBLE);

                        } catch (ParseException e) {
                        }
                    }else{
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

    /**
     * Reports live status "1" with reason "APK", or "0" with no reason. Sending "0" also clears
     * every message on h, ending the two-second status loop.
     */
    private void setLiveStatus(String status) {

        String reason = "";

        if (status.equals("1")) {
            reason = "APK";
        }

        if ("0".equals(status)) {
            h.removeCallbacksAndMessages(null);
        }

        // retrofit must already be built; the callers run initializeRetrofit just before.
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

    /**
     * Builds a new Retrofit client on each call; callers use it right away to create an
     * APIService.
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
        // nothing. It is cleared by the failure callback, by an unreadable reply, by a refused or
        // unbroadcast send, and by the room echo of the user's own love card.
        if (!onAttemptSendLoveCard) {
            onAttemptSendLoveCard = true;

            APIService sendService = retrofit.create(APIService.class);
            // The current balance is sent as a string along with sender, idol and token.
            Call<ResponseBody> sendLoveResults = sendService.getSendLoveCard(loggedInUser.getId(), visitedUserId, String.valueOf(loveCardCounter), loggedInUser.getToken());
            sendLoveResults.enqueue(new Callback<ResponseBody>() {
                @Override
                public void success(Result<ResponseBody> result) {
                    try {
                        JSONObject jsonObj = new JSONObject(result.data.string());
                        boolean loveCardSent = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");
                        // On success the new balance updates the badge and the love card is
                        // broadcast. The guard stays set until the room echoes the card back.
                        if(loveCardSent){
                            if (SocketSingleton.instance().isSocketConnected()) {
                                if (!jsonObj.isNull("data")) {
                                    JSONObject data = jsonObj.getJSONObject("data");

                                    if (data != null) {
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
                                    onAttemptSendLoveCard = false;
                                }
                            } else {
                                onAttemptSendLoveCard = false;
                            }
                        }else{
                            onAttemptSendLoveCard = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onAttemptSendLoveCard = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        onAttemptSendLoveCard = false;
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

    /**
     * Refreshes the stored profile from the server: avatar, level, rank, idol list and love card
     * balance. The idol list is what isBodyguard reads.
     */
    private void getUserPropertiesNew() {
        APIService userService = retrofit.create(APIService.class);
        Call<ResponseBody> userResults = userService.getUserProperties(session.getUserAsModel().getId(),session.getUserAsModel().getToken());
        userResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(final Result<ResponseBody> result) {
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
                                        // Joins the idols with commas and no trailing comma, e.g.
                                        // ["5","9"] becomes "5,9".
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

                                // Any non-null vip value stores rank "vip"; a missing or null
                                // value clears the rank.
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

    /**
     * Reads the love card total from data.total and updates the badge; a failed request shows a
     * toast.
     */
    private void fetchLoveCard() {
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

    /**
     * Fetches the balance at once and then every three minutes. TimerTask runs on its own thread,
     * so the fetch is posted to the UI thread. onDestroy cancels the timer.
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

    /**
     * Emits the room sign-in; the reply arrives as sm_room_auth and reaches both onLogin and
     * onRoomAuthSent.
     */
    private void startSignIn() {
        JSONObject js = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            // An empty selectedGuid falls back to a fixed room id.
            js.put("roomId", selectedGuid.length() != 0 ? selectedGuid : "979406f4-7467-4485-b6be-622ed0af137b");
            js.put("username", session.getUserAsModel().getUsername());
            js.put("page", "chatroom");

            user.put("id", session.getUserAsModel().getId());
            String groupId = session.getUserAsModel().getGroupId();
            // The group is "Bodyguard" only when isBodyguard finds this idol in the user's list.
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
     * Shows the image for a number of seconds; the qty argument only picks between the gift URL
     * (1) and a local drawable. Removing the pending hide first means a new gift restarts the
     * timer.
     */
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

    /**
     * Adds the gift to the queue; only the first entry starts the display, and later ones wait for
     * timeToHideGiftRunnable to reach them. Example: gifts of 3 and 5 seconds arriving together
     * take 8 seconds in all.
     */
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

    /**
     * Same queue scheme for join avatars: entries without an image or name are dropped, and the
     * first entry starts a 9-second display.
     */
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

    /**
     * Loads the idol's stream wall with a GET and replaces the timeline list; a null file name
     * becomes "".
     */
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

    /**
     * The edited entry comes back in onActivityResult under REQUEST_COMMENT with the same
     * position.
     */
    @Override
    public void onComment(int position) {
        Intent commentPage = new Intent(self, CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        self.startActivityForResult(commentPage, REQUEST_COMMENT);
    }

    @Override
    public void onLike(final int position) {
        // The like is shown at once; the server reply is parsed but the count is not rolled back
        // if it fails.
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
        }, "https://api.livestream.example/index.php?r=api/like", false, ProgressDialog.STYLE_SPINNER, "Like Timeline");

        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendLikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    @Override
    public void onUnlike(final int position) {
        // Same optimistic update as onLike, in the other direction.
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
        }, "https://api.livestream.example/index.php?r=api/unlike", false, ProgressDialog.STYLE_SPINNER, "Like Timeline");

        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendUnlikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the emoticon popup open, a key press only closes it and super is not called.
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

    /**
     * Reacts to bandwidth changes. A POOR connection closes the gift panel if it is up, otherwise
     * disconnects and finishes, and in both cases tells the user live streaming is not possible.
     */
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

    /**
     * Sends a friend request to the visitor and toasts the outcome; a null visitor only gets a
     * toast.
     */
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
                }, "https://api.livestream.example/index.php?r=api/friendAdd", true, ProgressDialog.STYLE_SPINNER, "Sending friend request...");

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

    /**
     * Reports this user's visit to the idol's room; onLogin calls it once the sign-in reply has
     * arrived.
     */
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

    /**
     * Only a notice for this room naming this user closes the screen; without a message the
     * default kick text is used.
     */
    private void kickUserFromRoom(String roomId, String kickedUserId, String kickedUserGuid, String message) {
        try {
            if (roomId.equalsIgnoreCase(mRoomID) && session.getUserAsModel().getId().equalsIgnoreCase(kickedUserId)) {
                exitThisRoomWithMessage(message != null ? message : getString(R.string.default_kicked_from_room_message));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the kick reason to the caller under room_kicked_reason with result code 25 before
     * finishing.
     */
    private void exitThisRoomWithMessage(String message) {
        Intent intent = getIntent();
        intent.putExtra("room_kicked_reason", message);
        setResult(25, intent);
        finish();
    }
}
