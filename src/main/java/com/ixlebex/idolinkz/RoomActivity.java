/*
 * Runs a viewer's session in a host's live room: it plays the host's stream and keeps the chat,
 * gift feed, entrance banner, avatar grid, visitor strip and song list in step with socket events
 * and HTTP calls. onCreate reads the room extras, connects the socket, and starts the player and a
 * two-second poll. The first onResume runs initialize(), which builds adapters, adds the sm_*
 * listeners and emits cm_room_auth. The sm_room_auth reply sets mUsername and mRoomID, which the
 * send methods and room-filtered listeners depend on. Gifts, love cards and song requests go
 * through an HTTP request before their cm_* emit; onDestroy undoes the setup.
 */
package com.ixlebex.idolinkz;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import android.view.Menu;
import android.view.MenuInflater;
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
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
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
import com.github.nkzawa.emitter.Emitter;
import com.google.inject.Inject;
import com.pixplicity.fontview.FontTextView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.ufreedom.floatingview.spring.SimpleReboundListener;
import com.ufreedom.floatingview.spring.SpringHelper;
import com.ufreedom.floatingview.transition.BaseFloatingPathTransition;
import com.ufreedom.floatingview.transition.FloatingPath;
import com.ufreedom.floatingview.transition.PathPosition;
import com.ufreedom.floatingview.transition.YumFloating;
import de.hdodenhof.circleimageview.CircleImageView;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import retrofit2.converter.gson.GsonConverterFactory;

import roboguice.activity.RoboActionBarActivity;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

    //---------------------------------------  CONSTANTS   -----------------------------------------

    private static final String LOG_TAG = "RoomActivity";
    private static final String CLASS_LABEL = "RoomActivity";

    private static final int AVATAR_SHOWN_TIME_IN_SECOND = 9;
    private static final int TYPING_TIMER_LENGTH = 600;

    /**
     * Keys for the launch Intent extras and for the kicked result. onCreate and
     * onSaveInstanceState use the same strings as literals, so a caller must build the Intent with
     * exactly these values. room_guid becomes the socket roomId, room_user_id and room_user_name
     * identify the host, and room_is_live decides whether initialize() sets up the stream panels
     * or the end-of-live placeholder.
     */
    public static final String KICKED_REASON_KEY = "room_kicked_reason", ROOM_IDOL_LEVEL_KEY = "idol_level";
    public static final String ROOM_USER_NAME_KEY = "room_user_name", ROOM_USER_ID_KEY = "room_user_id", ROOM_DISPLAY_NAME_KEY = "room_display_name";
    public static final String ROOM_AVATAR_KEY = "room_avatar", ROOM_GUID_KEY = "room_guid", ROOM_IS_LIVE_KEY = "room_is_live";

    /**
     * Set to this activity by initialize(). Adapters, Glide loads, toasts and the gift popup use
     * it as their Context, so it stays null until the first onResume has run. Because it is
     * static, it refers to the most recently initialized RoomActivity.
     */
    private static Activity self;

    //---------------------------------------  VARIABLES   -----------------------------------------
    GiraffePlayer player;
    /**
     * Filled by onLogin from the sm_room_auth reply. Until then mUsername is null, so attemptSend
     * and attemptSendLoveCardNew return early. mRoomID is also null until then, so the listeners
     * that compare roomId with it drop every event.
     */
    private String mDisplayName, mUsername, mRoomID;
    /**
     * True while the visible window frame is more than 100 px shorter than the root view, as
     * measured by checkKeyboardHeight. Touch and button handlers read it to decide whether to hide
     * the soft keyboard and whether emoticonsCover must reserve the keyboard's space.
     */
    private boolean isKeyBoardVisible;
    private String idolNickname;
    private RequestSongAdapter requestSongAdapter;
    private AvatarGridAdapter avatarGridAdapter;
    private ListView timelineLV;
    private Toolbar toolbar;

    /**
     * Backing lists for the three MessageAdapter instances. The int passed to Message.Builder
     * marks the kind of entry: the add methods use 0 for chat lines, 1 for log lines such as room
     * entrances, 2 for typing markers, 3 for love cards and 4 for gifts. Gift lines go to
     * mGiftMessages so they scroll in their own view.
     */
    private List<Message> mMessages = new ArrayList<>();
    private List<Message> mGiftMessages = new ArrayList<>();
    private List<Message> mPrivateMessages = new ArrayList<>();
    private RecyclerView mMessagesView,mGiftMessagesView,mPrivateMessagesView;
    private ProgressBar loadingView, loadingRequestSong, loadingTimelineList;

    /**
     * Records which bottom panel is active. isFramePublic also picks the EditText that emoticons
     * and the repeating backspace write into, and onResume uses it to choose which input gets
     * focus. The view*Frame methods rewrite the whole set at once.
     */
    private boolean isFramePublic = true;
    private boolean isFramePrivate = false;
    private boolean isFrameRequestSong = false;
    private boolean isFrameTimeline = false;
    private boolean isFrameAvatar = false;
    private boolean isFrameVisitor = false;

    /**
     * Whether the logged-in user follows the host. checkSubscription sets it from the server, and
     * followAction changes it only after a successful response. handleFollowingBtn shows Unfollow
     * when it is true, and the follow click always requests the opposite of this value.
     */
    private boolean followed;

    /**
     * Song requests shown by requestSongAdapter. sendGetAllSongListNew clears the list and refills
     * it from the server, and onRequestSongSent appends one entry with status 0 for each
     * sm_request_song event.
     */
    private List<RequestSong> requestSongList = new ArrayList<>();
    /**
     * Users in the room who have an avatar, shown by avatarGridAdapter. avatarUserSet holds the
     * ids already in this list. A user is added only when set.add returns true, so each user
     * appears at most once, and leaving users are removed from both together.
     */
    private List<AvatarModel> avatarGridList = new ArrayList<>();
    private Set<String> avatarUserSet;

    int heightConstraint;
    /**
     * Drives the two-second poll started in onCreate. onDestroy clears all of its callbacks.
     */
    Handler h;


    /**
     * ImageDialog holds the host profile dialog built by getimageDialog. RoomDialog holds the
     * report dialog, which is dismissed once a reason is picked.
     */
    public Dialog RoomDialog;
    public Dialog ImageDialog;

    //----------------------------------  TYPING UI   ----------------------------------------------
    private boolean mTyping = false;
    /**
     * Each keystroke removes onTypingTimeout from this handler and reposts it with a 600 ms delay,
     * so mTyping only returns to false after 600 ms without input.
     */
    private Handler mTypingHandler = new Handler();


    /**
     * Room guid taken from the extras or from saved state. startSignIn sends it as roomId in
     * cm_room_auth, using a fixed id when it is empty. setActiveChatMate posts it on the bus while
     * the activity is resumed.
     */
    public String selectedGuid;
    /**
     * Report reasons in server order, rebuilt by fetchReportList before each report dialog. The
     * position of the picked row plus one is sent as the reason id.
     */
    public ArrayList<String> reasonList;

    //----------------------  AVATAR banner -----------------------
    private Timer loveCardPollingTimer;

    private TextView viewer;
    private TextView avatarDisplayName;
    private ImageView avatarImageView;
    /**
     * A new Handler is made each time an avatar starts showing. It runs hideAvatarViewRunnable
     * 9000 ms later to move avatarQueue on.
     */
    private Handler avatarQueueHandler;

    /**
     * Timeline posts. onComment sends an item by its position, and onActivityResult writes the
     * edited copy back at that same position.
     */
    private ArrayList<TimelineModel> timelines = new ArrayList<>();

    /**
     * Snapshot of the session user taken in initialize(). Its id and token authenticate the gift,
     * song, love card and like requests. Other calls read session.getUserAsModel() afresh each
     * time.
     */
    private UserModel loggedInUser;

    //----------------------  User Data -----------------------
    private HashMap<String, String> userPrefData;
    /**
     * Created in initialize(). The socket listeners, dialogs and send methods all call it, so none
     * of them may run before the first onResume.
     */
    private UserSessionManager session;

    /**
     * Host profile loaded by loadUserData and refreshed by fetchData. getimageDialog returns
     * without showing anything while it is null. The friend, report, count and billionaire calls
     * read the host id from it.
     */
    UserModel mUserData;
    /**
     * Stops a second love card from being sent while one is in flight. It is set before the
     * request, so repeated taps send only one. Every failure path clears it, but after a success
     * it is cleared only when this user's own sm_lovecard_send reaches addMessageLoveCard.
     */
    private boolean onAttemptSendLoveCard;
    /**
     * The title view doubles as the viewer count. It is written as "<n> Viewers" from
     * visitorUserList.size().
     */
    TextView tvVisitor;
    /**
     * Created in initializeVisitorView, which runs only for live rooms. onGetVisitorSent wraps its
     * notify call in try, so an event that arrives before the adapter exists does not stop the
     * rest of the update.
     */
    private VisitorAdapter visitorAdapter;
    /**
     * Registered viewers shown in visitorRv. visitorUserSet mirrors their ids, so each viewer
     * appears once, and a user who left can be added again later.
     */
    private List<VisitorUserModel> visitorUserList;
    private Set<String> visitorUserSet;
    /**
     * The host's top supporters for the profile dialog. getTopBillionaire clears and refills this
     * list on each open and then sets a new adapter.
     */
    private VisitorAdapter billionaireAdapter;
    private List<VisitorUserModel> billionaireUserList;
    private boolean isLoadingVisitor;
    private Connection addFriendConnection, notifyVisitorConnection;
    /**
     * Makes onResume call initialize() only once per activity instance. onCreate resets it to
     * false.
     */
    private boolean isInitialize;

    /**
     * Love cards the user can still send; the toasts call them thumbs. It is written only through
     * setLoveCardCounter and is sent as the count with each love card request.
     */
    private int loveCardCounter = 0;
    /**
     * The last keyboard height above 100 px measured by checkKeyboardHeight, first seeded from the
     * keyboard_height dimension. It sets the height of the emoticon popup and of emoticonsCover,
     * so the popup takes the keyboard's area.
     */
    private int keyboardHeight;
    /**
     * getIdolData and getimageDialog map the server's friend status string to this code.
     * friendAction picks its endpoint from it, and sendPrivateMsgThroughAPI allows private chat
     * only at 1 unless the user is VIP.
     */
    private int friendStatus = 0; //0=None,1=Friend,2=Not Yet,3=Requested,4=Waiting,5=Block
    /**
     * Incremented for each visitor that onGetVisitorSent adds, and reset by initializeVisitorView.
     */
    private int countHeaderList;

    /**
     * roomAvatar is the host image shown in the toolbar, in the overlay and on the profile cover.
     * videoUrl is the stream address that onCreate builds from visitedUserName.
     */
    private String roomAvatar, videoUrl;
    private Runnable hideAvatarViewRunnable; //  hide avatar view
    private Runnable hideDisplayImageRunnable; //  hide Display image when Double Tap
    private Runnable timeToHideGiftRunnable; // hide gift when come to timetogo
    /**
     * Static so that onBackPressed can slide it out when isGiftActive is true. It is assigned in
     * intializePublicChatView.
     */
    private static LinearLayout giftRootLayout;
    /**
     * Host user id. It is the target of gifts, love cards, song requests, follows and reports, and
     * it is the id left out of the visitor list.
     */
    public String visitedUserId;
    /**
     * Host username. It names the stream and decides which private chats belong to this room.
     */
    private String visitedUserName = "";
    private String idolLevel = "";

    /**
     * MessageAdapter instances over mMessages, mGiftMessages and mPrivateMessages, created in
     * initialize().
     */
    private RecyclerView.Adapter mAdapter, mGiftAdapter, mAdapterPrivate;
    /**
     * Otto bus injected by RoboGuice. It is registered in onResume and unregistered in onPause, so
     * onPrivateChatReceived only fires while the activity is resumed. Posting works whether or not
     * the activity is registered.
     */
    @Inject
    private Bus mBus;
    /**
     * Queue of gifts waiting to show in giftDisplay, first in, first out. Index 0 is the gift on
     * screen. timeToHideGiftRunnable removes it after its visible time and starts the next one.
     * showGiftOnQueue only starts this chain when a gift lands in an empty queue.
     */
    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
    /**
     * Queue of entrance avatars for the banner, first in, first out. Index 0 is on screen, and
     * hideAvatarViewRunnable moves on every 9000 ms.
     */
    private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();
    /**
     * Kept so that sendGift can pass the new gold balance from the server to it after a successful
     * purchase.
     */
    private GiftPopup giftPopup;
    private KickUserPopup kickUserPopup;
    /**
     * Set by the first back press and cleared by a handler 2000 ms later. A second press inside
     * that window leaves the room.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Static flag read by onBackPressed. When it is true, the second back press hides
     * giftRootLayout instead of disconnecting. initialize() resets it to false.
     */
    private static boolean isGiftActive;

    //-------------------------------------    CONNECTION
    private Connection requestSongConnection, sendGiftConnection, timeLineConnection, sendPrivateMessageConnection, postConnection;
    private Connection followActionConnection, friendActionConnection, sendLikeConnection, sendUnlikeConnection, checkSubscriptionConnection;
    private Connection  getUserPropertiesConnection,getLoveCardConn,sendLoveCardConnection;
    private Connection getAllSongConnection;
    Retrofit retrofit;
    private Connection kickUserConnection;
    private static final int LOVECARD_POLLING_INTERVAL = 3 * 60 * 1000; //in millisec

    View loveCardButton;
    TextView tvLoveCardCounter;
    private boolean isLive;
    private String mission_achievement;
    private String mission_target;
    private String mission_gift_url;
    private String mission_name;

    /**
     * Request code for CommentActivity. onActivityResult only handles results that carry this
     * code.
     */
    private static final int REQUEST_COMMENT =4;
    /**
     * Horizontal strip of viewers. initializeView gives it a first adapter, and
     * initializeVisitorView swaps in visitorAdapter.
     */
    private RecyclerView visitorRv;

    private View frameRequestSong;
    private ImageView videoPlaceHolder, close;
    ImageView screenOverlay;
    /**
     * Holds the chat UI. Swiping right hides it over the video, swiping left shows it again, and
     * showVideoPlaceHolder hides it.
     */
    RelativeLayout chatRootLayout;

    private LinearLayout container,emoticonsCover;
    private ImageView currentSelectedIcon,iconPrivateChat,iconPublicChat,iconRequestSong,iconTimeline,iconAvatar,iconVisitor;
    private EditText mInputMessageView, mInputPrivateMessageView;
    private FrameLayout framePublic,framePrivate,frameTimeline,frameAvatar,frameVisitor;

    private TimelineAdapter timelineAdapter;

    /**
     * Replaced by a new Handler each time a queued gift starts showing. onDestroy clears the
     * latest one.
     */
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
    /**
     * Emoticon popup layout, inflated in initializeView and wrapped in popupWindow by
     * initializeEmoticonFeature.
     */
    private View popUpView;
    /**
     * Null until initializeEmoticonFeature runs, and initialize() calls that only for live rooms.
     * Several handlers wrap their calls to it in try/catch, which also absorbs that null case.
     */
    private PopupWindow popupWindow;



    /**
     * setUiFlags sets this listener on the decor view. Its callback is empty, so changes to system
     * UI visibility are not acted on here.
     */
    @TargetApi(11)
    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
        }
    }

    private FullScreenListener fullScreenListener;

    /**
     * KICKED_FROM_ROOM equals the result code that exitThisRoomWithMessage passes to setResult.
     * The STATUS_* values match the friendStatus codes: 1 friend, 2 not yet, 3 requested, 4
     * waiting and 5 blocked.
     */
    public static final int KICKED_FROM_ROOM = 25, STATUS_FRIEND = 1, STATUS_STRANGER = 2, STATUS_REQ_FRIEND = 3, STATUS_FRIEND_REQUESTED = 4, STATUS_DISABLE = 5;


    //--------------------------------------   CONNECTION LISTENER

    private Emitter.Listener onLogin = args -> {
        // Handles the server's reply to cm_room_auth. It merges the user profile, stores the
        // identity and room id that the rest of the activity relies on, asks for the visitor list,
        // logs this user's entrance, queues their avatar banner and notifies the visitor endpoint.
        // Afterwards, whether or not parsing succeeded, it rebuilds retrofit and starts both love
        // card polling and the user properties load.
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

            // The stored profile values are the defaults. Each key present in the server's user
            // object overrides them below, so a field the server leaves out keeps its stored
            // value, or stays empty when nothing is stored. Of these fields, only nickName and
            // avatar are used further down, for the entrance banner.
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
            // Unlike the guarded reads above, this getString throws when displayname is missing.
            // The catch then skips the room id, the visitor fetch and the entrance banner, but the
            // calls after the catch still run.
            mDisplayName = userData.getString("displayname");

            // mUsername and mRoomID come from the top level of the reply, not from the user
            // object. Once mRoomID is set, chat, gift, join and kick events for this room stop
            // being dropped.
            mUsername = data.getString("username");
            mRoomID = data.getString("roomId");
            // Placed after mRoomID is set because fetchVisitor sends it as roomId. This emits
            // cm_get_visitor with offset 0 and limit 100, and the answer arrives in
            // onGetVisitorSent.
            fetchVisitor(0, 100);


            runOnUiThread(() -> {

                addLog(mDisplayName, "Enter Room", session.getUserAsModel().getGender(), session.getUserAsModel().getRank());
            });
            String avatarImageUrl = avatar;
            String avatarDisplayName = nickName;

            // The avatar is queued with mRoomID itself, so the room check in showAvatarOnQueue
            // always passes. An empty avatar string is rejected there instead.
            runOnUiThread(() -> {
                AvatarModel avatarModel = new AvatarModel();
                avatarModel.setDisplayName(avatarDisplayName);
                avatarModel.setDisplayImage(avatarImageUrl);
                showAvatarOnQueue(avatarModel, mRoomID);
                notifyVisitor(visitedUserId, session.getUserAsModel().getId());

            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSONException above. retrofit is rebuilt before getUserPropertiesNew
        // uses it, and pollingLoveCardCount fetches the love card count straight away.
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
        // Handles sm_chat_message. username, chat and time are required, and if one is missing the
        // message is dropped through the empty catch. nickName, gender, rank, target and roomId
        // are optional.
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

                        // Only messages for this room are shown. While mRoomID is still null,
                        // equalsIgnoreCase returns false, so chat that arrives before the
                        // sm_room_auth reply is dropped.
                        if (roomId != null && roomId.equalsIgnoreCase(mRoomID)) {
                            if (target != null) {
                                // A target of "0", or no target at all, means a public line. This
                                // is the value attemptSend sends.
                                if (target.equalsIgnoreCase("0")) {
                                    // set nickname
                                    addMessage(nickName, message, time, gender, rank);  //  public message

                                } else {
                                    // find user id and set nickname in this id
                                    String nickName_ = nickName;
                                    String gender_ = gender;
                                    String rank_ = rank;
                                    // A non-zero target is a user id. The line is added only after
                                    // that user's profile is fetched, with the recipient's
                                    // nickname, gender and rank. If the fetch fails or returns
                                    // null, nothing is shown. Because the line is added from the
                                    // callback, it may appear after messages that arrived later.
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
        // Handles sm_join_room for this room. It queues the newcomer's avatar banner when the user
        // object has a non-empty avatar, then adds an Enter Room log line whether or not there was
        // an avatar. A missing username, roomId or user object ends processing through the catch.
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



                                // Avatars may arrive as bare paths. Any value that does not
                                // already start with the media host gets that host put in front,
                                // so a path such as /a/1.png becomes a full URL that Glide can
                                // load.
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

                            addLog(nickname, "Enter Room", gender, rank);
                        }

                    } catch (JSONException e) {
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
        // A second listener on sm_room_auth, next to onLogin, which seeds the avatar grid from the
        // room's current users. Each user entry must have id, gender, avatar, group, displayname
        // and reason. One incomplete entry throws, which returns before notifyDataSetChanged and
        // leaves the later entries unread.
        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data = (JSONObject) args[0];
                    String username;
                    try {
                        username = data.getString("username");

                        JSONObject room = data.getJSONObject("room");
                        final JSONArray allUserJoin = (JSONArray) room.get("users");

                        for (int i = 0; i < allUserJoin.length(); i++) {

                            JSONObject eachUser = (JSONObject) allUserJoin.get(i);
                            String id = eachUser.getString("id");
                            String profileImage = eachUser.getString("gender");
                            String avatar = eachUser.getString("avatar");
                            String group = eachUser.getString("group");
                            String displayname = eachUser.getString("displayname");
                            String userReason = eachUser.getString("reason");

                            if (!group.equalsIgnoreCase("UNREGISTERED_USER") && !avatar.equalsIgnoreCase("")) { //if this user is marked as unregistered, skip it
                                // Entries whose reason is LEAVE_ROOM are users who have already
                                // left, so they are skipped. Duplicates are dropped by
                                // avatarUserSet: the same id listed twice gives one grid cell.
                                if (userReason.equalsIgnoreCase("LEAVE_ROOM")) continue;
                                if (avatarUserSet.add(id)) { //add ID to set, if set return true, add data
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }
                        }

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
        // Handles sm_update_room_user, in which one user joins or leaves. JOIN_ROOM adds the user
        // to the avatar grid when they have an avatar and are not listed yet. LEAVE_ROOM removes
        // them from the grid and from the visitor strip. All four fields (id, reason, avatar and
        // displayname) are required, even for a leave.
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
                                if (avatarUserSet.add(id)) { // add id to set, if not exist
                                    AvatarModel av = new AvatarModel();
                                    av.setDisplayId(id);
                                    av.setDisplayImage(avatar);
                                    av.setDisplayName(displayname);
                                    avatarGridList.add(av);
                                }
                            }
                        } else if (userReason.equalsIgnoreCase("LEAVE_ROOM")) {
                            // The loop finds the user's row. The row is removed only if the id was
                            // in avatarUserSet, so the set and the list shrink together.
                            int index = 0;
                            // find and remove
                            for (int i = 0; i < avatarGridList.size(); i++) {
                                if (avatarGridList.get(i).getDisplayId().equalsIgnoreCase(id)) {
                                    index = i;
                                    break;
                                }
                            }
                            if (avatarUserSet.remove(id)) { // remove id from set, and if it exist
                                avatarGridList.remove(index);
                            }

                            // Removing the id from visitorUserSet lets onGetVisitorSent add the
                            // user again if they come back.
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
        // Handles sm_update_request_song. Instead of changing requestSongList in place, it
        // rebuilds retrofit and fetches the whole list for the given idol_id again.
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = (JSONObject) args[0];
                        String idolId = object.getString("idol_id");
                        initializeRetrofit();
                        sendGetAllSongListNew(idolId);
                    } catch (JSONException e) {
                    }
                }
            });
        }
    };

    /**
     * Keyboard inset seen by the previous global layout pass. A drop of more than 50 px from this
     * value is read as the keyboard closing.
     */
    int previousHeightDiffrence = 0;
    /**
     * True while the emoticon popup is open. In that state the love card button sends the chat
     * message instead of a love card. setSendButton keeps this flag and the button's look in step.
     */
    boolean sendButton = false;

    /**
     * Sets up what does not need the session: the room extras, the socket connection, the layout,
     * the player and the two-second poll. Adapters, listeners and the room sign-in wait for
     * initialize(), which the first onResume calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Saved state takes priority over the Intent, so a recreated activity keeps its room. When
        // both are absent, the room fields stay null.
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

        // The socket connection starts here, before initialize() adds the sm_* listeners and
        // before startSignIn emits cm_room_auth.
        SocketSingleton.instance().connectSocket();

        setContentView(R.layout.activity_room_new);

        screenOverlay = (ImageView) findViewById(R.id.screenOverlay);
        // The overlay is loaded below with the host avatar. It covers the video until videoStatus
        // sees the player report that rendering has started.
        showOverlay(true);

        tvVisitor = (TextView) findViewById(R.id.title);

        if (Build.VERSION.SDK_INT >= 11) {
            fullScreenListener = new FullScreenListener();
        }

        // The stream name is the host's username, so a null visitedUserName gives the literal path
        // segment "null".
        videoUrl = "rtmp://203.0.113.10/live/" + visitedUserName;

        player = new GiraffePlayer(this);
        player.live(true);
        player.setScaleType("fillParent");
        player.setDefaultRetryTime(2000L);
        player.play(videoUrl);
        player.setShowNavIcon(false);
        followed = false;

        container = (LinearLayout) findViewById(R.id.container);
        // Tapping the header opens the host profile dialog. Nothing happens until loadUserData has
        // filled mUserData.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getimageDialog();
            }
        });

        RelativeLayout parentView = (RelativeLayout) findViewById(R.id.parent_view);
        chatRootLayout = (RelativeLayout) findViewById(R.id.chatRootLayout);

        // Swiping right hides the chat layer over the video, and swiping left brings it back. The
        // video keeps playing either way.
        parentView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                chatRootLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                chatRootLayout.setVisibility(View.VISIBLE);
            }
        });

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(idolNickname);

        CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);

        Glide.with(this).load(roomAvatar).into(avatar);
        Glide.with(this).load(roomAvatar).into(screenOverlay);

        // This local variable shadows the idolLevel field, so the text comes from this.idolLevel,
        // the level passed in the extras.
        FontTextView idolLevel = (FontTextView) findViewById(R.id.idolLevel);
        idolLevel.setText(this.idolLevel);

        llMission = (LinearLayout) findViewById(R.id.llMission);
        llMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMissionDialog();
            }
        });

        // Reset so that the first onResume runs initialize(), which sets it back to true.
        isInitialize = false;

        // Poll the player status and the visitor list every two seconds
        h = new Handler();
        // The runnable reposts itself after each run, so polling continues every 2000 ms until
        // onDestroy removes the handler's callbacks.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick registers the player's info and completion callbacks again and asks
                // for up to 200 visitors. fetchVisitor emits nothing while the socket is down.
                videoStatus();
                fetchVisitor(0, 200);
                h.postDelayed(this, 2000);
            }
        }, 2000);
    }

    private void goFullscreen() {
        setUiFlags(true);
    }

    private void exitFullscreen() {
        setUiFlags(false);
    }

    @TargetApi(14)
    private void setUiFlags(boolean fullscreen) {
        if (Build.VERSION.SDK_INT < 14) return;
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(fullscreen ? getFullscreenUiFlags() : 0);
            decorView.setOnSystemUiVisibilityChangeListener(fullScreenListener);
        }
    }

    @TargetApi(14)
    private int getFullscreenUiFlags() {
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= 16) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return flags;
    }

    private void showOverlay(boolean show) {
        final int overlayVisiblity = show ? View.VISIBLE : View.GONE;
        screenOverlay.setVisibility(overlayVisiblity);
    }

    /**
     * Registers two player callbacks. Info code 3 hides the avatar overlay, and the end of
     * playback switches to the end-of-live panel through showVideoPlaceHolder. This runs on every
     * poll tick, so the callbacks are set again each time.
     */
    private void videoStatus() {
        player.onInfo(new GiraffePlayer.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                switch (what) {
                    case 3: // video rendering started
                        showOverlay(false);
                        break;
                }
            }
        });
        player.onComplete(new Runnable() {
            @Override
            public void run() {
                showVideoPlaceHolder();
            }
        });
    }

    /**
     * Fetches the host profile into mUserData, assigning it on the UI thread. A failure only shows
     * the server's message. initializeView calls this method.
     */
    private void loadUserData() {
        session.fetchData(visitedUserId, this, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(final UserModel userData) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUserData = userData;
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Handles sm_kick_user. Each field is optional and is null when absent, and kickUserFromRoom
     * decides whether this user must leave. A null roomId throws inside kickUserFromRoom, whose
     * catch turns the event into a no-op.
     */
    private Emitter.Listener onUserKicked = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        String roomId = data.has("roomId") ? data.getString("roomId") : null;
                        String kickedUserId = data.has("kickedUserId") ?
                                data.getString("kickedUserId") :
                                null;
                        String kickedUserGuid = data.has("kickedUserGuid") ?
                                data.getString("kickedUserGuid") :
                                null;
                        String message = data.has("message") ?
                                data.getString("message") :
                                null;

                        kickUserFromRoom(roomId, kickedUserId, kickedUserGuid, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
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

    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    try {
                        username = data.getString("username");
                    } catch (JSONException e) {
                        return;
                    }

                    addTyping(username);
                }
            });
        }
    };

    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    try {
                        username = data.getString("username");
                    } catch (JSONException e) {
                        return;
                    }

                    removeTyping(username);
                }
            });
        }
    };

    /**
     * Handles sm_gift_send for this room: it shows the gift image, adds a line to the gift feed
     * and queues the gift on giftDisplay. gift_url, roomId, gender, username, nickName, gift,
     * special and code are required. qty is also required because of the getInt below. A missing
     * field ends processing in the catch.
     */
    private Emitter.Listener onGiftSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String giftUrl = data.getString("gift_url");
                        String roomId = data.getString("roomId");
                        int count = data.has("qty") ? data.getInt("qty") : 0;
                        String gender = data.getString("gender");
                        String username = data.getString("username");
                        String nickname = data.getString("nickName");
                        String giftId = data.getString("gift");
                        boolean isSpecial = data.getBoolean("special");
                        String giftName = data.getString("code");
                        String time = data.has("time") ? data.getString("time") : "";
                        String rank = data.has("rank") ? data.getString("rank") : "";

                        if (roomId != null && roomId.equalsIgnoreCase(mRoomID)) {
                            UserModel sender = new UserModel();
                            sender.setUsername(username);
                            sender.setNickname(nickname);
                            sender.setGender(gender);
                            sender.setRank(rank);

                            // The sender is told that their gift went through only when this
                            // broadcast arrives, not when the request in sendGift succeeds.
                            if (sender.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                                Toast.makeText(RoomActivity.this, "Gift successfully sent", Toast.LENGTH_SHORT).show();
                            }

                            GiftModel gift = new GiftModel();
                            gift.setGiftID(giftId);
                            gift.setGiftName(giftName);
                            gift.setGiftURL(giftUrl);

                            // qty doubles as a time in seconds. It is passed as the seconds
                            // argument of showGiftImageForBriefPeriod and as the queue item's
                            // time. For qty 5 the brief image is hidden 5000 ms later, and a
                            // special gift's feed line reads "Sent 5 seconds <code>".
                            int qty = data.getInt("qty");
                            // Both branches show the gift the same way. They differ only in the
                            // feed line: a special gift leaves out gender and rank and counts in
                            // seconds.
                            if (isSpecial) {
                                showGiftImageForBriefPeriod(qty, giftUrl, roomId, 1);
                                addMessageSpecialGiftSent(sender, gift, count, time);
                                showGiftOnQueue(qty, gift, roomId);
                            } else {
                                showGiftImageForBriefPeriod(qty, giftUrl, roomId, 1);
                                addMessageGiftSent(sender, gift, count, time);
                                showGiftOnQueue(qty, gift, roomId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Handles sm_lovecard_send. username and time are required, and the other fields default to
     * empty. addMessageLoveCard adds the line and, when the sender is this user, clears
     * onAttemptSendLoveCard so the next love card can be sent.
     */
    private Emitter.Listener onLoveCardSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String username = data.getString("username");
                        String time = data.getString("time");
                        String nickname = data.has("nickName") ? data.getString("nickName") : "";
                        String gender = data.has("gender") ? data.getString("gender") : "";
                        String rank = data.has("rank") ? data.getString("rank") : "";

                        UserModel sender = new UserModel();
                        sender.setUsername(username);
                        sender.setNickname(nickname);
                        sender.setGender(gender);
                        sender.setRank(rank);
                        addMessageLoveCard(sender, time);
                    } catch (JSONException e) {
                        // malformed payload is ignored
                    }
                }
            });
        }
    };

    /**
     * Handles sm_request_song. It appends the request as "<title> - <singer>" with status 0 and
     * hides the spinner that sendRequestSong showed. All four fields are required.
     */
    private Emitter.Listener onRequestSongSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String fromName = data.getString("from_name");
                        String singerName = data.getString("singer_name");
                        String songTitle = data.getString("song_title");
                        String time = data.getString("time");

                        RequestSong request = new RequestSong();
                        request.setTime(time);
                        request.setTitle(songTitle + " - " + singerName);
                        request.setPeople(fromName);
                        request.setStatus(0);

                        requestSongList.add(request);
                        requestSongAdapter.notifyDataSetChanged();
                        loadingRequestSong.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        // malformed payload is ignored
                    }
                }
            });
        }
    };

    /**
     * Handles sm_get_visitor, the answer to fetchVisitor. A user missing any of the eleven fields
     * is skipped on its own rather than failing the whole batch. The users kept are registered
     * visitors other than the host and this user, each added once.
     */
    private Emitter.Listener onGetVisitorSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        JSONArray users = data.getJSONArray("users");
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject eachUser = (JSONObject) users.get(i);
                            // only users carrying every field are taken
                            if (!eachUser.has("id") || !eachUser.has("rank") || !eachUser.has("username")
                                    || !eachUser.has("level") || !eachUser.has("reason")
                                    || !eachUser.has("group_id") || !eachUser.has("gender")
                                    || !eachUser.has("profile_picture") || !eachUser.has("group")
                                    || !eachUser.has("displayname") || !eachUser.has("guid")) {
                                continue;
                            }

                            String id = eachUser.getString("id");
                            String rank = eachUser.getString("rank");
                            String username = eachUser.getString("username");
                            String level = eachUser.getString("level");
                            String reason = eachUser.getString("reason");
                            String groupId = eachUser.getString("group_id");
                            String gender = eachUser.getString("gender");
                            String profilePicture = eachUser.getString("profile_picture");
                            String group = eachUser.getString("group");
                            String displayname = eachUser.getString("displayname");
                            String guid = eachUser.getString("guid");

                            // registered visitors other than the idol and the current user, each once
                            if (!group.equalsIgnoreCase("UNREGISTERED_USER")
                                    && group.equalsIgnoreCase("Visitor")
                                    && !id.equalsIgnoreCase(visitedUserId)
                                    && !id.equalsIgnoreCase(session.getUserAsModel().getId())
                                    && visitorUserSet.add(id)) {
                                VisitorUserModel visitor = new VisitorUserModel();
                                visitor.setId(id);
                                visitor.setRank(rank);
                                visitor.setUsername(username);
                                visitor.setLevel(level);
                                visitor.setReason(reason);
                                visitor.setGroup_id(groupId);
                                visitor.setGender(gender);
                                visitor.setGroup(group);
                                visitor.setDisplayname(displayname);
                                visitor.setProfile_picture(profilePicture);
                                visitor.setGuid(guid);
                                visitorUserList.add(visitor);

                                List<String> childCustom = new ArrayList<>();
                                childCustom.add(id);
                                countHeaderList++;
                            }
                        }

                        try {
                            visitorAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // adapter may not be ready yet
                        }
                        // Resets isLoadingVisitor, attaches the adapter again and rewrites the
                        // count from visitorUserList. The title therefore counts every visitor
                        // collected so far, not just this batch.
                        isLoadingVisitor = false;
                        visitorRv.setAdapter(visitorAdapter);
                        tvVisitor.setText(visitorUserList.size() + " Viewers");
                    } catch (JSONException e) {
                        // malformed payload is ignored
                    }
                }
            });
        }
    };

    /**
     * The chat input watchers post this 600 ms after the latest keystroke. It only clears mTyping.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mTyping) return;

            mTyping = false;
        }
    };

    /**
     * Shows the mission loaded by postIdolMissionNew. Fields that are not loaded yet are null and
     * appear as the text "null". The local RoomDialog shadows the field of the same name.
     */
    public void getMissionDialog() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        final Dialog RoomDialog = new Dialog(this);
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
        Glide.with(this).load(mission_gift_url).into(imgMission);
        RoomDialog.show();
    }


    /**
     * Builds and shows the profile dialog for the room host. Nothing is shown until mUserData is
     * set, since its id, friend status, name and VIP flag are read straight away.
     */
    public void getimageDialog() {
        if (mUserData == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        ImageDialog = new Dialog(this);
        ImageDialog.setContentView(R.layout.dialog_user_profile);
        ImageDialog.getWindow().setBackgroundDrawable(null);
        ImageDialog.setCanceledOnTouchOutside(true);

        ImageView cover    = (ImageView) ImageDialog.findViewById(R.id.backdrop);
        ImageView badgeVip = (ImageView) ImageDialog.findViewById(R.id.bgVip);
        ImageView btnReport = (ImageView) ImageDialog.findViewById(R.id.btn_report);
        FontTextView level = (FontTextView) ImageDialog.findViewById(R.id.lvl);
        FontTextView username = (FontTextView) ImageDialog.findViewById(R.id.nama_user);
        FontTextView tvAbout = (FontTextView) ImageDialog.findViewById(R.id.tvAbout);
        FontTextView friends = (FontTextView) ImageDialog.findViewById(R.id.friends);
        FontTextView follower = (FontTextView) ImageDialog.findViewById(R.id.follower);
        FontTextView following = (FontTextView) ImageDialog.findViewById(R.id.following);
        FontTextView tvfriend = (FontTextView) ImageDialog.findViewById(R.id.tvFriend);
        FontTextView tvfollow = (FontTextView) ImageDialog.findViewById(R.id.tvfollow);

        LinearLayout layout = (LinearLayout) ImageDialog.findViewById(R.id.llFriend);
        RecyclerView rvBillionaire = (RecyclerView) ImageDialog.findViewById(R.id.rvBillionaire);

        // The dialog is shown before its views are filled. The billionaire list, the counts and
        // the follow state fill in as their requests return.
        ImageDialog.show();

        // This first adapter wraps billionaireUserList as it stands. getTopBillionaire sets a new
        // adapter once fresh data arrives.
        VisitorAdapter adapter = new VisitorAdapter(this, billionaireUserList);
        rvBillionaire.setAdapter(adapter);
        final LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvBillionaire.setLayoutManager(ll);
        getTopBillionaire(rvBillionaire);

        // load friend, follower and following counts
        getInfoUserRoom(friends,follower,following);

        // Maps the server's friend status to friendStatus. The field is not reset first, so an
        // unknown string keeps the value from getIdolData or from an earlier dialog.
        switch (mUserData.getFriendStatus()){
            case "NOT_YET":
                //ADD FRIEND
                friendStatus = 2;
                break;
            case "WAITING":
                //ACCEPT REQUEST
                friendStatus = 4;
                break;
            case "REQUESTED":
                //CANCEL REQUEST
                friendStatus = 3;
                break;
            case "FRIEND":
                //UNFRIEND
                friendStatus = 1;
                break;
            case "BLOCK":
                friendStatus = 5;
                break;
        }

        // update friend button
        String friendBtnText = "";
        // Statuses 0 and 5 have no action. They leave the text empty and hide the button, which
        // keeps friendAction from being reached in those states.
        switch (friendStatus) {
            case 0: //NONE
                break;
            case 1: //FRIEND
                friendBtnText = "Unfriend";
                break;
            case 2: // Not_YET
                friendBtnText = "Add Friend";
                break;
            case 3: //REQUEST
                friendBtnText = "Cancel Request";
                break;
            case 4: // WAITING
                friendBtnText = "Accept Request";
                break;
            default:
        }

        if(friendBtnText.length()!=0){
            tvfriend.setText(friendBtnText);
        }else{
            // no friend action for this state
            tvfriend.setVisibility(View.GONE);
        }


        // update additional user info
        Glide.with(this).load(roomAvatar).into(cover);
        level.setText("Lv. " + idolLevel);
        // Falls back to the nickname when the display name is empty.
        username.setText(mUserData.getDisplayName().isEmpty() ? mUserData.getNickname(): mUserData.getDisplayName());
        tvAbout.setText(mUserData.getAbout());

        // The VIP badge shows only for the exact string "1".
        if(mUserData.getVip().equals("1"))
            badgeVip.setVisibility(View.VISIBLE);
        else
            badgeVip.setVisibility(View.GONE);

        LinearLayout follow = (LinearLayout) ImageDialog.findViewById(R.id.follow);
        // Fetches the host again and then checks the subscription. That check sets followed and
        // shows the follow button, or hides the button if the check fails.
        fetchData(follow, tvfollow);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the opposite of the current followed value. The counts are requested
                // again at once, alongside the action, so they may still show the earlier state.
                followAction(!followed, follow, tvfollow);
                getInfoUserRoom(friends,follower,following);
            }
        });
        tvfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendAction(mUserData.getId(), follow, tvfollow);
                getInfoUserRoom(friends,follower,following);
            }
        });

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The reason list is fetched fresh on each tap, and the report dialog opens only
                // when that fetch succeeds.
                fetchReportList();
            }
        });
    }


    public void getReportDialog(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        RoomDialog = new Dialog(this);
        RoomDialog.setContentView(R.layout.dialog_report_list);
        ListView lvReport = (ListView) RoomDialog.findViewById(R.id.lvReport);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, reasonList);
        lvReport.setAdapter(adapter);
        lvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Toast.makeText(RoomActivity.this, "Host reported!", Toast.LENGTH_SHORT).show();
                // Reason ids start at 1: the first row sends "1" and the third sends "3". The
                // toast appears before the request in postReport completes.
                int pos = position +1;
               postReport(session.getUserAsModel().getId(),mUserData.getId(),""+pos);
               RoomDialog.dismiss();
            }
        });
        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);

        RoomDialog.show();
    }

    // Fetch data
    private void fetchReportList() {
        // reasonList is replaced on every call. Each element of data is an object read only under
        // its one-based position: data[0] under "1" and data[2] under "3". An element without that
        // key throws, which stops the loop and the dialog is not shown.
        reasonList = new ArrayList<String>();
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.getReportList();
        homeBannerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    RoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if(success){
                                    JSONArray data = jsonObj.getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {

                                        final int j = i+1;
                                        JSONObject idolData = (JSONObject) data.get(i);
                                        String reason_id = idolData.getString(""+j);
                                        reasonList.add(reason_id);
                                    }getReportDialog();
                                }else{
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Failed fetching banner",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Sends the report about the host and shows the server's message whether the status is true or
     * false. Only a transport failure shows the fixed failure text.
     */
    private void postReport(String user_id,String host_id,String reason_id) {
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.postReportHost(user_id,host_id,reason_id);
        homeBannerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    RoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if(success){
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                }else{
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Failed fetching",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Chooses the friend endpoint from friendStatus: 1 unfriends, 2 adds, 3 cancels a request and
     * 4 accepts one. On success it posts the host guid on the bus through notifyWithGuid, and on a
     * false status it shows the server's message.
     */
    private void friendAction(final String targetID, final LinearLayout followButton, final FontTextView tvfollow) {
        String API = "";
        switch (friendStatus) {
            case 1: // FRIEND
                API = "friendUnfriend";
                break;
            case 2: //BLANK / NOT_YET
                API = "friendAdd";
                break;
            case 3: //REQUESTED
                API = "friendCancelRequest";
                break;
            case 4: // WAITING
                API = "friendAccept";
                break;
        }

        friendActionConnection = new Connection(RoomActivity.this, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            if (success) {
                                Toast.makeText(RoomActivity.this, "friend action taken successfully ", Toast.LENGTH_SHORT).show();
                                if(mUserData != null){
                                    notifyWithGuid(mUserData.getGuid());
                                }
                            } else {
                                String message = jsonObj.getString("message");
                                Toast.makeText(RoomActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void callBackOnFailed(Object value, int type) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Failed on doing friend action", Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener tryAgainListener) {

            }
        }, "https://beta.fanroom.example/index.php?r=api/" + API, false, 0, "Friend Action");
        // The request is authenticated with the session user's id and token. target_id is the host
        // id passed in.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", targetID);
        params.put("token", session.getUserAsModel().getToken());
        friendActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Fills billionaireUserList from the response and then sets a new adapter on the view,
     * replacing the one set when the dialog was built. The list is cleared first, so reopening the
     * dialog does not show users twice.
     */
    private void getTopBillionaire(final RecyclerView rvBillionaire) {
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> topBillionaireResults = idolService.getTopBillionaire(mUserData.getId());
        topBillionaireResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");
                        if(success){
                            JSONArray data = jsonObj.getJSONArray("data");
                            // Only element 3 of data is read. It must be an array of user objects,
                            // each with id, level, group_id, gender, nickname and profile_pict.
                            // The other VisitorUserModel fields are left blank. A false status
                            // leaves the list as it was.
                            JSONArray all = data.getJSONArray(3);
                            billionaireUserList.clear();

                            for (int i = 0; i < all.length(); i++) {


                                JSONObject idolData = (JSONObject) all.get(i);
                                String id = idolData.getString("id");
                                String level = idolData.getString("level");
                                String group_id = idolData.getString("group_id");
                                String gender = idolData.getString("gender");
                                String nickname = idolData.getString("nickname");

                                String profile_picture = idolData.getString("profile_pict");

                                VisitorUserModel vUser = new VisitorUserModel();
                                vUser.setId(id);
                                vUser.setRank("");
                                vUser.setUsername("");
                                vUser.setLevel(level);
                                vUser.setReason("");
                                vUser.setGroup_id(group_id);
                                vUser.setGender(gender);
                                vUser.setGroup("");
                                vUser.setDisplayname(nickname);
                                vUser.setProfile_picture(profile_picture);
                                vUser.setGuid("");

                                billionaireUserList.add(vUser);
                            }
                            billionaireAdapter = new VisitorAdapter(RoomActivity.this, billionaireUserList);
                            rvBillionaire.setAdapter(billionaireAdapter);
                            billionaireAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    // loads the friend count, then the follower count, then the following count
    private void getInfoUserRoom(final FontTextView friend, final FontTextView follower,final FontTextView following) {
        // Three requests run in sequence, each started from the previous one's success, so a false
        // status or transport failure at any step leaves the later counts unchanged. Each count is
        // the length of the returned data array.
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> infoUserResults = idolService.getFriendList(mUserData.getId());
        infoUserResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");
                        if(success){
                            JSONArray data = jsonObj.getJSONArray("data");
                            friend.setText(""+data.length());
                            APIService idolService = retrofit.create(APIService.class);

                            // The follower and following requests pass the string "1000000" as
                            // their second argument. The number shown is however many entries the
                            // response holds.
                            Call<ResponseBody> followerResults = idolService.getFriendFollower(mUserData.getId(),"1000000");
                            followerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
                                @Override
                                public void success(Result<ResponseBody> result) {
                                    try {
                                        final String jsonString = result.data.string();
                                        try {
                                            JSONObject jsonObj = new JSONObject(jsonString);
                                            boolean success = jsonObj.getBoolean("status");
                                            if(success){
                                                JSONArray data = jsonObj.getJSONArray("data");
                                                follower.setText(""+data.length());
                                                APIService idolService = retrofit.create(APIService.class);

                                                Call<ResponseBody> followerResults = idolService.getFriendFollowing(mUserData.getId(),"1000000");
                                                followerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
                                                    @Override
                                                    public void success(Result<ResponseBody> result) {
                                                        try {
                                                            final String jsonString = result.data.string();
                                                            try {
                                                                JSONObject jsonObj = new JSONObject(jsonString);
                                                                boolean success = jsonObj.getBoolean("status");
                                                                if(success){
                                                                    JSONArray data = jsonObj.getJSONArray("data");
                                                                    following.setText(""+data.length());
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(TwitterException exception) {
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure(TwitterException exception) {
                                }
                            });
                        }
                        else{
                            // Only this first step reports a failure message. The later steps fail
                            // silently.
                            String message = jsonObj.getString("message");
                            Toast.makeText(RoomActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }


    /**
     * Only the label changes: Unfollow when followed is true, Follow otherwise.
     */
    private void handleFollowingBtn(LinearLayout followButton, FontTextView tvfollow) {
        if (followed) {
            tvfollow.setText("Unfollow");

        } else {
            tvfollow.setText("Follow");
        }
    }

    /**
     * Fetches the host profile again and assigns mUserData on the callback's thread. It then
     * checks the subscription on the UI thread.
     */
    private void fetchData(final LinearLayout followButton, final FontTextView tvfollow) {
        session.fetchData(visitedUserId, this, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(UserModel result) {
                mUserData = result;
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkSubscription(followButton, tvfollow);
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The response's status field is read as the followed state itself, not as a success flag:
     * true means this user already follows the host. A parse error or a failed request hides the
     * follow button rather than showing a label whose state is unknown.
     */
    private void checkSubscription(final LinearLayout followButton, final FontTextView tvfollow) {
        checkSubscriptionConnection = new Connection(RoomActivity.this, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            followed = jsonObj.getBoolean("status");
                            followButton.setVisibility(View.VISIBLE);
                            handleFollowingBtn(followButton, tvfollow);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RoomActivity.this, "Failed on parsing data", Toast.LENGTH_SHORT).show();
                            followButton.setVisibility(View.GONE);
                        }
                    }
                });

            }

            @Override
            public void callBackOnFailed(Object value, int type) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Failed on check subscription", Toast.LENGTH_SHORT).show();
                        followButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener tryAgainListener) {

            }
        }, "https://beta.fanroom.example/index.php", false, 0, "Check Subscription");
        HashMap<String, String> params = new HashMap<>();
        // The route travels as the r query parameter because this request is a GET to the bare
        // index page.
        params.put("r", "api/IsSubscribedByUser");
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", visitedUserId);
        checkSubscriptionConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Posts the host guid as an EventNotifyGuid on the bus after a follow or friend change. Any
     * exception from posting is only logged.
     */
    private void notifyWithGuid(String guid) {
        try {
            EventNotifyGuid notifyGuid = new EventNotifyGuid();
            notifyGuid.setGuid(guid);
            mBus.post(notifyGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Follow or unfollow friend
	 */
	private void followAction(final boolean follow, final LinearLayout followButton, final FontTextView tvfollow){
		// Calls the subscribe endpoint when follow is true and the unsubscribe endpoint otherwise.
		// followed and the label change only after a true status, and the host guid is then posted
		// through notifyWithGuid. A false status shows the server's message.
		followActionConnection = new Connection(this, new ConnectionInterface() {

			@Override
			public void callBackOnConnect(Object value, int type) {

			}

			@Override
			public void callBackOnSuccess(Object value, int type) {
				final String jsonString = (String) value;
				RoomActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject jsonObj = new JSONObject(jsonString);
							boolean success = jsonObj.getBoolean("status");
							if (success){
								followed = follow;
								handleFollowingBtn(followButton, tvfollow);
								if (mUserData != null) {
									notifyWithGuid(mUserData.getGuid());
								}
							}else{
								String message = jsonObj.getString("message");
								Toast.makeText(RoomActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void callBackOnFinish(Object value, int type) {

			}

			@Override
			public void callBackOnFailed(Object value, int type) {
				RoomActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(RoomActivity.this, "Failed on " + (follow ? "followed" : "unfollowing"), Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void callBackBegin(Object value, int type) {

			}

			@Override
			public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

			}
		}, "https://beta.api.example/index.php?r=api/"+ (follow ? "UserSubscribe" : "UserUnSubscribe"), false, 0, "(Un)Follow Friend");
		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", session.getUserAsModel().getId());
		params.put("target_id", visitedUserId);
		params.put("token", session.getUserAsModel().getToken());
		followActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
	}

	/**
	 * Saves the room fields under the same keys that onCreate reads, so a recreated activity
	 * rejoins the same room.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("room_guid", selectedGuid);
		savedInstanceState.putString("room_user_id", visitedUserId);
		savedInstanceState.putString("room_user_name", visitedUserName);
		savedInstanceState.putBoolean("room_is_live", isLive);
		savedInstanceState.putString("room_avatar", roomAvatar);
		savedInstanceState.putString("room_display_name", idolNickname);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBus.register(this);
		setActiveChatMate();
		if (player != null){
			player.onResume();
		}
		if (!isInitialize){
			initialize();
		}
		if (isFramePublic){
			mInputMessageView.requestFocus();
		}else if (isFramePrivate){
			mInputPrivateMessageView.requestFocus();
		}
	}

	/**
	 * Clears the active chat mate, pauses the player and unregisters from the bus, the reverse of
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		deactiveChatMate();
		if (player != null) player.onPause();
		mBus.unregister(this);
		h.removeCallbacksAndMessages(this);
	}

	/**
	 * Undoes initialize() and onLogin. Each sm_* listener is removed under the event name it was
	 * added with, the poll handler, love card timer and gift handler are cleared, and each pending
	 * Connection is detached with setTarget(null) and then cancelled. Each cleanup step catches
	 * its own exception, so one failure does not stop the rest. Keep the removals in step with the
	 * addListener calls in initialize().
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// remove all sm_xxx listener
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

		h.removeCallbacksAndMessages(null);
		if (player != null) player.onDestroy();

		if (loveCardPollingTimer != null){
			loveCardPollingTimer.cancel();
			loveCardPollingTimer = null;
		}

		if (followActionConnection != null) {
			try {
				followActionConnection.setTarget(null);
				followActionConnection.cancel(true);
				followActionConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (friendActionConnection != null) {
			try {
				friendActionConnection.setTarget(null);
				friendActionConnection.cancel(true);
				friendActionConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (checkSubscriptionConnection != null) {
			try {
				checkSubscriptionConnection.setTarget(null);
				checkSubscriptionConnection.cancel(true);
				checkSubscriptionConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (giftQueueHandler != null)
			giftQueueHandler.removeCallbacksAndMessages(null);

		if (sendGiftConnection != null) {
			try {
				sendGiftConnection.setTarget(null);
				sendGiftConnection.cancel(true);
				sendGiftConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (requestSongConnection != null) {
			try {
				requestSongConnection.setTarget(null);
				requestSongConnection.cancel(true);
				requestSongConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (getAllSongConnection != null) {
			try {
				getAllSongConnection.setTarget(null);
				getAllSongConnection.cancel(true);
				getAllSongConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (sendPrivateMessageConnection != null) {
			try {
				sendPrivateMessageConnection.setTarget(null);
				sendPrivateMessageConnection.cancel(true);
				sendPrivateMessageConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (sendLoveCardConnection != null) {
			try {
				sendLoveCardConnection.setTarget(null);
				sendLoveCardConnection.cancel(true);
				sendLoveCardConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (getLoveCardConn != null) {
			try {
				getLoveCardConn.setTarget(null);
				getLoveCardConn.cancel(true);
				getLoveCardConn = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (timeLineConnection != null) {
			try {
				timeLineConnection.setTarget(null);
				timeLineConnection.cancel(true);
				timeLineConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (sendLikeConnection != null) {
			try {
				sendLikeConnection.setTarget(null);
				sendLikeConnection.cancel(true);
				sendLikeConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (sendUnlikeConnection != null) {
			try {
				sendUnlikeConnection.setTarget(null);
				sendUnlikeConnection.cancel(true);
				sendUnlikeConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (addFriendConnection != null) {
			try {
				addFriendConnection.setTarget(null);
				addFriendConnection.cancel(true);
				addFriendConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (notifyVisitorConnection != null) {
			try {
				notifyVisitorConnection.setTarget(null);
				notifyVisitorConnection.cancel(true);
				notifyVisitorConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (getUserPropertiesConnection != null) {
			try {
				getUserPropertiesConnection.setTarget(null);
				getUserPropertiesConnection.cancel(true);
				getUserPropertiesConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (postConnection != null) {
			try {
				postConnection.setTarget(null);
				postConnection.cancel(true);
				postConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();


		if (id == R.id.action_profile) {

			return false;
		}
		return false;
	}
	/**
	 * Leaving needs two presses within 2000 ms; the first only shows a toast and sets the flag.
	 * The second runs the default back handling and then either hides the gift layout when
	 * isGiftActive is true, or disconnects the shared socket and finishes.
	 */
	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			if (isGiftActive){
				YoYo.with(Techniques.SlideOutDown).duration(500).playOn(giftRootLayout);
				giftRootLayout.setVisibility(View.GONE);
				isGiftActive = false;
			}else{
				SocketSingleton.instance().disconnectSocket();
				finish();
			}
			return;
		}

		doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

		// Clears the flag 2000 ms after the first press, so a later press starts over.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	/**
	 * Receives the timeline item edited in CommentActivity and writes it back at position_ref. A
	 * value of -1 means no position was sent, and nothing changes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_COMMENT){
			int positionRef = data.getIntExtra("position_ref", -1);
			if (positionRef != -1){
				TimelineModel timelineUpdated = data.getParcelableExtra("timeline_data");
				timelines.set(positionRef, timelineUpdated);
				timelineAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * While the emoticon popup is open, any key closes it and restores the love card button, and
	 * the default handler is not called. For non-live rooms popupWindow is null, and the resulting
	 * exception falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		try{
			if (popupWindow.isShowing()){
				popupWindow.dismiss();
				setSendButton(false);
			}else{
				result = super.onKeyDown(keyCode, event);
			}
		}catch(Exception ex){
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Hides the soft keyboard using the focused view's window token. When no view has focus,
	 * nothing happens.
	 */
	private void hideKeyboard() {
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (player != null) player.onConfigurationChanged(newConfig);
	}

	/**
	 * One-time setup, run from the first onResume. The adapters, avatarUserSet and the session
	 * exist before the socket listeners are added, because those listeners use them. The listeners
	 * are in place before startSignIn emits cm_room_auth. Then come the views, either the live
	 * panels or the end-of-live placeholder, and retrofit, which postIdolMissionNew needs.
	 */
	private void initialize(){
		isInitialize = true;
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
		// onLogin and onRoomAuthSent both listen to sm_room_auth. The first sets up identity and
		// timers, and the second seeds the avatar grid.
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
		isGiftActive = false;

		initializeView();
		intializePublicChatView();
		checkKeyboardHeight(parentLayout);
		if (isLive){
			initializeVideoStream();
		}else{
			showVideoPlaceHolder();
		}
		LinearLayout btnExit = (LinearLayout)findViewById(R.id.btnExit);
		// The exit button closes the song request panel and marks the public panel as active
		// again.
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				frameRequestSong.setVisibility(View.GONE);
				isFramePublic = true;
			}
		});

		initializeRetrofit();
		getIdolData();
		initializeData();
		startSignIn();
		postIdolMissionNew();
	}

    /**
     * Looks up the views the room shares and builds the hide runnables for the gift and avatar
     * queues. The gift image and the avatar banner start hidden and appear only when something is
     * queued. The method ends by loading the host profile.
     */
    private void initializeView() {
        parentLayout = (RelativeLayout) findViewById(R.id.parent_view);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
        loadingView = (ProgressBar) findViewById(R.id.loadingView);
        loadingRequestSong = (ProgressBar) findViewById(R.id.loadingRequestSong);
        viewer = (TextView) findViewById(R.id.viewer);
        giftDisplay = (ImageView) findViewById(R.id.imageGift);
        giftDisplay.setVisibility(View.GONE);

        avatarImageView = (ImageView) findViewById(R.id.avatarImage);
        avatarImageView.setVisibility(View.GONE);
        avatarDisplayName = (TextView) findViewById(R.id.displayName);
        avatarDisplayName.setVisibility(View.GONE);
        pnEndLive = (RelativeLayout) findViewById(R.id.pnEndLiveStream);
        pnInfo1 = (LinearLayout) findViewById(R.id.pnInfo1);
        pnInfo2 = (LinearLayout) findViewById(R.id.pnInfo2);
        pnInfo3 = (LinearLayout) findViewById(R.id.pnInfo3);
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        hideDisplayImageRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
            }
        };

        // Ends the current gift and starts the next one. Example: with A queued for a visible time
        // of 3 and B for 5, A shows first. 3000 ms later A is removed and B is shown with a new
        // 5000 ms timer. After that the queue is empty and nothing more is posted.
        timeToHideGiftRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
                if(giftQueue.size() > 0) giftQueue.remove(0);

                if(giftQueue.size() > 0) {
                    Glide.with(self).load((giftQueue.get(0).getGift()).getGiftURL()).into(giftDisplay);
                    giftDisplay.setVisibility(View.VISIBLE);
                    giftQueueHandler = new Handler();
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable, giftQueue.get(0).getVisibleTime()* 1000);
                }
            }
        };

        // The same chain for entrance avatars, with a fixed 9000 ms for each avatar. Three avatars
        // queued together stay on screen for 27 seconds in total.
        hideAvatarViewRunnable = new Runnable() {
            @Override
            public void run() {
                avatarImageView.setVisibility(View.GONE);
                avatarDisplayName.setVisibility(View.GONE);
                if(avatarQueue.size() > 0) avatarQueue.remove(0);

                if(avatarQueue.size() > 0) {
                    Glide.with(RoomActivity.this).load(avatarQueue.get(0).getDisplayImage()).into(avatarImageView);
                    avatarDisplayName.setText(avatarQueue.get(0).getDisplayName());
                    avatarImageView.setVisibility(View.VISIBLE);
                    avatarDisplayName.setVisibility(View.VISIBLE);
                    avatarQueueHandler = new Handler();
                    avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 9000);
                }
            }
        };

        swipeRefreshTimeline = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_timeline);
        mMessagesView = (RecyclerView) findViewById(R.id.messages);
        mGiftMessagesView = (RecyclerView) findViewById(R.id.giftMessages);
        songRequestInput = findViewById(R.id.songRequestInput);
        frameRequestSong = findViewById(R.id.frameRequestSong);
        videoPlaceHolder = (ImageView) findViewById(R.id.videoPlaceHolder);
        // The visitor collections are created here; onGetVisitorSent and onUpdateRoomSent write
        // into them. The adapter set on visitorRv now is replaced by visitorAdapter in
        // initializeVisitorView.
        visitorUserList = new ArrayList<>();
        billionaireUserList = new ArrayList<>();
        visitorUserSet = new HashSet<>();
        visitorRv = (RecyclerView) findViewById(R.id.visitorListView);
        VisitorAdapter adapter = new VisitorAdapter(this,visitorUserList);
        visitorRv.setAdapter(adapter);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        visitorRv.setLayoutManager(ll);
        loadUserData();
    }

    /**
     * Switches to the end-of-live panel. It hides the chat layer and two of the info panels and
     * shows pnEndLive. The OK button set up in initializeView finishes the activity. The spinner
     * and overlay are hidden only when loadingView has already been looked up.
     */
    private void showVideoPlaceHolder() {
        if( loadingView != null) {
            loadingView.setVisibility(View.GONE);
            showOverlay(false);
        }
        chatRootLayout.setVisibility(View.GONE);
        pnEndLive.setVisibility(View.VISIBLE);
        pnInfo1.setVisibility(View.GONE);
        pnInfo2.setVisibility(View.GONE);
    }

    /**
     * Sets up the emoticon popup, the song request panel and the visitor strip for a live room. If
     * any step throws, the exception is logged, the later steps are skipped and a toast is shown.
     */
    private void initializeVideoStream()
    {
        try {
            initializeEmoticonFeature();
            initializeRequestSongView();
            initializeVisitorView();
        }
        catch(Exception ex){
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Failed initialize video stream", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The love card count starts at 0. getUserPropertiesNew and fetchLoveCard replace it with the
     * server's value.
     */
    private void initializeData(){
        setLoveCardCounter(0);
    }

    /**
     * Builds the emoticon popup. The keyboard_height dimension gives a starting height until a
     * real keyboard is measured. The popup is created non-focusable so the chat input keeps focus
     * while emoticons are tapped.
     */
    private void initializeEmoticonFeature() {
        float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        changeKeyboardHeight((int) popUpheight);

        //TODO: emoticon at this moment is combined as 1 page
        //TODO: assuming 1 page only currently

        ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        pager.setOffscreenPageLimit(3);

        ArrayList<ArrayList<String>> emoticons = new ArrayList<>();
        ArrayList<String> emotioconInAPage = new ArrayList<>();

        Iterator<Map.Entry<String, String>> emoticonMapIterator = IdolinkzSingleton.getInstance().emoticonCodeMap.entrySet().iterator();
        while(emoticonMapIterator.hasNext()) {
            Map.Entry<String, String> pair = emoticonMapIterator.next();
            String emoticonName = pair.getKey();
            emotioconInAPage.add(emoticonName);
        }

        int numberOfPage = 1;
        for (int i = 0; i < numberOfPage; i++) {
            emoticons.add(emotioconInAPage);
        }

        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, this, emoticons);
        pager.setAdapter(adapter);

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) popUpView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.White));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_emoticon, R.id.tabIcon);
        mSlidingTabLayout.setViewPagerAndHideIfSinglePager(pager);

        popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT,keyboardHeight, false);

        ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
        // Holding the backspace icon repeats through RepeatListener. Each repeat sends a
        // KEYCODE_DEL key event to the input that isFramePublic selects, so it deletes the same
        // way the soft keyboard's delete key does.
        backSpace.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                (isFramePublic ? mInputMessageView : mInputPrivateMessageView).dispatchKeyEvent(event);
            }
        }));

        // Dismissing the popup also hides the cover that reserved its space.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emoticonsCover.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Estimates the soft keyboard's height on each layout pass as the root view height minus the
     * bottom of the visible frame. Example: a 1920 px root with the visible bottom at 1200 px
     * gives 720, so the keyboard counts as visible and keyboardHeight becomes 720. When the value
     * next drops to 0, the fall of more than 50 px dismisses the emoticon popup.
     */
    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = parentLayout.getRootView().getHeight();
                        int heightDifference = screenHeight - (r.bottom);

                        // The try absorbs the null popupWindow of non-live rooms.
                        if (previousHeightDiffrence - heightDifference > 50) {
                            try {
                                popupWindow.dismiss();
                                setSendButton(false);
                            } catch (Exception e) {

                            }
                        }

                        previousHeightDiffrence = heightDifference;
                        // A difference of 100 px or less counts as no keyboard, so small insets do
                        // not count as a keyboard.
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
     * Values of 100 px or less are ignored, which keeps the last real height. The cover is resized
     * to the same height, so the popup shown at the bottom sits over the cover and not over the
     * input.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) {
            keyboardHeight = height;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
                    emoticonsCover.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Wires the public chat: both message lists, the input with its send and typing handling, and
     * the emoticon, gift, song and love card buttons. It needs initializeView to have looked up
     * mMessagesView and mGiftMessagesView, and initialize to have created the adapters.
     */
    private void intializePublicChatView(){
        mMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mMessagesView.setAdapter(mAdapter);
        // Touching either message list hides the keyboard and the emoticon popup. Returning false
        // lets the list still scroll.
        mMessagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isKeyBoardVisible) {
                    hideKeyboard();
                }
                if (popupWindow.isShowing()) {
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
                if (isKeyBoardVisible) {
                    hideKeyboard();
                }
                if (popupWindow.isShowing()) {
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
                try {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }

                    setSendButton(false);
                }
                catch(Exception e){}
            }
        });

        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // IME_ACTION_UNSPECIFIED is accepted as well, so an Enter key that reports no
                // specific action also sends.
                if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    attemptSend();
                    return true;
                }
                return false;
            }
        });

        mInputMessageView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing is tracked only after login and while the socket is connected.
                // onTypingTimeout clears the flag 600 ms after the last change.
                if (null == mUsername) return;
                if (! SocketSingleton.instance().isSocketConnected()) return;

                if (!mTyping) {
                    mTyping = true;
                }

                mTypingHandler.removeCallbacks(onTypingTimeout);
                mTypingHandler.postDelayed(onTypingTimeout, 600);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        giftRootLayout = (LinearLayout) findViewById(R.id.giftRootLayout);
        ImageView emotButton = (ImageView) findViewById(R.id.emot_button);
        emotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Toggles the popup. When the keyboard is down, emoticonsCover is shown to
                    // reserve the keyboard's space at the bottom; when the keyboard is up, the
                    // popup sits over the keyboard's area. While the popup is open, the love card
                    // button acts as send.
                    if (!popupWindow.isShowing()) {
                        popupWindow.setHeight(keyboardHeight);
                        if (isKeyBoardVisible) {
                            emoticonsCover.setVisibility(View.GONE);
                        } else {
                            emoticonsCover.setVisibility(View.VISIBLE);
                        }

                        popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                        setSendButton(true);
                    } else {
                        popupWindow.dismiss();
                        setSendButton(false);
                    }
                }catch (Exception ex){}
            }
        });

        View giftButton = findViewById(R.id.gift);
        View songButton = findViewById(R.id.song);

        songButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewRequestSongFrame();
            }
        });

        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isKeyBoardVisible) {
                    hideKeyboard();
                }

                try {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        setSendButton(false);
                        emoticonsCover.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }

                // Closes the keyboard and popup first, then opens the gift picker with the user's
                // id and token. A chosen gift goes to sendGift, and dismissing the picker gives
                // focus back to the chat input.
                giftPopup = new GiftPopup();
                GiftPopup.showGiftPopup(self, new GiftInterface() {

                    @Override
                    public void onSelectGift(GiftModel selectedGift) {

                    }

                    @Override
                    public void onSendGift(GiftModel selectedGift, int qty) {
                        sendGift(selectedGift, qty);
                    }

                    @Override
                    public void onGiftPopUpDismissed() {
                        mInputMessageView.requestFocus();
                    }
                }, session.getUserAsModel().getId(), session.getUserAsModel().getToken());
            }
        });

        loveCardButton = findViewById(R.id.loveCardButton);
        tvLoveCardCounter = (TextView)findViewById(R.id.loveCardCounter);
        loveCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button normally sends a love card, but sends the chat message while the
                // emoticon popup is open.
                if(!sendButton) {
                    sendLoveCard();
                }else{
                    attemptSend();
                }
            }
        });
    }
    /**
     * Switches the love card button between its send look and its like look, and hides the counter
     * while it acts as send. sendButton records which role the button has.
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

    private void initializePrivateChatView() {
        mPrivateMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mPrivateMessagesView.setAdapter(mAdapterPrivate);

        mPrivateMessagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isKeyBoardVisible) {
                    hideKeyboard();
                }
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                setSendButton(false);
                return false;
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chatBox = layoutInflater.inflate(R.layout.chat_box, null);
        mInputPrivateMessageView = (EditText) chatBox.findViewById(R.id.message_input);

        mInputPrivateMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                setSendButton(false);
            }
        });

        mInputPrivateMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_SEND) {
                    sendPrivateMsgThroughAPI();
                    return true;
                }
                return false;
            }
        });

        mInputPrivateMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null == mUsername) return;
                if (!SocketSingleton.instance().isSocketConnected()) return;
                if (!mTyping) {
                    mTyping = true;
                }

                mTypingHandler.removeCallbacks(onTypingTimeout);
                mTypingHandler.postDelayed(onTypingTimeout, 600);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView sendButton = (ImageView) chatBox.findViewById(R.id.send_button);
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
                if (!popupWindow.isShowing()) {

                    popupWindow.setHeight(keyboardHeight);

                    if (isKeyBoardVisible) {
                        emoticonsCover.setVisibility(LinearLayout.GONE);
                    } else {
                        emoticonsCover.setVisibility(LinearLayout.VISIBLE);
                    }
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                    setSendButton(true);

                } else {

                    popupWindow.dismiss();
                    setSendButton(false);
                }
            }
        });
    }

    /**
     * Sets up the song request panel. A host viewing their own room cannot request songs, so the
     * input is hidden when the session user id equals visitedUserId. The request list is then
     * loaded for the host.
     */
    private void initializeRequestSongView() {
        loadingRequestSong.setVisibility(View.GONE);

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
            public void onClick(View v) {
                String songName = String.valueOf(songNameTextView.getText());
                String singerName = String.valueOf(singerNameTextView.getText());
                // Both names must be non-empty and must not be the literal text "null". The fields
                // are cleared whether or not the request was sent.
                if(songName != null && !songName.isEmpty() && !songName.equals("null") && singerName != null && !singerName.isEmpty() && !singerName.equals("null")){
                    loadingRequestSong.setVisibility(View.VISIBLE);
                    sendRequestSong(songName, singerName);
                } else{
                    Toast.makeText(RoomActivity.self, "Song & Singer name cannot empty!", Toast.LENGTH_SHORT).show();
                }
                songNameTextView.setText("");
                singerNameTextView.setText("");
            }
        });
        initializeRetrofit();
        sendGetAllSongListNew(visitedUserId);
    }

    private void initializeAvatarView() {
    }

    /**
     * Creates the viewer adapter over visitorUserList, shows the current count and asks for up to
     * 100 visitors.
     */
    private void initializeVisitorView() {
        countHeaderList = 0;
        visitorAdapter = new VisitorAdapter(this, visitorUserList);
        tvVisitor.setText(String.valueOf(visitorUserList.size())+" Viewers");
        visitorRv.setAdapter(visitorAdapter);

        fetchVisitor(0, 100);
    }

    private void viewPublicFrame() {
        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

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

    private void viewPrivateFrame() {
        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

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
     * Shows the song request panel after closing the emoticon popup. The empty-list toast is not
     * shown while the request spinner is visible.
     */
    private void viewRequestSongFrame() {
        try {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                setSendButton(false);
                emoticonsCover.setVisibility(LinearLayout.GONE);
            }
        } catch (Exception e) {
        }
        isFramePublic = false;
        isFramePrivate = false;
        isFrameRequestSong = true;
        isFrameVisitor = false;
        isFrameTimeline = false;
        isFrameAvatar = false;

        frameRequestSong.setVisibility(View.VISIBLE);
        if (loadingRequestSong.getVisibility() != View.VISIBLE) {
            if(requestSongList != null){
                if (requestSongList.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RoomActivity.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    private void viewTimelineFrame() {

        if (isKeyBoardVisible) {
            hideKeyboard();
        }

        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(LinearLayout.GONE);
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
        if (loadingTimelineList.getVisibility() != View.VISIBLE) {
            if(timelines != null){
                if (timelines.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RoomActivity.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void viewAvatarFrame() {

        if (isKeyBoardVisible) {
            hideKeyboard();
        }

        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(LinearLayout.GONE);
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
        if (avatarGridList != null){
            if (avatarGridList.size() == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else{
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivity.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void viewVisitorFrame() {

        if (isKeyBoardVisible) {
            hideKeyboard();
        }

        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(LinearLayout.GONE);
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
        if (loadingVisitorList.getVisibility() != View.VISIBLE) {
            if(visitorUserList != null){
                if (visitorUserList.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RoomActivity.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Stores the count and updates the counter text on the UI thread, so it can be called from any
     * thread. The check is on the current value, not on the new one, so once a negative count is
     * stored, later calls leave it as it is.
     */
    private void setLoveCardCounter(int counter) {
        if (loveCardCounter >= 0) {
            loveCardCounter = counter;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.loveCardCounter)).setText(String.valueOf(loveCardCounter));
                }
            });
        }
    }

    /**
     * With no love cards left, this only shows a toast; otherwise attemptSendLoveCardNew sends
     * one.
     */
    private void sendLoveCard() {
        if (loveCardCounter > 0) {
            attemptSendLoveCardNew();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Your thumbs is empty", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Log line of type 1 holding only text, scrolled into view.
     */
    private void addLog(String message) {
        mMessages.add(new Message.Builder(1)
                .message(message).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    /**
     * Log line of type 1 with the user's name, gender and rank, as used for room entrances. The
     * rank is stored through vip().
     */
    private void addLog(String displayName, String message, String gender, String rank) {
        mMessages.add(new Message.Builder(1)
                .message(message).gender(gender).vip(rank).username(displayName).build()
        );
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void addParticipantsLog(int numUsers) {
        addLog(getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers));
    }

    /**
     * Public chat line of type 0. The adapter is told about the single inserted row, so only that
     * row is bound, and the list then scrolls to it.
     */
    private void addMessage(String username, String message, String time, String gender, String rank) {
        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(rank).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    /**
     * Targeted chat line of type 0, which adds the recipient's name, gender and rank.
     */
    private void addMessage(String username, String message, String time, String gender, String rank, String toDisplayName, String toGender, String toRank) {
        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(rank).toDisplayName(toDisplayName).toGender(toGender).toVip(toRank).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    /**
     * Private chat line of type 0 in mPrivateMessages, added by onPrivateChatReceived.
     */
    private void addMessagePrivate(String username, String message, String time) {
        mPrivateMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).build());
        mAdapterPrivate.notifyItemInserted(mPrivateMessages.size() - 1);
        scrollToBottomPrivate();
    }

    /**
     * Adds a type 3 line reading "Sent 1 thumb", one love card per event. If the sender's username
     * is this user's, the in-flight flag from attemptSendLoveCardNew is cleared so that another
     * love card can be sent.
     */
    private void addMessageLoveCard(UserModel sender, String time) {
        if(sender != null){
            try{
                if(sender.getUsername().equalsIgnoreCase(mUsername)){
                    onAttemptSendLoveCard = false;
                }
                mMessages.add(new Message.Builder(3)
                        .username(sender.getNickname()).message("Sent 1 thumb").time(time).gender(sender.getGender()).vip(sender.getRank()).build());
                mAdapter.notifyItemInserted(mMessages.size() - 1);
                scrollToBottom();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Feed line for a normal gift: a count of 3 gives "Sent 3 <gift name>". Nothing is added for a
     * count of 0 or less.
     */
    private void addMessageGiftSent(UserModel sender, GiftModel gift, int count, String time) {
        if(sender != null && gift != null && count > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4)
                        .username(sender.getNickname()).message("Sent " + count + " " + gift.getGiftName()).time(time).gender(sender.getGender()).vip(sender.getRank()).build());
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                mGiftMessagesView.scrollToPosition(mGiftMessages.size() - 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Feed line for a special gift, where the count is read as seconds: a count of 10 gives "Sent
     * 10 seconds <gift name>". The line has no gender or rank.
     */
    private void addMessageSpecialGiftSent(UserModel sender, GiftModel gift, int count, String time){
        if(sender != null && gift != null && count > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4)
                        .username(sender.getNickname()).message("Sent " + count + " seconds " + gift.getGiftName()).time(time).build());
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                mGiftMessagesView.scrollToPosition(mGiftMessages.size() - 1);
            } catch (Exception ex) {
                ex.printStackTrace();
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

    /**
     * Works in two steps. The gold check request pays for the gift, and only if its status is true
     * is cm_gift_send emitted with the full gift details. This activity shows the gift only when
     * an sm_gift_send event arrives in onGiftSent.
     */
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

                            // A non-empty gold_balance is passed to the gift popup. A value that
                            // Long.parseLong rejects is logged and ignored.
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

                                // Category 3 is sent as special at position 1, category 2 as
                                // normal at position 2, and any other category as normal at
                                // position 1.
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

                                // The time is the device's local hour and minute, for example
                                // "14:05".
                                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                                giftJSON.put("time",dateFormat.format(new Date()).toString());

                                SocketSingleton.instance().emit("cm_gift_send", giftJSON);

                                boolean is_running_text = false;

                                try{

                                    // When the response sets is_running_text, its
                                    // running_text_data is passed on as cm_running_text. A failure
                                    // here is only logged and does not affect the gift already
                                    // emitted.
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

            }, "https://backend.example/index.php?r=api/GiftCheckGold", false, 0, "Checking Gold");
            // The gold check is authenticated with the token of loggedInUser, and id and qty
            // identify the gift and the amount.
            HashMap<String,String> postList = new HashMap<>();
            postList.put("id",sentgift.getGiftID());
            postList.put("qty",String.valueOf(qty));
            postList.put("from",session.getUserAsModel().getId());
            postList.put("to",visitedUserId);
            postList.put("token",loggedInUser.getToken());
            sendGiftConnection.asyncConnectRequest(postList, RestClient.RequestMethod.POST);

        }

    }

    /**
     * Asks the room for a page of visitors over the socket. A negative offset or limit, or a
     * disconnected socket, means nothing is sent. onGetVisitorSent merges the answer into the
     * existing list instead of replacing it, so repeated polls do not duplicate visitors.
     */
    private void fetchVisitor(final int offset, final int limit){
        if(offset >= 0 && limit >= 0){
            if (SocketSingleton.instance().isSocketConnected()) {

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
     * Shows the spinner and registers the request over HTTP. On a true status it emits
     * cm_request_song on the UI thread; the spinner is hidden when the matching sm_request_song
     * arrives or the list reloads. A false status or a failed request shows a message and hides
     * the spinner.
     */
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

            }, "https://backend.example/index.php?r=api/RequestSong", false, 0, "Request Song");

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


    /**
     * Loads every request for idol_id and replaces requestSongList with the result. Each status
     * string is parsed as an int. The spinner is hidden on a true status, on a false status and on
     * a transport failure.
     */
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

    /**
     * Sends the public chat line over the socket. Nothing is added to mMessages here; the line
     * appears when an sm_chat_message arrives in onNewMessage. Before login, or while the socket
     * is disconnected, the input is left untouched.
     */
    private void attemptSend() {
        if (mUsername == null) {
            return;
        }

        if (!SocketSingleton.instance().isSocketConnected()) {
            return;
        }

        mTyping = false;
        String message = mInputMessageView.getText().toString().trim();
        // Emptiness is checked on the trimmed text, but the text that is sent is rebuilt from the
        // input by getEmoticonPlainString and then filtered by censorship.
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
            // target 0 marks a public line, which is the value onNewMessage checks for.
            chatJSON.put("target",0);
            chatJSON.put("rank",session.getUserAsModel().getRank());
            SocketSingleton.instance().emit("cm_chat_message", chatJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * Takes a private message the server has already stored and posts it on the bus as an
     * EventSendPrivateChat, then clears the private input. Nothing happens while the socket is
     * down.
     */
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

    /**
     * Private chat is allowed for VIP users, or when friendStatus is 1. An empty input only puts
     * focus back on the field and sends nothing. Otherwise the censored text is posted, and on a
     * true status the stored message's ids and sender data go to attemptSendPrivate.
     */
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

            }, "https://backend.example/index.php?r=api/sendPrivateMessage", false, 0, "Checking Gold");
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

    /**
     * Builds a new Retrofit instance with a Gson converter on each call. Every APIService call in
     * this activity creates its service from whichever instance is current.
     */
    private void initializeRetrofit(){
        retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

    /**
     * Sends one love card, with the current counter as a string parameter. onAttemptSendLoveCard
     * blocks a second send until this one resolves. Failures clear it at once, but a success keeps
     * it set until this user's own sm_lovecard_send comes back.
     */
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

                            // The new balance is read from the key lovacard_balance, spelled that
                            // way, and only when data is present.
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
                                onAttemptSendLoveCard = false;
                            }

                        } else {
                            // With the socket down the card is not announced, and the flag is
                            // cleared because no sm_lovecard_send from this send will follow.
                            onAttemptSendLoveCard = false;
                        }

                    } else {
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
                        Toast.makeText(self,"Error in sending thumb",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Refreshes the session user's avatar, idol list, level, rank and love card count from the
     * server. A false status changes nothing, and parse errors are only logged.
     */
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
                                // Any non-null vip value becomes the rank "vip". A missing or null
                                // vip becomes an empty rank, which updateRank stores below.
                                String vip = data.has("vip") ? data.isNull("vip") ? "" : "vip" : "";
                                JSONArray idolArray = data.has("idol_list") && !data.isNull("idol_list") ? data.getJSONArray("idol_list") : null;
                                String idolList = "";
                                if (idolArray != null) {
                                    for (int i = 0; i < idolArray.length(); i++) {
                                        // Joins the idol ids with commas, so ["12", "34"] becomes
                                        // "12,34". A missing or null list is stored as an empty
                                        // string.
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
                                        // A balance that is not a whole number is logged, and the
                                        // counter keeps its value.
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

    /**
     * Reads data.total from the love card check and stores it as the counter. setLoveCardCounter
     * posts its own UI update, so this callback does not need to switch threads.
     */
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
        }, "https://beta.fanroom.example/index.php?r=api/CheckLovecard", false, 0, "Checking Gold");

        HashMap<String, String> params = new HashMap<>();
        params.put("from", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        getLoveCardConn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * The TimerTask runs on the Timer's own thread, so each tick moves to the UI thread before
     * fetching. The first tick fires immediately because the initial delay is 0.
     */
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

    /**
     * Emits cm_room_auth to join the room, and the reply arrives as sm_room_auth in onLogin and
     * onRoomAuthSent. An empty selectedGuid falls back to a fixed room id. The user joins as a
     * Bodyguard when isBodyguard returns true and as a Visitor otherwise; onGetVisitorSent filters
     * on that group. level is always sent as "0".
     */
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

    /**
     * Shows one image in giftDisplay for a number of seconds and ignores other rooms. The pending
     * hide is removed first, so only the latest call's timer counts: a 4 s gift followed one
     * second later by a 2 s gift hides the view 2000 ms after the second call.
     */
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

    /**
     * Appends the gift and starts the display chain only when it is the first item in the queue.
     * Later gifts wait for timeToHideGiftRunnable, which shows each one for its queue item's
     * visible time.
     */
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

    /**
     * Queues an entrance avatar for this room. An entry needs a non-empty image and a non-null
     * name. Only an entry that lands in an empty queue starts the 9000 ms chain; later entries
     * wait for hideAvatarViewRunnable.
     */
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

    /**
     * Called after each insert so that the newest line is in view.
     */
    private void scrollToBottom() {
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private void scrollToBottomPrivate() {
        mPrivateMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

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

    /**
     * Opens CommentActivity for one post and passes the post and its position. onActivityResult
     * uses position_ref to put the edited post back.
     */
    @Override
    public void onComment(int position) {
        Intent commentPage = new Intent(self, CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        self.startActivityForResult(commentPage, REQUEST_COMMENT);
    }

    /**
     * Marks the post as liked and raises its count locally before sending the like, so the list
     * updates straight away. The response's status is read but does not change the list.
     */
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
        }, "https://beta.fanroom.example/index.php?r=api/like", false, 0, "Like Timeline");

        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendLikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * The reverse of onLike: it clears the like and lowers the count locally, then sends the
     * unlike request for the same oid and omodel.
     */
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
        }, "https://beta.fanroom.example/index.php?r=api/unlike", false, 0, "Like Timeline");

        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendUnlikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Inserts the tapped emoticon at the cursor of the input that isFramePublic selects.
     * Html.fromHtml turns an img tag into an image span. The ImageGetter supplies the GifDrawable
     * already shown in the grid, at its intrinsic size, so the image is not loaded again.
     */
    @Override
    public void keyClickedIndex(final String imageSrc, final GifImageView emoticon) {
        final EditText chatBox = (isFramePublic) ? mInputMessageView : mInputPrivateMessageView;
        try {
            // heightConstraint is the input's height less 30 dp, or 30 when that cannot be
            // measured.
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
                }, "https://beta.fanroom.example/index.php?r=api/friendAdd", true, 0, "Sending friend request...");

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
     * Tells the visitor endpoint that this user entered the host's room. The response is parsed
     * but nothing is done with it, and any exception is only logged.
     */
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

    /**
     * Acts only when the kick is for this room and names this user. In that case it leaves with
     * the server's message, or with the default kicked text when there is none. Any exception,
     * such as one from a null roomId, is logged and ignored.
     */
    private void kickUserFromRoom(String roomId, String kickedUserId, String kickedUserGuid, String message) {
        try {
            if (roomId.equalsIgnoreCase(mRoomID)) {
                if (session.getUserAsModel().getId().equalsIgnoreCase(kickedUserId)) {
                    exitThisRoomWithMessage(message == null ? getString(R.string.default_kicked_from_room_message) : message);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the kick reason to the caller under room_kicked_reason on the launch Intent, with
     * result code 25 (KICKED_FROM_ROOM), and closes the room.
     */
    private void exitThisRoomWithMessage(String message) {
        final Intent intent = getIntent();
        intent.putExtra("room_kicked_reason", message);

        setResult(25, intent);
        finish();
    }

    // MARK: Visitor context menu and Events

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the visitor list gets this menu, and its kick item is visible only to the host's
        // bodyguards.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.visitorListView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_visitor_list, menu);
            menu.findItem(R.id.kick).setVisible(isBodyguard() == true);
        }
    }

    /**
     * The menu position indexes visitorUserList directly, so the list and the view must stay in
     * the same order.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        boolean bResult = true;

        switch (item.getItemId()) {
            case R.id.view_profile:
                viewVisitorProfile(visitorUserList.get(info.position));
                break;
            case R.id.private_chat:
                checkPrivateChatWithVisitor(visitorUserList.get(info.position));
                break;
            case R.id.kick:
                kickVisitor(visitorUserList.get(info.position));
                break;
            default:
                bResult = super.onContextItemSelected(item);
                break;
        }

        return bResult;
    }

    /**
     * Check if current user is visited person's bodyguard
     */
    private boolean isBodyguard() {
        // A user is the host's bodyguard when their group id is "3" and the host's id is in their
        // idol list. For example, group "3" with idols 7 and 12 guards host 12 but not host 5. Any
        // exception gives false.
        boolean bResult = false;

        try {
            if (session.getUserAsModel().getGroupId().equalsIgnoreCase("3")) {
                String[] arrIdolList = session.getUserAsModel().getIdolListArray();

                if (arrIdolList != null) {
                    for (String idol : arrIdolList) {
                        try {
                            if (idol.equalsIgnoreCase(visitedUserId)) {
                                // current user is visited person's bodyguard
                                return true;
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

        return bResult;
    }

    /**
     * Open visitor profile
     */
    public void viewVisitorProfile(VisitorUserModel visitor) {
        // Opens the profile screen with the visitor's id. A failure is logged and reported in a
        // toast.
        try {
            Intent intent = new Intent(RoomActivity.this, OtherUserprofileActivity.class);
            intent.putExtra("id", visitor.getId());
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Can not view profile.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Do checking before open private chat
     */
    public void checkPrivateChatWithVisitor(VisitorUserModel visitor) {
        // VIP users open the chat directly. Other users fetch the visitor's data and may chat only
        // when the friend status is FRIEND. Any other status, an unknown string or a null result
        // shows the friend-or-VIP dialog.
        try {
            if (session.getUserAsModel().getRank() != null && session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {
                //If user is vip.
                privateChatWithVisitor(visitor);
            } else {
                session.fetchData(visitor.getId(), RoomActivity.this, new UserSessionManager.FetchDataCallback() {
                    @Override
                    public void onSuccess(UserModel userData) {
                        boolean isFriend = false;

                        if (userData != null) {
                            int visitorFriendStatus = 0;
                            switch (userData.getFriendStatus()) {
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
                                default:
                                    break;
                            }

                            if (visitorFriendStatus == 1)
                                // already friend
                                isFriend = true;
                        }
                        if (isFriend) {
                            // already friend
                            privateChatWithVisitor(visitor);
                        } else {
                            // not friend and not vip
                            new AlertDialog.Builder(RoomActivity.this)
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
                                Toast.makeText(RoomActivity.this, "Can not open private chat.\nError while getting visitor data.", Toast.LENGTH_SHORT).show();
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
     * Open private chat
     */
    private void privateChatWithVisitor(VisitorUserModel visitor) {
        // Reuses an existing conversation when a stored private message has this visitor's user
        // id, passing that message's id as message_id; otherwise message_id is empty. A broken
        // entry is skipped without stopping the search.
        try {
            String messageId = "";
            ArrayList<PrivateMessageModel> list = PrivateMessageModel.loadAllPrivateMessage(this);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        if (list.get(i).getUserId().equalsIgnoreCase(visitor.getId())) {
                            // Found item
                            messageId = list.get(i).getId();
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            Intent intent = new Intent(RoomActivity.this, PrivateChatActivity.class);
            intent.putExtra("message_id", messageId);
            intent.putExtra("chatmate_id", visitor.getId());
            intent.putExtra("chatmate_guid", visitor.getGuid());
            intent.putExtra("chatmate_nickname", visitor.getDisplayname());
            intent.putExtra("chatmate_avatar", visitor.getProfile_picture());
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Can not open private chat.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Show kick user pop up and make API calling
     */
    public void kickVisitor(VisitorUserModel visitorToKick) {
        // Only the host's bodyguards may kick, and never a VIP. Confirming the popup calls the
        // kick API with the chosen reason and duration.
        if (isBodyguard()) {
            // Current user is visited person's bodyguard
            try {
                if (!visitorToKick.getRank().equalsIgnoreCase("vip")) {
                    kickUserPopup = new KickUserPopup(this, visitorToKick);
                    kickUserPopup.setCallback(new KickUserPopup.KickUserCallback() {
                        @Override
                        public void onKickedConfirmed(VisitorUserModel userToKick, String reason, String duration) {
                            // Call API
                            callKickUserAPIWithVisitorData(userToKick, reason, duration);
                        }
                    });
                    kickUserPopup.show();
                } else {
                    // Can not kick other vip
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RoomActivity.this, "VIP can't be kicked", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                /* Logger */
                Crashlytics.log(Log.ERROR, "MyApp", ex.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Can not kick visitor.\nError occurred.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // Current user is not visited person's bodyguard
            Toast.makeText(this, "Sorry you don't have permission to kick visitor!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calling API to kick user from room
     *
     * @param kickedUser kicked user information
     * @param reason     reason
     * @param duration   duration
     */
    private void callKickUserAPIWithVisitorData(final VisitorUserModel kickedUser, final String reason, final String duration) {
        // After a true status, notifyKickedUser announces the kick over the socket. A false status
        // shows the server's message.
        try {
            kickUserConnection = new Connection(this, new ConnectionInterface() {
                @Override
                public void callBackOnSuccess(Object object, int id) {
                    final String jsonString = (String) object;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean isSuccess = jsonObj.getBoolean("status");
                                String message = jsonObj.getString("message");

                                if (isSuccess) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(RoomActivity.this, "User successfully kicked from room", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // notify kicked user via socket
                                    notifyKickedUser(kickedUser);
                                } else {
                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                /* Logger */
                                com.crashlytics.android.Crashlytics.log(Log.ERROR, "MyApp", ex.getMessage());
                                Toast.makeText(self, "Failed to kick user.\nError while parsing data.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void callBackOnFailed(Object object, int id) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, "Failed to kick user.\nConnection error.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void callBackOnConnect(Object object, int id) {
                }

                @Override
                public void callBackBegin(Object object, int id) {
                }

                @Override
                public void callBackOnFinish(Object object, int id) {
                }

                @Override
                public void showPopUpMessage(String message, String messageDescription, View.OnClickListener oc) {
                }
            }, "https://beta.example/index.php?r=api/kickUser", 0, "Kicking user...", false);

            final HashMap<String, String> parameter = new HashMap<>();
            parameter.put("user_id", session.getUserAsModel().getId());
            parameter.put("idol_id", visitedUserId);
            parameter.put("subject_id", kickedUser.getId());
            parameter.put("reason", reason);
            // The duration gets ":00" appended, so "05" is sent as "05:00".
            parameter.put("duration", duration + ":00");
            parameter.put("token", session.getUserAsModel().getToken());

            kickUserConnection.asyncConnectRequest(parameter, RestClient.RequestMethod.POST);
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Failed to kick user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Send kick user signal to socket server after API calling success
     */
    private void notifyKickedUser(VisitorUserModel kickedUser) {
        // Emits cm_kick_user with the same roomId, kickedUserId and kickedUserGuid keys that
        // onUserKicked reads. With the socket down, only a toast is shown.
        try {
            if (!SocketSingleton.instance().isSocketConnected()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Failed to notify kicked user.\nSocket not connected.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                JSONObject json = new JSONObject();
                json.put("roomId", mRoomID);
                json.put("kickedUserId", kickedUser.getId());
                json.put("kickedUserGuid", kickedUser.getGuid());

                // Emit for user kicked from room
                SocketSingleton.instance().emit("cm_kick_user", json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Failed to notify kicked user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Loads the host's mission and hides the loading spinner whatever the outcome. When several
     * missions come back, the fields keep the values of the last one. A true status shows the
     * mission button even when data is empty, and getMissionDialog then shows null values.
     */
    private void postIdolMissionNew() {
        final APIService idolService = retrofit.create(APIService.class);
        final Call<ResponseBody> missionResults = idolService.getIdolMission(visitedUserId);

        missionResults.enqueue(new Callback<ResponseBody>() {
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
                                    // Read mission data
                                    JSONArray data = jsonObj.getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {

                                        JSONObject idolData = (JSONObject) data.get(i);

                                        idolData.getString("MissionSummaryID");
                                        mission_name = idolData.getString("MissionName");
                                        idolData.getString("MissionGiftID");
                                        mission_gift_url = idolData.getString("MissionGiftUrl");
                                        mission_target = idolData.getString("MissionTarget");
                                        mission_achievement = idolData.getString("MissionAchievement");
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
     * Sets friendStatus from the host's friend status string. An unknown string or a failed fetch
     * leaves it as it was. friendAction and sendPrivateMsgThroughAPI depend on this value.
     */
    private void getIdolData() {
        try {
            session.fetchData(visitedUserId, RoomActivity.this, new UserSessionManager.FetchDataCallback() {
                @Override
                public void onSuccess(UserModel visitedUser) {
                    if (visitedUser != null) {
                        switch (visitedUser.getFriendStatus()) {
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
                            default:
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
            /* Logger */
            Crashlytics.log(Log.ERROR, "MyApp", ex.getMessage());
        }
    }

    /**
     * Posts this room's guid as the active chat mate while the activity is resumed;
     * deactiveChatMate posts null on pause.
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

    class PlaneFloating extends BaseFloatingPathTransition {

        @Override
        public FloatingPath getFloatingPath() {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;

            Path path = new Path();
            path.moveTo(0, 0);
            path.quadTo(100, -300, 0, -600);
            path.rLineTo(0, -height - 300);
            return FloatingPath.create(path, false);
        }

        @Override
        public void applyFloating(final YumFloating yumFloating) {
            ValueAnimator translateAnimator = ObjectAnimator.ofFloat(new float[]{getStartPathPosition(), getEndPathPosition()});
            translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float currentAnimatedPathPosition = (float) valueAnimator.getAnimatedValue();
                    PathPosition pathPosition = getFloatingPosition(currentAnimatedPathPosition);
                    yumFloating.setTranslationX(pathPosition.x);
                    yumFloating.setTranslationY(pathPosition.y);
                }
            });

            translateAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    yumFloating.setTranslationX(0);
                    yumFloating.setTranslationY(0);
                    yumFloating.setAlpha(0);
                    yumFloating.clear();
                }
            });

            SpringHelper.createWithBouncinessAndSpeed(0, 1, 14, 15).reboundListener(new SimpleReboundListener() {
                @Override
                public void onReboundUpdate(double currentValue) {
                    yumFloating.setScaleX((float) currentValue);
                    yumFloating.setScaleY((float) currentValue);
                }
            }).start(yumFloating);

            translateAnimator.setDuration(3000);
            translateAnimator.start();
        }
    }

    /**
     * Private chat received from socket server
     */
    @Subscribe
    public void onPrivateChatReceived(EventPrivateChatReceived receivedChat) {
        // The bus delivers this only while the activity is registered, between onResume and
        // onPause. A chat belongs to this room when its username is the host's or this user's, and
        // it is then added to the private list.
        try {
            if (receivedChat.getUsername().equalsIgnoreCase(visitedUserName) || receivedChat.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                // this chat is belong to current private chat room
                addMessagePrivate(receivedChat.getNickname(), receivedChat.getMessage(), receivedChat.getTime());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Error while processing received chat", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
